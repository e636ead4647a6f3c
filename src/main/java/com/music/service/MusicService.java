/*
 * Plays a song list through one MediaPlayer and carries out the player commands. Commands arrive
 * as intents to onHandleIntent, either queued from the notification's PendingIntents or called
 * directly by PlayMusicUtils. They move the current index, change the order and repeat modes, or
 * change the player state. Song starts, pauses and close are reported both as a broadcast to
 * MusicReceiver, for the notification, and as an AudioEvent on EventBus; order and repeat changes
 * go out only as an AudioEvent. A scheduled task posts the play position every second.
 */
package com.music.service;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.music.model.Music;
import com.music.receiver.MusicReceiver;
import com.fenvitor.App;
import com.fenvitor.event.AudioEvent;
import com.fenvitor.utils.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MusicService extends IntentService {

    private static final String TAG = "MusicService";

    /**
     * ACTION_REPEAT cycles the repeat mode NONE to NORMAL to ONE and back to NONE.
     */
    public static final int REPEAT_NORMAL = 1;

    public static final int REPEAT_ONE = 2;
    public static final int REPEAT_NONE = 0;

    public static final int ORDER_PLAY_NORMAL = 0;

    public static final int ORDER_PLAY_RANDOM = 1;
    private static final int DELAY_TIME = 1000;

    /**
     * A single thread runs mProgressTask, separate from the IntentService worker and the main
     * thread.
     */
    private ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1);
    private List<Music> mSongs;
    private Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            AudioEvent audioEvent = new AudioEvent();
            audioEvent.setAction(Music.ACTION_PROGRESS);
            audioEvent.setPosition(mMediaPlayer.getCurrentPosition());
            EventBus.getDefault().post(audioEvent);
        }
    };

    private final IBinder mBinder = new LocalBinder();

    private MediaPlayer mMediaPlayer = null;

    /**
     * -1 means no song has been chosen yet; otherwise it is an index into mSongs. It is written
     * only by nextMusic, previousMusic and setCurrentItem.
     */
    private int mCurrentIndex = -1;

    //播放顺序，默认列表顺序播放
    private int mOrder = ORDER_PLAY_NORMAL;

    //循环模式  0不循环 1列表循环 2单曲循环
    private int mRepeat = REPEAT_NONE;

    /**
     * Android needs this no-argument constructor to create the service, and the string names the
     * IntentService worker thread.
     */
    public MusicService() {
        super("player!");
    }

    public MusicService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // PlayMusicUtils runs this by hand on its first connection. Android has already run it
        // for a new service, so only a player released by a close is made again, with its
        // progress task (the old task ended when it met the released player).
        if (mMediaPlayer != null) {
            return;
        }
        super.onCreate();
        mMediaPlayer = new MediaPlayer();
        mExecutor.scheduleAtFixedRate(mProgressTask, 0, DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, this.toString());
        // IntentService queues the intent for onHandleIntent on its worker thread, which handles
        // them one at a time.
        return super.onStartCommand(intent, flags, startId);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //设置当前指针
    public void setCurrentItem(int index) {
        mCurrentIndex = index;
    }

    private void playMusic(String path) {
        try {
            // reset returns the player to idle from any state, which setDataSource needs when a
            // song is already loaded or playing. On IOException the trace is printed and nothing
            // plays, though the index already names the new song.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            // prepareAsync returns at once, so no caller waits while a network url loads; the
            // player starts and the switch is reported once it is prepared.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.prepareAsync();
            // Set again on every call with the same logic. It reads mRepeat and mOrder only when a
            // song ends, so a mode change also affects the song now playing.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //单曲循环
                    if(mRepeat==REPEAT_ONE){
                        playMusic(mSongs.get(mCurrentIndex).getUrl());
                    }else
                    //不循环
                    if(mRepeat==REPEAT_NONE){
                        if(mOrder==ORDER_PLAY_RANDOM){   //随机播放
                            nextMusic();
                        }else if(mOrder==ORDER_PLAY_NORMAL){   //列表顺序播放
                            if(mCurrentIndex!=mSongs.size()-1)   //不是最后一首，继续播放
                            {
                                nextMusic();
                            }else {     //最后一首，暂停
                                // In list order with no repeat, the end of the last song (index 2
                                // of three) stops there and reports a pause, so the notification
                                // shows the play icon.
                                Intent mediaIntent = new Intent(MusicService.this, MusicReceiver.class);
                                AudioEvent musicEvent = new AudioEvent();
                                mediaIntent.setAction(Music.ACTION_PAUSE);
                                musicEvent.setAction(Music.ACTION_PAUSE);
                                sendBroadcast(mediaIntent);
                                EventBus.getDefault().post(musicEvent);
                            }
                        }
                    }else if(mRepeat ==REPEAT_NORMAL){   //列表循环
                        // List repeat goes through nextMusic, which wraps index 2 back to 0 in a
                        // list of three, or picks at random in random order.
                        nextMusic();
                    }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            Intent mediaIntent = new Intent(MusicService.this, MusicReceiver.class);
            AudioEvent musicEvent = new AudioEvent();
            //切换歌曲时
            mediaIntent.setAction(Music.ACTION_SWITCH);
            mediaIntent.putExtra(Music.KEY_NAME, mSongs.get(mCurrentIndex).getName());
            musicEvent.setAction(Music.ACTION_SWITCH);
            musicEvent.setAudioName(mSongs.get(mCurrentIndex).getName());
            // Duration in milliseconds, which can be read now that the player is prepared.
            musicEvent.setDuration(mMediaPlayer.getDuration());

            sendBroadcast(mediaIntent);
            EventBus.getDefault().post(musicEvent);
        }
    };

    //下一首,mCurrentIndex需要++或者置0
    private void nextMusic() {
        // An empty list, or none yet (a notification button on a fresh service), does nothing.
        if(mSongs==null||mSongs.size()==0)
            return;
        if (mOrder == ORDER_PLAY_NORMAL) {
            mCurrentIndex++;
            if (mCurrentIndex >= mSongs.size()) {
                mCurrentIndex = 0;
            }
            playMusic(mSongs.get(mCurrentIndex).getUrl());
        } else if (mOrder == ORDER_PLAY_RANDOM) {
            // Math.random is in [0, 1), so the cast gives 0 to size-1: with three songs, 0.7 gives
            // 2.1 and so index 2. The same song can come up again.
            mCurrentIndex = (int) (mSongs.size() * Math.random());
            playMusic(mSongs.get(mCurrentIndex).getUrl());
        }
    }

    //上一首,mCurrentIndex需要--或者置为最后一个
    private void previousMusic() {
        if(mSongs==null||mSongs.size()==0)
            return;
        if (mOrder == ORDER_PLAY_NORMAL) {
            // From -1, when nothing has played yet, this gives -2, so the wrap below starts at the
            // last song; from 0 it also wraps to the last song.
            mCurrentIndex--;
            if (mCurrentIndex < 0) {
                mCurrentIndex = mSongs.size() - 1;

            }
            playMusic(mSongs.get(mCurrentIndex).getUrl());
        } else if (mOrder == ORDER_PLAY_RANDOM) {
            // In random order, previous does not pick another song; it restarts the current one.
            mMediaPlayer.seekTo(0);
        }

    }

    public boolean isPlay() {
        return mMediaPlayer.isPlaying();
    }


    //方便service和activity 通信时的实体类
    public class LocalBinder extends Binder {
        public MusicService getService() {
            LogUtil.d(TAG, "getService");
            return MusicService.this;
        }
    }

    public void setSongs(List<Music> songs) {
        this.mSongs = songs;
    }

    /**
     * Setting the field to null lets onCreate make a new player and makes onDestroy skip the
     * release.
     */
    public void stopMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * 处理Notify 各个按钮的回调
     *
     * @param intent 控制命令
     */
    @Override
    public void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG,"音频服务接收到控制命令,action="+action);
        // An explicit intent to MusicReceiver; only the pause and close branches set its action
        // and send it.
        Intent mediaIntent = new Intent(this,MusicReceiver.class);
        AudioEvent audioEvent = new AudioEvent();
        if(TextUtils.equals(action,Music.ACTION_PROGRESS)){
            // If the extra is missing, this seeks to 0, the start of the song.
            int progress = intent.getIntExtra(Music.KEY_PROGRESS,0);
            mMediaPlayer.seekTo(progress);
        }else
        if (TextUtils.equals(action,Music.ACTION_NEXT)) {
            nextMusic();
        }else if(TextUtils.equals(action,Music.ACTION_PRE)) {
            previousMusic();
        }else if (TextUtils.equals(action, Music.ACTION_REPEAT)) {
            //修改循环模式，并通知界面修改按钮图案
            if(mRepeat==REPEAT_NONE){
                mRepeat = REPEAT_NORMAL;
            }else if(mRepeat==REPEAT_NORMAL){
                mRepeat=REPEAT_ONE;
            }else {
                mRepeat=REPEAT_NONE;
            }
            audioEvent.setAction(action);
            audioEvent.setRepeat(mRepeat);
            EventBus.getDefault().post(audioEvent);
        } else if (TextUtils.equals(action, Music.ACTION_ORDER)) {
            //修改播放顺序，并通知界面修改按钮图案
            if(mOrder==ORDER_PLAY_NORMAL){
                // Only two orders exist, so this flips between list order and random order.
                mOrder = ORDER_PLAY_RANDOM;
            }else{
                mOrder = ORDER_PLAY_NORMAL;
            }
            audioEvent.setAction(action);
            audioEvent.setOrder(mOrder);
            EventBus.getDefault().post(audioEvent);
        } else if (TextUtils.equals(action, Music.ACTION_PAUSE)) {
            // One button both pauses and resumes, and the reported action is the new state, PAUSE
            // or PLAYING.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mediaIntent.setAction(Music.ACTION_PAUSE);
                audioEvent.setAction(Music.ACTION_PAUSE);
            } else {
                mMediaPlayer.start();
                mediaIntent.setAction(Music.ACTION_PLAYING);
                audioEvent.setAction(Music.ACTION_PLAYING);

            }
            sendBroadcast(mediaIntent);
            EventBus.getDefault().post(audioEvent);
        } else if (TextUtils.equals(action, Music.ACTION_CLOSE)){
            // The player is released and nulled before stopSelf. App's reference is cleared so a
            // later connection treats the service as new, and the CLOSE broadcast makes
            // MusicReceiver cancel the notification.
            stopMusic();
            stopSelf();
            App.getInstance().mMusicService = null;
            mediaIntent.setAction(action);
            audioEvent.setAction(action);
            sendBroadcast(mediaIntent);
            EventBus.getDefault().post(audioEvent);
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Shutting the executor down first stops the progress task before the player it reads is
        // released.
        mExecutor.shutdownNow();
        // Released without stopMusic: stop is not allowed on a player that never played, as on a
        // service that only handled a notification button.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }
}
