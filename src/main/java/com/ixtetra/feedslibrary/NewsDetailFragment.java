/*
 * Shows one news article in a WebView and offers share, image gallery and read-aloud actions from
 * its options menu. onCreate reads the arguments, onCreateView loads the local content file if one
 * was given and otherwise the URL, and onCreateOptionsMenu creates the ArticleSpeaker. The
 * speaker's onInitCompleted and onSpeakCompleted callbacks change the speak item's visibility,
 * icon and title. The instance is retained across configuration changes, so the speaker, the
 * fields and the playingVideo flag survive rotation. Links tapped in the page open in an external
 * app, and on pre-Honeycomb devices inline videos are handed to VideoPlaybackActivity, with the
 * page loaded again on return.
 */
package com.ixtetra.feedslibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtetra.utils.log.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;

/**
 * A fragment representing a single News detail screen.
 */
public class NewsDetailFragment extends SherlockFragment implements ArticleSpeaker.ArticleSpeakerListener {
    /**
     * The fragment arguments describing the item this fragment shows.
     */
    public static final String ARG_ITEM_CONTENT_FILE = "item_content_file";
    public static final String ARG_ITEM_URL = "item_url";
    public static final String ARG_ITEM_TITLE = "item_title";
    public static final String ARG_ITEM_ID = "item_id";

    private static final String TAG = "NewsDetailFragment";

    protected WebView webView;
    /**
     * Path of a local copy of the article. When set, it is displayed instead of url, and it is the
     * only source that can be read aloud.
     */
    protected String contentFile;
    /**
     * Article address, used for sharing, analytics events and as the key for looking up the feed
     * descriptor behind the images item.
     */
    protected String url;
    protected String title;
    protected Long itemId;
    protected View rootView = null;
    /**
     * Kept so the speaker callbacks can update the item later; it is null until the options menu
     * has been created.
     */
    protected MenuItem speakMenu = null;
    /**
     * Set when a video has been handed to VideoPlaybackActivity; onResume clears it and reloads
     * the page.
     */
    protected boolean playingVideo = false;
    protected ArticleSpeaker articleSpeaker;
    /**
     * The menu may be built before or after the speaker reports availability, so both
     * onCreateOptionsMenu and onInitCompleted read this flag.
     */
    protected boolean ttsAvailable = false;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */

    public NewsDetailFragment() {
        // Retaining the instance keeps articleSpeaker and the fields across rotation, since the
        // views and menu are rebuilt but onCreate and onDestroy are skipped on a configuration
        // change.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle. Each key is optional, and a
        // missing key leaves its field null.
        if (getArguments().containsKey(ARG_ITEM_CONTENT_FILE)) {
            contentFile = getArguments().getString(ARG_ITEM_CONTENT_FILE);
        }
        if (getArguments().containsKey(ARG_ITEM_URL)) {
            url = getArguments().getString(ARG_ITEM_URL);
        }
        if (getArguments().containsKey(ARG_ITEM_TITLE)) {
            title = getArguments().getString(ARG_ITEM_TITLE);
        }
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            itemId = getArguments().getLong(ARG_ITEM_ID);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG, "onCreateView " + contentFile + "," + url);
        }
        // With neither source there is nothing to display, so a placeholder layout is shown and
        // webView stays null.
        if (contentFile == null && url == null) {
            rootView = inflater.inflate(R.layout.fragment_no_news_selected, container, false); 
        }
        else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG, "Creating fragment by inflating fragment_news_detail");
            }

            
            rootView = inflater.inflate(R.layout.fragment_news_detail, container, false);
            if (rootView != null) {
                // Show the article content
                webView = (WebView) rootView.findViewById(R.id.news_detail);
                if (contentFile != null) {
                    webView.loadUrl("file://"+contentFile);
                }
                else {
                    webView.loadUrl(url);
                }
                webView.getSettings().setBuiltInZoomControls(true);
                // Scripts run only in remote pages: from a local file they would run with access
                // to the app's other files.
                webView.getSettings().setJavaScriptEnabled(contentFile == null);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                webView.setWebViewClient(new WebClient());


                // Before Honeycomb, inline videos are intercepted and played in a separate
                // activity; later versions use the default chrome client.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    webView.setWebChromeClient(new ExternalVideoPlayerChromeClient());
                }

                else {
                    webView.setWebChromeClient(new WebChromeClient());        
                }
            }
          
    
        }
        return rootView;
    }


    @Override
    public void onResume() {
        // The VideoView was detached from the page to play elsewhere, so on return the page is
        // loaded again from the same source that onCreateView chose.
        if (playingVideo) {
            playingVideo = false;
            if (contentFile != null) {
                webView.loadUrl("file://"+contentFile);
            }
            else {
                webView.loadUrl(url);
            }
        }
        super.onResume();
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            // The event is sent only when a URL is known, because the URL is the event label.
            if (easyTracker != null && url != null) {
                easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                                                        "article_opened",  // Event action (required)
                                                        url,
                                                        null )            // Event value
                                     .build() 
                                    );
            }
        }
    }
    
    
    
    
    /**
     * Create the detail menu with the share action
     * 
     * */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detail_menu, menu);

        // The share item gets a ready-made intent through its action provider; a plain selection
        // of the same id goes to share() instead.
        MenuItem item = menu.findItem(R.id.menu_detail_share);

        ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();


        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareActionProvider.setShareIntent(sharingIntent);

        // The images item is shown only when a feed is found for url and has a local thumbnail
        // path, which is the same test showImages applies.
        MenuItem imagesMenu = menu.findItem(R.id.menu_detail_images);
        if (imagesMenu != null) {
            FeedsDB feedsDB = FeedsDB.getInstance(getActivity());
            FeedDescriptor feedDes = feedsDB.getFeedByUrl(url);
            imagesMenu.setVisible(feedDes != null && feedDes.getThumbnailLocalPath() != null);
        }
        
        speakMenu = menu.findItem(R.id.menu_detail_speak);
        /*
         * Shown only once TTS is known to be available
         * */
        speakMenu.setVisible(ttsAvailable);
        // The application context is used so the speaker does not keep a reference to an activity
        // that this retained fragment outlives. A menu made again (e.g. on rotation) keeps the
        // speaker, and its item tells whether it is reading.
        if (articleSpeaker == null) {
            articleSpeaker = new ArticleSpeaker(getActivity().getApplicationContext(), this);
        }
        else if (articleSpeaker.isSpeaking()) {
            speakMenu.setIcon(R.drawable.ic_speaker_mute);
            speakMenu.setTitle(R.string.menu_stop_speak_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the three items handled here; any other id is left to the superclass.
        boolean   res = true;
        if (item.getItemId() == R.id.menu_detail_share) {
            share();
        }
        else if (item.getItemId() == R.id.menu_detail_images) {
            showImages();
        }
        else if (item.getItemId() == R.id.menu_detail_speak) {
            speakArticle();
        } 
        else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onDestroy() {
        // Any reading in progress is stopped before the engine is shut down.
        if (articleSpeaker != null && articleSpeaker.isSpeaking()) {
            articleSpeaker.stop();
        }
        // The speech engine goes with the fragment.
        if (articleSpeaker != null) {
            articleSpeaker.shutdown();
        }
        super.onDestroy();
    }

    /*
     * Use ArticleSpeaker TTS facility to read articles out loud
     */
    private void speakArticle() {
        // Only the local file is read aloud; when the article has just a URL, the speak item does
        // nothing.
        if (contentFile != null) {
            // The item toggles: a tap while speaking stops the speech and restores the speak icon
            // and title.
            if (articleSpeaker.isSpeaking()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG, "Speaking in progress, stop it");
                }
                articleSpeaker.stop();
                if (speakMenu != null) {
                    speakMenu.setIcon(R.drawable.ic_speaker);
                    speakMenu.setTitle(R.string.menu_speak_title);
                }
            }
            else {
                try {
                    File file = new File(contentFile);

                    // A missing or unreadable file throws here. The catch below logs it, and the
                    // menu item keeps its speak state.
                    FileInputStream fis = new FileInputStream(file);
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG, "About to start speaking article");
                    }
                    articleSpeaker.speak(fis, true);
                                     

                    // The mute icon and stop title tell the user that the next tap stops reading.
                    // onSpeakCompleted switches them back when reading ends.
                    if (speakMenu != null) {
                        speakMenu.setIcon(R.drawable.ic_speaker_mute);
                        speakMenu.setTitle(R.string.menu_stop_speak_title);
                    }
                    if (getActivity() != null) {
                        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                        if (easyTracker != null) {
                            easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                                                                    "speak_article",  // Event action (required)
                                                                    (url != null)?url:"",
                                                                    null ).build() 
                                                                   );
                        }
                    }
                }
                catch(Exception e) {
                    Log.error(TAG, "Cannot speak article", e);
                }
            }
        }
    }

    /**
     * Uses the same text intent as the share provider, but shows it through a chooser titled
     * share_with.
     */
    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
        
        if (getActivity() != null) {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            if (easyTracker != null) {
                easyTracker.send(MapBuilder.createEvent("ui_action", "news_detail_share", url, null).build());
            }
        }
    }
    

    /**
     * The lookup is repeated when the item is tapped, because the item's visibility was decided
     * when the menu was built.
     */
    private void showImages() {
        FeedsDB feedsDB = FeedsDB.getInstance(getActivity());
        FeedDescriptor feedDes = feedsDB.getFeedByUrl(url);
        if (feedDes != null && feedDes.getThumbnailLocalPath() != null) {
            // The gallery opens only under the same condition that made the images item visible.
            Intent galleryIntent = new Intent(getActivity(), ImagesGalleryActivity.class);
            // The gallery receives the feed descriptor's id as a boxed Long under ITEM_ID.
            galleryIntent.putExtra(ImagesGalleryActivity.ITEM_ID, Long.valueOf(feedDes.getId()));
            startActivity(galleryIntent);
        }
        else {
            // A toast is shown when no feed matches url or the feed has no thumbnail path.
            Toast t = Toast.makeText(getActivity(), getActivity().getString(R.string.no_photos), Toast.LENGTH_LONG);
            t.show();
        }
    }
    @Override
    public void onInitCompleted(boolean available) {
        // If this arrives before the menu exists, the flag is stored and applied when
        // onCreateOptionsMenu runs.
        ttsAvailable = available;
        if (speakMenu != null) {
            speakMenu.setVisible(ttsAvailable);
        }
        Log.debug(TAG, "Text to speech availability " + ttsAvailable);
    }
    @Override
    public void onSpeakCompleted() {
        if (getActivity() != null) {
            // The menu change is posted to the UI thread. If the fragment is detached from its
            // activity, no update is made.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (speakMenu != null) {
                        speakMenu.setIcon(R.drawable.ic_speaker);
                        speakMenu.setTitle(R.string.menu_speak_title);
                    }
                }
            });
        }

    }

    /**
     * Every navigation the page itself starts is sent to whatever app handles ACTION_VIEW for that
     * address. Returning true keeps the WebView on the current article, and if no app can open the
     * address, the error is only logged.
     */
    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView  view, String url) { 
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG, "loading url " + url);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                Log.error(TAG, "No app opens " + url, e);
            }
            return true;
        }
    }


    /**
     * Takes an inline video out of the WebView's full-screen frame and plays it in
     * VideoPlaybackActivity.
     */
    @SuppressWarnings("deprecation")
    private class ExternalVideoPlayerChromeClient extends WebChromeClient {

        private VideoView videoView;

        public ExternalVideoPlayerChromeClient() {
            super();
        }


        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            super.onShowCustomView(view, callback);
            // Only a FrameLayout whose focused child is a VideoView is handed off; any other
            // custom view gets just the default handling.
            if(view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout)view;
                if(frame.getFocusedChild() instanceof VideoView) {
                    videoView  = (VideoView)frame.getFocusedChild();
                    // A view can have only one parent, so the VideoView is removed here before
                    // another activity attaches it.
                    frame.removeView(videoView);

                    // prepare for playback
                    playingVideo = true;

                    // The view and callback are passed through a static setter rather than in the
                    // intent. playingVideo is already set, so onResume reloads the page when
                    // playback returns.
                    VideoPlaybackActivity.setActivityStaticView(videoView, callback);
                    Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        }


    }
}
