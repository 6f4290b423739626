/*
 * Drives sub-game downloads through the page bridge: each test starts the app with
 * GameRun.launchGame, sends gameReady, then sends downloadGame requests and checks the files under
 * gamePath, the config entry and the progress calls the page receives. The two helpers wait
 * differently. downloadGame joins every live DownloadGame thread and then drains the main looper.
 * downloadSlots steps the looper until config records slots as 1 and gathers every script the page
 * was given. The failure test corrupts one key in files.txt, then restores it to show the same
 * name can be downloaded afterwards.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** downloadGame through gbxBridge after a normal start and gameReady, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadGameTest {
    private BaseWebViewActivity activity;

    @Before
    public void start() throws Exception {
        activity = GameRun.launchGame();
        // The download requests are sent only after the same gameReady event the page sends once
        // its game has loaded.
        GameRun.call(activity, "gameReady", 0);
    }

    /** Calls downloadGame, waits for its DownloadGame thread to end and runs what it sent. */
    private void downloadGame(int id, String name) throws Exception {
        GameRun.call(activity, "downloadGame", id, name);
        // This checks a snapshot of the live threads, so a request that started no DownloadGame
        // thread joins nothing and falls straight through to draining the looper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DownloadGame) thread.join();
        }
        GameRun.scripts(activity.webView);
    }

    /** The progress values of the onDownloadGameProgress calls among js. */
    private static List<Integer> progress(List<String> js) {
        List<Integer> values = new ArrayList<>();
        for (String s : js) {
            if (!s.startsWith("javascript:gbxBridge.callFunction(")) continue;
            // With a null name, function returns the last callFunction in the list, and that list
            // holds only this script.
            JSONObject call = GameRun.function(List.of(s), null);
            if ("onDownloadGameProgress".equals(call.getString("name"))) {
                assertEquals("slots", call.getJSONObject("args").getString("name"));
                values.add(call.getJSONObject("args").getIntValue("progress"));
            }
        }
        return values;
    }

    /** Downloads "slots" until config marks it; returns the page's progress values. */
    private List<Integer> downloadSlots(int id) throws Exception {
        GameRun.send(activity, "downloadGame", id, "slots");
        List<String> js = GameRun.runUntil(() -> activity.webView,
                seen -> JSON.parseObject(activity.config.getConfig()).getIntValue("slots") == 1);
        // Config can record slots before the last progress script reaches the page, so a short
        // sleep and one more drain collect any scripts still being posted.
        Thread.sleep(100);
        js.addAll(GameRun.scripts(activity.webView));
        List<Integer> progress = progress(js);
        // This throws rather than asserts if no progress call arrived at all, since get(-1) is out
        // of range.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        return progress;
    }

    @Test
    public void aSubGameDownloadsIntoTheGameFolderAndShowsAsDownloaded() throws Exception {
        List<Integer> progress = downloadSlots(1);

        assertTrue(progress.toString(), progress.size() >= 2);
        assertTrue(new File(activity.gamePath, "games/slots/game.js").exists());
        assertTrue(new File(activity.gamePath, "games/slots/game.json").exists());
        assertEquals(1, JSON.parseObject(activity.config.getConfig()).getIntValue("slots"));
        JSONObject config = GameRun.callback(GameRun.call(activity, "getDownloadGameConfig", 2), 2);
        assertEquals(1, config.getJSONObject("data").getIntValue("slots"));
    }

    @Test
    public void aNameThatSectionTxtLacksLeavesTheAppRunningWithNothingQueued() throws Exception {
        downloadGame(1, "roulette");
        assertFalse(activity.isFinishing());
        assertTrue(activity.downloadQues.isEmpty());
        assertFalse(new File(activity.downloadPath, "game/roulette").exists());
        assertFalse(JSON.parseObject(activity.config.getConfig()).containsKey("roulette"));
    }

    @Test
    public void aFailedDownloadLeavesTheAppRunningAndFreesTheNameForANewRequest() throws Exception {
        String list = activity.gamePath + "files.txt";
        String good = ComFunc.readFile(list);
        // The replacement keeps group 1 (path, size and tabs) and swaps only the key. Because the
        // pattern has a single group, Java reads "$10123…" as group 1 followed by a literal
        // "0123…", not as group 10.
        ComFunc.writeFile(list, good.replaceAll("(games/slots/game.js\t\\d+\t)\\w+", "$10123456789abcdef0123456789abcdef"));
        downloadGame(1, "slots");
        // The failed download must leave the queue empty before the name can be requested again.
        GameRun.idleUntil(() -> activity.downloadQues.isEmpty());
        GameRun.scripts(activity.webView);
        assertFalse(activity.isFinishing());
        assertFalse(new File(activity.gamePath, "games/slots/game.js").exists());

        ComFunc.writeFile(list, good);
        // Callback id 2 keeps this request apart from the failed request's id 1.
        downloadSlots(2);
        assertTrue(new File(activity.gamePath, "games/slots/game.js").exists());
    }
}
