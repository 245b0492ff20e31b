package com.ixtetra.feedslibrary;

import java.util.Locale;

/**
 * The categories the club's news feed uses, each with the thumbnail shown for its feeds that have
 * no image of their own. A feed's category text matches an entry whatever its case and surrounding
 * blanks, and the entry's name is the category feeds are stored and filtered under.
 */
public class CategoryInfo {

	private static final CategoryInfo[] CATEGORIES = {
		new CategoryInfo("Prima squadra", R.drawable.feeds_thumb_first_team),
		new CategoryInfo("Giovanili", R.drawable.feeds_thumb_youth),
		new CategoryInfo("Società", R.drawable.feeds_thumb_club),
	};

	private String name;
	private int defaultThumbnailResourceId;

	private CategoryInfo(String name, int defaultThumbnailResourceId) {
		this.name = name;
		this.defaultThumbnailResourceId = defaultThumbnailResourceId;
	}

	/**
	 * Returns the entry for a category as the feed writes it, or null when it is not one of the
	 * known categories.
	 */
	public static CategoryInfo getCategoryInfo(String origCategory) {
		if (origCategory == null) {
			return null;
		}
		String key = origCategory.trim().toLowerCase(Locale.ITALIAN);
		for (CategoryInfo info : CATEGORIES) {
			if (info.name.toLowerCase(Locale.ITALIAN).equals(key)) {
				return info;
			}
		}
		return null;
	}

	public static int getGenericThumbIconResId() {
		return R.drawable.feeds_thumb_generic;
	}

	public String getName() {
		return name;
	}

	public int getDefaultThumbnailResourceId() {
		return defaultThumbnailResourceId;
	}
}
