package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.event.AudioEvent;
import com.fenvitor.fragment.LocalFragment;
import com.music.model.Music;
import com.music.service.MusicService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The music player (a folder's tracks from the local tab, the mini panel, the
 * notification, a phone call) and MusicService's rules for next, previous, repeat and shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final int DURATION = 10000;

    private App app;
    private MusicService service;
    private final Recorder recorder = new Recorder();

    /** records the names of the tracks MusicService switches to, and its pause reports */
    public static class Recorder {
        final List<String> events = new ArrayList<>();

        @Subscribe
        public void onEvent(AudioEvent event) {
            if (Music.ACTION_SWITCH.equals(event.getAction())) {
                synchronized (events) {
                    events.add(event.getAudioName());
                }
            } else if (Music.ACTION_PAUSE.equals(event.getAction())) {
                synchronized (events) {
                    events.add("pause");
                }
            }
        }

        String last() {
            synchronized (events) {
                return events.isEmpty() ? null : events.get(events.size() - 1);
            }
        }
    }

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = (App) RuntimeEnvironment.getApplication();
        // the service as Android creates it, handed to whoever binds it
        service = Robolectric.buildService(MusicService.class).create().get();
        Intent bind = new Intent(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MusicService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        TestSupport.tearDown();
    }

    /** a valid one-second silent WAV file (PCM, 8 kHz, 8 bit, mono) */
    private static File writeWav(File dir, String name) throws IOException {
        int samples = 8000;
        byte[] wav = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        putInt(wav, 4, 36 + samples);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        putInt(wav, 16, 16);
        wav[20] = 1; // PCM
        wav[22] = 1; // mono
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        putInt(wav, 40, samples);
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) 0x80;
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        // ShadowMediaPlayer plays what it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return file;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    /** hands the next command that was sent to MusicService to it, as Android would */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 1);
    }

    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** the music notification's views as the user sees them */
    private View notificationView() {
        return app.notification.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void playsAFolderFromThePanelTheNotificationAndPausesForACall() throws IOException {
        writeWav(app.getMusicDir(), "a.wav");
        writeWav(app.getMusicDir(), "b.wav");
        writeWav(app.getMusicDir(), "c.wav");

        MainActivity activity = TestSupport.launch(MainActivity.class);
        activity.findViewById(R.id.quick_local_music).performClick();
        LocalFragment local = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) local = (LocalFragment) f;
        }
        View playAll = local.getView().findViewById(R.id.play_all);
        TestSupport.waitFor(() -> playAll.getVisibility() == View.VISIBLE, 20000);
        playAll.performClick();
        TestSupport.idle();
        // the main screen's own services and the binding (Robolectric lists it with the started ones)
        shadowOf(app).clearStartedServices();

        TextView name = activity.findViewById(R.id.audio_name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_pannel_mini).getVisibility());
        assertEquals("a.wav", name.getText().toString());
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.audio_duration)).getText().toString());
        assertTrue(service.isPlay());
        assertEquals("a.wav", ((TextView) notificationView().findViewById(R.id.bar_music_title)).getText().toString());

        // the panel: next, previous, pause
        activity.findViewById(R.id.audio_ctrl_next).performClick();
        deliver();
        TestSupport.waitFor(() -> name.getText().toString().equals("b.wav"), 20000);
        activity.findViewById(R.id.audio_ctrl_prev).performClick();
        deliver();
        TestSupport.waitFor(() -> name.getText().toString().equals("a.wav"), 20000);
        ImageView play = activity.findViewById(R.id.audio_ctrl_play);
        play.performClick();
        deliver();
        TestSupport.waitFor(() -> resId(play) == R.mipmap.audio_ctrl_play, 20000);
        assertFalse(service.isPlay());
        assertEquals(R.mipmap.music_play,
                resId((ImageView) notificationView().findViewById(R.id.bar_music_pause)));

        // the notification's buttons: play, then next
        for (int button : new int[]{R.id.bar_music_pause, R.id.bar_music_next}) {
            notificationView().findViewById(button).performClick();
            deliver();
        }
        TestSupport.waitFor(() -> name.getText().toString().equals("b.wav"), 20000);
        assertTrue(service.isPlay());
        assertEquals(R.mipmap.audio_ctrl_pause, resId(play));
        assertEquals("b.wav", ((TextView) notificationView().findViewById(R.id.bar_music_title)).getText().toString());

        // repeat modes and shuffle show on the panel
        ImageView repeat = activity.findViewById(R.id.audio_ctrl_repeat);
        repeat.performClick();
        deliver();
        TestSupport.waitFor(() -> resId(repeat) == R.mipmap.audio_ctrl_repeat_sel, 20000);
        ImageView shuffle = activity.findViewById(R.id.audio_ctrl_shuffle);
        shuffle.performClick();
        deliver();
        TestSupport.waitFor(() -> resId(shuffle) == R.mipmap.audio_ctrl_shuffle_sel, 20000);

        // seek with the panel's bar
        SeekBar progress = activity.findViewById(R.id.audio_progress);
        progress.setProgress(4000);
        ((ShadowSeekBar) Shadow.extract(progress)).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        deliver();
        TextView position = activity.findViewById(R.id.audio_position);
        TestSupport.waitFor(() -> position.getText().toString().equals("00:04"), 20000);

        // a phone call pauses it
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        TestSupport.idle();
        deliver();
        TestSupport.waitFor(() -> !service.isPlay(), 20000);

        // close
        activity.findViewById(R.id.audio_pannel_close).performClick();
        deliver();
        TestSupport.waitFor(() -> activity.findViewById(R.id.audio_pannel_mini).getVisibility() == View.GONE, 20000);
        assertNull(app.mMusicService);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(PlayMusicUtils.TAG_MUSIC, PlayMusicUtils.ID_MUSIC));
    }

    private void command(String action) {
        // as PlayMusicUtils hands the bound service its first command; the track starts once
        // prepared
        service.onHandleIntent(new Intent(action));
        TestSupport.idle();
    }

    /** the worker threads of MusicService instances */
    private static long playerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("IntentService[player!]")).count();
    }

    /** lets the playing track run to its end */
    private static void finishTrack() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(DURATION));
    }

    private int count() {
        synchronized (recorder.events) {
            return recorder.events.size();
        }
    }

    @Test
    public void nextPreviousRepeatAndShuffleRules() throws IOException {
        List<Music> list = new ArrayList<>();
        for (String n : new String[]{"a.wav", "b.wav", "c.wav"}) {
            list.add(Music.parseFromFile(writeWav(app.getMusicDir(), n)));
        }
        EventBus.getDefault().register(recorder);
        // a notification button on a fresh service, which has no list yet, does nothing
        command(Music.ACTION_NEXT);
        command(Music.ACTION_PRE);
        long threads = playerThreads();
        new PlayMusicUtils(app, list).startPlay();
        TestSupport.idle();
        assertEquals("a.wav", recorder.last());
        // the service Android made gets no second worker from the first connection
        assertEquals(threads, playerThreads());

        // a track slow to prepare keeps no caller waiting, and starts once prepared
        DataSource b = DataSource.toDataSource(list.get(1).getUrl());
        ShadowMediaPlayer.addMediaInfo(b, new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        long now = SystemClock.uptimeMillis();
        service.onHandleIntent(new Intent(Music.ACTION_NEXT));
        assertEquals(now, SystemClock.uptimeMillis());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals("b.wav", recorder.last());
        ShadowMediaPlayer.addMediaInfo(b, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        command(Music.ACTION_PRE);
        assertEquals("a.wav", recorder.last());

        // list order: previous from the first goes to the last, next from the last to the first
        command(Music.ACTION_PRE);
        assertEquals("c.wav", recorder.last());
        command(Music.ACTION_NEXT);
        assertEquals("a.wav", recorder.last());

        // no repeat: a finished track goes on to the next one; the last one stops
        command(Music.ACTION_NEXT);
        finishTrack();
        assertEquals("c.wav", recorder.last());
        finishTrack();
        assertEquals("pause", recorder.last());
        assertFalse(service.isPlay());

        // list repeat: the last track goes on to the first
        command(Music.ACTION_REPEAT);
        command(Music.ACTION_PRE);
        assertEquals("b.wav", recorder.last());
        command(Music.ACTION_NEXT);
        finishTrack();
        assertEquals("a.wav", recorder.last());
        assertTrue(service.isPlay());

        // repeat one: the finished track plays again
        command(Music.ACTION_REPEAT);
        int before = count();
        finishTrack();
        assertEquals(before + 1, count());
        assertEquals("a.wav", recorder.last());

        // a third press turns repeat off again
        command(Music.ACTION_REPEAT);
        command(Music.ACTION_PRE);
        finishTrack();
        assertEquals("pause", recorder.last());

        // shuffle: next picks a track of the list, previous restarts the current one,
        // and a finished track goes on even without repeat
        command(Music.ACTION_ORDER);
        before = count();
        command(Music.ACTION_NEXT);
        assertEquals(before + 1, count());
        assertTrue(list.stream().anyMatch(m -> m.getName().equals(recorder.last())));
        command(Music.ACTION_PRE);
        assertEquals(before + 1, count());
        assertTrue(service.isPlay());
        for (int i = 0; i < 3; i++) {
            finishTrack();
            assertEquals(before + 2 + i, count());
            assertFalse("pause".equals(recorder.last()));
        }
    }
}
