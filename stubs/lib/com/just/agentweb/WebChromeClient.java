// Stand-in for AgentWeb's WebChromeClient (com.just.agentweb): the android.webkit.WebChromeClient the app extends.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
