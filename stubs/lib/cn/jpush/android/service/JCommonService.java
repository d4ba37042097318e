// Stand-in for the JPush client's JCommonService (cn.jpush.android.service): the service base class the app's PushService extends;
// with no push connection it does nothing and can't be bound.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
