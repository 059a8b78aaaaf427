/*
 * Turns a video file into a cached JPEG thumbnail in two steps: getVideoContentUri finds the
 * file's media store row by its absolute path, and getThumbnailPathForLocalFile takes that Uri,
 * reads the path back from the row and writes one frame. Because the cache file is named after the
 * row id, a video's thumbnail is made on the first request and read from disk after that.
 */
package com.norvabex.saqplayer.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileOutputStream;

public class ExtractThumbUtility {

    /**
     * The media store Uri of the video file, or null when the store has no row for it.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + " = ?",
                new String[]{videoFile.getAbsolutePath()}, null)) {
            // A file the media store has not indexed has no row, and the resulting null is passed
            // through as null by getThumbnailPathForLocalFile.
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        }
        return null;
    }

    /**
     * Makes the video's thumbnail image once, in the cache folder, and returns its path; null when
     * no frame can be had.
     */
    public static String getThumbnailPathForLocalFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // parseId reads the Uri's trailing number, for example 42 from a Uri ending in /42, giving
        // thumb_42.jpg.
        File thumbnail = new File(context.getCacheDir(), "thumb_" + ContentUris.parseId(uri) + ".jpg");
        if (thumbnail.exists()) {
            return thumbnail.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA},
                MediaStore.Video.Media._ID + " = ?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // MINI_KIND asks for a reduced frame; null comes back when no frame can be decoded
            // from the file.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(cursor.getString(0), MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return thumbnail.getPath();
        } catch (Exception e) {
            // Any failure from the query to the write is reported to Mint and turned into null,
            // the same result a caller gets for a missing frame.
            Mint.logException("ExtractThumbUtility", "getThumbnailPathForLocalFile", e);
            return null;
        }
    }
}
