package com.fenvitor.event;

/**
 * Posted after every authentication result: whether the device is connected.
 */
public class AuthEvent {

    private boolean connected = false;

    public AuthEvent() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
