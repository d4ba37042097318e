// Stand-in for AgentWeb's WebParentLayout (com.just.agentweb): the FrameLayout that holds one WebView and shows the main-frame error view.
package com.just.agentweb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebParentLayout extends FrameLayout {
    private View errorView;
    private int errorClickId = -1;

    public WebParentLayout(Context context) {
        super(context);
    }

    void setErrorView(View errorView, int clickId) {
        this.errorView = errorView;
        this.errorClickId = clickId;
    }

    /** Covers the WebView with the error view; a click on it (or on its click view) reloads. */
    void showErrorView() {
        // With no error view set nothing is shown, where AgentWeb falls back to its built-in error
        // page.
        if (errorView == null) {
            return;
        }
        if (errorView.getParent() != this) {
            if (errorView.getParent() != null) {
                ((ViewGroup) errorView.getParent()).removeView(errorView);
            }
            addView(errorView, new LayoutParams(-1, -1));
        }
        errorView.setVisibility(VISIBLE);
        View clickView = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
        if (clickView == null) {
            clickView = errorView;
        }
        clickView.setOnClickListener(v -> {
            hideErrorView();
            WebView webView = findWebView();
            if (webView != null) {
                webView.reload();
            }
        });
    }

    void hideErrorView() {
        if (errorView != null && errorView.getParent() == this) {
            errorView.setVisibility(GONE);
        }
    }

    private WebView findWebView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WebView) {
                return (WebView) getChildAt(i);
            }
        }
        return null;
    }
}
