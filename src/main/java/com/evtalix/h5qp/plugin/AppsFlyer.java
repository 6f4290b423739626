/*
 * Initializes the AppsFlyer SDK from the application's manifest meta-data, then forwards in-app
 * events and purchases to it. Init must run first. It stores the Application and sets s_bInited
 * only after tracking starts. Track and usrPayment return silently until that flag is set.
 * Conversion and attribution results are only written to the debug log.
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {
    /**
     * Set as the last step of Init. It stays false if the meta-data lookup fails or no dev key is
     * configured, which turns Track and usrPayment into no-ops.
     */
    public static boolean s_bInited;

    /**
     * Kept so Track and usrPayment can reach an application context later.
     */
    private static Application s_App;
    public static void Init(Application app) {
        s_App = app;
        ApplicationInfo appInfo = null;
        String afDevKey = null;
        String afShop = null;
        try {
            PackageManager pm = app.getPackageManager();
            appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // Both values come from meta-data entries on the application element. The shop entry
            // may be absent.
            afDevKey = appInfo.metaData.getString("appinfo.AppsFlyerKey");
            afShop = appInfo.metaData.getString("appinfo.AppsFlyerShop");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Without a dev key the SDK is never initialized and s_bInited stays false.
        if (null == afDevKey || afDevKey.isEmpty())
            return;


        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
                for (String attrName : conversionDataMap.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionDataMap.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().setDebugLog(true);
        // The out-of-store channel is set only for a non-empty shop value, and ahead of init.
        if(afShop!=null&&afShop.length()>0) {
            AppsFlyerLib.getInstance().setOutOfStore(afShop);
        }
        AppsFlyerLib.getInstance().init(afDevKey, conversionListener, app.getApplicationContext());

        // The device's ANDROID_ID is handed to the SDK before tracking starts.
        String androidId = Settings.Secure.getString(app.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        
        AppsFlyerLib.getInstance().startTracking(app);
        s_bInited = true;
    }

    public static void Track(String eventName, Map<String, Object> infoMap)
    {
        if(!s_bInited)
            return;

        // A null map becomes an empty one, so trackEvent always receives a map.
        if(null == infoMap)
        {
            infoMap = new HashMap<>();
        }

        AppsFlyerLib.getInstance().trackEvent(s_App.getApplicationContext(), eventName, infoMap);
    }

    public static void usrPayment(Map<String, Object> infoMap){
        if(!s_bInited)
            return;

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The map must hold an Integer under "amount". The division is integer division, so 125000
        // becomes 12. item_id passes through unchanged, and the currency is fixed to INR.
        eventValue.put(AFInAppEventParameterName.REVENUE, ((Integer)infoMap.get("amount")).intValue()/10000);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "gold");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, infoMap.get("item_id"));
        eventValue.put(AFInAppEventParameterName.CURRENCY, "INR");

        AppsFlyerLib.getInstance().trackEvent(s_App.getApplicationContext(), "af_purchase", eventValue);
    }

}
