/*
 * Shows the video folders as a two-column grid, opens a tapped folder in a VideosFragment and lets
 * a long press start a contextual action mode for picking several folders. The folder list is the
 * same object as MainActivity.folders until a search swaps it for the adapter's filtered list, so
 * every position from a click or a selection indexes the rows on screen. Taps come through the
 * adapter's folderCallback, and long presses through a gesture detector fed from the
 * RecyclerView's touch interception. Deletion removes the rows at once, deletes the paths on a
 * background task, then asks MainActivity to reload. A Google Mobile Ads banner is requested
 * first, and when it loads an Audience Network banner takes its place, with a fall back to the
 * Google view if that banner fails.
 */
package com.norvabex.saqplayer.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norvabex.saqplayer.Activities.MainActivity;
import com.norvabex.saqplayer.Callback;
import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.Utils.MyRecyclerView;
import com.norvabex.saqplayer.Utils.Utils;
import com.norvabex.saqplayer.Utils.VideosAndFoldersUtility;
import com.norvabex.saqplayer.b7hdvideoplayer.FoldersListAdapter;
import com.norvabex.saqplayer.models.Folder;
import com.norvabex.saqplayer.models.TheUtility;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FoldersFragment extends Fragment implements RecyclerView.OnItemTouchListener,
        FoldersListAdapter.folderCallback, ActionMode.Callback, Callback {
    /**
     * Static weak reference to the host activity, set in onAttach and read by AsyncDeleteFolders,
     * so the background task never keeps the activity alive and skips its work once the activity
     * is gone or finishing; the last fragment attached overwrites it.
     */
    private static WeakReference<MainActivity> wrActivity;
    private MyRecyclerView rvFolders;
    private View view;
    private Context context;
    private FoldersListAdapter foldersAdapter;
    /**
     * Positions from the adapter index this list, so it must stay the list the adapter is
     * currently showing.
     */
    private List<Folder> folders = new ArrayList<>();
    /**
     * A non-null actionMode means selection mode is on: taps then toggle selection instead of
     * opening a folder, until onDestroyActionMode resets it to null.
     */
    private GestureDetectorCompat gestureDetector;private ActionMode actionMode;
    /**
     * Rebuilt in showBannerAd and onResume, and reused by the Audience Network error handler when
     * it falls back to the Google banner.
     */
    private AdRequest adRequest;
    private com.facebook.ads.AdView fbad;
    private AdView adView;
    private AdView mAdView;
    private LinearLayout adContainer;
    public FoldersFragment() {

    }

    public static FoldersFragment newInstance() {
        return new FoldersFragment();
    }

    @Override
    public void onClick(Folder folder, int position) {
        if (actionMode != null) {
            myToggleSelection(position);
            if (foldersAdapter.getSelectedItemCount() == 0) {
                actionMode.finish();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("folder_path", folder.getPath());
            bundle.putString("folder_name", folder.getName());
            VideosFragment fragment = new VideosFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragment, "open_folder").
                    addToBackStack(VideosFragment.class.getSimpleName())
                    .commit();
        }
    }

    /**
     * Does the same as the folderCallback version but finds the position from the tapped child
     * view; null views and views without the folder_item id are ignored.
     */
    public void onClick(View item) {

        if (item == null) {
            return;
        }

        if (item.getId() == R.id.folder_item) {
            int position = rvFolders.getChildAdapterPosition(item);
            if (actionMode != null) {
                myToggleSelection(position);
                if (foldersAdapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("folder_path", folders.get(position).getPath());
                bundle.putString("folder_name", folders.get(position).getName());
                VideosFragment fragment = new VideosFragment();
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, fragment, "open_folder").
                        addToBackStack(VideosFragment.class.getSimpleName())
                        .commit();
            }
        }
    }

    @Override
    public void onSearch(String data) {
        if (foldersAdapter != null) {
            // Once the filter has published, keep folders pointing at the adapter's filtered list,
            // so positions from clicks and selections index the rows actually shown.
            foldersAdapter.getFilter().filter(data, count -> folders = foldersAdapter.getfoldersList());
        }
    }

    /**
     * Needs a live actionMode, because the title is updated straight after the toggle; e.g. a
     * second selected row sets the title from selected_count with 2.
     */
    private void myToggleSelection(int idx) {
        foldersAdapter.toggleSelection(idx);
        actionMode.setTitle(getString(R.string.selected_count,
                foldersAdapter.getSelectedItemCount()));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event goes to the detector so long presses can be spotted, while returning false
        // leaves scrolling and item clicks to the RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cab_folders, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu inflated in onCreateActionMode was not
        // changed.
        return false;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // A snapshot of the selected positions, taken when the menu item is pressed and reused
        // later by the delete dialog's OK listener.
        final List<Integer> selectedItemPositions = foldersAdapter.getSelectedItems();
        int i;
        switch (item.getItemId()) {
            case R.id.menu_details:
                // With exactly one selection the loop below runs once and fills the single-folder
                // details from that position.
                if (foldersAdapter.getSelectedItemCount() == 1) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_folder, null);
                    TextView fname = view.findViewById(R.id.folder_name);
                    TextView fpath = view.findViewById(R.id.folder_path);
                    TextView fTotalVideos = view.findViewById(R.id.total_videos);
                    TextView ftsize = view.findViewById(R.id.size);
                    Button btnOk = view.findViewById(R.id.btn_ok);
                    for ( i = selectedItemPositions.size() - 1; i >= 0; i--) {
                        int pos = selectedItemPositions.get(i);
                        fname.setText(folders.get(pos).getName());
                        fpath.setText(folders.get(pos).getPath());
                        fTotalVideos.setText(String.format(Locale.US, "%d", folders.get(pos).getTotalVideos()));
                        ftsize.setText(TheUtility.humanReadableByteCount(folders.get(pos).getTotalSize(), false));
                    }

                    final Dialog customDbdetails = new Dialog(getActivity(), R.style.CustomDialog);
                    customDbdetails.setContentView(view);
                    customDbdetails.show();
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDbdetails.dismiss();
                        }
                    });
                } else {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_multiple_folder, null);
                    TextView totalSize = view.findViewById(R.id.video_size);
                    Button btnOk = view.findViewById(R.id.btn_ok);
                    TextView totalSelected = view.findViewById(R.id.total_selected);
                    totalSelected.setText("" + foldersAdapter.getSelectedItemCount());
                    long sizeInBytes = 0;
                    // Adds up the sizes of the selected folders, e.g. 1,000,000 and 500,000 bytes
                    // give 1,500,000, which is then formatted for display.
                    for (int k = selectedItemPositions.size() - 1; k >= 0; k--) {
                        int pos = selectedItemPositions.get(k);
                        sizeInBytes += folders.get(pos).getTotalSize();
                    }
                    totalSize.setText(TheUtility.humanReadableByteCount(sizeInBytes, false));
                    final Dialog customDialog_details = new Dialog(getActivity(), R.style.CustomDialog);
                    customDialog_details.setContentView(view);
                    customDialog_details.show();
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog_details.dismiss();
                        }
                    });
                }
                break;
            case R.id.menu_delete:
                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_delete, null);
                TextView message = view1.findViewById(R.id.message);
                TextView title = view1.findViewById(R.id.title_text);
                title.setText(getResources().getString(R.string.delete_folder));
                message.setText(getResources().getString(R.string.this_will_delete_folder));
                Button btnOk = view1.findViewById(R.id.btn_ok);
                Button btnCancel = view1.findViewById(R.id.btn_cancel);

                final Dialog customDeleteDialog = new Dialog(getActivity(), R.style.CustomDialog);
                customDeleteDialog.setContentView(view1);
                customDeleteDialog.show();

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<String> deleteFolderList = new ArrayList<>();

                        // The path is read before removeItem is called at the same position.
                        // Walking from the last entry to the first means that, when the positions
                        // are ascending, removing a higher position such as 5 does not shift a
                        // lower one such as 2 that is still to be removed.
                        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                            int pos = selectedItemPositions.get(i);
                            deleteFolderList.add(folders.get(pos).getPath());
                            foldersAdapter.removeItem(pos);
                        }
                        // Files are deleted off the main thread, and finishing the mode clears the
                        // selections through onDestroyActionMode.
                        new AsyncDeleteFolders().execute(deleteFolderList);
                        customDeleteDialog.dismiss();
                        mode.finish();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDeleteDialog.dismiss();
                    }
                });
                return true;
        }
        return false;
    }

    /**
     * Deletes only the first list passed in, and only while the activity from wrActivity is still
     * alive; afterwards, on the main thread, MainActivity reloads its videos and folders with
     * true.
     */
    public class AsyncDeleteFolders extends AsyncTask<List<String>, Void, Void> {

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<String>... lists) {
            Activity activity = wrActivity.get();
            if (activity != null && !activity.isFinishing()) {
                VideosAndFoldersUtility videosAndFoldersUtility = new VideosAndFoldersUtility(activity);
                videosAndFoldersUtility.deleteFolders(lists[0]);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void obj) {

            Activity activity = wrActivity.get();
            if (activity != null && !activity.isFinishing()) {
                ((MainActivity)activity).loadVideosAndFoldersList(true);
            }

        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        foldersAdapter.clearSelections();

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv,  MotionEvent e) {

    }


    /**
     * Supplies long-press handling for the detector built in onCreateView.
     */
    private class RecyclerViewOnGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = rvFolders.findChildViewUnder(e.getX(), e.getY());
            if (actionMode == null && view != null) {
                actionMode = getActivity().startActionMode(FoldersFragment.this);
                myToggleSelection(rvFolders.getChildAdapterPosition(view));
                super.onLongPress(e);
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        context = getActivity();
        view = inflater.inflate(R.layout.fragment_folders, container, false);
        Utils.setLightStatusBar(view, getActivity());
        folders = MainActivity.folders;
        ((MainActivity)getActivity()).setCallback(this);
        adContainer = view.findViewById(R.id.banner_container);
        mAdView = view.findViewById(R.id.adView);

        foldersAdapter = new FoldersListAdapter(context, folders, this);
        rvFolders = view.findViewById(R.id.rv_folders);
        rvFolders.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvFolders.setHasFixedSize(true);
        rvFolders.setAdapter(foldersAdapter);
        rvFolders.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new RecyclerViewOnGestureListener());
        showBannerAd();
        return view;
    }
    /**
     * Any earlier Audience Network banner is destroyed and the container emptied first, because
     * every successful Google load calls this again and banners would otherwise stack.
     */
    private void startFbBanner() {
        if (fbad != null) {
            fbad.destroy();
            fbad = null;
        }
        adContainer.removeAllViews();
        AudienceNetworkAds.initialize(getActivity());
        fbad = new com.facebook.ads.AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(fbad);
        fbad.loadAd();
        fbad.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("AppAds", adError.getErrorMessage());
                adContainer.setVisibility(View.GONE);
                if (fbad != null)
                    fbad.destroy();
                mAdView.setVisibility(View.VISIBLE);
                if (!mAdView.isShown()) {
                    mAdView.loadAd(adRequest);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mAdView.getVisibility() == View.VISIBLE) {
                    mAdView.setVisibility(View.GONE);
                }
                if (adContainer.getVisibility() == View.GONE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adRequest = new AdRequest.Builder().build();
        mAdView = view.findViewById(R.id.adView);
        adContainer = view.findViewById(R.id.banner_container);
        mAdView.setVisibility(View.GONE);
        adContainer.setVisibility(View.GONE);

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                startFbBanner();
            }
        });
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.app_name));

    }


    /**
     * On a successful load the Google view is hidden and the space goes to the Audience Network
     * banner, while on failure both ad areas are hidden.
     */
    private void showBannerAd() {
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
       mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
               adContainer.setVisibility(View.GONE);
               mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
               mAdView.setVisibility(View.GONE);
               adContainer.setVisibility(View.VISIBLE);
                startFbBanner();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            wrActivity = new WeakReference<>((MainActivity) getActivity());
        } catch (Exception e) {
            Mint.logException(e);
        }
    }
}
