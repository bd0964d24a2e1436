package com.talrotra.videoplayer.bean;

import java.util.Date;

/**
 * A network stream that was played: its URL and when it was watched.
 */
public class StreamItem {
    private long id;
    private String path;
    private Date modifyDate;

    public StreamItem(long id, String path, Date modifyDate) {
        this.id = id;
        this.path = path;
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

    public Date getModifyDate() {
        return modifyDate;
    }
}
