/*
 * Connects the activity to the Facebook SDK for login and app-event logging. The constructor
 * creates the CallbackManager, activates event tracking and builds the logger used by Track and
 * usrPayment. Login answers at once from a cached, unexpired token, or else starts the SDK login
 * flow. That flow's result reaches the registered callback only after the activity forwards
 * onActivityResult here. Outcomes return through Call3rdSuccess or Call3rdError, tagged
 * "facebook".
 */
package com.evtalix.h5qp.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.gtea.tools.SysTools;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class FaceBookAPI {

    private BaseWebViewActivity activity;

    AppEventsLogger logger ;

    public FaceBookAPI(BaseWebViewActivity acty)
    {
        activity = acty;
        m_CallbackManager = CallbackManager.Factory.create();
        AppEventsLogger.activateApp(acty.getApplication());
        logger = AppEventsLogger.newLogger(acty);
    }

    /**
     * Shared by the callback registration in Login and by onActivityResult.
     */
    private CallbackManager m_CallbackManager;

    public void Login(final int callbackId)
    {
        // An unexpired cached token skips the login UI. The user id, token and package name are
        // returned immediately.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(null != token)
        {
            if(!token.isExpired())
            {
                JSONObject jobj = new JSONObject();
                jobj.put("userID", token.getUserId());
                jobj.put("accessToken", token.getToken());
                jobj.put("bundleid", activity.getPackageName());
                activity.Call3rdSuccess(callbackId, "facebook", jobj);
                return;
            }
        }

        // The callback captures this call's callbackId for its replies.
        LoginManager.getInstance().registerCallback(m_CallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken token = loginResult.getAccessToken();
                        // A missing or expired token in a successful result sends nothing back to
                        // the caller.
                        if(null == token || token.isExpired())
                            return;
                        JSONObject jobj = new JSONObject();
                        jobj.put("userID", token.getUserId());
                        jobj.put("accessToken", token.getToken());
                        jobj.put("bundleid", activity.getPackageName());

                        activity.Call3rdSuccess(callbackId, "facebook", jobj);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel is reported with code 0 and an SDK error with code 1.
                        activity.Call3rdError(callbackId,"facebook", 0, "cancel");
                    }

                    @Override
                    public void onError(FacebookException response) {
                        activity.Call3rdError(callbackId, "facebook", 1, "failed");
                    }
                });

        // Only the public_profile read permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_CallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void Track(String eventName, Map<String, Object> paramMap)
    {
        // A null map is replaced by an empty one before conversion to a Bundle through
        // SysTools.Map2Bundle.
        if(paramMap == null)
        {
            paramMap = new HashMap<String, Object>();
        }
        Bundle bundle = SysTools.Map2Bundle(paramMap);
        logger.logEvent(eventName, bundle);
    }

    public void usrPayment(Map<String, Object> infoMap){
        // The map must hold an Integer under "amount". Dividing by 10000 is always exact in
        // BigDecimal, so 125000 gives 12.5, which is logged as a purchase in INR.
        int price = (Integer)infoMap.get("amount");
        BigDecimal amount = new BigDecimal(price);
        BigDecimal valueTotal = amount.divide(new BigDecimal(10000));

        logger.logPurchase(valueTotal, Currency.getInstance("INR"));
    }
}
