/*
 * Holds base state for a plugin that answers JavaScript callbacks through the activity.
 * nCallbackId holds at most one pending request, with -1 meaning none. checkCallbackId claims it,
 * and callSuccess, sendCallback and pending-id callErr free it after replying. callSuccess and
 * callErr call toSendJsCallback directly, while sendCallback posts through the handler.
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.BaseWebViewActivity;

public class ThirdParty{
    public Context mContext;
    public Application mApp;
    public BaseWebViewActivity mActivity;
    public int nCallbackId = -1;

    public void callSuccess(Object data) {
        if (nCallbackId != -1) {
            mActivity.toSendJsCallback(nCallbackId, data, 0, "");
            resetCallbackId();
        }
    }

    /**
     * An explicit errId answers that id and leaves the slot as it is. Passing -1 answers the
     * pending id and frees it.
     */
    public void callErr(int errId, int errorCode, String errMsg) {
        if (errId != -1)
            mActivity.toSendJsCallback(errId, "", errorCode, errMsg);
        else if (nCallbackId != -1) {
            mActivity.toSendJsCallback(nCallbackId, "", errorCode, errMsg);
            resetCallbackId();
        }
    }

    /**
     * A rejected request gets its error on its own id, unless that id is -1, so the existing claim
     * stays in place.
     */
    public boolean checkCallbackId(int id) {
        if (nCallbackId != -1) {
            callErr(id, 1, "当前尚有操作未完成，请稍后再试");
            return false;
        }
        setCallbackId(id);
        return true;
    }

    public void resetCallbackId() {
        this.nCallbackId = -1;
    }

    public void setCallbackId(int id) {
        this.nCallbackId = id;
    }

    /**
     * Goes through the handler as SEND_CALLBACK under the current pending id, which may be -1. The
     * slot is always freed afterwards.
     */
    public void sendCallback(Object data, int errorCode, String errMsg){
        Message msg = new Message();
        msg.what = BaseWebViewActivity.SEND_CALLBACK;
        msg.obj = data;

        Bundle bundle = new Bundle();
        bundle.putString("msg", errMsg);
        bundle.putInt("callbackId", nCallbackId);
        bundle.putInt("code", errorCode);

        msg.setData(bundle);
        mActivity.baseHandler.sendMessage(msg);

        resetCallbackId();
    }
}
