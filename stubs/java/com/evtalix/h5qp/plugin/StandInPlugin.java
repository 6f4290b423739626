// Stand-in for a sign-in and billing SDK plugin, which is not available here: see README.
// Registered in C3rdParty as "standin" (manifest meta-data appinfo.sdk). Nobody can sign in or
// pay through it: Login, Switch, Share and Action answer "not available", Pay answers unpaid.
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.Map;

public class StandInPlugin extends ThirdParty {
    private C3rdParty wrapper;
    public Map<String, Object> userInfo;

    public void Set3rdParty(C3rdParty thirdParty, BaseWebViewActivity activity) {
        wrapper = thirdParty;
        mActivity = activity;
        mContext = activity;
        mApp = activity.getApplication();
    }

    public void Init() {}

    public void OnCreate(Bundle bundle) {}

    public void OnStart() {}

    public void OnRestart() {}

    public void OnPause() {}

    public void OnResume() {}

    public void OnStop() {}

    public void OnDestroy() {}

    public void OnKeyDown() {}

    public void onNewIntent(Activity activity, Intent intent) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void OnBackPressed() {
        mActivity.exitGame();
    }

    public void Login(int callbackId, Map<String, Object> data) {
        answer(1, "sign-in is not available here");
    }

    public void Switch(Map<String, Object> data) {
        answer(1, "sign-in is not available here");
    }

    public void Logout(Map<String, Object> data) {
        answer(0, "");
    }

    public void Share(Map<String, Object> data) {
        answer(1, "sharing is not available here");
    }

    public void Action(Map<String, Object> data) {
        answer(1, "not available here");
    }

    public void Pay(Map<String, Object> data) {
        answer(2, "unpaid");
    }

    public void SDKGetUserInfo(Map<String, Object> data) {
        userInfo = data;
        Log.d("StandInPlugin", "SDKGetUserInfo " + data);
    }

    // Answers the pending operation afterwards on the main thread, as an SDK's own screens would.
    private void answer(final int code, final String msg) {
        final int id = wrapper.getCallbackID();
        mActivity.baseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) mActivity.Call3rdSuccess(id, mActivity.sdk, new JSONObject());
                else mActivity.Call3rdError(id, mActivity.sdk, code, msg);
            }
        });
    }
}
