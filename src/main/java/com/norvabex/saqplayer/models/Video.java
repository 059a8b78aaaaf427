package com.norvabex.saqplayer.models;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the media store's video table.
 */
public class Video implements Serializable {

    private long _ID;
    private String title, name, data, mime, resolution;
    /**
     * Seconds since the epoch, as the media store keeps it.
     */
    private long dateAdded;
    /**
     * Milliseconds.
     */
    private long duration;
    private long size;

    public Video(long _ID, String title, String name, String data, long dateAdded, String mime,
                 String resolution, long duration, long size) {
        this._ID = _ID;
        this.title = title;
        this.name = name;
        this.data = data;
        this.dateAdded = dateAdded;
        this.mime = mime;
        this.resolution = resolution;
        this.duration = duration;
        this.size = size;
    }

    public long get_ID() {
        return _ID;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDateAdded() {
        return DateFormat.getDateTimeInstance().format(new Date(dateAdded * 1000));
    }

    public String getMime() {
        return mime;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * The duration as h:mm:ss, or m:ss under an hour.
     */
    public String getDuration() {
        long seconds = duration / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public long getSize() {
        return size;
    }

    public String getSizeReadable() {
        return TheUtility.humanReadableByteCount(size, false);
    }

    /**
     * Entries for the same file are the same video, as the history keeps one entry for each file.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Video && data.equals(((Video) other).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
