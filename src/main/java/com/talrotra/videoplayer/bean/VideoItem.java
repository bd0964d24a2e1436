package com.talrotra.videoplayer.bean;

import java.sql.Date;

/**
 * A video file: the folder it lies in (path) and its file name (title). The id is the VideoDao
 * record's, 0 while the video has none.
 */
public class VideoItem {
    private long id;
    private String path;
    private String title;
    private long size;
    private Date modifyDate;
    private long playPosition;
    private boolean isPrivate;

    public VideoItem(String path, String title, long size, Date modifyDate) {
        this.path = path;
        this.title = title;
        this.size = size;
        this.modifyDate = modifyDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
