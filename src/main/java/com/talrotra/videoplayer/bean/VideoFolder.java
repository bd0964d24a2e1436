/*
 * Groups the videos found directly in one folder. getVideos returns the live list, which the scan
 * appends to, and the count is read from that list each time.
 */
package com.talrotra.videoplayer.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder that holds videos, with the videos found in it.
 */
public class VideoFolder {
    private String path;
    private String name;
    private List<VideoItem> videos = new ArrayList<>();

    public VideoFolder(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public int getVideoCount() {
        return videos.size();
    }
}
