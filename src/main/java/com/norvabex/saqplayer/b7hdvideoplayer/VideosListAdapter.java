/*
 * Feeds a RecyclerView with video rows, binding each row's title, duration, resolution, size and a
 * thumbnail found off the main thread, and narrows the rows by a title search. The three list
 * fields start as one shared list: videos is what the rows show, LastvideosList is the full list
 * that every search filters, and VideosFilteredList holds the latest search result. Selection is a
 * set of row positions, so publishing a filter clears it and removing a row shifts it. Row clicks
 * go to the VideoCallback passed to the constructor.
 */
package com.norvabex.saqplayer.b7hdvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.Utils.ExtractThumbUtility;
import com.norvabex.saqplayer.models.Video;
import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideosListAdapter extends RecyclerView.Adapter<VideosListAdapter.VideoViewHolder> implements Filterable {

    private List<Video> videos, VideosFilteredList, LastvideosList;
    private Context context;
    private VideoCallback callback;
    /**
     * Positions of selected rows in the shown list; deselecting deletes the key, so size() counts
     * exactly the selected rows.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Length of the previous query.
     */
    int lastLen = 0;

    public VideosListAdapter(Context context, List<Video> videos, VideoCallback callback) {
        this.context = context;
        this.videos = videos;
        this.VideosFilteredList = videos;
        this.LastvideosList = videos;
        this.callback = callback;
    }


    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, but lastLen and the list fields it writes belong to
        // the adapter and are shared by all of them.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();

                // An empty query restores the full list object itself rather than a copy, so the
                // shown list and LastvideosList become one list again.
                if (charString.isEmpty()) {
                    VideosFilteredList = LastvideosList;
                } else {
                    if (lastLen > charSequence.length()) {
                        // Query got shorter: filter again from the full list
                        ArrayList<Video> filteredList = new ArrayList<>();

                        for (Video video : LastvideosList) {
                            // Both sides are lowercased, so the query "Cat" matches the title "my
                            // cat video".
                            if (video.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(video);
                            }
                        }
                        VideosFilteredList = filteredList;
                    } else {
                        // A query as long or longer may replace the previous one rather than extend
                        // it, so it too filters the full list
                        ArrayList<Video> filteredList = new ArrayList<>();

                        for (Video video : LastvideosList) {
                            if (video.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(video);
                            }
                        }
                        VideosFilteredList = filteredList;
                    }
                }
                lastLen = charSequence.length();
                FilterResults filterResults = new FilterResults();
                filterResults.values = VideosFilteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The shown list is swapped only here, so rows change only once a result is
                // published.
                VideosFilteredList = (ArrayList<Video>) filterResults.values;
                videos = VideosFilteredList;
                // Selection is keyed by position, and the positions now name other videos.
                selectedItems.clear();
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Gives the latest filter result, which after publishing is the same list the rows show.
     */
    public List<Video> getVideos() {
        return VideosFilteredList;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        try {
            final Video video = videos.get(position);

            holder.tvTitle.setText(video.getTitle());
            holder.tvDuration.setText(video.getDuration());
            holder.tvResolution.setText(video.getResolution());
            holder.tvSize.setText(video.getSizeReadable());
            // The click passes the row's position at click time, as rows below a removed one move
            // without being bound again.
            holder.rlytVideoItemLayout.setOnClickListener(v -> callback.onClick(video, holder.getAdapterPosition()));

            // The content URI comes from the video's file path here, while the slower thumbnail
            // path lookup is left to the background task.
            Uri uri = ExtractThumbUtility.getVideoContentUri(context,new File(video.getData()));

            VideoAndView videoAndView = new VideoAndView();
            videoAndView.uri = uri;
            videoAndView.imageView = holder.ivVideoThumbnail;

            // A holder reused for another row may still have a task running for its old video;
            // cancelling it and starting a new one keeps that stale thumbnail out of an ImageView
            // that now shows a different video.
            if (holder.asyncLoadThumbs == null) {
                holder.asyncLoadThumbs = new AsyncLoadThumbs();
            } else {
                holder.asyncLoadThumbs.cancel(true);
                holder.asyncLoadThumbs = new AsyncLoadThumbs();
            }

            holder.asyncLoadThumbs.execute(videoAndView);

            // The background is set on every bind because a recycled holder keeps the background
            // of the row it last showed.
            if (selectedItems.get(position, false)) {
                holder.setItemActivated();
            } else
                holder.setItemDeactivated();


        } catch (Exception e) {
            // Any failure while binding is logged and the row keeps whatever views were already
            // set.
            Mint.logException("VideosListAdapter", "onBindViewHolder", e);
        }

    }


    /**
     * Carries the URI and target view into the background task and brings the found thumbnail path
     * back out with them.
     */
    class VideoAndView{
        ImageView imageView;
        String thumbnail;
        Uri uri;
    }

    private class AsyncLoadThumbs extends AsyncTask<VideoAndView, Void, VideoAndView> {

        @Override
        protected final VideoAndView doInBackground(VideoAndView... params) {
            VideoAndView videoAndView = params[0];

            // Runs off the main thread; only the path lookup happens here, and the image itself is
            // loaded by Picasso afterwards.
            videoAndView.thumbnail = ExtractThumbUtility.getThumbnailPathForLocalFile(context,videoAndView.uri);
                return videoAndView;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(VideoAndView videoAndView) {
            // A cancelled task leaves the ImageView alone, since its holder has moved on to
            // another video.
            if (!isCancelled()) {
                    Uri tempUri = null;
                    try {

                        // A null thumbnail path makes the File constructor throw, leaving tempUri
                        // null, and that null is what goes to Picasso.
                        tempUri = Uri.fromFile(new File(videoAndView.thumbnail));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Picasso.get().
                            load(tempUri).
                            placeholder(R.drawable.default_video).
                            into(videoAndView.imageView);
            }
        }

    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list_item, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onViewRecycled(final VideoViewHolder holder) {
        super.onViewRecycled(holder);
        // The recycled holder drops any pending Picasso load and shows the default image, so it
        // shows no old thumbnail before it is bound again.
        Picasso.get().cancelRequest(holder.ivVideoThumbnail);
        Picasso.get().load(R.drawable.default_video).into(holder.ivVideoThumbnail);
    }

    /**
     * The position indexes the shown list, which during a search is the filtered one.
     */
    public void removeItem(int position) {
        Video video = videos.remove(position);
        // While a search shows a filtered list, the full list loses the video too; otherwise both
        // are the same list and this finds nothing.
        LastvideosList.remove(video);
        // The removed row's selection goes and the selections below it move up with their rows.
        SparseBooleanArray shifted = new SparseBooleanArray();
        // Example: with {1, 3, 5} selected, removing position 3 drops key 3 and moves 5 to 4,
        // giving {1, 4}.
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            if (key != position) {
                shifted.put(key > position ? key - 1 : key, true);
            }
        }
        selectedItems = shifted;
        // Only the removed row is announced, so rows below it slide up without a full rebind.
        notifyItemRemoved(position);
    }


    static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cvItem;
        TextView tvTitle, tvDuration, tvResolution, tvSize;
        ImageView ivVideoThumbnail;
        RelativeLayout rlytVideoItemLayout;
        AsyncLoadThumbs asyncLoadThumbs;

        VideoViewHolder(View itemView) {
            super(itemView);
            cvItem = itemView.findViewById(R.id.video_item);
            rlytVideoItemLayout = itemView.findViewById(R.id.video_item_layout);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvResolution = itemView.findViewById(R.id.tv_resolution);
            ivVideoThumbnail = itemView.findViewById(R.id.iv_video_thumb);
            tvSize = itemView.findViewById(R.id.tv_size);
        }

        void setItemActivated() {
            rlytVideoItemLayout.setBackgroundResource(R.drawable.selected_item);
        }

        void setItemDeactivated() {
            rlytVideoItemLayout.setBackgroundResource(R.color.colorTransparent);
        }
    }


    public interface VideoCallback {
        void onClick(Video video, int position);
    }

    /**
     * Flips one position: toggling 2 twice leaves it unselected, and only that row is redrawn to
     * update its background.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Every row is rebound, so each visible row has its background reset.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the positions come back sorted from
     * lowest to highest.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }


}
