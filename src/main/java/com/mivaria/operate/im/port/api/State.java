package com.mivaria.operate.im.port.api;

/** The state of the chat client's connection to the chat service. */
public enum State {
    /** Opening the socket and signing in as the user. */
    CONNECTING,
    /** Signed in: pushed messages arrive. */
    CONNECTED,
    /** No connection: no user set, the service refused the user, or the socket was lost. */
    DISCONNECTED
}
