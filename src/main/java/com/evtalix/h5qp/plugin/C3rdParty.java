/*
 * Wraps one plugin object chosen by a short name. The constructor resolves the name through
 * allClass and instantiates the class by reflection. It then gives the plugin this wrapper and the
 * activity via Set3rdParty, and calls the plugin's OnCreate. Each public method finds a same-named
 * public method on the plugin with GetMethod and runs it with ExecuteMethod, so the plugin must
 * declare matching signatures. Action, Login, Logout, Switch, Pay and Share first claim a single
 * callback slot. While it is held, new requests are answered with a THIRD_PARTY_ERROR message
 * instead.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Forwards every call by reflection to the plugin class mapped to the given name.
public class C3rdParty implements I3rdParty {

    private BaseWebViewActivity mActivity = null;
    /**
     * Id of the pending user operation, where 0 means none is pending. A caller id of 0 therefore
     * claims nothing and blocks no later call.
     */
    private int cbID = 0;
    /**
     * Plugin instance and its class, set once in the constructor. Every reflective call targets
     * them.
     */
    private Object obj;
    private Class<?> cClass;

    /**
     * Maps the constructor's name argument to a fully qualified class name. It holds a single
     * entry.
     */
    private Map<String, String> allClass = new HashMap<String, String>() {
        { put("standin", "com.evtalix.h5qp.plugin.StandInPlugin"); }
    };

    public C3rdParty(String className, BaseWebViewActivity mactivity, Bundle bundle) {
        String strClass = allClass.get(className);
        try {
            cClass = Class.forName(strClass);
            obj = cClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        mActivity = mactivity;
        // Set3rdParty runs before OnCreate so the plugin already holds the wrapper and activity
        // when OnCreate executes.
        Set3rdParty(this, mActivity);
        OnCreate(bundle);
    }

    public int getCallbackID() {
        return cbID;
    }

    private void setCallbackID(int callbackID) {
        cbID = callbackID;
    }

    public void resetCallbackID() {
        cbID = 0;
    }

    /**
     * True when failID is the pending id, letting callers match an error to the operation holding
     * the slot.
     */
    public boolean checkErrorId(int failID) {
        return failID == getCallbackID();
    }

    /**
     * Either claims the slot for callID, or sends an error addressed to callID and leaves the
     * existing claim untouched. The slot is freed only through resetCallbackID.
     */
    private boolean checkCallbackID(int callID) {
        if (getCallbackID() != 0) {
            callError(callID, mActivity.sdk, "上一操作未完成");
            return false;
        }
        setCallbackID(callID);
        return true;
    }

    private boolean checkPayData(Map<String, Object> info) {
        // A Pay request needs a "pay" entry. The error is addressed to the map's callbackId, which
        // must be an Integer.
        Map<String, Object> data = (Map<String, Object>) info.get("pay");
        if (data == null) {
            callError((Integer) info.get("callbackId"), mActivity.sdk, "参数不全！");
            return false;
        }
        return true;
    }

    /**
     * Posts to the activity's handler as THIRD_PARTY_ERROR with code 1, the channel taken from
     * mActivity.sdk, and the message text.
     */
    private void callError(int callID, String thirdName, String error) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("callbackId", callID);
        bundle.putString("channel", thirdName);
        bundle.putInt("code", 1);
        bundle.putString("msg", error);
        msg.what = BaseWebViewActivity.THIRD_PARTY_ERROR;
        msg.setData(bundle);
        mActivity.baseHandler.sendMessage(msg);
    }

    /**
     * This and the lifecycle and intent forwarders below bypass the callback slot and pass their
     * arguments unchanged.
     */
    public void Init() {
        ExecuteMethod(GetMethod("Init"));
    }

    public void OnCreate(Bundle bundle) {
        ExecuteMethod(GetMethod("OnCreate", Bundle.class), bundle);
    }

    public void OnStart() {
        ExecuteMethod(GetMethod("OnStart"));
    }

    public void OnRestart() {
        ExecuteMethod(GetMethod("OnRestart"));
    }

    public void OnPause() {
        ExecuteMethod(GetMethod("OnPause"));
    }

    public void OnResume() {
        ExecuteMethod(GetMethod("OnResume"));
    }

    public void OnStop() {
        ExecuteMethod(GetMethod("OnStop"));
    }

    public void OnDestroy() {
        ExecuteMethod(GetMethod("OnDestroy"));
    }

    public void Action(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        // The plugin's Action receives only the map. The pending id stays reachable through
        // getCallbackID.
        ExecuteMethod(GetMethod("Action", Map.class), data);
    }

    public void Login(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        // Login is the only slot-guarded call whose plugin method also receives the callback id.
        ExecuteMethod(GetMethod("Login", int.class, Map.class), callbackId, data);
    }

    public void Logout(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        ExecuteMethod(GetMethod("Logout", Map.class), data);
    }

    public void Switch(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        ExecuteMethod(GetMethod("Switch", Map.class), data);
    }

    public void Pay(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        if (!checkPayData(data)) {
            return;
        }
        ExecuteMethod(GetMethod("Pay", Map.class), data);
    }

    public void Share(int callbackId, Map data) {
        if (!checkCallbackID(callbackId)) {
            return;
        }
        ExecuteMethod(GetMethod("Share", Map.class), data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        ExecuteMethod(GetMethod("onNewIntent", Activity.class, Intent.class), activity, intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ExecuteMethod(GetMethod("onActivityResult", int.class, int.class, Intent.class), requestCode, resultCode, data);
    }

    /**
     * getMethod finds public methods only, inherited ones included. Empty varargs arrive as an
     * empty array rather than null, so the first branch runs only for an explicit null. Returns
     * null when the lookup fails.
     */
    private Method GetMethod(String method, Class<?>... parameterTypes) {

        Method ms = null;
        try {
            if (parameterTypes == null)
                ms = cClass.getMethod(method);
            else
                ms = cClass.getMethod(method, parameterTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return ms;
    }

    /**
     * Returns the plugin method's result, or null for void methods and for any caught failure.
     * Exceptions thrown inside the plugin arrive wrapped in InvocationTargetException and are only
     * printed.
     */
    private Object ExecuteMethod(Method ms, Object... parameters) {
        Object object = null;
        try {
            if (parameters == null)
                object = ms.invoke(obj);
            else
                object = ms.invoke(obj, parameters);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return object;
    }

    public void Set3rdParty(C3rdParty thirdParty, BaseWebViewActivity activity) {
        ExecuteMethod(GetMethod("Set3rdParty", C3rdParty.class, BaseWebViewActivity.class), thirdParty, activity);
    }

    public void SendUserInfo(int callbackId, Map data) {
        // Forwards to the plugin's SDKGetUserInfo without claiming the callback slot.
        ExecuteMethod(GetMethod("SDKGetUserInfo", Map.class), data);
    }

    public void OnBackPressed() {
        ExecuteMethod(GetMethod("OnBackPressed"));
    }

    public void OnKeyDown() {
        ExecuteMethod(GetMethod("OnKeyDown"));
    }
}
