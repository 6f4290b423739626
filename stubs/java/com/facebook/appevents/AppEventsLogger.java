// Stand-in for the Facebook SDK (sign-in and app events), which is not available here: see README.
// It sends nothing anywhere; it logs what it is given (tag "AppEventsLogger") so a run can see it.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application app) {
        Log.d(TAG, "activateApp " + app.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            sb.append(sb.length() > 0 ? ", " : "").append(key).append('=').append(parameters.get(key));
        }
        Log.d(TAG, "logEvent " + eventName + " {" + sb + "}");
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
