/*
 * Exercises the player. A tapped row opens VideoPlayerActivity on that row's file, with the list
 * used for next and previous. Touch gestures on the video view drive the controls, brightness,
 * volume and seeking. The popup button hands the file to FloatWindowService. tapAndPlay builds the
 * player from the intent the main activity started. The controller is reached by reflection and
 * the floating window through Robolectric's window manager shadow. playing reads the path the
 * VideoView shadow was given, and swipe feeds synthetic down, move and up events straight to the
 * video view.
 */
package com.norvabex.saqplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norvabex.saqplayer.Activities.VideoPlayerActivity;
import com.norvabex.saqplayer.Utils.HistoryUtility;
import com.norvabex.saqplayer.floating.FloatWindowService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * J7 to J9: playing a tapped row, the player's controls and neighbours, the floating window.
 */
public class PlayerTest extends AppTest {

    private VideoPlayerActivity tapAndPlay(int position) {
        list(R.id.rv_videos).getChildAt(position).findViewById(R.id.video_item_layout).performClick();
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private String playing(VideoPlayerActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath();
    }

    @Test
    public void aTappedRowPlaysItsFileAndItsNeighboursAndEntersTheHistory() throws Exception {
        VideoPlayerActivity player = tapAndPlay(1);
        // Row 1 is beta in the home order alpha, beta, clip, gamma, and playing it puts beta first
        // in the history.
        assertEquals(beta.getPath(), playing(player));
        assertEquals(beta.getPath(), HistoryUtility.getHistory(player).get(0).getData());

        MediaController controller = controller(player);
        // The next and previous buttons are the platform's own MediaController views, found by
        // their android resource ids.
        controller.findViewById(Resources.getSystem().getIdentifier("next", "id", "android")).performClick();
        assertEquals(clip.getPath(), playing(player));
        controller.findViewById(Resources.getSystem().getIdentifier("prev", "id", "android")).performClick();
        // From clip, the three presses step to beta, then alpha, and the third leaves alpha
        // playing, so previous stops at the first entry.
        controller.findViewById(Resources.getSystem().getIdentifier("prev", "id", "android")).performClick();
        controller.findViewById(Resources.getSystem().getIdentifier("prev", "id", "android")).performClick();
        assertEquals(alpha.getPath(), playing(player));
        // Beta and alpha were each played twice, yet the history holds three entries, one per
        // distinct video.
        assertEquals(3, HistoryUtility.getHistory(player).size());
    }

    @Test
    public void gesturesToggleTheControlsSetBrightnessAndVolumeAndSeek() throws Exception {
        VideoPlayerActivity player = tapAndPlay(0);
        VideoView videoView = player.findViewById(R.id.video_view);
        int width = videoView.getWidth(), height = videoView.getHeight();
        // A tap, with start and end at the same point. The controls are hidden right after it and
        // shown again after a second of looper time.
        swipe(videoView, width / 2f, height / 2f, width / 2f, height / 2f);
        idle();
        assertFalse(controller(player).isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(controller(player).isShowing());

        // An upward swipe in the left fifth of the view, from 80% down to 30% of the height, must
        // raise the window brightness above 0.9.
        swipe(videoView, width * 0.2f, height * 0.8f, width * 0.2f, height * 0.3f);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.9f);

        AudioManager audioManager = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at zero, so the same half-height upward swipe on the right side must
        // raise it to at least a third of the maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        swipe(videoView, width * 0.8f, height * 0.8f, width * 0.8f, height * 0.3f);
        assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3);

        // A left-to-right swipe across 80% of the width seeks to 10000 ms. The reverse swipe
        // brings the position back to 0, not below it.
        swipe(videoView, width * 0.1f, height / 2f, width * 0.9f, height / 2f);
        assertEquals(10000, videoView.getCurrentPosition());
        swipe(videoView, width * 0.9f, height / 2f, width * 0.1f, height / 2f);
        assertEquals(0, videoView.getCurrentPosition());
    }

    @Test
    public void popupPlaysInAFloatingWindowUntilClosedOrTheNextPlay() {
        VideoPlayerActivity player = tapAndPlay(2);
        player.findViewById(R.id.btn_popup).performClick();
        // Without overlay permission, the first press opens the system settings screen for
        // granting it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(player).getNextStartedActivity().getAction());

        // Once overlays are allowed, the press starts FloatWindowService with the file path and
        // finishes the player.
        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.btn_popup).performClick();
        Intent intent = shadowOf(player).getNextStartedService();
        assertEquals(clip.getPath(), intent.getStringExtra("video_path"));
        assertTrue(player.isFinishing());
        // Building the service by hand runs its create and start-command steps, after which its
        // floating view is found in the window manager.
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class, intent).create().startCommand(0, 1);
        View window = floatingWindow(service.get());
        assertEquals(clip.getPath(), shadowOf((VideoView) window.findViewById(R.id.float_video_view)).getVideoPath());
        window.findViewById(R.id.btn_close).performClick();
        // Close makes the service stop itself. Destroying the service must then remove the view
        // from the window manager.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(floatingWindow(service.get()));

        // The system tells which services run; the next play stops the floating window.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The shadow activity manager is told the service is running; a tap on a home row must
        // then stop it.
        running.service = new ComponentName(activity, FloatWindowService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        list(R.id.rv_videos).getChildAt(0).findViewById(R.id.video_item_layout).performClick();
        assertEquals(FloatWindowService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    private View floatingWindow(FloatWindowService service) {
        // Searches the views the window manager holds for one that contains the floating video
        // view, and returns null when none is attached.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews()) {
            if (window.findViewById(R.id.float_video_view) != null) {
                return window;
            }
        }
        return null;
    }

    private MediaController controller(VideoPlayerActivity player) throws Exception {
        // Reads the player's private mediaController field by reflection; this throws if the field
        // is renamed.
        Field field = VideoPlayerActivity.class.getDeclaredField("mediaController");
        field.setAccessible(true);
        return (MediaController) field.get(player);
    }

    /**
     * A quick finger move from one point to another; a tap where both are the same.
     */
    private void swipe(VideoView view, float fromX, float fromY, float toX, float toY) {
        // All events share one down time. Five moves, 10 ms apart, split the distance evenly, and
        // the up comes at 60 ms. For example, a swipe from 0.8 to 0.3 of the height moves 0.1 of
        // the height per step.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
