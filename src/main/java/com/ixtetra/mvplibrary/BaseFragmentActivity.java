package com.ixtetra.mvplibrary;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;

import com.ixtetra.feedslibrary.FragmentActivityWithStatusBar;
import com.ixtetra.utils.UIUtils;
import com.ixtetra.utils.log.Log;

public abstract class BaseFragmentActivity extends FragmentActivityWithStatusBar{
	
	private static final String TAG = "BaseFragmentActivity";
	
	private BitmapDrawable backgroundDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			Display display = getWindowManager().getDefaultDisplay();  
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			int width = displayMetrics.widthPixels;
		    int height = displayMetrics.heightPixels;
		    
		    int resId = getBackgroundResourceId();
		    // A negative id means no custom background, and the window keeps its default.
		    if (resId >= 0) {
		    
		    	// onStart runs on every return to the foreground, so the previous bitmap is
		    	// released before a new one is decoded. The window lets go of it first, so a failed
		    	// decode leaves no recycled bitmap to draw.
		    	if (backgroundDrawable!=null) {
		    		getWindow().setBackgroundDrawable(null);
		    		backgroundDrawable.getBitmap().recycle();
		    	}
		    	
		    	// First decode with inJustDecodeBounds=true to check dimensions
		    	final BitmapFactory.Options options = new BitmapFactory.Options();
		    	// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		    	// calculateInSampleSize uses them to pick a downsampling factor for the screen
		    	// size.
		    	options.inJustDecodeBounds = true;
		    	BitmapFactory.decodeResource(getResources(), getBackgroundResourceId(), options);
		    	options.inSampleSize = UIUtils.calculateInSampleSize(options, width, height);

		    	// Decode bitmap with inSampleSize set
		    	options.inJustDecodeBounds = false;
		    	Bitmap origBmp = BitmapFactory.decodeResource(getResources(), getBackgroundResourceId(), options);
		    	
		    	int origWidth = origBmp.getScaledWidth(displayMetrics);
		    	int origHeight = origBmp.getScaledHeight(displayMetrics);
		    	
		    	// Now calculate the scaled size of the original image
		    	// to be stretched to cover the entire background but maintaining 
		    	// aspect ratio
		    	float rx = width / (float)origWidth;
		    	float ry = height / (float)origHeight;
		    	float r = rx > ry ? rx : ry;
		    	
		    	width = (int)(origWidth * r);
		    	height = (int)(origHeight * r);
		    	
		    	Bitmap bmp = Bitmap.createScaledBitmap(origBmp, width, height, false);
		    	origBmp.recycle();
			    backgroundDrawable = new BitmapDrawable(bmp);
			    backgroundDrawable.setGravity(Gravity.CENTER);
			    // The target density matches the scaled pixels, so the drawable is not rescaled by
			    // density again.
			    backgroundDrawable.setTargetDensity(displayMetrics);
			    getWindow().setBackgroundDrawable(backgroundDrawable);
			    
		    }
		}
		catch (Throwable t) {
			Log.error(TAG, "Cannot resize background image", t);
		}
		
		
        
	}
	
	protected int getBackgroundResourceId () {
		Configuration config = Configuration.getInstance(getApplicationContext());
		return config.getActivityBackgroundResourceId();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the bitmap and detaches it from the window once the activity is gone.
		if (backgroundDrawable!=null)
    		backgroundDrawable.getBitmap().recycle();
		getWindow().setBackgroundDrawable(null);
	}
	
	/**
	 * Subclasses override getOrientation. UNSPECIFIED leaves the orientation to the system.
	 */
	protected void setOrientation() {
		if (getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(getOrientation());
		}
	}
	
	protected int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
		
}
