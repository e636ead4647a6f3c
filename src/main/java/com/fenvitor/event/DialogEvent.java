package com.fenvitor.event;

/**
 * Shows ("action_show") or hides (any other action) the transfer dialog.
 */
public class DialogEvent {

    private String action;

    public DialogEvent() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
