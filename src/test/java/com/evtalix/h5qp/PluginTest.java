/*
 * Tests login, the Unified plugin events and event tracking through the bridge on a fully started
 * app. Tests that need a different plugin or key edit the package meta-data before launching, then
 * read answers with GameRun.callback. The plugin and the two tracking libraries write what they
 * receive to the log, so assertions read log messages by tag. signOut clears the static Facebook
 * token after every test, so the next test starts with no one signed in.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.plugin.AppsFlyer;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Login, plugin calls and tracking through gbxBridge after a normal start. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private BaseWebViewActivity activity;

    /**
     * This returns the live, mutable meta-data bundle of the app package. Every test that edits it
     * does so before GameRun.launchGame, so the start reads the new value.
     */
    private static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.galtevik.lucky3").applicationInfo.metaData;
    }

    /**
     * Only the message texts are kept, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * If the bridge never answered with this id, GameRun.callback throws an AssertionError listing
     * every script the page received.
     */
    private JSONObject answer(String name, int id, Object... args) throws Exception {
        return GameRun.callback(GameRun.call(activity, name, id, args), id);
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebookLoginAnswersFailedOrTheCurrentToken() throws Exception {
        activity = GameRun.launchGame();
        // With no current token, a facebook login answers code 1 with msg "failed".
        JSONObject failed = answer("UnifiedLogin", 1, Map.of("channel", "facebook"));
        assertEquals(1, failed.getIntValue("code"));
        assertEquals("failed", failed.getString("msg"));

        // The token expires a minute from now, so it counts as current for this login.
        AccessToken.setCurrentAccessToken(new AccessToken("token-7", "user-7", new Date(System.currentTimeMillis() + 60000)));
        JSONObject data = answer("UnifiedLogin", 2, Map.of("channel", "facebook")).getJSONObject("data");
        assertEquals("user-7", data.getString("userID"));
        assertEquals("token-7", data.getString("accessToken"));
        assertEquals("com.galtevik.lucky3", data.getString("bundleid"));
        assertEquals("facebook", data.getString("channel"));
    }

    @Test
    public void everyUnifiedCallReachesThePluginAndAnswersThePage() throws Exception {
        // Setting appinfo.sdk to "standin" sends every Unified call to the plugin of that name,
        // which logs under the tag StandInPlugin.
        metaData().putString("appinfo.sdk", "standin");
        activity = GameRun.launchGame();
        Map<String, String> args = Map.of("channel", "standin");
        assertEquals("sign-in is not available here", answer("UnifiedLogin", 1, args).getString("msg"));
        assertEquals("sign-in is not available here", answer("UnifiedSwitch", 2, args).getString("msg"));
        assertEquals("sharing is not available here", answer("UnifiedShare", 3, args).getString("msg"));
        assertEquals("not available here", answer("UnifiedAction", 4, args).getString("msg"));
        assertEquals(0, answer("UnifiedLogout", 5, args).getIntValue("code"));
        assertEquals(0, answer("UnifiedExit", 6, args).getIntValue("code"));
        // UnifiedPay takes the channel as its own argument, followed by a map holding callbackId
        // and pay. The answer has code 2 and echoes the channel in data.
        JSONObject unpaid = answer("UnifiedPay", 7, "standin", Map.of("callbackId", 7, "pay", Map.of("amount", 100)));
        assertEquals(2, unpaid.getIntValue("code"));
        assertEquals("standin", unpaid.getJSONObject("data").getString("channel"));
        GameRun.call(activity, "UnifiedSendUserInfo", 8, Map.of("uid", "u8"));
        assertEquals("SDKGetUserInfo {\"uid\":\"u8\"}", logs("StandInPlugin").get(0));
        // After every call has been answered, the plugin's callback id is back to 0, so the one
        // operation slot is free.
        assertEquals(0, activity.m3rdParty.getCallbackID());

        activity.onBackPressed();
        // The expected toast text is the again_touch_quit resource followed by a full-width
        // exclamation mark.
        assertEquals(activity.getResString("again_touch_quit") + "！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOneOperationSlotRejectsASecondCallAndPayNeedsItsMap() throws Exception {
        metaData().putString("appinfo.sdk", "standin");
        activity = GameRun.launchGame();
        // Both requests are sent before the looper runs, so the share arrives while the login
        // still holds the one operation slot. The share is rejected with code 1, and the login
        // still gets its own answer afterwards.
        GameRun.send(activity, "UnifiedLogin", 1, Map.of("channel", "standin"));
        GameRun.send(activity, "UnifiedShare", 2, Map.of("channel", "standin"));
        List<String> js = GameRun.scripts(activity.webView);
        assertEquals("上一操作未完成", GameRun.callback(js, 2).getString("msg"));
        assertEquals(1, GameRun.callback(js, 2).getIntValue("code"));
        assertEquals("sign-in is not available here", GameRun.callback(js, 1).getString("msg"));

        // A pay map without a pay entry is answered at once with code 1, and the slot stays free
        // (callback id 0).
        JSONObject incomplete = answer("UnifiedPay", 3, "standin", Map.of("callbackId", 3));
        assertEquals("参数不全！", incomplete.getString("msg"));
        assertEquals(1, incomplete.getIntValue("code"));
        assertEquals(0, activity.m3rdParty.getCallbackID());
    }

    @Test
    public void trackingReachesAppsFlyerAndFacebookWithTheComputedValues() throws Exception {
        activity = GameRun.launchGame();
        GameRun.call(activity, "usrReg", 0);
        GameRun.call(activity, "usrPayment", 0, Map.of("amount", 125000, "item_id", "gold-1"));
        GameRun.call(activity, "usrEventTrack", 0, "level_up", Map.of("level", 3));

        List<String> appsFlyer = logs("AppsFlyerLib");
        assertTrue(appsFlyer.contains("init sampleAppsFlyerDevKey"));
        assertTrue(appsFlyer.contains("trackEvent Reg {}"));
        String purchase = appsFlyer.stream().filter(s -> s.startsWith("trackEvent af_purchase")).findFirst().get();
        // An amount of 125000 becomes af_revenue 12 for AppsFlyer but 12.5 for Facebook's
        // logPurchase, both in INR. The trailing comma checks the whole value 12 inside the logged
        // map.
        assertTrue(purchase, purchase.contains("af_revenue=12,") && purchase.contains("af_currency=INR") && purchase.contains("af_content_id=gold-1"));
        // The same event values are logged as JSON by AppsFlyerLib and as a map ({level=3}) by
        // AppEventsLogger.
        assertTrue(appsFlyer.toString(), appsFlyer.contains("trackEvent level_up {\"level\":3}"));
        List<String> facebook = logs("AppEventsLogger");
        assertTrue(facebook.contains("logEvent Reg {}"));
        assertTrue(facebook.contains("logPurchase 12.5 INR"));
        assertTrue(facebook.contains("logEvent level_up {level=3}"));
    }

    @Test
    public void appsFlyerWithoutADevKeyTracksNothing() throws Exception {
        // s_bInited is static, so it is reset here to make this launch run AppsFlyer init again
        // and read the empty key. With no key, AppsFlyerLib logs nothing, not even init, while
        // Facebook tracking still runs.
        metaData().putString("appinfo.AppsFlyerKey", "");
        AppsFlyer.s_bInited = false;
        activity = GameRun.launchGame();
        GameRun.call(activity, "usrReg", 0);
        assertTrue(logs("AppsFlyerLib").isEmpty());
        assertTrue(logs("AppEventsLogger").contains("logEvent Reg {}"));
    }
}
