package com.norvabex.saqplayer.Activities;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.Utils.HistoryUtility;
import com.norvabex.saqplayer.b7hdvideoplayer.VideoGestureListener;
import com.norvabex.saqplayer.floating.FloatWindowService;
import com.norvabex.saqplayer.models.Video;

import java.util.List;

/**
 * Plays "video_list" from "video_index" full screen. The controller's next and previous buttons
 * move through the list; gestures on the video show the controls, set brightness (left half) and
 * volume (right half) and seek; Popup hands the video to the floating window.
 */
public class VideoPlayerActivity extends AppCompatActivity implements VideoGestureListener {

    public static final int SIDE_LEFT = 0, SIDE_RIGHT = 1;
    private static final int SEEK_STEP_MS = 10000;
    private VideoView videoView;
    private MediaController mediaController;
    private List<Video> videoList;
    private int videoIndex;
    private GestureDetectorCompat gestureDetector;
    /**
     * Music volume as a fraction of the steps, so that small scrolls add up.
     */
    private float volume = -1;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Bundle videoInfo = getIntent().getBundleExtra("video_info");
        videoList = (List<Video>) videoInfo.getSerializable("video_list");
        videoView = findViewById(R.id.video_view);
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);
        mediaController.setPrevNextListeners(v -> playVideoAt(videoIndex + 1), v -> playVideoAt(videoIndex - 1));
        videoView.setMediaController(mediaController);
        gestureDetector = new GestureDetectorCompat(this, new PlayerGestureListener());
        videoView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        findViewById(R.id.btn_popup).setOnClickListener(v -> showFloatWindow());
        playVideoAt(videoInfo.getInt("video_index"));
    }

    /**
     * Plays the entry of the list at that index, if there is one, and puts it first in the history.
     */
    private void playVideoAt(int index) {
        if (index < 0 || index >= videoList.size()) {
            return;
        }
        videoIndex = index;
        Video video = videoList.get(index);
        videoView.setVideoPath(video.getData());
        videoView.start();
        HistoryUtility.addToHistory(this, video);
    }

    /**
     * Without the permission to draw over other apps, its settings screen opens instead.
     */
    private void showFloatWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        Intent intent = new Intent(this, FloatWindowService.class);
        intent.putExtra("video_path", videoList.get(videoIndex).getData());
        intent.putExtra("video_position", videoView.getCurrentPosition());
        startService(intent);
        finish();
    }

    @Override
    public void onSingleTap() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * @param percent the part of the video's height scrolled, upwards positive
     */
    @Override
    public void onVerticalScroll(float percent, int side) {
        if (side == SIDE_LEFT) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            float brightness = layoutParams.screenBrightness < 0 ? 0.5f : layoutParams.screenBrightness;
            layoutParams.screenBrightness = Math.max(0.01f, Math.min(1f, brightness + percent));
            getWindow().setAttributes(layoutParams);
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            volume = Math.max(0, Math.min(max, volume + percent * max));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume), AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    public void onHorizontalScroll(boolean isForward) {
        int position = videoView.getCurrentPosition() + (isForward ? SEEK_STEP_MS : -SEEK_STEP_MS);
        videoView.seekTo(Math.max(0, position));
    }

    /**
     * Turns touches on the video into the VideoGestureListener calls: vertical scrolls by the part
     * of the height they cover, horizontal flings as one seek each.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                onVerticalScroll(distanceY / videoView.getHeight(), e2.getX() < videoView.getWidth() / 2f ? SIDE_LEFT : SIDE_RIGHT);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                onHorizontalScroll(velocityX > 0);
            }
            return true;
        }
    }
}
