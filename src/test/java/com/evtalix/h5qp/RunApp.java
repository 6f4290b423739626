package com.evtalix.h5qp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The README's run command (not part of the test suite): starts the app under Robolectric against
 * the stand-in update server and prints what the loading page is told until the game page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        BaseWebViewActivity activity = GameRun.launch();
        for (int i = 0; i < 1000 && (activity.webView == null || shadowOf(activity.webView).getLastLoadedUrl() == null); i++) {
            for (String js : GameRun.scripts(activity.loadingWebView)) {
                System.out.println("loading page: " + js);
            }
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        System.out.println("game view loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
