package com.ixtetra.utils;

import android.graphics.BitmapFactory;

public class UIUtils {
	
	/**
	 * Returns the largest power of two by which the image can be subsampled while both of its
	 * sides stay at least as large as the requested ones.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
				&& (options.outHeight / (inSampleSize * 2)) >= reqHeight
				&& reqWidth > 0 && reqHeight > 0) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
