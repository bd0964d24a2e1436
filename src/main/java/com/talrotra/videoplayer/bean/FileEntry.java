/*
 * Immutable row data for the file browser. modifyDate is a java.sql.Date, and childCount is the
 * number of names a directory lists, 0 for plain files and unreadable folders. The browser fills
 * its placeholder rows with a zero date and a zero size.
 */
package com.talrotra.videoplayer.bean;

import java.sql.Date;

/**
 * A row of the file browser: a folder, a file, the ".." parent or the "-100" explorer entry.
 */
public class FileEntry {
    private String path;
    private String name;
    private boolean directory;
    private int childCount;
    private Date modifyDate;
    private long size;

    public FileEntry(String path, String name, boolean directory, int childCount, Date modifyDate, long size) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.childCount = childCount;
        this.modifyDate = modifyDate;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public int getChildCount() {
        return childCount;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public long getSize() {
        return size;
    }
}
