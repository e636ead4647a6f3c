/*
 * Keeps the player notification in step with MusicService. It edits the RemoteViews of the
 * notification stored on App, then reposts it under the same tag and id so it replaces the one
 * shown.
 */
package com.music.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.utils.LogUtil;

public class MusicReceiver extends BroadcastReceiver {

    private static final String TAG = "MusicReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        App app = App.getInstance();
        String action = intent.getAction();
        LogUtil.d(TAG,"action="+action);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(TextUtils.equals(action,Music.ACTION_CLOSE)){
            manager.cancel(PlayMusicUtils.TAG_MUSIC,PlayMusicUtils.ID_MUSIC);
            // Returning here keeps the notify below from bringing back the notification that was
            // just cancelled.
            return;
        } else if(TextUtils.equals(action,Music.ACTION_PLAYING)){
            // While a song plays the button shows the pause icon; after a pause it shows the play
            // icon.
            app.notification.contentView.setImageViewResource(R.id.bar_music_pause,R.drawable.music_pause);
        } else if(TextUtils.equals(action,Music.ACTION_PAUSE)){
            app.notification.contentView.setImageViewResource(R.id.bar_music_pause,R.mipmap.music_play);
        } else if(TextUtils.equals(action,Music.ACTION_SWITCH)){
            String name = intent.getStringExtra(Music.KEY_NAME);
            app.notification.contentView.setTextViewText(R.id.bar_music_title,name);
        }
        // Also reached for every other action, so an unlisted action reposts the notification
        // unchanged.
        manager.notify(PlayMusicUtils.TAG_MUSIC,PlayMusicUtils.ID_MUSIC,app.notification);
    }
}
