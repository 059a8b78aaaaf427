package com.norvabex.saqplayer.Utils;

import android.content.Context;

import com.norvabex.saqplayer.models.Video;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The videos played so far, newest first, kept in the app's files as one serialized list.
 */
public class HistoryUtility {

    private static File historyFile(Context context) {
        return new File(context.getFilesDir(), "history");
    }

    /**
     * Returns null when nothing has been played yet.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Video> getHistory(Context context) {
        File file = historyFile(context);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ArrayList<Video>) in.readObject();
        } catch (Exception e) {
            Mint.logException("HistoryUtility", "getHistory", e);
            return null;
        }
    }

    /**
     * Puts the video first, dropping an earlier entry for the same file.
     */
    public static void addToHistory(Context context, Video video) {
        ArrayList<Video> history = getHistory(context);
        if (history == null) {
            history = new ArrayList<>();
        }
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).getData().equals(video.getData())) {
                history.remove(i);
            }
        }
        history.add(0, video);
        save(context, history);
    }

    /**
     * Throws IndexOutOfBoundsException when there is no entry at that position.
     */
    public static void removeItemAt(Context context, int position) {
        ArrayList<Video> history = getHistory(context);
        if (history == null) {
            throw new IndexOutOfBoundsException("no history");
        }
        history.remove(position);
        save(context, history);
    }

    private static void save(Context context, ArrayList<Video> history) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(historyFile(context)))) {
            out.writeObject(history);
        } catch (Exception e) {
            Mint.logException("HistoryUtility", "save", e);
        }
    }
}
