/*
 * Pauses music when a broadcast arrives while App's MusicService reports that it is playing, by
 * sending a Music.ACTION_PAUSE intent to MusicService through startService. The intent's contents
 * are not read.
 */
package com.fenvitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.music.model.Music;
import com.music.service.MusicService;
import com.fenvitor.App;
import com.fenvitor.utils.LogUtil;

/**
 * <p/>
 * Name: PhoneStatReceiver
 */
public class PhoneStatReceiver extends BroadcastReceiver {

    private static boolean incomingFlag = false;
    private static String incoming_number = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null mMusicService, or one that is not playing, skips the pause, so no service start
        // is requested.
        if (App.getInstance().mMusicService != null && App.getInstance().mMusicService.isPlay()) {
            LogUtil.d("PhoneStatReceiver", "检测到来电/去电，暂停音乐");
            Intent pauseIntent = new Intent(context, MusicService.class);
            pauseIntent.setAction(Music.ACTION_PAUSE);
            context.startService(pauseIntent);
        }
    }
}
