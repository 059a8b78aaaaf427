/*
 * Every read goes through fetchVideos, which queries the external video table with an optional
 * selection and builds one Video per row in title order; fetchAllVideos passes no selection and
 * fetchVideosByFolder a path pattern. Folders are not stored anywhere: fetchAllFolders derives
 * them by grouping all videos under their parent directory. Deletion runs the other way, from
 * folder paths to ids to files: deleteFolders collects ids with fetchVideosByFolder and hands them
 * to deleteVideos, which removes each file and then its row. The ContentResolver is taken from the
 * Context once, at construction.
 */
package com.norvabex.saqplayer.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvabex.saqplayer.models.Folder;
import com.norvabex.saqplayer.models.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and deletes videos through the media store.
 */
public class VideosAndFoldersUtility {

    private static final Uri VIDEOS_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver contentResolver;

    public VideosAndFoldersUtility(Context context) {
        contentResolver = context.getContentResolver();
    }

    public ArrayList<Video> fetchAllVideos() {
        return fetchVideos(null, null);
    }

    /**
     * The videos directly inside the folder, not those of its subfolders.
     */
    public ArrayList<Video> fetchVideosByFolder(String folderPath) {
        // For /sdcard/Movies, "/sdcard/Movies/%" matches every path below the folder and
        // "/sdcard/Movies/%/%" those with at least one more slash, so excluding the second leaves
        // only direct children.
        return fetchVideos(MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?",
                new String[]{folderPath + "/%", folderPath + "/%/%"});
    }

    /**
     * One folder for each directory that holds videos, in the order of the videos.
     */
    public ArrayList<Folder> fetchAllFolders() {
        // LinkedHashMap keeps folders in order of first appearance; since videos arrive sorted by
        // title, each folder takes the place of its first video in that order.
        LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        for (Video video : fetchAllVideos()) {
            File parent = new File(video.getData()).getParentFile();
            Folder folder = folders.get(parent.getPath());
            if (folder == null) {
                folder = new Folder(parent.getName(), parent.getPath());
                folders.put(parent.getPath(), folder);
            }
            // Each video adds one to the count and its size to the total; two videos of 100 and
            // 250 bytes give a count of 2 and 350 bytes.
            folder.addVideo(video.getSize());
        }
        return new ArrayList<>(folders.values());
    }

    private ArrayList<Video> fetchVideos(String selection, String[] selectionArgs) {
        ArrayList<Video> videos = new ArrayList<>();
        // The projection's order fixes the column indexes read below, from 0 for _ID to 8 for
        // SIZE, so the two must change together.
        try (Cursor cursor = contentResolver.query(VIDEOS_URI, new String[]{
                        MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE},
                selection, selectionArgs, MediaStore.Video.Media.TITLE + " ASC")) {
            // A null cursor gives an empty list rather than an error.
            while (cursor != null && cursor.moveToNext()) {
                videos.add(new Video(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getString(5),
                        cursor.getString(6), cursor.getLong(7), cursor.getLong(8)));
            }
        }
        return videos;
    }

    /**
     * Deletes each video's file and its media store row.
     */
    public void deleteVideos(List<Long> ids) {
        for (Long id : ids) {
            String[] selectionArgs = {String.valueOf(id)};
            try (Cursor cursor = contentResolver.query(VIDEOS_URI, new String[]{MediaStore.Video.Media.DATA},
                    MediaStore.Video.Media._ID + " = ?", selectionArgs, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The file is deleted first because its path is only known from the row; the
                    // result of delete is not checked, so the row is removed either way.
                    new File(cursor.getString(0)).delete();
                }
            }
            contentResolver.delete(VIDEOS_URI, MediaStore.Video.Media._ID + " = ?", selectionArgs);
        }
    }

    /**
     * Deletes each folder's videos, then the folder itself once nothing is left in it.
     */
    public void deleteFolders(List<String> folderPaths) {
        for (String folderPath : folderPaths) {
            List<Long> ids = new ArrayList<>();
            for (Video video : fetchVideosByFolder(folderPath)) {
                ids.add(video.get_ID());
            }
            deleteVideos(ids);
            // File.delete removes only an empty directory, so a folder still holding subfolders or
            // files that are not in the media store is left in place.
            new File(folderPath).delete();
        }
    }
}
