/*
 * Plain mutable model for one grid row. Constructors fill title, description and size, plus
 * whichever of bitmap, thumb path or date the caller has, and setters can change any field later.
 * getName and getPath read the same title and description fields as getTitle and getDescription,
 * so a row's file path is whatever was passed as the description.
 */
package com.rallefen.psdepsviewer.browser;

import android.graphics.Bitmap;

/**
 * Holds one entry's title, description and size, plus optional thumb, date, raw bytes and bitmaps;
 * fields left unset keep Java defaults (null or 0).
 */
public class Items {
	public String title;
	public String description;
	public long size;
	/**
	 * Date returned by both getDat and getDate; 0 when no constructor or setter supplied one.
	 */
	long dat;
	public Bitmap imageId;
	byte[] by;
	String thumb;
	Bitmap bit;

	/**
	 * The bitmap goes to bit, not imageId.
	 */
	Items(String init_title, String init_description, long init_size,
			Bitmap bitmap) {
		title = init_title;
		description = init_description;
		this.bit = bitmap;
		this.size = init_size;
	}

	Items(String init_title, String init_description, long init_size,String thumb) {
		title = init_title;
		description = init_description;
		this.thumb = thumb;
		this.size = init_size;
	}

	/**
	 * Picked when the fourth argument is a long, as in new Items("new.psd", "/new.psd", 0, 0L);
	 * thumb is left null.
	 */
	Items(String init_title, String init_description, long init_size, long date) {
		title = init_title;
		description = init_description;
		this.size = init_size;
		this.dat = date;
	}
	Items(String init_title, String init_description, long init_size,
			String thumb, long date) {
		title = init_title;
		description = init_description;
		this.thumb = thumb;
		this.size = init_size;
		this.dat = date;
	}
	
	/**
	 * thumb stays null and dat stays 0 here.
	 */
	Items(String init_title, String init_description, long init_size) {
		title = init_title;
		description = init_description;
		this.size = init_size;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getThumb() {
		return thumb;
	}

	public void setDat(long dat) {
		this.dat = dat;
	}

	public long getDat() {
		return dat;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through getBy.
	 */
	public void setBy(byte[] by) {
		this.by = by;
	}

	public byte[] getBy() {
		return by;
	}

	public void setImageId(Bitmap imageId) {
		this.imageId = imageId;
	}

	/**
	 * No constructor sets imageId; this returns null until setImageId is called.
	 */
	public Bitmap getImageId() {
		return imageId;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}

	/**
	 * Same value as getDescription: the description doubles as the file path.
	 */
	public String getPath() {
		return description;
	}

	public long getDate() {
		return dat;
	}
}
