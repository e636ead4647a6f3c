/*
 * Forwards every broadcast it receives as a DialogEvent with action "action_show" on the default
 * EventBus, so showing the dialog is left to whichever subscriber handles that event.
 */
package com.fenvitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvitor.event.DialogEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Name: ShowDialogReceiver
 */
public class ShowDialogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("ShowDialogReceiver----onReceive");
        DialogEvent event = new DialogEvent();
        event.setAction("action_show");
        EventBus.getDefault().post(event);
    }
}
