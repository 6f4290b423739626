/*
 * Covers the start-up flow at two levels. Full launches through GameRun check the updated game
 * folder, the update dialog for an older app version, and a config request that fails. Unit-level
 * tests drive DownLoadQue, CopyAssets and CheckThread directly. They use flowActivity, an activity
 * that was never started, whose fields are filled in by hand and whose baseHandler is the recorder
 * Handler. That way the messages the flow posts are captured instead of acted on, and idling the
 * main looper delivers them into the messages list.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, which clears its fields,
            // so a copy is kept instead of the original.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    /** An activity not started, with the fields the flow reads, whose messages are recorded. */
    private BaseWebViewActivity flowActivity() {
        // The activity is built with get() and not setup(), so onCreate never runs. The fields the
        // flow reads are set here by hand.
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class).get();
        activity.baseHandler = recorder;
        activity.copyFilename = "copy.txt";
        activity.appVersion = "1.0.0";
        activity.gamePath = activity.getFilesDir() + "/release/";
        activity.downloadPath = activity.getFilesDir() + "/download/";
        activity.listFilename = "files.txt";
        activity.sectionFilename = "section.txt";
        activity.config = new Config(activity.gamePath + "config.cnf");
        activity.bDynamic = true;
        return activity;
    }

    @Test
    public void startUpdatesTheGameFolderAndShowsTheGame() throws Exception {
        File game = new File(RuntimeEnvironment.getApplication().getFilesDir(), "release");
        // A file that no list names is placed in the game folder before launch, and the start must
        // delete it.
        ComFunc.writeFile(game + "/stale.js", "no list names this");

        BaseWebViewActivity activity = GameRun.launchGame();

        assertEquals("file://" + activity.gamePath + "index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(ComFunc.readFile("stubs/update-server/res/index.html"), ComFunc.readFile(game + "/index.html"));
        assertTrue(new File(game, "js/lobby.js").exists());
        assertTrue(new File(game, "css/lobby.css").exists());
        // After the update, files.txt.ver records version 2.
        assertEquals("2", ComFunc.readFile(game + "/files.txt.ver").trim());
        assertFalse("a sub-game waits for downloadGame", new File(game, "games/slots/game.js").exists());
        assertFalse(new File(game, "stale.js").exists());
        // A null parent means the start has removed imageView from its layout.
        assertNull(activity.imageView.getParent());
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(activity.loadingWebView.getSettings().getAllowUniversalAccessFromFileURLs());

        // gameReady releases the loading view and makes the game view visible.
        GameRun.call(activity, "gameReady", 0);
        assertNull(activity.loadingWebView);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void anOldAppVersionOpensTheUpdateDialog() throws Exception {
        // Lowering the installed versionName makes the start open the new_version dialog instead
        // of loading the game.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.galtevik.lucky3").versionName = "0.9.0";
        BaseWebViewActivity activity = GameRun.launch();
        GameRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getResString("new_version"),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting the dialog opens app.apk on the update server, kills the process and never
        // creates the game view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameRun.serverUrl("app.apk"), open.getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(activity.webView);
    }

    @Test
    public void aFileFailingItsKeyIsDeletedAndTheQueueFails() throws Exception {
        String file = RuntimeEnvironment.getApplication().getFilesDir() + "/download/js/lobby.js";
        DownLoadQue que = new DownLoadQue(recorder, "main/lobby", 2, true);
        // The expected key does not match the served lobby.js, so the downloaded file must be
        // removed. The test waits for a message with what 4 and checks that no message with what 3
        // was sent.
        que.AddTask(GameRun.serverUrl("res/js/lobby.js"), "js/lobby.js", file, "0123456789abcdef0123456789abcdef", 102);
        que.Start();
        GameRun.idleUntil(() -> messages.stream().anyMatch(m -> m.what == 4));

        assertFalse(new File(file).exists());
        assertFalse(messages.stream().anyMatch(m -> m.what == 3));
    }

    @Test
    public void aKeptQueueCompletesAgainAfterACancel() throws Exception {
        String file = RuntimeEnvironment.getApplication().getFilesDir() + "/download/js/lobby.js";
        DownLoadQue que = new DownLoadQue(recorder, "main/lobby", 1, false);
        // Cancel and an empty Start come first. The queue must still accept a task and complete it
        // when Start is called again, giving two what-3 messages and no what 5.
        que.Cancel();
        que.Start();
        que.AddTask(GameRun.serverUrl("res/js/lobby.js"), "js/lobby.js", file, "", 102);
        que.Start();
        GameRun.idleUntil(() -> messages.stream().filter(m -> m.what == 3 || m.what == 5).count() == 2);

        assertFalse(messages.stream().anyMatch(m -> m.what == 5));
        assertTrue(new File(file).exists());
    }

    @Test
    public void bundledFilesAreCopiedOncePerAppVersion() throws Exception {
        BaseWebViewActivity activity = flowActivity();
        String filePath = activity.getFilesDir().getPath();
        CopyAssets copyAssets = new CopyAssets(activity, activity, "release", filePath);
        String index = filePath + "/release/index.html";

        // The first run copies the bundled release assets. The next run, with the same appVersion,
        // leaves the overwritten index.html alone, and changing appVersion copies it again.
        copyAssets.run();
        String bundled = ComFunc.readFile(index);
        assertTrue(bundled.contains("gameReady"));
        ComFunc.writeFile(index, "updated");
        copyAssets.run();
        assertEquals("updated", ComFunc.readFile(index));
        activity.appVersion = "1.0.1";
        copyAssets.run();
        assertEquals(bundled, ComFunc.readFile(index));
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the three runs posts COPY_ASSETS_FINISH, including the run that copied nothing.
        assertEquals(3, messages.stream().filter(m -> m.what == BaseWebViewActivity.COPY_ASSETS_FINISH).count());
    }

    @Test
    public void theFileListComparisonQueuesChangedAndMissingFilesOfTheLobbyAndDownloadedGames() throws Exception {
        BaseWebViewActivity activity = flowActivity();
        // A config entry of 1 marks poker as downloaded, while slots has no entry.
        activity.config.setConfig("poker", 1);
        String list = activity.downloadPath + "main/filelist/";
        // The local list in gamePath is compared with the server list under
        // downloadPath/main/filelist. same.js matches in size and key and is present, so it is
        // skipped. missing.js is absent locally. changed.js has key old versus new. new.js appears
        // only on the server. games/slots/s.js belongs to slots, which is not downloaded, so it is
        // skipped. games/poker/p.js is queued because poker is.
        ComFunc.writeFile(activity.gamePath + "files.txt", "path\tsize\tkey\nsame.js\t1\tk1\nmissing.js\t2\tk2\nchanged.js\t3\told\n");
        ComFunc.writeFile(activity.gamePath + "same.js", "1");
        ComFunc.writeFile(activity.gamePath + "changed.js", "3");
        ComFunc.writeFile(list + "section.txt", "name\tpath\nslots\tgames/slots/\npoker\tgames/poker/\n");
        ComFunc.writeFile(list + "files.txt", "path\tsize\tkey\nsame.js\t1\tk1\nmissing.js\t2\tk2\nchanged.js\t3\tnew\n"
                + "new.js\t4\tk4\ngames/slots/s.js\t5\tk5\ngames/poker/p.js\t6\tk6\n");

        new CheckThread(activity).DoUpdateFileList();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BaseWebViewActivity.NEED_UPDATE, messages.get(0).what);
        // flist is flattened into path, size and key triples, in server-list order.
        assertEquals(Arrays.asList("missing.js", "2", "k2", "changed.js", "3", "new", "new.js", "4", "k4", "games/poker/p.js", "6", "k6"),
                messages.get(0).getData().getStringArrayList("flist"));
    }

    @Test
    public void aMissingLobbyFileIsNamedButANotDownloadedSubGameIsNotNeeded() throws Exception {
        BaseWebViewActivity activity = flowActivity();
        ComFunc.writeFile(activity.gamePath + "section.txt", "name\tpath\nslots\tgames/slots/\n");
        ComFunc.writeFile(activity.gamePath + "files.txt", "path\tsize\tkey\nindex.html\t1\tk1\ngames/slots/s.js\t2\tk2\n");
        CheckThread checkThread = new CheckThread(activity);

        // index.html is missing, so the check fails and names it in checkFile. The missing slots
        // file is not counted because config has no slots entry.
        assertFalse(checkThread.checkAllGameFiles());
        assertEquals("index.html", activity.checkFile);
        ComFunc.writeFile(activity.gamePath + "index.html", "1");
        assertTrue(checkThread.checkAllGameFiles());
        shadowOf(Looper.getMainLooper()).idle();
        // Across both checks, exactly one message was posted, and it is GAME_FILE_NOT_FOUND.
        assertEquals(1, messages.size());
        assertEquals(BaseWebViewActivity.GAME_FILE_NOT_FOUND, messages.get(0).what);
    }

    @Test
    public void aFailedConfigRequestIsShownOnTheLoadingPageAndStopsTheStart() throws Exception {
        // serverUrl runs first so the update server starts at the manifest's original address.
        // Only then is updateurl pointed at a path the server lacks.
        String missing = GameRun.serverUrl("missing.json");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtevik.lucky3")
                .applicationInfo.metaData.putString("appinfo.updateurl", missing);
        BaseWebViewActivity activity = GameRun.launch();
        List<String> hints = GameRun.runUntil(() -> activity.loadingWebView, js -> js.contains("javascript:setHintText('could not load " + missing + "');"));
        // The failure produces exactly one hint on the loading page, and the game view is never
        // created.
        assertEquals(1, hints.size());
        assertNull(activity.webView);
    }
}
