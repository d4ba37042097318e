// Stand-in for the JCore client (cn.jiguang.api.JCoreInterface): a push service is not rebuilt, so reports are filled in and
// dropped.
package cn.jiguang.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class JCoreInterface {
    /** Adds the report's type and its time in seconds. */
    public static void fillBaseReport(JSONObject report, String type) throws JSONException {
        report.put("type", type);
        report.put("itime", System.currentTimeMillis() / 1000);
    }

    public static void reportHttpData(Context context, JSONObject report, String sdkType) {
    }
}
