/*
 * Holds one photo entry: its file path, its time as a string and an openCamera flag, all read and
 * written through plain accessors with no checks.
 */
package com.dordera.yunniunet.store.shopregister.entity;

public class PhotoEntity {
    private boolean openCamera;
    private String photoPath;
    private String photoTime;

    public boolean isOpenCamera() {
        return openCamera;
    }

    public void setOpenCamera(boolean openCamera) {
        this.openCamera = openCamera;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoTime() {
        return photoTime;
    }

    public void setPhotoTime(String photoTime) {
        this.photoTime = photoTime;
    }
}
