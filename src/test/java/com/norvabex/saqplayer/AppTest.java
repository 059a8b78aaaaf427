/*
 * Gives each test class a fresh app started on a temporary storage tree that holds four video
 * files and one text file. AppStart.start puts the videos into the media store before MainActivity
 * runs. Subclasses then drive the activity through the helpers. idle and waitFor run queued
 * main-thread work. list, text, title, shown and menu read what is on screen. longPress and
 * actionMode enter and inspect the selection mode. The helpers that act on the screen idle the
 * main looper afterwards, so assertions see the settled state.
 */
package com.norvabex.saqplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvabex.saqplayer.Activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app on a folder of videos: Movies (alpha, beta), Movies/Old (gamma), Camera (clip).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    protected MainActivity activity;
    protected File alpha, beta, gamma, clip;

    @Before
    public void startApp() throws Exception {
        // The sizes make the shown sizes differ: 150000 bytes shows as 146.5 KiB and 2500000 as
        // 2.4 MiB. notes.txt has no video MIME type, so the scan skips it, leaving four videos in
        // three folders.
        alpha = video("Movies/alpha.mp4", 150000);
        beta = video("Movies/beta.mkv", 2500000);
        gamma = video("Movies/Old/gamma.mp4", 1000);
        clip = video("Camera/clip.3gp", 700);
        video("Camera/notes.txt", 10);
        // This must come after the files are written, because the scan reads the folder tree once,
        // during the start.
        activity = AppStart.start(storage.getRoot());
    }

    private File video(String path, int size) throws Exception {
        File file = new File(storage.getRoot(), path);
        // Creates Movies, Movies/Old or Camera on first use; later calls find the directory
        // already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background work (filters, deletes) finish and post its results.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all. After each sleep it
        // runs main-thread tasks, so results that background threads posted get delivered. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected RecyclerView list(int listId) {
        return AppStart.shownList(activity, listId);
    }

    protected String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The action bar's menu.
     */
    protected Menu menu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    protected void menu(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected void longPress(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // The press lands 10 pixels inside the row's top-left corner, so the point falls within
        // that row.
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock by one second while the finger is down lets the
        // long-press timeout fire before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The selection mode of the fragment on show, or null.
     */
    protected ActionMode actionMode() throws Exception {
        // Reads a private field named actionMode, by reflection, from whichever fragment is shown.
        // This throws NoSuchFieldException if that fragment's class has no such field.
        Field field = shown().getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(shown());
    }
}
