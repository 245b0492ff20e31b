/*
 * Shows the images of one feed item as swipeable pages. onCreate reads the item's image list from
 * FeedsDB, falling back to the thumbnail or swapping remote URLs for cached files, and hands that
 * same list to GalleryAdapter, which builds one ImageFragment per entry. Each fragment loads a
 * local path directly; for an http path it first looks in ImagesCache and otherwise starts an
 * ImageDownloaderTask. That task writes a temp file in the background, and downloadCompleted
 * decodes, caches and shows it, or offers a retry. onStart sends an analytics event labelled with
 * the item's content URL.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.matabii.dev.scaleimageview.ScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImagesGalleryActivity extends SherlockFragmentActivity
{
	private static final String TAG = "ImagesGalleryActivity";
	public static final String ITEM_ID = "ItemId";
	
	private Long itemId;
	/**
	 * Image locations in page order; each entry is a local file path or a remote URL, and the
	 * adapter reads this same list object.
	 */
	private List<String> itemsPath;
	private GalleryAdapter mAdapter;
	private ViewPager mPager;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i = getIntent();
		itemId = i.getExtras().getLong(ITEM_ID);
		
		FeedsDB db = FeedsDB.getInstance(this);
		
		itemsPath = db.getImages(itemId);
		
		FeedDescriptor descr = db.getFeedById(itemId);
		url = descr.getContentUrl();
		String thumbnailPath = descr.getThumbnailLocalPath();
		// With no stored images the gallery shows only the local thumbnail, if there is one;
		// otherwise the list stays empty and there are zero pages.
		if(itemsPath.size() == 0)
		{
			if(thumbnailPath != null && thumbnailPath.length() > 0)
				itemsPath.add(thumbnailPath);
		}
		else
		{
			// Each URL the database has already cached is replaced in place by its local path, so
			// that page loads from disk.
			for(int j = 0;j<itemsPath.size();j++)
			{
				String imgUrl = itemsPath.get(j);
				String cachedImagePath = db.getCachedImagePath(imgUrl);
				if(cachedImagePath != null)
					itemsPath.set(j, cachedImagePath);
			}				
		}
		
		setContentView(com.ixtetra.feedslibrary.R.layout.fragment_images_gallery);
		
		mPager = (ViewPager)findViewById(R.id.pager);
        
        // The adapter keeps the pager only to know which page is current when building titles.
        mAdapter = new GalleryAdapter(getSupportFragmentManager(), itemsPath, mPager);
		
        mPager.setAdapter(mAdapter);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	
		EasyTracker easyTracker = EasyTracker.getInstance(this);
	    if(easyTracker != null)
			easyTracker.send(MapBuilder
					.createEvent("ui_action",   	// Event category (required)
					           "images_gallery",    // Event action (required)
					            url == null ? "" : url,		// Event label
					            null)				// Event value
					.build());
	}
	
	/**
	 * Serves one ImageFragment per entry of the shared path list, and titles pages by their
	 * one-based position.
	 */
	public static class GalleryAdapter extends FragmentPagerAdapter
	{
		private List<String> itemsPath;
		private ViewPager viewPager;
		
		public GalleryAdapter(FragmentManager fm, final List<String> items, ViewPager viewPager) 
		{
			super(fm);
			this.itemsPath = items;
			this.viewPager = viewPager;
		}

		@Override
		public int getCount() 
		{
			return itemsPath.size();
		}

		@Override
		public Fragment getItem(int position) 
		{
			Fragment imageFragment = null;
			// Positions outside the list yield null.
			if(position < itemsPath.size())
			{
				imageFragment = new ImageFragment();
				final Bundle args = new Bundle();
				args.putString(ImageFragment.IMAGE_PATH, itemsPath.get(position));
				imageFragment.setArguments(args);
			}
			return imageFragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) 
		{
			int current = viewPager.getCurrentItem();
			// Example: with 5 images and page 2 current, page 2 is titled "3/5" and page 3 is
			// titled "4".
			return position == current ? position+1+"/"+itemsPath.size() : String.valueOf(position+1);
		}
	}
	
	public static class ImageFragment extends Fragment
	{
		public static final String IMAGE_PATH  = "ImagePath";
		
		/**
		 * These views are set in onCreateView and used later by downloadCompleted and the retry
		 * listener.
		 */
		private ScaleImageView imageView;
		ProgressBar progressBar;
		Button retryButton;
		/**
		 * A local file path or an http URL; onCreateView may rewrite an http URL's width parameter
		 * before loading.
		 */
		String imagePath = null;
		
		public ImageFragment()
		{
			// Keeping the instance across activity re-creation keeps imagePath and the views with
			// the fragment object.
			setRetainInstance(true);
		}
		
		/**
		 * The bundle is also passed to super, so it is saved with the fragment's state.
		 */
		@Override
		public void setArguments(Bundle args)
		{
			super.setArguments(args);
			if(args.containsKey(IMAGE_PATH))
				imagePath = args.getString(IMAGE_PATH);
		}
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// A fragment restored from saved state gets its arguments without setArguments.
			if(imagePath == null && getArguments() != null)
				imagePath = getArguments().getString(IMAGE_PATH);
		}
		
		 @Override
		 public void onActivityCreated(Bundle savedInstanceState)
		 {
		     super.onActivityCreated(savedInstanceState);
		 }
		 
		 /**
		  * Called on the UI thread from onPostExecute; a null outputFile means the download
		  * failed.
		  */
		 protected void downloadCompleted(String remoteUrl, String outputFile)
		 {
			 progressBar.setVisibility(View.GONE);
			 if(outputFile != null)
			 {
				 Bitmap bitmap;
				 try
				 {
					 FileInputStream inputStream = new FileInputStream(outputFile);
					 // decodeStream gives null when the file is not a decodable image, which the
					 // branch below handles.
					 bitmap = BitmapFactory.decodeStream(inputStream);
					 imageView.setImageBitmap(bitmap);
					 inputStream.close();
					 // What came is no image: it is not kept, and retry is offered.
					 if(bitmap == null)
					 {
						 new File(outputFile).delete();
						 retryButton.setVisibility(View.VISIBLE);
					 }
					 else if(getActivity() != null)
					 {
						 // Only images that decoded are cached, keyed by the URL that was
						 // downloaded, so a later onCreateView finds the file.
						 ImagesCache cache = ImagesCache.getInstance(getActivity().getApplicationContext());
						 cache.addEntry(remoteUrl, outputFile);
					 }
				 }
				 catch(Exception e)
				 {
					 retryButton.setVisibility(View.VISIBLE);
				 }
			 }
			 else
			 {
				 retryButton.setVisibility(View.VISIBLE);
			 }
		 }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View v = inflater.inflate(R.layout.image_gallery, container, false);
			imageView = (ScaleImageView)v.findViewById(R.id.image_gallery_view);
			progressBar = (ProgressBar)v.findViewById(R.id.image_gallery_progress_view);
			retryButton = (Button)v.findViewById(R.id.image_gallery_retry_button);
			retryButton.setVisibility(View.GONE);
			retryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					retryButton.setVisibility(View.GONE);
					// Retry is offered only for http paths; a local path has nothing to download
					// again.
					if(imagePath != null && imagePath.toLowerCase(getResources().getConfiguration().locale).startsWith("http"))
					{
						progressBar.setVisibility(View.VISIBLE);
						ImageDownloaderTask imageLoaderTask = new ImageDownloaderTask(getActivity().getApplicationContext());
						imageLoaderTask.execute(imagePath);
					}
				}
			});
			
			// An http path is loaded from cache or the network; any other path is read as a local
			// file.
			if(imagePath.toLowerCase().startsWith("http"))
			{
				// Example: "…/a.jpg?w=300" becomes "…/a.jpg?w=2048"; a URL without a trailing w=
				// number is left unchanged.
				if (imagePath.matches(".*\\?w=[0-9]+$")) 
				{
					// Load bigger image - 2048 max
					imagePath = imagePath
							.replaceFirst("\\?w=[0-9]+$", "\\?w=2048");
				}
				
				progressBar.setVisibility(View.VISIBLE);
				Bitmap bitmap;
				
				// The lookup uses the rewritten URL, the same key downloadCompleted stores under.
				ImagesCache cache = ImagesCache.getInstance(getActivity().getApplicationContext());
				String cachedImagePath = cache.getEntry(imagePath);
				if(cachedImagePath != null)
				{
					Log.debug(TAG, "Found image in cache "+cachedImagePath);
					progressBar.setVisibility(View.GONE);
					
					try
					{
						FileInputStream inputStream = new FileInputStream(cachedImagePath);
						bitmap = BitmapFactory.decodeStream(inputStream);
						imageView.setImageBitmap(bitmap);
						inputStream.close();
					}
					catch(Exception e)
					{
						
					}
				}
				else
				{
					// The download runs in the background; the progress bar stays shown until
					// downloadCompleted.
					ImageDownloaderTask imageLoaderTask = new ImageDownloaderTask(getActivity().getApplicationContext());
					imageLoaderTask.execute(imagePath);
				}
			}
			else
			{
				// A local path is decoded at once on the UI thread, with no progress shown.
				progressBar.setVisibility(View.GONE);
				Bitmap bitmap;
				try
				{
					FileInputStream inputStream = new FileInputStream(imagePath);
					bitmap = BitmapFactory.decodeStream(inputStream);
					imageView.setImageBitmap(bitmap);
					inputStream.close();
				}
				catch(Exception e)
				{
					
				}
			}
			return v;
		}
		
		/**
		 * Downloads an image from remote URL and saves it in local file.
		 */
		class ImageDownloaderTask extends AsyncTask<String, Integer, String> 
		{
			/**
			 * The application context provides the cache directory for the temp file.
			 */
			private Context appContext;
			/**
			 * Set in the background so onPostExecute can pass the URL as the cache key.
			 */
			private String remoteImageUrl;
			
			public ImageDownloaderTask(final Context appContext)
			{
				this.appContext = appContext;
			}
			
			@Override
			protected String doInBackground(String... urls) 
			{
				String file = null;
				try 
				{
					// Only the first URL is used; execute is always given one.
					remoteImageUrl = urls[0];
					file = download(urls[0]);
				} 
				catch (Exception e) 
				{
					Log.error(TAG, "Cannot download image "+urls[0], e);
				}				
				// Null whenever download threw or did not produce a file.
				return file;
			}

			@Override
			protected void onPostExecute(String result) 
			{
				downloadCompleted(remoteImageUrl, result);
			}

			/**
			 * Downloads image from url.
			 * 
			 * @return Local image path or null if the image cannot be downloaded.
			 */
			private String download(final String url) throws Exception 
			{
				// A new client is created for each download and shut down in finally.
				HttpClient client = new DefaultHttpClient();
				String outputFilePath = null;
				URI u = URI.create(url);
				HttpGet httpget = new HttpGet(u);
				
				FileOutputStream fileOutputStream = null;
				
				try 
				{
					HttpResponse httpResponse = client.execute(httpget);
					StatusLine statusLine = httpResponse.getStatusLine();
					// Only status 200 writes a file; any other status falls through and returns
					// null.
					if (statusLine.getStatusCode() == 200) 
					{
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream inputStream = httpEntity.getContent();
						
						if (inputStream != null) 
						{
							// The temp file gets a unique name in the app cache directory, always
							// with a ".jpg" suffix.
							File tmpfile = File.createTempFile("img", ".jpg",
									appContext.getCacheDir());
							outputFilePath = tmpfile.getAbsolutePath();
							
							Log.debug(TAG, "Temporary file name " + outputFilePath);
							
							fileOutputStream = new FileOutputStream(
									outputFilePath);
							byte availBytes[] = new byte[1024];
							int numReadBytes;
							// read returns -1 at end of stream, which ends the loop; a read of
							// zero bytes just loops again.
							while (true) 
							{
								numReadBytes = inputStream.read(availBytes);
								if (numReadBytes > 0) 
								{
									fileOutputStream.write(availBytes, 0,
											numReadBytes);
								}
								if (numReadBytes == -1)
									break;
							}
							// The finally block still runs after this return, closing the file
							// stream before the caller uses the path.
							return outputFilePath;
						}
					} 
					else 
					{
						Log.debug(TAG, "Error downloading thumbnail "
								+ statusLine.getStatusCode());
					}
				} 
				catch (Exception e) 
				{
					Log.error(TAG, "Cannot download image", e);
					// A partly written file is not kept.
					if (outputFilePath != null)
						new File(outputFilePath).delete();
					// Null tells the caller the download failed.
					outputFilePath = null;
				}
				finally
				{
					client.getConnectionManager().shutdown();
					if (fileOutputStream != null)
					{
						try
						{
							fileOutputStream.close();
						} 
						catch (Exception e)
						{
						}
					}
				}
				return outputFilePath;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the Up button is handled: it closes the gallery, and every other item returns
		// false.
		boolean res = false;
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			finish();
			res = true;
			break;
		}
		return res;
	}
}
