/*
 * Exercises the activity's bridge under Robolectric. Each test starts a game through
 * GameRun.launchGame, calls a bridge function by name with a numeric id and arguments, and checks
 * the JSON the page is answered with. Effects outside the page are read through Robolectric
 * shadows: started intents and their results, toasts, permission requests, the vibrator, and the
 * last JavaScript evaluated in the WebView. openAndClose and visibility find the page's
 * notifications by parsing that JavaScript for a named function.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** The game's calls through gbxBridge after a normal start, as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private BaseWebViewActivity activity;

    @Before
    public void start() throws Exception {
        // @Before runs before each test, so every test gets a freshly launched activity.
        activity = GameRun.launchGame();
    }

    private JSONObject answer(String name, int id, Object... args) throws Exception {
        // The same id goes to both call and callback, so the answer is matched to this call.
        return GameRun.callback(GameRun.call(activity, name, id, args), id);
    }

    @Test
    public void infoCallsAnswerFromTheAppAndDevice() throws Exception {
        assertEquals(5, answer("getVersion", 1).getIntValue("data"));
        assertEquals("android", answer("getDeviceType", 2).getString("data"));
        assertEquals("1.0.0", answer("getAppVer", 3).getString("data"));
        JSONObject device = answer("getDeviceInfo", 4).getJSONObject("data");
        assertEquals("android", device.getString("os"));
        assertFalse(device.getString("ua").isEmpty());
        JSONObject app = answer("getBundleAndAppname", 5).getJSONObject("data");
        assertEquals("com.galtevik.lucky3", app.getString("bundleid"));
        assertEquals("Lucky 3", app.getString("appname"));
        assertEquals(0, answer("getSafeInset", 6).getJSONObject("data").getIntValue("safeInsetLeft"));
        assertEquals("", answer("getSDK", 7).getString("data"));
    }

    @Test
    public void configCallsAnswerFromTheServersConfig() throws Exception {
        // getAppConfig is compared against the config file as parsed here, so the bridge must pass
        // the whole object through unchanged.
        JSONObject config = JSON.parseObject(ComFunc.readFile("stubs/update-server/config.json"));
        assertEquals("facebook", answer("getSupportedLoginType", 1).getString("data"));
        assertEquals("google", answer("getSupportedPayType", 2).getString("data"));
        assertEquals("system", answer("getSupportedShareType", 3).getString("data"));
        assertTrue(answer("getParticleDownloadEnabled", 4).getBooleanValue("data"));
        assertEquals(1001, answer("getAgentId", 5).getIntValue("data"));
        assertEquals(1, answer("getSuperAgentId", 6).getIntValue("data"));
        assertEquals("127.0.0.1", answer("getDomain", 7).getString("data"));
        assertEquals("stand-in", answer("getMark", 8).getString("data"));
        assertEquals(config, answer("getAppConfig", 9).getJSONObject("data"));
    }

    @Test
    public void clipboardSetsAndGetsTextAndSaysWhenEmpty() throws Exception {
        // Code 2 means the clipboard is empty; after SetClipboard, the code becomes 0 and the text
        // comes back under data.value.
        assertEquals(2, answer("GetClipboard", 1).getIntValue("code"));
        assertEquals(0, answer("SetClipboard", 2, "invite-42").getIntValue("code"));
        JSONObject got = answer("GetClipboard", 3);
        assertEquals(0, got.getIntValue("code"));
        assertEquals("invite-42", got.getJSONObject("data").getString("value"));
    }

    /** Opens a window through the bridge, presses back in it, and returns what the page is told. */
    private JSONObject openAndClose(String call, int requestCode, String closed) throws Exception {
        GameRun.call(activity, call, 1, "http://127.0.0.1/help.html");
        // The request code tells the two window kinds apart: 997 for OpenWindow and 998 for
        // OpenLifeWindow.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, opened.requestCode);
        ActivityController<InsideWebView> inside = Robolectric.buildActivity(InsideWebView.class, opened.intent).setup();
        // The WebView is the content's first child because InsideWebView passes it to
        // setContentView.
        WebView page = (WebView) ((ViewGroup) inside.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/help.html", shadowOf(page).getLastLoadedUrl());
        // A freshly loaded page has no history, so back finishes the window with result 999.
        inside.get().onBackPressed();
        assertTrue(inside.get().isFinishing());
        // The result is handed to the opening activity by hand, since Robolectric does not deliver
        // it; the page's notice is then read from the last evaluated script.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(inside.get()).getResultCode(), shadowOf(inside.get()).getResultIntent());
        return GameRun.function(Collections.singletonList(shadowOf(activity.webView).getLastEvaluatedJavascript()), closed);
    }

    @Test
    public void windowsOpenInsideWebViewAndTellThePageWhenClosed() throws Exception {
        openAndClose("OpenWindow", 997, "onWindowClosed");
        openAndClose("OpenLifeWindow", 998, "onLifeWindowClosed");
        // Once both windows are closed, the flag reads false.
        assertFalse(activity.bOpenWebView);
    }

    @Test
    public void outsideAppsOpenBrowserClientAndShare() throws Exception {
        GameRun.call(activity, "OpenSystemBrowser", 1, "http://127.0.0.1/news.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/news.html", browser.getDataString());

        GameRun.call(activity, "OpenClient", 2, "wechat");
        // The expected toast is two resource strings joined around a fixed literal, so the test
        // follows any change to the resources.
        assertEquals(activity.getResString("phone_no_install") + "微信，" + activity.getResString("install_use"),
                ShadowToast.getTextOfLatestToast());

        GameRun.call(activity, "share", 3, "come and play");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT, and the shared text sits in that
        // intent's EXTRA_TEXT.
        assertEquals("come and play", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveImageAsksForStorageThenSavesBase64AndGameImages() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png"));
        JSONObject base64 = new JSONObject();
        base64.put("base64Data", Base64.encodeToString(png, Base64.DEFAULT));
        // An empty argument answers code 1; base64 data without storage permission answers code 3
        // and requests WRITE_EXTERNAL_STORAGE.
        assertEquals(1, answer("saveImage", 1, new JSONObject()).getIntValue("code"));
        assertEquals(3, answer("saveImage", 2, base64).getIntValue("code"));
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With permission granted and storage mounted, base64 data saves with code 0; imgpath is
        // then resolved against gamePath.
        assertEquals(0, answer("saveImage", 3, base64).getIntValue("code"));
        Files.write(Paths.get(activity.gamePath, "shot.png"), png);
        JSONObject path = new JSONObject();
        path.put("imgpath", "shot.png");
        assertEquals(0, answer("saveImage", 4, path).getIntValue("code"));
        // Two files are expected, one for each successful save.
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list().length);
    }

    @Test
    public void vibrateAndTheFirstExitOnlyWarns() throws Exception {
        GameRun.call(activity, "vibratingAlert", 1);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        GameRun.call(activity, "exit", 2);
        // The first exit only shows the warning toast; the activity keeps running.
        assertEquals(activity.getResString("again_touch_quit") + "！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnknownNameAnswersFunctionNotFound() throws Exception {
        JSONObject answer = answer("noSuchCall", 7);
        assertEquals(-1, answer.getIntValue("code"));
        assertEquals("function_not_found", answer.getString("msg"));
    }

    /** The hidden flag of the last onVisibilityChange the page was told, once the looper has run. */
    private Object visibility() throws InterruptedException {
        // The scripts are run first so the notice posted by the broadcast or lifecycle change is
        // the last script evaluated.
        GameRun.scripts(activity.webView);
        String last = shadowOf(activity.webView).getLastEvaluatedJavascript();
        return GameRun.function(Collections.singletonList(last), "onVisibilityChange").get("args");
    }

    @Test
    public void screenAndLifecycleTellThePageItsVisibility() throws Exception {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off tells the page hidden is true, and screen on tells it false.
        assertEquals(true, visibility());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(false, visibility());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;      // the app went to the background
        // This test's process list reports a single cached-importance entry for this package, and
        // the pause and stop that follow are expected to tell the page it is hidden.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        GameRun.controller.pause().stop();
        assertEquals(true, visibility());
        // Bringing the activity back to resumed is expected to tell the page it is visible again.
        GameRun.controller.restart().start().resume();
        assertEquals(false, visibility());
    }
}
