/*
 * Holds the latest release's integer version code, display name, download URL and notes as a plain
 * bean.
 */
package com.prisavel.app.car.entity;

/**
 * The latest released app version.
 */
public class VersionInfo {

    /**
     * Compare this integer, not versionName, with the installed version code to tell whether the
     * release is newer; an unset code reads 0.
     */
    private int versionCode;
    private String versionName;
    private String url;
    private String description;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
