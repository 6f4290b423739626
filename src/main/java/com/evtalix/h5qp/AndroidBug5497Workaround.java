package com.evtalix.h5qp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window adjustResize does not move the content above the soft keyboard: this
 * resizes the content's child to the visible frame whenever the layout changes.
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    private final boolean bStatusBar;
    private int usableHeightPrevious;

    /**
     * bStatusBar: the window shows a status bar, so the visible frame starts below it.
     */
    public static void assistActivity(Activity activity, boolean bStatusBar) {
        new AndroidBug5497Workaround(activity, bStatusBar);
    }

    private AndroidBug5497Workaround(Activity activity, boolean bStatusBar) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        this.bStatusBar = bStatusBar;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = bStatusBar ? r.bottom - r.top : r.bottom;
        if (usableHeightNow != usableHeightPrevious) {
            childOfContent.getLayoutParams().height = usableHeightNow;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
