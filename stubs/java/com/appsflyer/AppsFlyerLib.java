// Stand-in for the AppsFlyer SDK (ad attribution), which is not available here: see README.
// It sends nothing anywhere; it logs what it is given (tag "AppsFlyerLib") so a run can see it.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib s_Instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return s_Instance;
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog " + debug);
    }

    public void setOutOfStore(String source) {
        Log.d(TAG, "setOutOfStore " + source);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init " + devKey);
    }

    public void setAndroidIdData(String androidId) {
        Log.d(TAG, "setAndroidIdData " + androidId);
    }

    public void startTracking(Application app) {
        Log.d(TAG, "startTracking " + app.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
