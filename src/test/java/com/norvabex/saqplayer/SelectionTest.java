/*
 * Covers the selection mode on the video list and the folder grid. A long press starts it, taps
 * add or remove rows, and the action mode menu offers play, details and delete. Details are read
 * from the latest dialog. Deletes need write permission and are confirmed in a dialog. They drop
 * rows from the adapter at once, and the file work runs in the background before MainActivity's
 * static lists are replaced. holdBackgroundWork swaps the AsyncTask executor for a paused one. A
 * test can then change screens before the delete work runs, and release that work with runAll.
 */
package com.norvabex.saqplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.norvabex.saqplayer.Activities.MainActivity;
import com.norvabex.saqplayer.Utils.HistoryUtility;
import com.norvabex.saqplayer.b7hdvideoplayer.VideosListAdapter;
import com.norvabex.saqplayer.models.Folder;
import com.norvabex.saqplayer.models.Video;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J10 to J14: selection, details and delete of videos and folders.
 */
public class SelectionTest extends AppTest {

    /**
     * Taps the given child view of a row, then lets the main-thread work this causes run.
     */
    private void tap(RecyclerView list, int position, int id) {
        list.getChildAt(position).findViewById(id).performClick();
        idle();
    }

    private void action(int itemId) throws Exception {
        // Runs a menu item of the current selection mode, which is read by reflection from the
        // shown fragment.
        actionMode().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private String message() {
        // Reads the message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void videoSelectionCountsRowsShowsPlayForOneAndEndsWithTheLastRow() throws Exception {
        RecyclerView list = list(R.id.rv_videos);
        longPress(list, 0);
        // The title counts the selected rows, and play is offered only while exactly one row is
        // selected.
        assertEquals("1 selected", actionMode().getTitle().toString());
        assertTrue(actionMode().getMenu().findItem(R.id.menu_play).isVisible());
        tap(list, 1, R.id.video_item_layout);
        assertEquals("2 selected", actionMode().getTitle().toString());
        assertFalse(actionMode().getMenu().findItem(R.id.menu_play).isVisible());
        // Tapping both selected rows deselects them. With none left, the selection mode ends and
        // the field reads null.
        tap(list, 0, R.id.video_item_layout);
        tap(list, 1, R.id.video_item_layout);
        assertNull(actionMode());
    }

    @Test
    public void videoDetailsForOneAndForSeveral() throws Exception {
        RecyclerView list = list(R.id.rv_videos);
        longPress(list, 0);
        action(R.id.menu_details);
        // Details for a single video list its title, name, path, type, resolution, duration and
        // size. 150000 bytes divided by 1024 is 146.48, shown as 146.5 KiB.
        assertTrue(message().startsWith("Title : alpha\n\nName : alpha.mp4\n\nPath : " + alpha.getPath()));
        assertTrue(message().endsWith("Video Type : video/mp4\n\nResolution : null\n\nDuration : 0:00\n\nSize : 146.5 KiB"));
        tap(list, 1, R.id.video_item_layout);
        action(R.id.menu_details);
        // Two videos sum to 150000 + 2500000 = 2650000 bytes, about 2.53 MiB, shown as 2.5 MiB.
        assertEquals("Selected Videos : 2\nTotal Size : 2.5 MiB", message());
    }

    @Test
    public void deleteAsksForWriteThenDeletesTheChosenFilesAndRowsAndKeepsTheHistory() throws Exception {
        // History gets clip, then alpha; deleting beta below must leave both entries in place.
        HistoryUtility.addToHistory(activity, MainActivity.videos.get(2));
        HistoryUtility.addToHistory(activity, MainActivity.videos.get(0));
        // With write permission refused, delete asks for it and shows no confirm dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = list(R.id.rv_videos);
        longPress(list, 1);
        action(R.id.menu_delete);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Keeps a reference to the current list object. waitFor then polls until
        // MainActivity.videos points to a different list, the one that follows the delete.
        List<Video> shown = MainActivity.videos;
        confirmVideoDelete();
        // The adapter drops the row as soon as the delete is confirmed, before the background work
        // has finished.
        assertEquals(3, list.getAdapter().getItemCount());
        waitFor(() -> MainActivity.videos != shown);
        assertFalse(beta.exists());
        assertTrue(alpha.exists() && clip.exists());
        for (Video video : MainActivity.videos) {
            assertFalse(video.getTitle().equals("beta"));
        }
        assertEquals(3, list(R.id.rv_videos).getChildCount());
        assertEquals(2, HistoryUtility.getHistory(activity).size());
    }

    /**
     * Holds the deletes' background work until the test runs it.
     */
    private PausedExecutorService holdBackgroundWork() {
        PausedExecutorService background = new PausedExecutorService();
        // overrideExecutor makes AsyncTasks queue on this executor, which runs nothing until
        // runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    private void confirmVideoDelete() throws Exception {
        action(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of main looper time lets the dialog close and any delayed UI work run.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void deleteFromASearchedHistoryRemovesThatEntryAndShiftsTheRowsAndSelection() throws Exception {
        // Adds gamma, beta, alpha and clip in that order. With newest first, the history reads
        // clip, alpha, beta, gamma.
        for (int i : new int[]{3, 1, 0, 2}) {
            HistoryUtility.addToHistory(activity, MainActivity.videos.get(i));
        }
        menu(R.id.action_history);
        holdBackgroundWork();
        SearchView searchView = (SearchView) menu().findItem(R.id.action_search).getActionView();
        // Searching "a" in the history hides clip and shows alpha, beta, gamma, so row 0 is alpha,
        // the video deleted next.
        searchView.setQuery("a", false);
        RecyclerView list = list(R.id.rv_videos);
        longPress(list, 0);
        confirmVideoDelete();
        // With alpha's row gone, the rows shift up, and tapping row 0 now selects beta at index 0.
        tap(list, 0, R.id.video_item_layout);
        assertEquals(Arrays.asList(0), ((VideosListAdapter) list.getAdapter()).getSelectedItems());
        // Clearing the query brings back the full history of three and leaves nothing selected.
        searchView.setQuery("", false);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, ((VideosListAdapter) list.getAdapter()).getSelectedItemCount());
        List<String> history = new ArrayList<>();
        for (Video video : HistoryUtility.getHistory(activity)) {
            history.add(video.getTitle());
        }
        // Only alpha's entry is gone, even though the held delete work never runs in this test.
        assertEquals(Arrays.asList("clip", "beta", "gamma"), history);
    }

    @Test
    public void deletesLeftRunningWhenTheListChangesStillDeleteAndReload() throws Exception {
        PausedExecutorService background = holdBackgroundWork();
        // Starts deleting beta, then switches to the folders screen before releasing the work.
        // Once the work runs, the file is gone and the grid still shows three folders, because
        // Movies keeps alpha.
        longPress(list(R.id.rv_videos), 1);
        confirmVideoDelete();
        menu(R.id.action_folders);
        background.runAll();
        idle();
        assertFalse(beta.exists());
        assertEquals(3, list(R.id.rv_folders).getChildCount());

        // Folder position 1 is Camera. Its delete is confirmed, then the screen switches home
        // before the work runs. Afterwards clip is gone and home lists the two videos left, alpha
        // and gamma.
        longPress(list(R.id.rv_folders), 1);
        action(R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        menu(R.id.action_home);
        background.runAll();
        idle();
        assertFalse(clip.exists());
        assertEquals(2, list(R.id.rv_videos).getChildCount());
    }

    @Test
    public void folderSelectionAndDetailsForOneAndForSeveral() throws Exception {
        menu(R.id.action_folders);
        RecyclerView grid = list(R.id.rv_folders);
        longPress(grid, 1);
        assertEquals("1 selected", actionMode().getTitle().toString());
        action(R.id.menu_details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Camera", ((TextView) dialog.findViewById(R.id.folder_name)).getText().toString());
        assertEquals(clip.getParent(), ((TextView) dialog.findViewById(R.id.folder_path)).getText().toString());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.total_videos)).getText().toString());
        // Camera holds only clip's 700 bytes.
        assertEquals("700 B", ((TextView) dialog.findViewById(R.id.size)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        tap(grid, 2, R.id.folder_item);
        assertEquals("2 selected", actionMode().getTitle().toString());
        action(R.id.menu_details);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) dialog.findViewById(R.id.total_selected)).getText().toString());
        // Camera and Movies/Old sum to 700 + 1000 = 1700 bytes; 1700 divided by 1024 is 1.66,
        // shown as 1.7 KiB.
        assertEquals("1.7 KiB", ((TextView) dialog.findViewById(R.id.video_size)).getText().toString());
        tap(grid, 1, R.id.folder_item);
        tap(grid, 2, R.id.folder_item);
        assertNull(actionMode());
    }

    @Test
    public void folderDeleteRemovesOnlyThoseFoldersVideosAndEmptyFolders() throws Exception {
        menu(R.id.action_folders);
        RecyclerView grid = list(R.id.rv_folders);
        longPress(grid, 1);
        // Selects Camera and Movies/Old together for deletion.
        tap(grid, 2, R.id.folder_item);
        action(R.id.menu_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete folder", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        List<Folder> shown = MainActivity.folders;
        dialog.findViewById(R.id.btn_ok).performClick();
        // The grid drops both cards at once, while the static folder list is replaced only when
        // the background work ends.
        assertEquals(1, grid.getAdapter().getItemCount());
        waitFor(() -> MainActivity.folders != shown);
        assertEquals(1, MainActivity.folders.size());
        assertFalse(clip.exists());
        assertFalse(gamma.exists());
        // Movies/Old ends up empty and is removed. Camera still holds notes.txt and stays.
        assertFalse(gamma.getParentFile().exists());
        assertTrue(alpha.exists() && beta.exists() && clip.getParentFile().exists());
        // Only alpha and beta remain, both of them in Movies.
        assertEquals(2, MainActivity.videos.size());
        assertEquals(1, list(R.id.rv_folders).getChildCount());
    }
}
