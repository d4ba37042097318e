/*
 * Behaves exactly as WebView; its constructors only forward to the parent for creation in code and
 * from XML.
 */
package com.milevia.aisc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the web pages; each page layer of WebViewFragment is one IWebView.
 */
public class IWebView extends WebView {

    public IWebView(Context context) {
        super(context);
    }

    public IWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
