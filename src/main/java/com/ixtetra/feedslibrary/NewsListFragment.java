package com.ixtetra.feedslibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that takes care of the list of feeds
 * on the left hand side of a screen.
 * It uses a {@link FeedsAdapter} to prepare the content.
 * If user preferences require so in {@link com.ixtetra.feedslibrary.NewsListFragment.Callbacks#shallPerformAutoRefresh()}
 * it performs an automatic refresh of feeds triggered by a pull from remote site. 
 */
public class NewsListFragment extends SherlockListFragment implements FeedsDBListener, RefreshStatusListener {
    
	/**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    
    /// Identifies log messages relative to this activity
	private static final String TAG = "NewsListFragment";
	
	/**
	 * Notifies the client of state changes in this fragment
	 */
    public interface Callbacks {
    	/**
    	 * Fires when an element is selected
    	 * @param selectedFeed selected feed descriptor
    	 */
        public void onItemSelected(FeedDescriptor selectedFeed);
        
        /**
         * Triggers a call to {@link NewsListFragment#startRefresh(int, boolean) startRefresh}
         * after setup has been performed in {@link NewsListFragment#onActivityCreated(Bundle)}.
         * The return value of this method lets an hosting activity specify
         * whether an automatic refresh of the content should be performed or not.
         * @return <code>true</code> if the hosting activity requires automatic refresh,
         * <code>false</code> otherwise
         */
        public boolean shallPerformAutoRefresh();
        
        /**
         * Called when a refresh is starting
         */
        public void onRefreshStarted();
        
        /**
         * Called when a refresh has been completed. The return status is notified separately by
         * a {@link RefreshStatusListener RefreshStatusListener}.
         */
        public void onRefreshCompleted();

        /**
         * Returns a flag set by the hosting activity to specify whether
         * the fragment shall highlight the selected item or not.
         * @return <code>true</code> if highlight is required, <code>false</code> otherwise
         */
        public boolean shallHighlightSelectedItem();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks  sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(FeedDescriptor selectedFeed) {
        }

        @Override
        public void onRefreshStarted() {
        }

        @Override
        public void onRefreshCompleted() {
        }

        @Override
		public boolean shallPerformAutoRefresh() {
			return false;
		}

		@Override
		public boolean shallHighlightSelectedItem() {
			return false;
		}        
        
    };

    /**
     * the DB that holds data
     */
    private FeedsDB feedsDB;
    
    /**
     * State to save when the user exits the screen
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    
    /**
     * State to save to memorize the last position highlighted
     */
    private static final String LAST_SELECTED_POSITION = "selected_position";
    
    /**
     * State to save to memorize if a refresh was in progress
     */
    private static final String STATE_REFRESH_IN_PROGRESS = "refresh_in_progress";
    /**
     * position of the activated item
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * position of the last selected item
     */
    private int lastSelectedPosition = ListView.INVALID_POSITION;

    /**
     * A flag set to signal whether a refresh is in progress
     */
    private boolean refreshInProgress = false;
    
    /**
     * adapter on FeedDescriptor DB
     */
    private FeedsAdapter adapter;

    /**
     * Application context used to obtain the database and showing fragments 
     */
    private Context appContext;

	/**
     * Menu item holding the information necessary to show the animation 
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Filter to use in order to retrieve only the elements of the provided category
     */
    private String category = null;
    
    /**
     * Filter to retrieve only the elements provided by one among the given list of News source plug-ins
     */
    private List<NewsSourcePlugin> newsSourceFilter = null;

    /**
     * Handles what to do when the fragment is being created
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        feedsDB = FeedsDB.getInstance(appContext);
        
        feedsDB.setListener(this);
        
        // onAttach runs before onCreate, so appContext already holds the attached activity's
        // application context when the singletons are fetched here.
        RefreshStatus refreshStatus = RefreshStatus.getInstance(appContext);
        refreshStatus.registerListener(this);
        // This picks up a refresh the pull service is already running, so no second one starts. On
        // first creation the menu item is still null, so only the onRefreshStarted callback fires,
        // and onCreateOptionsMenu starts the animation.
        if (refreshStatus.isRefreshInProgress()) {
        	refreshInProgress = true;
        	onRefreshStarted();
        }
        
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes. onCreate and onDestroy run once,
        // and adapter, refreshInProgress and refreshMenuItem carry over to the new activity, so
        // onCreateOptionsMenu has to move the animation onto the new menu.
        setRetainInstance(true);
    }

	/**
	 * Builds the option menu after a destroy, a detach or
	 * on change in device orientation
	 */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.list_menu, menu);
        
        // refreshMenuItem still points at the previous menu here. Its spinning action view is
        // cleared before the reference is replaced, and the animation is restarted on the new item
        // below.
        
        // if there is an ongoing refresh, stop the animation that has
        // been started already as this complex animation might have
        // had lost elements which prevents from repeating it 
        if (refreshInProgress && refreshMenuItem != null) {
            if (refreshMenuItem.getActionView() != null) {
                refreshMenuItem.getActionView().clearAnimation();
                // clearing action view of the old menu item
                refreshMenuItem.setActionView(null);
            }    
        }

        // getting new item for refresh menu
        refreshMenuItem = menu.findItem(R.id.menu_list_refresh);
        
        if (refreshInProgress) {
            startRefreshAnimation();
        }
    }

    /**
     * Handler of user's selections in options menu
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		if (item.getItemId() == R.id.menu_list_refresh) {
			Log.debug(TAG,"Starting manual refresh from UI");
			
			startRefresh(true);

		} else {
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}

	/**
	 * The first time the {@link #adapter} is populated from {@link #feedsDB} content.
	 * It also calls the trigger for the loading of data from the remote source
     */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
        if (feedsDB != null) {
            // The auto-refresh choice is read now, but the pull starts only in onPostExecute,
            // after the first cursor has been loaded.
            boolean triggerAutoRefresh = mCallbacks.shallPerformAutoRefresh();
        	// Null category and null source list load all feeds. The category and newsSourceFilter
        	// fields are not used for this first load.
        	FeedsAdapterSetUp adapterSetupTask = new FeedsAdapterSetUp(feedsDB, triggerAutoRefresh, null, null);
        	adapterSetupTask.execute(null, null, null);
        }
        
        setEmptyText(getString(R.string.no_feeds_msg));
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // setActivatedPosition needs the list view, which exists from onViewCreated onward.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
     
        if (savedInstanceState != null
                && savedInstanceState.containsKey(LAST_SELECTED_POSITION)) {
            lastSelectedPosition = savedInstanceState.getInt(LAST_SELECTED_POSITION);
        }
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement Callbacks, or attaching fails with
        // IllegalStateException.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        // The application context outlives the activity, so the retained fragment keeps no
        // destroyed activity reachable through this field.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, callbacks go to the no-op object, which answers false to auto-refresh and
        // highlight requests.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Handler of clicks on items of the list.
     * It calls {@link #mCallbacks} methods and marks the selected item
     * as activated.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        lastSelectedPosition = position;
        
        // Clicks can only arrive once refreshAdapter has created the adapter and set it on the
        // list.
        FeedDescriptor feed = (FeedDescriptor)adapter.getItem(position);
 
        if (mCallbacks != null && mCallbacks.shallHighlightSelectedItem()) {
        	adapter.setSelectedFeed(feed);
        	adapter.notifyDataSetChanged();
        }
        
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(feed);
    }

    /**
     * Saves state of current fragment
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Positions are stored only when valid, so onViewCreated checks containsKey before
        // restoring them.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }

        if (lastSelectedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the last selected item position.
            outState.putInt(LAST_SELECTED_POSITION, lastSelectedPosition);
        }
        outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
    }
    
    @Override
    public void onDestroy() {
        // Unregistering stops RefreshStatus events from reaching this fragment after it is
        // destroyed.
        RefreshStatus refreshStatus = RefreshStatus.getInstance(appContext);
        if (refreshStatus != null) {
        	refreshStatus.unregisterListener(this);
        }
        feedsDB.unsetListener(this);
    	super.onDestroy();
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
    	getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Sets position of the activated item in the list view and marks it as checked.
     * @param position The position in the list of the active item
     */
    public void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the item that was activated before, rather than checking
        // position -1.
        if (position == ListView.INVALID_POSITION) {
        	getListView().setItemChecked(mActivatedPosition, false);
        } else {
        	getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
    /**
     * Starts a refresh of the feeds locally stored.
     * @param manual specifies if the refresh has been performed by user requests or not
     * @return <code>true</code> if refresh was actually started, <code>false</code> if refresh was already in progress
     * @see #startRefresh(int, boolean)
     */
    public boolean startRefresh(boolean manual) {
    	// Zero delay, used for user-requested refreshes.
    	return startRefresh(0, manual);
    }

    /**
     * Starts a refresh of the feeds locally stored.
     * @param delay requested delay before the refresh; it is not passed on to the pull service
     * @param manual specifies if the refresh has been performed by user requests or not
     * @return <code>true</code> if refresh was actually started, <code>false</code> if refresh was already in progress
     * @see #startRefresh(boolean)
     */
    public boolean startRefresh(int delay, boolean manual) {
    	// refreshInProgress is cleared only when a completion event reaches onRefreshCompleted.
    	// Until then, every further request is ignored and returns false.
    	boolean refreshStarted = false;
    	
        // Check if there is no refresh in progress
        if (refreshInProgress) {

        	Log.debug(TAG,"A refresh is already in progress, ignore this request");

        } else {

        	Log.debug(TAG,"Starting refresh via service");

        	refreshInProgress = true;
        	
        	// starting intent for pulling
        	Configuration config = Configuration.getInstance(appContext);
        	// The refresh itself runs in RSSFeedsPullService. Its start and end are reported back
        	// through onReceive.
        	Intent serviceIntent = new Intent(appContext,RSSFeedsPullService.class);
        	
        	// passing parameter to pull procedure
        	// data source is a parameter, it means extra
        	serviceIntent.putExtra("DataSourceUri", config.getNewsSourceUri());
        	// trigger type: 0 when requested by the user, 4 otherwise
        	int triggerType = manual ? 0 : 4;
        	// onRefreshCompleted shows "no feeds" and error messages only for trigger types 0 and
        	// 4. Refreshes reported with other trigger types only announce new feeds.
        	serviceIntent.putExtra("PullTriggerType", triggerType);

        	// firing intent to start a pull
        	appContext.startService(serviceIntent);
        	
        	// set as true
        	refreshStarted = true;
        }
        
        return refreshStarted;
    }
    
    /**
     * Sets the category filter for displaying the list of feeds
     * @param category name of a category to set as filter
     */
    public void setCategory(String category) {
    	this.category = category;
    	// In doInBackground a news source filter takes precedence over the category, so a category
    	// set while a source filter is active shows no change until unsetFilterByNewsSource.
    	refreshFeedsList();
    }
    
    /**
     * Unsets the category filter and show all feeds instead
     */
    public void setCategoryAll() {
    	this.category = null;
    	refreshFeedsList();
    }

    /**
     * Unsets filter news sources in order to show all feeds
     */
    public void unsetFilterByNewsSource() {
    	this.newsSourceFilter = null;
    	refreshFeedsList();
    }

    /**
     * Sets the news source filter in order to show only feeds coming from selected news source plug-ins 
     * @param newsSourceFilter list of news source plug-ins whose feeds will be displayed, all the other ones will be hidden
     */
    public void setFilterByNewsSource(List<NewsSourcePlugin> newsSourceFilter) {
    	this.newsSourceFilter = newsSourceFilter;
    	refreshFeedsList();
    }

    /**
     * Returns information relative to the position of the selected item
     * @return position of selected item, -1 if there is no selected object
     */
    public int getSelectedItem() {
    	// When nothing has been selected, this returns ListView.INVALID_POSITION (-1).
    	return lastSelectedPosition;
    }
    
    /**
     * Refreshes current feeds list calling a new adapter setup async task
     */
    private void refreshFeedsList() {
    	// Filter changes never trigger a remote pull.
    	FeedsAdapterSetUp adapterSetupTask = new FeedsAdapterSetUp(feedsDB, false, category, newsSourceFilter);
    	adapterSetupTask.execute(null,null,null);
    }
    
    /**
     * This method is notified of completion of a refresh.
     * It takes care of updating UI and stops refresh animation.
     * @param success tells whether the refresh has been completed successfully or not
     * @param numNewFeeds number of new feeds added to the local storage by this refresh
     * @param numUpdFeeds number of feeds updated by this refresh
     * @param triggerType originating event of the refresh
     */
    private void onRefreshCompleted(final boolean success, final int numNewFeeds, final int numUpdFeeds, final int triggerType) {

    	// While the fragment is detached, only refreshInProgress is cleared, so later refreshes
    	// start; the rest of the event is dropped.
    	if (getActivity() == null) {
    		refreshInProgress = false;
    	}
    	else {
    		getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Running on the UI thread keeps refreshInProgress and the menu item changes
    				// on the same thread as the menu callbacks.
    				refreshInProgress = false;

    				if (Log.isLoggable(Log.DEBUG)) {
    					Log.debug(TAG,"onRefreshCompleted "+success+","+numNewFeeds+","+numUpdFeeds);
    					Log.debug(TAG,"onRefreshCompleted "+refreshMenuItem);
    				}

    				// Checked again because the activity may detach between posting and running.
    				if (getActivity() != null) {
    					// check to see if the refreshMenu is still available
    					if (refreshMenuItem != null) {
    						if (refreshMenuItem.getActionView() != null) {
    							if (Log.isLoggable(Log.DEBUG)) {
    								Log.debug(TAG,"Stopping refresh animation");
    							}
    							refreshMenuItem.getActionView().clearAnimation();
    							refreshMenuItem.setActionView(null);
    						}
    					}

    					mCallbacks.onRefreshCompleted();

    					String msg = null; // message to show in the status bar at the end of refresh

    					if (success) {
    						// With 3 new feeds, "__N__" in the template becomes "3". Updated feeds
    						// do not change the message.
    						if (numNewFeeds > 0) {
    							String msgTemplate = appContext.getString(R.string.status_msg_info_n_feeds);
    							msg = msgTemplate.replaceAll("__N__", String.valueOf(numNewFeeds));
    						} else if ( (triggerType == 0) || (triggerType == 4)) {
    							msg = appContext.getString(R.string.status_msg_info_no_feeds);
    						}
    					} else if ((triggerType == 0) || (triggerType == 4)) {
    						// The error message is shown with !success, that is true.
    						msg = appContext.getString(R.string.status_msg_info_error);
    					}

    					// display info message in status bar
    					FragmentActivityWithStatusBar activity = (FragmentActivityWithStatusBar)getActivity();
    					if (activity != null && msg != null) {
    						activity.showMessage(msg, !success);
    					}

    				}
    			}
    		});
    	}
    }
	
    /**
     * This method is notified of a started refresh.
     * It will take care of starting animations.
     */
    private void onRefreshStarted() {

    	if (Log.isLoggable(Log.DEBUG)) {
    		Log.debug(TAG, "A refresh has just started");
    	}

    	if (getActivity() != null) {
    		getActivity().runOnUiThread(new Runnable() {

    			@Override
    			public void run() {
    				/*
                 * if the MenuItem has been already built we can start the animation of refresh
                 */
    				if (refreshMenuItem != null) {

    					// we must stop the rotation of the old image
    					if (refreshMenuItem.getActionView() != null) {
    						if (Log.isLoggable(Log.DEBUG)) {
    							Log.debug(TAG,"Stopping refresh animation");
    						}

    						refreshMenuItem.getActionView().clearAnimation();
    						refreshMenuItem.setActionView(null);
    					}

    					startRefreshAnimation();
    				}

    				mCallbacks.onRefreshStarted();
    			}
    		});
    	}
    }

    /**
     * Starts refresh animation
     */
    private synchronized void startRefreshAnimation() {

    	if (refreshMenuItem != null && getActivity() != null) {

    		if (refreshMenuItem.getActionView() != null) {
    			if (Log.isLoggable(Log.DEBUG)) {
    				Log.debug(TAG,"Stopping refresh animation");
    			}

    			refreshMenuItem.getActionView().clearAnimation();
    			refreshMenuItem.setActionView(null);
    		}

    		if (Log.isLoggable(Log.DEBUG)) {
    			Log.debug(TAG,"Starting refresh animation");
    		}
    		final Animation rotation = AnimationUtils.loadAnimation(appContext, R.anim.menu_refresh_anim);

    		// The rotation repeats until onRefreshCompleted clears the action view.
    		rotation.setRepeatCount(Animation.INFINITE);

    		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    		ImageView actionView = (ImageView)layoutInflater.inflate(R.layout.menu_refresh_action_view, null);

    		int currentWidth = 0;
    		int currentHeight = 0;

    		// This is the rendered menu button. Before layout its size is 0, and then the image
    		// keeps its natural size.
    		View refreshMenuView = getActivity().findViewById(refreshMenuItem.getItemId());

    		if (refreshMenuView != null) {
    			currentWidth = refreshMenuView.getWidth();
    			currentHeight = refreshMenuView.getHeight();
    		}


    		

    		// create an image view which will be used to perform the animation with the correct sizes
    		if (currentWidth > 0 && currentHeight > 0) {
    			actionView.setAdjustViewBounds(true);
    			actionView.setMaxHeight(currentHeight);
    			actionView.setMaxWidth(currentWidth);
    		}

    		actionView.startAnimation(rotation);

    		// The spinning view replaces the menu icon. Setting the action view to null restores
    		// the icon.
    		refreshMenuItem.setActionView(actionView);

    	}

    }

    /**
     * Refreshes the list of feeds
     * @param cursor new list of feeds to display
     */
    private void refreshAdapter(Cursor cursor) {
        
        if (cursor != null && getActivity() != null) {
            
            if (adapter != null) {
                // The old cursor is read before the swap and closed only after the adapter uses
                // the new one, so the list never reads from a closed cursor.
                Cursor oldCursor = adapter.getCursor();
                adapter.changeCursor(cursor);

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG,"Changing adapter cursor");
                }
                
                // closing old cursor
                oldCursor.close();
            } else {
                // The adapter is created once. Later loads only swap its cursor.
                adapter = new FeedsAdapter(appContext, cursor, true);

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG,"Setting list adapter");
                }
                
                setListAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        } else if (cursor != null) {
            // No activity to show it any more.
            cursor.close();
        }
    }

    @Override
	public void feedAdded(long id) {
		refreshAdapter();
	}

    @Override
	public void feedUpdated(long id) {
		refreshAdapter();
	}

    @Override
	public void feedDeleted(long id) {
		refreshAdapter();
	}

    @Override
	public void transactionClosed(List<Long> added, List<Long> updated, List<Long> deleted) {
		refreshAdapter();
	}
    
    /**
     * Reloads the feeds from the DB layer and refreshes the adapter on the UI thread
     */
    private void refreshAdapter() {
        // The reload keeps the category and news source filters that are set. It starts from the
        // UI thread, and not at all while the fragment is detached.
        if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshFeedsList();
				}
			});
        } 
    }   

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing event type defaults to -1, which matches neither branch, so the intent is
		// ignored.
		int eventType = intent.getIntExtra(RSSFeedsPullService.EXTRA_EVENT_TYPE, -1);

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Received intent from RefreshStatus "+eventType);
		}
		
		if (eventType == RSSFeedsPullService.EVENT_STARTED) {
			onRefreshStarted();
		} else if (eventType == RSSFeedsPullService.EVENT_ENDED) {

			// A missing status defaults to 0, which counts as success.
			int status = intent.getIntExtra(RSSFeedsPullService.EXTRA_STATUS, RSSFeedsPullService.STATUS_OK);
			int numNewFeeds = intent.getIntExtra(RSSFeedsPullService.EXTRA_NUM_NEW, 0);
			int numUpdFeeds = intent.getIntExtra(RSSFeedsPullService.EXTRA_NUM_UPD, 0);
			int triggerType = intent.getIntExtra(RSSFeedsPullService.EXTRA_TRIGGER_TYPE, 0);

			// notify Fragment of the result
			onRefreshCompleted(status == RSSFeedsPullService.STATUS_OK, numNewFeeds, numUpdFeeds, triggerType);
		}
	}
    
	/**
	* Handles background data setup of the adapter
	*/
    private class FeedsAdapterSetUp extends AsyncTask<Void,Void,Void> {
		
		/**
		 * access to the DB
		 */
		private FeedsDB feedsDB;
		
		/**
		 * flag to trigger a remote pull after the setup finished
		 */
		private boolean refreshRemoteData;
		
		/**
		 * category filter
		 */
		private String category;
		
		/**
		 * RSS provider filter
		 */
		private List<NewsSourcePlugin> newsSourcePlugins;
		
		/**
		 * the cursor to use on the UI thread
		 */
		private Cursor cursor;
		
		/**
		 * Default Constructor
		 * @param feedsDB the DAO managing feeds
		 * @param refreshRemoteData flag to set to true to refresh from remote site after the setup
		 * @param category category filter
		 * @param newsSourcePlugins news providers filter
		 */
		public FeedsAdapterSetUp(FeedsDB feedsDB, boolean refreshRemoteData, String category, List<NewsSourcePlugin> newsSourcePlugins) {
			this.feedsDB = feedsDB;
			this.refreshRemoteData = refreshRemoteData;
			this.category = category;
			this.newsSourcePlugins = newsSourcePlugins;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Updating UI on post execute "+this);
			}
			// Refreshing UI adapter
			refreshAdapter(cursor);
			
			// The automatic pull follows the first load and is reported with trigger type 4.
			if (refreshRemoteData) {
				// now perform a refresh
				startRefresh(1000, false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG,"Updating cursor to refresh feeds list "+this);
			}
			
			// The source filter takes precedence, and the category is then ignored.
			if (newsSourcePlugins != null) {
				List<String> ids = new ArrayList<String>();
				for (NewsSourcePlugin newsSourcePlugin : newsSourcePlugins) {
					// The filter compares source ids, in the order of the plug-in list.
					ids.add(newsSourcePlugin.getId());
				}
				this.cursor = feedsDB.getFeedsFilteringBySourceIds(ids);
			} else if (category == null) {
				this.cursor = feedsDB.getAllFeeds();
			} else {
				this.cursor = feedsDB.getFeeds(this.category);
			}
			return null;
		}
    }
}
