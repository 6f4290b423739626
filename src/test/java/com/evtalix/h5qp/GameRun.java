package com.evtalix.h5qp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import updateserver.UpdateServer;

/** Starts the app as a user does, against the stand-in update server, and talks to its pages. */
class GameRun {
    /** Starts the stand-in update server (once) at the manifest's address; the address of path on it. */
    static String serverUrl(String path) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String updateUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("appinfo.updateurl");
        UpdateServer.start(updateUrl, new File("stubs/update-server"));
        return URI.create(updateUrl).resolve(path).toString();
    }

    /** The last launch, to drive its lifecycle. */
    static ActivityController<BaseWebViewActivity> controller;

    static BaseWebViewActivity launch() throws Exception {
        serverUrl("");
        controller = Robolectric.buildActivity(BaseWebViewActivity.class).setup();
        return controller.get();
    }

    /**
     * Runs the main looper one task at a time, advancing the clock while it waits for worker threads
     * and timers, until done holds (at most a minute); returns each script view was given meanwhile.
     */
    static List<String> runUntil(Supplier<WebView> view, Predicate<List<String>> done) throws InterruptedException {
        List<String> js = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = view.get() == null ? null : shadowOf(view.get()).getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + 60000;
        while (!done.test(js) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                continue;
            }
            looper.runOneTask();
            String now = view.get() == null ? null : shadowOf(view.get()).getLastEvaluatedJavascript();
            if (now != null && !now.equals(last)) js.add(now);
            last = now;
        }
        assertTrue(done.test(js));
        return js;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        runUntil(() -> null, js -> done.getAsBoolean());
    }

    /** A normal start, up to the game page loaded in the game view. */
    static BaseWebViewActivity launchGame() throws Exception {
        BaseWebViewActivity activity = launch();
        idleUntil(() -> activity.webView != null && shadowOf(activity.webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** Calls gbxBridge.startEvent as the page does; returns the scripts the game view is given. */
    static List<String> call(BaseWebViewActivity activity, String name, int id, Object... args) throws Exception {
        send(activity, name, id, args);
        return scripts(activity.webView);
    }

    /** Calls gbxBridge.startEvent as the page does, without running the looper. */
    static void send(BaseWebViewActivity activity, String name, int id, Object... args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("name", name);
        request.put("callbackId", id);
        request.put("args", Arrays.asList(args));
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("gbxBridge");
        Method startEvent = bridge.getClass().getMethod("startEvent", String.class);
        startEvent.setAccessible(true);
        startEvent.invoke(bridge, request.toJSONString());
    }

    /** Runs the tasks that are due; returns each script view is given meanwhile. */
    static List<String> scripts(WebView view) throws InterruptedException {
        return runUntil(() -> view, js -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The last answer gbxBridge.sendCallback(id, ...) gave the page: data, code and msg. */
    static JSONObject callback(List<String> js, int id) {
        return find(js, "javascript:gbxBridge.sendCallback(" + id + ",", null);
    }

    /** The last gbxBridge.callFunction(...) of that name (any name if null): name and args. */
    static JSONObject function(List<String> js, String name) {
        return find(js, "javascript:gbxBridge.callFunction(", name);
    }

    private static JSONObject find(List<String> js, String prefix, String name) {
        for (int i = js.size() - 1; i >= 0; i--) {
            String s = js.get(i);
            if (!s.startsWith(prefix)) continue;
            JSONObject obj = JSON.parseObject((String) JSON.parse(s.substring(prefix.length(), s.length() - 1)));
            if (name == null || name.equals(obj.getString("name"))) return obj;
        }
        throw new AssertionError("no " + prefix + " " + name + " in " + js);
    }
}
