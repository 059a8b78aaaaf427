/*
 * Each start command builds a new overlay: a view already shown is removed first, so a second
 * start replaces the window instead of adding another. The VideoView seeks to the passed position
 * before starting, so playback continues from where the caller left it. The window sits at the
 * top-left corner with FLAG_NOT_FOCUSABLE, so key input goes to the app behind it. Removing the
 * view in onDestroy takes the window off screen, and stopSelf from the close button leads there.
 */
package com.norvabex.saqplayer.floating;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.norvabex.saqplayer.R;

/**
 * Plays "video_path" from "video_position" in a small window over other apps, until its close
 * button or stopService ends the service.
 */
public class FloatWindowService extends Service {

    private WindowManager windowManager;
    private View floatView;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service runs only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (floatView != null) {
            windowManager.removeView(floatView);
        }
        floatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        VideoView videoView = floatView.findViewById(R.id.float_video_view);
        videoView.setVideoPath(intent.getStringExtra("video_path"));
        videoView.seekTo(intent.getIntExtra("video_position", 0));
        videoView.start();
        floatView.findViewById(R.id.btn_close).setOnClickListener(v -> stopSelf());
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for windows over other apps, and
        // older versions take TYPE_PHONE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatView, params);
        // If the process is killed, the service is not recreated, so onStartCommand never receives
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
        super.onDestroy();
    }
}
