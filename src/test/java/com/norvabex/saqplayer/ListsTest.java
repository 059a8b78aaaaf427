/*
 * Checks what the user sees from the main screen: the home list built from the scanned videos, and
 * the storage prompt when read permission is refused. It also checks the folders grid and opening
 * a folder, the history list and its recovery from an unreadable file, and search filtering of
 * both lists. Each test starts from the app that AppTest started on the four-video tree. It drives
 * the app through the action bar menu, row taps and the search view. It reads results from
 * MainActivity's static lists, the adapters and the rows' text views. A tap's play is read from
 * the intent the tap starts; the history test also runs the player from that intent.
 */
package com.norvabex.saqplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.norvabex.saqplayer.Activities.MainActivity;
import com.norvabex.saqplayer.Activities.VideoPlayerActivity;
import com.norvabex.saqplayer.models.Video;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * J1 to J6, J15 and J16: the start, the lists, history, search, ads and error logging.
 */
public class ListsTest extends AppTest {

    @Test
    public void startShowsHomeWithEveryVideoAndTheMenu() throws Exception {
        assertEquals("Home", title());
        // Four videos, since notes.txt is not a video, spread over three folders: Movies,
        // Movies/Old and Camera.
        assertEquals(4, MainActivity.videos.size());
        assertEquals(3, MainActivity.folders.size());
        RecyclerView list = list(R.id.rv_videos);
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("beta", text(row, R.id.tv_title));
        // 2500000 bytes divided by 1048576 is about 2.38, shown as 2.4 MiB. The files are
        // zero-filled rather than real media, and the row shows a duration of 0:00.
        assertEquals("2.4 MiB", text(row, R.id.tv_size));
        assertEquals("0:00", text(row, R.id.tv_duration));
        // The thumbnail is polled with waitFor rather than checked at once, so the test allows it
        // time to arrive.
        waitFor(() -> ((ImageView) row.findViewById(R.id.iv_video_thumb)).getDrawable() != null);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
        assertEquals("Home", menu.findItem(R.id.action_home).getTitle().toString());
        assertEquals("Folders", menu.findItem(R.id.action_folders).getTitle().toString());
        assertEquals("History", menu.findItem(R.id.action_history).getTitle().toString());
    }

    @Test
    public void withoutStoragePermissionTheStartAsksAndListsNothing() {
        // Revokes read permission on the shared application after the first start, then starts a
        // second MainActivity. That activity must request the permission and add no fragment to
        // the container.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(asking.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    @Test
    public void foldersGridOpensAFolderWithOnlyItsOwnVideosAndHidesTheAds() {
        menu(R.id.action_folders);
        // On the folders screen the title is the app name, and both ad views are expected to be
        // gone.
        assertEquals("SAQ Player", title());
        RecyclerView grid = list(R.id.rv_folders);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());
        assertEquals("Movies", text(grid.getChildAt(0), R.id.tv_folder_name));
        // Movies counts only alpha and beta, because gamma sits in Movies/Old, its own folder. The
        // second card, Camera, holds only clip and uses the singular "1 video".
        assertEquals("2 videos", text(grid.getChildAt(0), R.id.tv_total_videos));
        assertEquals("1 video", text(grid.getChildAt(1), R.id.tv_total_videos));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.banner_container).getVisibility());

        grid.getChildAt(0).performClick();
        idle();
        assertEquals("Movies", title());
        RecyclerView list = list(R.id.rv_videos);
        assertEquals(2, list.getChildCount());
        assertEquals("alpha", text(list.getChildAt(0), R.id.tv_title));

        // Back returns from the folder's list to the grid, restoring its title and its three
        // cards.
        activity.onBackPressed();
        idle();
        assertEquals("SAQ Player", title());
        assertEquals(3, list(R.id.rv_folders).getChildCount());
    }

    @Test
    public void historyListsThePlayedVideosNewestFirst() {
        menu(R.id.action_history);
        assertEquals("History", title());
        // History starts empty in the app's fresh storage.
        assertEquals(0, list(R.id.rv_videos).getChildCount());
        menu(R.id.action_home);
        // Home order is alpha, beta, clip, gamma, so these plays are alpha, clip, then alpha
        // again. The history keeps one entry per video with the latest play first, so alpha leads
        // and clip follows.
        play(0);
        play(2);
        play(0);
        menu(R.id.action_history);
        RecyclerView list = list(R.id.rv_videos);
        assertEquals(2, list.getChildCount());
        assertEquals("alpha", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("clip", text(list.getChildAt(1), R.id.tv_title));
    }

    @Test
    public void aBrokenHistoryIsLoggedAndShownEmpty() throws Exception {
        // Overwrites the history file in the app's files directory with bytes that cannot be read
        // back as history. Opening History must then show no rows and log the failure with a
        // throwable under the Mint tag.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "history"))) {
            out.write("broken".getBytes());
        }
        menu(R.id.action_history);
        assertEquals(0, list(R.id.rv_videos).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Mint").get(0).throwable != null);
    }

    @Test
    public void searchFiltersAllVideosForEachQueryAndATapPlaysTheFilteredRow() {
        SearchView searchView = (SearchView) menu().findItem(R.id.action_search).getActionView();
        RecyclerView list = list(R.id.rv_videos);
        // Each query filters the full list again, not the previous result. Going from "al" back to
        // "a" restores three matches (alpha, beta, gamma), and the empty query restores all four.
        searchView.setQuery("a", false);
        assertEquals(3, list.getAdapter().getItemCount());
        searchView.setQuery("al", false);
        assertEquals(1, list.getAdapter().getItemCount());
        searchView.setQuery("a", false);
        assertEquals(3, list.getAdapter().getItemCount());
        searchView.setQuery("", false);
        assertEquals(4, list.getAdapter().getItemCount());
        searchView.setQuery("cl", false);
        assertEquals(1, list.getAdapter().getItemCount());
        searchView.setQuery("be", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // After idling, only beta is listed, so tapping row 0 must give the player beta at the
        // index it is sent.
        idle();
        assertEquals("beta", played(0).getTitle());

        menu(R.id.action_folders);
        RecyclerView grid = list(R.id.rv_folders);
        // The same search view filters the folders grid while the grid is shown. "cam" leaves only
        // Camera, and tapping its card opens that folder.
        searchView.setQuery("cam", false);
        assertEquals(1, grid.getAdapter().getItemCount());
        idle();
        grid.getChildAt(0).performClick();
        idle();
        assertEquals("Camera", title());
    }

    private void play(int position) {
        played(position);
        // Unlike played, this goes on to run the player activity, taking the started intent off
        // the queue with getNextStartedActivity.
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * Taps the row and returns the video that the player is asked to play.
     */
    @SuppressWarnings("unchecked")
    private Video played(int position) {
        list(R.id.rv_videos).getChildAt(position).findViewById(R.id.video_item_layout).performClick();
        // peek leaves the intent queued, so play can still take it afterwards.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Bundle videoInfo = intent.getBundleExtra("video_info");
        // The bundle carries the whole list, serialized, plus an index into it. The played video
        // is the list entry at that index.
        return ((List<Video>) videoInfo.getSerializable("video_list")).get(videoInfo.getInt("video_index"));
    }
}
