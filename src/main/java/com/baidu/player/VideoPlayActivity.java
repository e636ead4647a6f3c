/*
 * Plays one video from the "url" extra in a VideoView with a loading spinner, a play/pause button,
 * a seek bar and elapsed and total time labels. onCreate wires every listener before setVideoPath,
 * so onPrepared can hide the spinner, size the seek bar to the duration in milliseconds, start
 * playback and begin a 500 ms progress loop on mHandler. That loop, updateProgress and the seek
 * bar all use the same millisecond scale. The button icon is redrawn from isPlaying after each
 * state change. onDestroy removes the loop and stops playback.
 */
package com.baidu.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.T;
import com.fenvitor.utils.Util;

/**
 * 视频播放: plays the extra "url", an http URL or a local file path.
 */
public class VideoPlayActivity extends Activity {

    private static final String TAG = "VideoPlayActivity";

    private VideoView videoView;
    private ProgressBar loading;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView endTime;

    private Handler mHandler = new Handler();
    /**
     * Re-posts itself every 500 ms, so once onPrepared starts it, it keeps copying the position to
     * the seek bar and label, paused or not, until onDestroy removes it.
     */
    private Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        videoView = findViewById(R.id.view_holder);
        loading = findViewById(R.id.app_video_loading);
        playButton = findViewById(R.id.app_video_play);
        seekBar = findViewById(R.id.app_video_seekBar);
        currentTime = findViewById(R.id.app_video_currentTime);
        endTime = findViewById(R.id.app_video_endTime);

        String url = getIntent().getStringExtra("url");
        LogUtil.i(TAG, "播放:" + url);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
                // The bar's max is the duration in ms, so its progress equals the playback
                // position; a 90 s clip gives a max of 90000.
                seekBar.setMax(videoView.getDuration());
                endTime.setText(Util.formatAudioTime(videoView.getDuration()));
                videoView.start();
                refreshPlayButton();
                mHandler.post(mProgressTask);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updateProgress();
                refreshPlayButton();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loading.setVisibility(View.GONE);
                T.showShort(VideoPlayActivity.this, com.fenvitor.R.string.video_play_fail);
                // Returning true marks the error as handled, so VideoView does not go on to call
                // the completion listener.
                return true;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                refreshPlayButton();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags seek; the setProgress calls in updateProgress report fromUser as
                // false, so they never feed back into seekTo.
                if (fromUser) {
                    videoView.seekTo(progress);
                    currentTime.setText(Util.formatAudioTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        loading.setVisibility(View.VISIBLE);
        refreshPlayButton();
        // setVideoPath takes both an http URL and a file path
        videoView.setVideoPath(url);
    }

    private void updateProgress() {
        int position = videoView.getCurrentPosition();
        seekBar.setProgress(position);
        currentTime.setText(Util.formatAudioTime(position));
    }

    private void refreshPlayButton() {
        // Shows the stop icon while playing and the play arrow otherwise.
        playButton.setImageResource(videoView.isPlaying()
                ? R.drawable.ic_stop_white_24dp : R.drawable.ic_play_arrow_white_24dp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stays paused when the screen comes back, until the button is pressed again.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        refreshPlayButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mProgressTask);
        videoView.stopPlayback();
    }
}
