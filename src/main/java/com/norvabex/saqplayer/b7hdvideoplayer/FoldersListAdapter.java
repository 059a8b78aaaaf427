/*
 * Keeps two references: allFolders, fixed at construction, and folders, the list bound to rows.
 * They start as the same list; a non-empty search makes folders a new list of matches, while
 * allFolders stays the source for every later search. Selection is kept apart from the data, in a
 * SparseBooleanArray of row positions that onBindViewHolder draws as a background and the owner
 * reads through getSelectedItems and getSelectedItemCount. Row clicks go to folderCallback with
 * the folder and its current position, leaving the owner to act on them.
 */
package com.norvabex.saqplayer.b7hdvideoplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.saqplayer.R;
import com.norvabex.saqplayer.models.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows folders in a RecyclerView with name search and position-based selection; `folders` is
 * always the list currently displayed.
 */
public class FoldersListAdapter extends RecyclerView.Adapter<FoldersListAdapter.FolderViewHolder> implements Filterable {

    /**
     * Both start as the caller's list itself, not a copy, so a removal here changes that list too.
     */
    private List<Folder> folders, allFolders;
    private Context context;
    private folderCallback callback;
    /**
     * Keys are adapter positions; a value is always true, because deselecting deletes the key.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public FoldersListAdapter(Context context, List<Folder> folders, folderCallback callback) {
        this.context = context;
        this.folders = folders;
        this.allFolders = folders;
        this.callback = callback;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Every query filters the full list; an empty one restores it.
                String charString = charSequence.toString().toLowerCase();
                // An empty query returns allFolders itself, so the two fields name the same list
                // again; matching lower-cases both sides, so "cam" finds "Camera".
                List<Folder> filteredList = allFolders;
                if (!charString.isEmpty()) {
                    filteredList = new ArrayList<>();
                    for (Folder folder : allFolders) {
                        if (folder.getName().toLowerCase().contains(charString)) {
                            filteredList.add(folder);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so the shown list is swapped only here.
                folders = (List<Folder>) filterResults.values;
                // Selection is keyed by position, and the positions now name other folders.
                selectedItems.clear();
                notifyDataSetChanged();
            }
        };
    }

    public List<Folder> getfoldersList() {
        return folders;
    }

    @Override
    public int getItemCount() {
        // The count follows the shown list, so a search shrinks it.
        return folders.size();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_list_item, viewGroup, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, final int position) {
        final Folder folder = folders.get(position);
        holder.tvFolderName.setText(folder.getName());
        // The count chooses the plural form and is also passed as the format argument for the
        // text.
        holder.tvTotalVideos.setText(context.getResources().getQuantityString(R.plurals.total_videos,
                folder.getTotalVideos(), folder.getTotalVideos()));
        // The position at click time, as rows below a removed one move without being bound again.
        holder.llytFolderItem.setOnClickListener(v -> callback.onClick(folder, holder.getAdapterPosition()));
        // Drawn from the position, so a row scrolled back into view shows the state stored for
        // that position.
        holder.llytFolderItem.setBackgroundResource(selectedItems.get(position, false)
                ? R.drawable.selected_item : R.color.colorTransparent);
    }

    /**
     * The position is one in the shown list; Folder keeps Object's equals, so the full list drops
     * that same object by identity.
     */
    public void removeItem(int position) {
        // While a search shows a filtered list, the full list loses the folder too; otherwise both
        // are the same list and this finds nothing.
        allFolders.remove(folders.remove(position));
        notifyItemRemoved(position);
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llytFolderItem;
        TextView tvFolderName, tvTotalVideos;

        FolderViewHolder(View itemView) {
            super(itemView);
            llytFolderItem = itemView.findViewById(R.id.folder_item);
            tvFolderName = itemView.findViewById(R.id.tv_folder_name);
            tvTotalVideos = itemView.findViewById(R.id.tv_total_videos);
        }
    }

    public interface folderCallback {
        void onClick(Folder folder, int position);
    }

    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            // Deleting rather than storing false keeps size() equal to the number of selected
            // rows.
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        // Only that row is bound again, so just its background changes.
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        // Every row is bound again, since any of them may have had the selected background.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // SparseBooleanArray keeps its keys sorted, which gives the ascending order.
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
