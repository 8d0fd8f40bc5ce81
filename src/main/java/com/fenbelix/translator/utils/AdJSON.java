/*
 * Holds the fields of one ad as plain mutable values, filled through setters with no validation.
 * Unset strings and the icon stay null, both flags stay false, and versionCode stays 0. Package
 * name, language and version code can be written, but this class has no getter for them, so
 * readers of an AdJSON see only the other fields.
 */
package com.fenbelix.translator.utils;

import android.graphics.Bitmap;

/**
 * One external ad as ExternalAdJSON reads it; icon is the bitmap fetched from iconUrl, null when
 * that failed.
 */
public class AdJSON {

    /**
     * A String, so an id served as "7" stays text; nothing here parses or compares it.
     */
    private String id;
    private String packageName;
    private boolean force;
    private boolean block;
    private String title;
    private String message;
    private String url;
    private String language;
    private String labelYes;
    private String labelNo;
    private String iconUrl;
    private Bitmap icon;
    private int versionCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLabelYes() {
        return labelYes;
    }

    public void setLabelYes(String labelYes) {
        this.labelYes = labelYes;
    }

    public String getLabelNo() {
        return labelNo;
    }

    public void setLabelNo(String labelNo) {
        this.labelNo = labelNo;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
