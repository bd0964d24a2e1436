package com.rensara.smartsystem;

/**
 * Holds one item as text fields. Each field starts as an empty string, so a getter returns ""
 * instead of null until its setter runs, but the setters store any value given, including null.
 * FloatWindowManager.setItems reads getId, which it parses with Integer.parseInt, and getLabel.
 */
public class ItemData {
    /**
     * This must hold decimal digits by the time the item is passed to FloatWindowManager.setItems,
     * or Integer.parseInt throws there.
     */
    private String id = "";
    private String type = "";
    private String jumpType = "";
    private String picUrl = "";
    private String url = "";
    private String packageName = "";
    private String marketName = "";
    private String marketPackage = "";
    private String tjUrl = "";
    private String imageName = "";
    private String label = "";
    private String name = "";
    private String desc = "";
    private String extra = "";

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJumpType() {
        return this.jumpType;
    }

    public void setJumpType(String jumpType) {
        this.jumpType = jumpType;
    }

    public String getPicUrl() {
        return this.picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMarketName() {
        return this.marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public String getMarketPackage() {
        return this.marketPackage;
    }

    public void setMarketPackage(String marketPackage) {
        this.marketPackage = marketPackage;
    }

    public String getTjUrl() {
        return this.tjUrl;
    }

    public void setTjUrl(String tjUrl) {
        this.tjUrl = tjUrl;
    }

    public String getImageName() {
        return this.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
