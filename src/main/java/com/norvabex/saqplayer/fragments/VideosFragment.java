/*
 * Shows a scrollable list of videos taken from one of three sources, picked by the fragment
 * arguments: the activity's home list, the saved history, or the videos in one folder. A tap plays
 * a video by opening the player activity with the whole list and the tapped index, after stopping
 * the floating window service if it is running. A long press starts a contextual action mode in
 * which taps toggle selection and the menu offers play, details and delete. Search text reaches
 * onSearch because the fragment registers itself with MainActivity as its Callback. Delete removes
 * rows from the adapter at once, then a background task deletes the videos by ID and asks
 * MainActivity to reload its lists.
 */
package com.norvabex.saqplayer.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norvabex.saqplayer.Activities.MainActivity;
import com.norvabex.saqplayer.Activities.VideoPlayerActivity;
import com.norvabex.saqplayer.Callback;
import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.Utils.HistoryUtility;
import com.norvabex.saqplayer.Utils.MyRecyclerView;
import com.norvabex.saqplayer.Utils.Utils;
import com.norvabex.saqplayer.Utils.VideosAndFoldersUtility;
import com.norvabex.saqplayer.b7hdvideoplayer.VideosListAdapter;
import com.norvabex.saqplayer.floating.FloatWindowService;
import com.norvabex.saqplayer.models.TheUtility;
import com.norvabex.saqplayer.models.Video;
import com.splunk.mint.Mint;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own touch listener, adapter callback, click listener and action mode callback, so
 * selection state lives in the adapter while actionMode tells whether selection mode is on.
 */
public class VideosFragment extends Fragment implements
        RecyclerView.OnItemTouchListener,
        VideosListAdapter.VideoCallback,
        View.OnClickListener,
        ActionMode.Callback,
        Callback {

    /**
     * Static, so every instance shares it and the last attach wins; AsyncDeleteVideos reads it so
     * a background task holds no strong reference to the activity.
     */
    private static WeakReference<MainActivity> wrActivity;
    private VideosListAdapter videosAdapter;
    /**
     * Positions from the adapter and selection index into this list; it is replaced in
     * onCreateView and again after each search.
     */
    private List<Video> videos = new ArrayList<>();
    private View view;
    private Context context;
    /**
     * Null means the home list, a "history" string means the history list, and anything else means
     * a folder; the delete dialog, onCreateView and onResume all branch on it the same way.
     */
    private Bundle fragArgs;
    /**
     * Receives touches from onInterceptTouchEvent and reacts only to long presses.
     */
    private GestureDetectorCompat gestureDetector;

    private MyRecyclerView rvVideos;
    private AdView mAdView;
    private AdRequest adRequest;
    /**
     * Non-null only while selection mode is open; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    @Override
    public void onSearch(String query) {
        // Before onCreateView has built the adapter a query is ignored.
        if (videosAdapter != null) {
            // Once the filter has published, keeps videos pointing at the adapter's list, so
            // adapter positions index the same entries when playing, showing details or deleting.
            videosAdapter.getFilter().filter(query, count -> videos = videosAdapter.getVideos());

        }
    }

    /**
     * In selection mode a tap toggles the row instead of playing it, and invalidate re-runs
     * onPrepareActionMode so the play item follows the new count; removing the last selection
     * closes the mode.
     */
    @Override
    public void onClick(Video video, int position) {
        if (actionMode != null) {
            myToggleSelection(position);
            actionMode.invalidate();
            if (videosAdapter.getSelectedItemCount() == 0) {
                actionMode.finish();
            }
        } else {
            playVideo(video, position);
        }
    }



    /**
     * Needs mAdView, so it is called only at the end of onCreateView after the view is found.
     */
    private void showBannerAd() {
        adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast below assumes the host is MainActivity; another host would throw
        // ClassCastException.
        context = getActivity();
        view = inflater.inflate(R.layout.fragment_videos, container, false);
        Utils.setLightStatusBar(view, getActivity());
        ((MainActivity) getActivity()).setCallback(this);
        mAdView = view.findViewById(R.id.adView);
        fragArgs = getArguments();
        if (fragArgs == null) {
            videos = MainActivity.videos;
        } else {
            // Only the presence of a non-null "history" string counts, not its value; if the
            // stored history is null, videos keeps its earlier value, an empty list on first
            // creation.
            if (fragArgs.getString("history") != null) {
                List<Video> videoHistoryList = HistoryUtility.getHistory(context);
                if (videoHistoryList != null) {
                    videos = videoHistoryList;
                }
            } else {
                // With no "history" key the "folder_path" argument picks the folder whose videos
                // are listed.
                videos = new VideosAndFoldersUtility(getActivity()).fetchVideosByFolder(fragArgs.getString("folder_path"));
            }
        }
        // Passing this as the callback routes row taps to onClick(Video, int).
        videosAdapter = new VideosListAdapter(context, videos, this);
        rvVideos = view.findViewById(R.id.rv_videos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvVideos.setLayoutManager(linearLayoutManager);
        rvVideos.setHasFixedSize(true);
        rvVideos.setAdapter(videosAdapter);
        rvVideos.setLayoutManager(new LinearLayoutManager(context));
        // Every touch first passes through onInterceptTouchEvent, which feeds the gesture detector
        // used for long press.
        rvVideos.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new RecyclerViewOnGestureListener());
        showBannerAd();
        return view;
    }

    @Override
    public void onPause() {
        // Finishing the mode triggers onDestroyActionMode, which clears the adapter's selections
        // before the fragment leaves the screen.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails the exception is logged to Mint and wrActivity keeps its previous
            // value.
            wrActivity = new WeakReference<>((MainActivity) getActivity());
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same three-way choice as onCreateView: home title, history title, or the
        // "folder_name" argument.
        if (fragArgs == null) {
            ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.home));
        } else {
            if (fragArgs.getString("history") != null) {
                ((MainActivity) getActivity()).setActionBarTitle(context.getResources().getString(R.string.history));
            } else {
                ((MainActivity) getActivity()).setActionBarTitle(fragArgs.getString("folder_name"));
            }
        }
    }

    public static VideosFragment newInstance() {
        return new VideosFragment();
    }

    @Override
    public void onClick(View v) {
        // getChildAdapterPosition can return -1 for a view with no bound position; playVideo
        // returns early on any negative index.
        if (v != null && v.getId() == R.id.video_item) {
            int position = rvVideos.getChildAdapterPosition(v);
            if (actionMode != null) {
                myToggleSelection(position);
                actionMode.invalidate();
                if (videosAdapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                }
            } else {
                playVideo(position);
            }
        }
    }

    /**
     * Matches the service by fully qualified class name against each running service the system
     * reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }

    private void playVideo(int position) {
        // Stopping the floating window first keeps it from playing alongside the full-screen
        // player.
        if (isMyServiceRunning(FloatWindowService.class, getActivity().getApplicationContext())) {
            getActivity().stopService(new Intent(getActivity(), FloatWindowService.class));
        }
        if (isAdded()) {
            if (position < 0) {
                return;
            }
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            // A video with a null path is skipped without any message.
            if (videos.get(position).getData() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("video_index", position);
                // The cast needs the list implementation and its Video items to be Serializable,
                // otherwise it throws; the player gets the whole list plus the index so it can
                // move between videos.
                bundle.putSerializable("video_list", (Serializable) videos);
                intent.putExtra("video_info", bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Used by adapter taps: the null check is on the passed video, but the index sent is still the
     * position, so it must match the entry's place in videos.
     */
    private void playVideo(Video video, int position) {
        if (isMyServiceRunning(FloatWindowService.class, getActivity().getApplicationContext())) {
            getActivity().stopService(new Intent(getActivity(), FloatWindowService.class));
        }
        if (isAdded()) {
            if (position < 0) {
                return;
            }
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            if (video.getData() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("video_index", position);
                bundle.putSerializable("video_list", (Serializable) videos);
                intent.putExtra("video_info", bundle);
                startActivity(intent);
            }
        }
    }

    private void myToggleSelection(int idx) {
        videosAdapter.toggleSelection(idx);
        // The title shows the new count through the selected_count format string, so it stays
        // right after each toggle.
        actionMode.setTitle(getString(R.string.selected_count, videosAdapter.getSelectedItemCount()));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        // Returning false lets the RecyclerView keep handling scrolls and clicks; the detector
        // only watches.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cab_videos, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

        // With zero selected neither branch runs and the play item keeps its last visibility.
        if (videosAdapter.getSelectedItemCount() == 1) {
            menu.getItem(0).setVisible(true); // first item is play video option, as size is 1, so showing play video option in action mode
        } else if (videosAdapter.getSelectedItemCount() > 1) {
            menu.getItem(0).setVisible(false); // hide play video option as size is > 1 and can't play more than 1 video at a time
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

        // Read once here; the dialogs' listeners below capture this list, so they act on the
        // selection as it was when the item was chosen.
        final List<Integer> selectedItemPositions = videosAdapter.getSelectedItems();

        switch (item.getItemId()) {
            case R.id.menu_play:
                // Only reachable with exactly one selection, since onPrepareActionMode hides play
                // otherwise.
                playVideo(selectedItemPositions.get(0));
                return true;
            case R.id.menu_details:
                if (videosAdapter.getSelectedItemCount() == 1) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Video Details")
                            .setMessage(setSingleVideoDetailMessage(videos.get(selectedItemPositions.get(0))))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    // Sums raw byte sizes before formatting, e.g. 1,048,576 and 2,097,152 bytes
                    // give 3,145,728; the details branch breaks to return false.
                    long totalSize = 0;
                    for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                        totalSize = totalSize + videos.get(selectedItemPositions.get(i)).getSize();
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Video Details")
                            .setMessage("Selected Videos : " + videosAdapter.getSelectedItemCount() + "\nTotal Size : " + TheUtility.humanReadableByteCount(totalSize, false))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
                break;
            case R.id.menu_delete:
                // Without write permission the request is sent with code 1 and the method returns
                // without deleting, so the user must choose delete again after granting.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("MYTAG", "Permission Granted");
                    }
                    return true;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.delete_video))
                        .setMessage(getResources().getString(R.string.this_will_delete_video))
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Walks selections from last to first; if the positions are in
                                // ascending order, removing higher positions first keeps the lower
                                // ones valid. A bad index is logged and skipped so the other
                                // videos are still processed.
                                List<Long> selectedVideoID = new ArrayList<Long>();
                                for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                                    try {
                                        int position = selectedItemPositions.get(i);
                                        Video video = videos.get(position);
                                        selectedVideoID.add(video.get_ID());
                                        videosAdapter.removeItem(position);
                                        // On the History list the entry is found by its file, as a
                                        // search or a later play moves it from this position.
                                        if (fragArgs != null && fragArgs.getString("history") != null) {
                                            HistoryUtility.removeItemAt(context, HistoryUtility.getHistory(context).indexOf(video));
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        Mint.logException("VideosFragment", "Delete Dialog Builder On click", e);
                                    }
                                }
                                // File deletion runs off the main thread with the collected IDs,
                                // while the rows are already gone from the adapter.
                                new AsyncDeleteVideos().execute(selectedVideoID);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                return true;
        }
        return false;
    }

    /**
     * Goes through wrActivity instead of the fragment, so it still works after the fragment is
     * detached; both steps skip their work if the activity is gone or finishing.
     */
    public class AsyncDeleteVideos extends AsyncTask<List<Long>, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Long>... params) {
            Activity activity = wrActivity.get();
            if (activity != null && !activity.isFinishing()) {
                VideosAndFoldersUtility videosAndFoldersUtility = new VideosAndFoldersUtility(activity);
                videosAndFoldersUtility.deleteVideos(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Activity activity = wrActivity.get();
            if (activity != null && !activity.isFinishing()) {
                ((MainActivity) activity).loadVideosAndFoldersList(true);
            }
        }

    }

    /**
     * Joins the fields with blank lines between them; a null field prints as "null" through string
     * concatenation.
     */
    private String setSingleVideoDetailMessage(Video video) {
        String title = "Title : " + video.getTitle();
        String name = "\n\nName : " + video.getName();
        String apath = "\n\nPath : " + video.getData();
        String adateadded = "\n\nCreated Date : " + video.getDateAdded();
        String amime = "\n\nVideo Type : " + video.getMime();
        String aresolution = "\n\nResolution : " + video.getResolution();
        String aduration = "\n\nDuration : " + video.getDuration();
        String asize = "\n\nSize : " + video.getSizeReadable();
        return title + name + apath + adateadded + amime + aresolution + aduration + asize;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing actionMode makes taps play again, and clearing selections removes the highlight
        // from the rows.
        this.actionMode = null;
        videosAdapter.clearSelections();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Only long press acts; a confirmed single tap keeps the default behaviour, so taps are
     * handled through the adapter's click callbacks.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = rvVideos.findChildViewUnder(e.getX(), e.getY());
            if (actionMode == null && view != null) {
                // startActionMode calls onCreateActionMode and onPrepareActionMode, then the row
                // under the finger becomes the first selection; a long press while the mode is
                // already open does nothing.
                actionMode = getActivity().startActionMode(VideosFragment.this);
                myToggleSelection(rvVideos.getChildAdapterPosition(view));
                super.onLongPress(e);
            }
        }
    }

}
