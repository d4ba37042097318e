// Stand-in for the JCore client (cn.jiguang.api.JCoreInterface): a push service is not rebuilt, so reports are filled in and kept
// in memory, where a host can read them.
package cn.jiguang.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JCoreInterface {
    private static final List<JSONObject> reports = new ArrayList<>();

    /** Adds the report's type and its time in seconds. */
    public static void fillBaseReport(JSONObject report, String type) throws JSONException {
        report.put("type", type);
        report.put("itime", System.currentTimeMillis() / 1000);
    }

    public static synchronized void reportHttpData(Context context, JSONObject report, String sdkType) {
        reports.add(report);
    }

    /** Host side: the reports sent so far. */
    public static synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }
}
