/*
 * Holds one ad's data (id, raw content bytes with their content type, URL, remote id, expiration,
 * location as text, update and impression bookkeeping, weight and categories) as plain fields
 * behind getters and setters that check no value.
 */
package com.ixtetra.adslibrary;

import java.util.ArrayList;
import java.util.List;

public class Ad {
	private long id;
	private byte[] content;
	private String contentType;
	private String url;
	private String remoteId;
	private long expiration;
	private String latitude;
	private String longitude;
	private long lastUpdate;
	private int numImpressions;
	private long lastImpression;
	private int weight;
	/**
	 * Starts as an empty list rather than null, so addCategory and callers of getCategories can
	 * use it on any instance without a null check.
	 */
	private List<String> categories = new ArrayList<String>();

	/**
	 * Leaves id and the other numbers at 0 and the remaining object fields null until they are
	 * set.
	 */
	public Ad() {
	}

	public Ad(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it show in this ad.
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getNumImpressions() {
		return numImpressions;
	}

	public void setNumImpressions(int numImpressions) {
		this.numImpressions = numImpressions;
	}

	public long getLastImpression() {
		return lastImpression;
	}

	public void setLastImpression(long lastImpression) {
		this.lastImpression = lastImpression;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Returns the live list, not a copy, so adding to it has the same effect as addCategory.
	 */
	public List<String> getCategories() {
		return categories;
	}

	/**
	 * Appends without checking for null or duplicates, so a category can appear more than once.
	 */
	public void addCategory(String category) {
		categories.add(category);
	}
}
