package com.ixtetra.feedslibrary;

import java.util.Date;

/**
 * One news item. The description is the item's HTML as the source gave it; FeedsDB does not store
 * it, so descriptors read back from the DB carry a null description and the HTML is found in the
 * file at contentLocalPath.
 */
public class FeedDescriptor {

	private long id = -1;
	private String title;
	private String description;
	private String category;
	private String origCategory;
	private String contentUrl;
	private Date date;
	private String contentLocalPath;
	private String thumbnailRemoteUrl;
	private String thumbnailLocalPath;
	/**
	 * The remote URL the local thumbnail file was downloaded from.
	 */
	private String currentThumbnailRemoteUrl;

	public FeedDescriptor(String title, String description, String category, String contentUrl, Date date) {
		this.title = title;
		this.description = description;
		this.category = category;
		this.contentUrl = contentUrl;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getOrigCategory() {
		return origCategory;
	}

	public void setOrigCategory(String origCategory) {
		this.origCategory = origCategory;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public Date getDate() {
		return date;
	}

	public String getContentLocalPath() {
		return contentLocalPath;
	}

	public void setContentLocalPath(String contentLocalPath) {
		this.contentLocalPath = contentLocalPath;
	}

	public String getThumbnailRemoteUrl() {
		return thumbnailRemoteUrl;
	}

	public void setThumbnailRemoteUrl(String thumbnailRemoteUrl) {
		this.thumbnailRemoteUrl = thumbnailRemoteUrl;
	}

	public String getThumbnailLocalPath() {
		return thumbnailLocalPath;
	}

	public void setThumbnailLocalPath(String thumbnailLocalPath) {
		this.thumbnailLocalPath = thumbnailLocalPath;
	}

	public String getCurrentThumbnailRemoteUrl() {
		return currentThumbnailRemoteUrl;
	}

	public void setCurrentThumbnailRemoteUrl(String currentThumbnailRemoteUrl) {
		this.currentThumbnailRemoteUrl = currentThumbnailRemoteUrl;
	}
}
