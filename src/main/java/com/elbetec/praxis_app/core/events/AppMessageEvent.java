package com.elbetec.praxis_app.core.events;

/**
 * A message from the networking layer to the screens, e.g. a 401 answer.
 */
public class AppMessageEvent {

    public final int code;
    public final String message;

    public AppMessageEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
