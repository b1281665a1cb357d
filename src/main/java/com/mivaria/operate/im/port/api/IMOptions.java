package com.mivaria.operate.im.port.api;

/** How the chat client runs: which environment, and whether it logs what goes over the socket. */
public class IMOptions {
    boolean debuggable;
    Env env = Env.ONLINE;

    public IMOptions debuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    public IMOptions env(Env env) {
        this.env = env;
        return this;
    }

    @Override
    public String toString() {
        return "IMOptions{debuggable=" + debuggable + ", env=" + env + "}";
    }
}
