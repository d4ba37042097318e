// Stand-in for AgentWeb's AbsAgentWebSettings (com.just.agentweb): the hook that lets the caller adjust the created WebView.
package com.just.agentweb;

public abstract class AbsAgentWebSettings {

    /** Called once the AgentWeb and its WebView exist. */
    protected abstract void bindAgentWebSupport(AgentWeb agentWeb);
}
