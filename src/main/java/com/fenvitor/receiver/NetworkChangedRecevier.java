package com.fenvitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvitor.event.NetworkEvent;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * <p/>
 * Name: NetworkChangedRecevier
 */
public class NetworkChangedRecevier extends BroadcastReceiver {

    public static final String TAG = "NetworkChangedRecevier";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "NetworkChangedRecevier onReceive");
            // This overwrites any stored address each time; UDPService later replaces it with the
            // sender address of each datagram it receives.
            new SPUtils(context).setServerIP("192.168.10.1");
            NetworkEvent event = new NetworkEvent();
            event.setAction("action_normal");
            EventBus.getDefault().post(event);
    }

}
