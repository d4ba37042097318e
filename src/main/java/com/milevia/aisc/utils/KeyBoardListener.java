/*
 * Recomputes the visible height on every global layout pass of the first content child, and
 * changes that child's layout height only when the value differs from the last one. init must run
 * after setContentView so the child exists.
 */
package com.milevia.aisc.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Keeps a full-screen page (e.g. a WebView) above the soft keyboard: while the keyboard covers
 * part of the window, the activity's content view is shrunk to the visible height; when it hides,
 * the content fills the window again.
 */
public class KeyBoardListener {

    private final Activity activity;
    private View childOfContent;
    private int usableHeightPrevious;
    private int offset;

    public KeyBoardListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param offset 额外留出的高度(px)，0表示不留
     */
    public void init(int offset) {
        this.offset = offset;
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChildOfContent);
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        ((View) childOfContent.getParent()).getLocationInWindow(location);
        // Height from the top of the content frame down to the visible bottom, minus offset. For
        // example, visible.bottom 1200, content top 80 and offset 0 give 1120.
        int usableHeightNow = visible.bottom - location[1] - offset;
        // requestLayout below triggers another global layout pass; this early return ends that
        // loop once the height is stable.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;
        int windowHeight = childOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
        // A hidden part larger than a quarter of the window is taken to be the keyboard.
        if (windowHeight - visible.bottom > windowHeight / 4) {
            // With a 2000 px window and visible.bottom 1200, 800 px is hidden, which is over 500,
            // so the child is limited to usableHeightNow.
            params.height = usableHeightNow;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        childOfContent.requestLayout();
    }
}
