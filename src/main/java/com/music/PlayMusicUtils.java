/*
 * Starts music playback and puts up the player notification. The constructor builds the
 * notification at once, with previous, play/pause, next and close buttons whose PendingIntents go
 * to MusicService, and stores it on App so MusicReceiver can edit it later. startPlay then binds
 * MusicService. On connection the service is kept on App, given this song list, set back to no
 * current song and sent ACTION_NEXT so that a song starts.
 */
package com.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.music.model.Music;
import com.music.service.MusicService;
import com.fenvitor.App;
import com.fenvitor.R;

import java.util.List;

public class PlayMusicUtils {

    /**
     * Set to App's instance, not the constructor's context, and used for the binding, the pending
     * intents and the notification manager.
     */
    private Context mContext;
    private List<Music> mMusicList;
    private ServiceConnection mServiceConnection;
    public static final String TAG_MUSIC = "music_notification";
    public static final int ID_MUSIC = 601;

    public PlayMusicUtils(Context context, List<Music> musicList) {
        this.mContext = App.getInstance();
        this.mMusicList = musicList;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                // Only the first connection stores the service on App and runs its onCreate by
                // hand, which makes the player again after a close. Later connections reuse the
                // stored instance and just replace the song list.
                if (App.getInstance().mMusicService == null) {
                    App.getInstance().mMusicService = ((MusicService.LocalBinder) iBinder).getService();
                    App.getInstance().mMusicService.onCreate();
                }
                App.getInstance().mMusicService.setSongs(mMusicList);
                // With the index at -1, ACTION_NEXT in list order moves it to 0, so a list of
                // three starts at its first song. In random order the next call picks any index
                // instead.
                App.getInstance().mMusicService.setCurrentItem(-1);    //默认播放第一首
                Intent intent = new Intent();
                intent.setAction(Music.ACTION_NEXT);

                // Called directly, so it runs on the main thread, where connection callbacks
                // arrive, and not on the IntentService worker. playMusic prepares asynchronously,
                // so this returns at once.
                App.getInstance().mMusicService.onHandleIntent(intent);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        showCustomView();
    }

    public void startPlay() {
        Intent intent = new Intent(mContext, MusicService.class);
        // BIND_AUTO_CREATE creates MusicService if it is not running, and nothing plays until
        // onServiceConnected fires.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showCustomView() {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_music);
        if (mMusicList.size() > 0) {
            remoteViews.setTextViewText(R.id.bar_music_title, mMusicList.get(0).getName());
        }
        //上一首
        Intent preIntent = new Intent(mContext, MusicService.class);
        preIntent.setAction(Music.ACTION_PRE);
        // Each button gets its own request code and action, so the four PendingIntents stay
        // separate. Taps go to MusicService and are queued for onHandleIntent.
        PendingIntent pre = PendingIntent.getService(mContext, 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //播放或者暂停
        Intent playIntent = new Intent(mContext, MusicService.class);
        playIntent.setAction(Music.ACTION_PAUSE);
        PendingIntent play = PendingIntent.getService(mContext, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //下一首
        Intent nextIntent = new Intent(mContext, MusicService.class);
        nextIntent.setAction(Music.ACTION_NEXT);
        PendingIntent next = PendingIntent.getService(mContext, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //close
        Intent closeIntent = new Intent(mContext, MusicService.class);
        closeIntent.setAction(Music.ACTION_CLOSE);
        PendingIntent close = PendingIntent.getService(mContext, 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        remoteViews.setOnClickPendingIntent(R.id.bar_music_pre, pre);
        remoteViews.setOnClickPendingIntent(R.id.bar_music_pause, play);
        remoteViews.setOnClickPendingIntent(R.id.bar_music_next, next);
        remoteViews.setOnClickPendingIntent(R.id.close, close);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "mosaic");

        builder.setContent(remoteViews)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setTicker("music is playing");

        Notification notification = builder.build();
        // Kept on App so MusicReceiver can change this notification's views and repost it under
        // the same tag and id.
        App.getInstance().notification = notification;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG_MUSIC, ID_MUSIC, notification);
    }
}
