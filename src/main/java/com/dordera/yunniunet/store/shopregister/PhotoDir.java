/*
 * Holds one image folder for the folder list: its path, the path of a cover image, the photo count
 * and a selected flag that drives the list's tick mark. The name has no setter and is derived by
 * setPath.
 */
package com.dordera.yunniunet.store.shopregister;

/**
 * 图片文件夹信息封装类
 */
public class PhotoDir {
	
	/**
	 * 文件夹路径
	 */
	private String path;
	/**
	 * 当前文件夹封面图片路径
	 */
	private String coverPath;
	/**
	 * 当前文件夹名称
	 */
	private String name;
	
	private int photoCount;
	
	private boolean selected;
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
		int lastIndexOf = this.path .lastIndexOf("/");
		// The slash is kept: for "/sdcard/DCIM", lastIndexOf gives 7 and the name becomes "/DCIM".
		this.name = this.path.substring(lastIndexOf);
	}
	public String getCoverPath() {
		return coverPath;
	}
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	public String getName() {
		return name;
	}
	public int getPhotoCount() {
		return photoCount;
	}
	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	
}
