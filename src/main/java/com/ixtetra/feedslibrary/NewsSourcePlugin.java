package com.ixtetra.feedslibrary;

/**
 * A source of news. Its id is the URI the feeds are pulled from, which FeedsDB stores with each
 * feed, so a filter on plugins shows the feeds that came from them.
 */
public class NewsSourcePlugin {

	private String id;

	public NewsSourcePlugin(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
