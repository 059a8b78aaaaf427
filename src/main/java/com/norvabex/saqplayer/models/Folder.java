package com.norvabex.saqplayer.models;

/**
 * A folder that holds videos, with their count and their size added up.
 */
public class Folder {

    private String name, path;
    private int totalVideos;
    private long totalSize;

    public Folder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Counts one more video of the given size in this folder.
     */
    public void addVideo(long size) {
        totalVideos++;
        totalSize += size;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getTotalVideos() {
        return totalVideos;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
