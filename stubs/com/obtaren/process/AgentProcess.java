// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.process;

public class AgentProcess {
    public static final AgentProcess INSTANCE = new AgentProcess();
    public volatile boolean inited;

    public static AgentProcess getInstance() {
        return INSTANCE;
    }

    public boolean isInited() {
        return inited;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }
}
