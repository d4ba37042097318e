/*
 * Adds nothing to SwipeRefreshLayout; the two constructors cover creation in code and inflation
 * from XML, passing arguments straight to the parent.
 */
package com.milevia.aisc.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh container of the web pages (R.id.swipeRefreshLayout in fragment_webview).
 */
public class ISwipeRefreshLayout extends SwipeRefreshLayout {

    public ISwipeRefreshLayout(Context context) {
        super(context);
    }

    public ISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
