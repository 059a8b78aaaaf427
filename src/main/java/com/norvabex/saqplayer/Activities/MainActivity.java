/*
 * Storage reading permission gates everything: only once it is granted, at start or in the
 * permission result, are the media lists loaded and the videos fragment shown. The loaded lists
 * sit in public static fields, and loadVideosAndFoldersList replaces them, detaching and
 * reattaching the container's fragment when asked to refresh. Each menu choice empties the back
 * stack before replacing the container's fragment. Search text reaches only the Callback most
 * recently set through setCallback.
 */
package com.norvabex.saqplayer.Activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.norvabex.saqplayer.Callback;
import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.Utils.VideosAndFoldersUtility;
import com.norvabex.saqplayer.fragments.FoldersFragment;
import com.norvabex.saqplayer.fragments.VideosFragment;
import com.norvabex.saqplayer.models.Folder;
import com.norvabex.saqplayer.models.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the videos and folders once storage may be read, and shows one list at a time: Home,
 * Folders or History. The action bar's search box hands its query to the fragment on show.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static and reassigned on each load rather than changed in place; until the first load both
     * are empty lists.
     */
    public static List<Video> videos = new ArrayList<>();
    public static List<Folder> folders = new ArrayList<>();
    /**
     * Request code matched in onRequestPermissionsResult; any value works as long as both places
     * use the same one.
     */
    private static final int READ_STORAGE_REQUEST = 100;
    private Callback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With the permission already granted the lists load now; otherwise loading waits for the
        // result callback, and until then the container holds no fragment.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showHome();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, which can come back with empty grantResults, leaves the
        // screen without a fragment, and nothing asks again until the activity is created again.
        if (requestCode == READ_STORAGE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showHome();
        }
    }

    private void showHome() {
        // The lists load before the fragment is shown; refresh is off because showFragment puts a
        // new fragment in the container right after.
        loadVideosAndFoldersList(false);
        showFragment(VideosFragment.newInstance());
    }

    /**
     * Re-reads both lists; with refresh, the fragment on show builds its view again from them.
     */
    public void loadVideosAndFoldersList(boolean refresh) {
        // Both lists are read on the calling thread, and fetchAllFolders queries every video
        // again, so this makes two full media store reads.
        VideosAndFoldersUtility videosAndFoldersUtility = new VideosAndFoldersUtility(this);
        videos = videosAndFoldersUtility.fetchAllVideos();
        folders = videosAndFoldersUtility.fetchAllFolders();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (refresh && fragment != null) {
            // Detaching and attaching the same instance destroys and recreates its view without a
            // new fragment, so the view is built again after the lists have changed.
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    private void showFragment(Fragment fragment) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack, so Back does not
        // return to a list shown before a menu choice.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The cast assumes the menu declares the support SearchView as this item's action view.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling; the
                // query was already passed on as each character was typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text typed before any callback is set is dropped.
                if (callback != null) {
                    callback.onSearch(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                showFragment(VideosFragment.newInstance());
                return true;
            case R.id.action_folders:
                showFragment(FoldersFragment.newInstance());
                return true;
            case R.id.action_history:
                // History reuses VideosFragment and is told apart only by the "history" argument,
                // so it is built with the plain constructor and given the argument directly
                // instead of going through newInstance.
                Bundle bundle = new Bundle();
                bundle.putString("history", "history");
                VideosFragment fragment = new VideosFragment();
                fragment.setArguments(bundle);
                showFragment(fragment);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
