package com.evtalix.h5qp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run command (not part of the test suite): starts the app under Robolectric against
 * the stand-in update server and prints what the loading page is told until the game page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        BaseWebViewActivity activity = GameRun.launch();
        for (String js : GameRun.runUntil(() -> activity.loadingWebView,
                js -> activity.webView != null && shadowOf(activity.webView).getLastLoadedUrl() != null)) {
            System.out.println("loading page: " + js);
        }
        System.out.println("game view loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
