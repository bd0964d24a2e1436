package com.rensara.smartsystem;

/**
 * Plain holder for one promo entry's fields, all kept as strings. Every field starts as an empty
 * string, so a getter returns null only after a setter was given null.
 */
public class ItemData {
    /**
     * FloatWindowManager.setItems parses this with Integer.parseInt, so it must hold a decimal int
     * such as "42". Anything else throws there.
     */
    private String id = "";
    private String title = "";
    private String path = "";
    private String size = "";
    private String date = "";
    private String type = "";
    private String thumb = "";
    private String author = "";
    private String url = "";
    private String duration = "";
    /**
     * Stored per id by FloatWindowManager.setItems and passed on to
     * SmartSystemHelper.loadClickIds.
     */
    private String label = "";
    private String note = "";
    private String status = "";
    private String extra = "";

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return this.size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumb() {
        return this.thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
