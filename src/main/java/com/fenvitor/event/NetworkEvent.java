package com.fenvitor.event;

/**
 * A network change: "action_normal" from the connectivity receiver, "action_udp" when the device
 * beacon was received.
 */
public class NetworkEvent {

    private String action;

    public NetworkEvent() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
