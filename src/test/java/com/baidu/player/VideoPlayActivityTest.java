/*
 * Drives one video from the main screen to playback under Robolectric. It writes a 64-byte
 * clip.mp4 into the app's Videos folder and opens the local tab through the quick video button. It
 * then taps the single listed row and checks that the started intent targets VideoPlayActivity.
 * Finally it launches that activity by hand and checks the VideoView's path, the loading
 * indicator, playing, pausing and the failure toast. The shared TestSupport rule sets up and tears
 * down the environment around the test.
 */
package com.baidu.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fenvitor.App;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.fragment.LocalFragment;
import com.fenvitor.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * A video of the local Videos folder plays in the app's own player (the default player
 * switch of the settings on).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Test
    public void playsTheVideoFileThatWasOpened() throws IOException {
        App app = (App) RuntimeEnvironment.getApplication();
        File video = new File(app.getVideoDir(), "clip.mp4");
        // The bytes are never decoded, because the shadow VideoView only records the path it is
        // given.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        // The class's expectation of the app's own player rests on this switch being on before the
        // tap.
        new SPUtils().setDefaultPlayer(true);

        MainActivity main = TestSupport.launch(MainActivity.class);
        main.findViewById(com.fenvitor.R.id.quick_local_video).performClick();
        LocalFragment local = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) local = (LocalFragment) f;
        }
        ViewGroup list = local.getView().findViewById(com.fenvitor.R.id.recyclerview);
        // The list fills asynchronously, so this polls for up to 20000 ms until exactly one row,
        // the clip, is shown.
        TestSupport.waitFor(() -> list.getChildCount() == 1, 20000);
        list.getChildAt(0).performClick();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200)); // the list hands clicks on after 200 ms
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records startActivity, so the captured intent has to be launched here
        // to get the player.
        VideoPlayActivity activity = TestSupport.launch(VideoPlayActivity.class, intent);
        VideoView videoView = activity.findViewById(R.id.view_holder);
        ShadowVideoView shadow = shadowOf(videoView);
        // The player must receive the absolute local path, not a URL.
        assertEquals(video.getAbsolutePath(), shadow.getVideoPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_loading).getVisibility());

        // once prepared it starts, and the play button pauses it
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.app_video_loading).getVisibility());
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.app_video_play).performClick();
        assertFalse(videoView.isPlaying());

        // a file that cannot play shows the tip
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals(app.getString(com.fenvitor.R.string.video_play_fail),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
