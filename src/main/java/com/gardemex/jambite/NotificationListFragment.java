/*
 * Shows the user's stored notifications as a list, with a header that holds a switch for general
 * discussion notifications and an empty-inbox message. onCreate starts a database read on a worker
 * thread, and its result is copied into the shared notifications list on the main thread before
 * the adapter redraws. The completedSubjectByName flag lets only one read start at a time and also
 * drives the refresh spinner in the options menu. Multi-select action mode marks items through the
 * adapter, and deleting removes the selected items from the database and the list; ending the mode
 * starts a reload. Tapping an item marks it seen, opens the screen its stored bundle describes and
 * cancels a system notification.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.NotificationAdapter;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class NotificationListFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener { 
	private static final String TAG = "NotificationListActivity";
	
	/**
	 * Backing list shared with the adapter. It is only changed in place (cleared and refilled, or
	 * items removed), so the adapter keeps pointing at the same instance.
	 */
	private ArrayList<NotificationObject> notifications = new ArrayList<NotificationObject>();
	private NotificationAdapter notificationAdaptor;
	
	/**
	 * True while no load is running. requestForNotifications sets it to false before starting the
	 * worker, and the worker sets it back to true once the database read returns, before the UI
	 * update is posted.
	 */
	private boolean completedSubjectByName = true;
	
	private boolean rusumeActive = false;

	private boolean noResultMessageShowing = false;
	
	private ListView notificationListView;
	/**
	 * Scroll position saved in onPause and restored in onCreateView. It stays -1 until the first
	 * pause.
	 */
	private int listIndex = -1;
	private int listTop = 0;
	
	RestClient application;
	
	TextView msg;
	
	boolean selected = false;
	private Bundle bundle;
	private LocationManager myManager;
	
	/**
	 * Stays true when the saved preference is missing or not a number, because the parse exception
	 * in onCreate is swallowed.
	 */
	boolean generalNotification = true;
	Menu optionsMenu;
	
	TextView empty;
	
	SwitchCompat notificationSwitch;
	
	LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RestClient) this.getActivity().getApplication();
		
		bundle = this.getArguments();
		
		msg = new TextView(this.getActivity().getApplicationContext());
        // The adapter is built over the same list instance, so changes to it show up after
        // notifyDataSetChanged.
        notificationAdaptor = new NotificationAdapter(this.getActivity().getApplicationContext(), notifications);
        
        // The load can finish before onCreateView has run. showHideEmptyMessage checks that the
        // fragment UI is active before touching the empty view, and the spinner call does nothing
        // while optionsMenu is null.
        requestForNotifications();
        
        try {
        	// A stored "1" enables the setting and any other number disables it.
        	generalNotification = (Integer.parseInt(application.loadSavedPreferences(this.getActivity(), "general_discussion_notification_status")) == 1)?true:false;
        } catch (Exception ex) {
        	
        }
            
		Bundle params = new Bundle();
        
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());
        String event = getString(R.string.answers_inbox_view_landing_page);
        // Turns the resource text into an event name: spaces, then colons, become underscores and
        // the result is lower-cased, e.g. "Inbox: View" becomes "Inbox:_View", then "inbox__view".
        event = event.replaceAll(" ", "_").toLowerCase();
        event = event.replaceAll(":", "_").toLowerCase();
        
        params.putInt("value", 1);
        
        mFirebaseAnalytics.logEvent(event, params);
	}
	
	public void requestForNotifications() {
		// A request made while a load is running is ignored. The flag is cleared here, on the
		// calling thread, before the worker starts.
		if(completedSubjectByName) {
			completedSubjectByName = false;

    		this.setRefreshActionButtonState(true);
			
			getAllNotifications();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.default_listing, container, false);
		notificationListView = (ListView) rootView.findViewById(R.id.list);
		notificationListView.setOnItemClickListener(this);
		
		this.setHasOptionsMenu(true);
        
        // The header is added to the list below, so list position 0 is the header and each data
        // index is the list position minus one.
        View header = inflater.inflate(R.layout.inbox_header, null, false);
		
		empty = (TextView) header.findViewById(R.id.empty);
		empty.setText("Your inbox is empty");
		
		final RelativeLayout relative = (RelativeLayout) header.findViewById(R.id.viewHolder);
		final SwitchCompat generalNotificationSwitch = (SwitchCompat) header.findViewById(R.id.generalNotificationSwitch);
		generalNotificationSwitch.setChecked(generalNotification);
		// Kept in a field so the failure callback of toggleGeneralNotification can move the switch
		// back.
		notificationSwitch = generalNotificationSwitch;
		generalNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When the failure callback reverts the switch, it updates generalNotification
				// before calling setChecked, so the listener returns here instead of sending a
				// second request.
				if(isChecked == generalNotification) return;
				generalNotification = (isChecked)?true:false;
				toggleGeneralNotification((generalNotification)?1:0);
			}
		});
		
		if("examday2".equalsIgnoreCase("jambite")) {
            relative.setVisibility(View.GONE);
        }
        
		notificationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	    notificationListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
	          
	        @Override
	        public void onItemCheckedStateChanged(ActionMode mode, int position,
	                                              long id, boolean checked) {
	          // The title shows the number of checked rows; the header cannot be checked, so this
	          // counts data rows.
	          int selectCount = notificationListView.getCheckedItemCount();
	            switch (selectCount) {
	                case 1:
	                    mode.setTitle(selectCount + " Selected");
	                    break;
	                default:
	                    mode.setTitle(selectCount + " Selected");
	                    break;
	            }
	            // list position 0 is the header view
	            notificationAdaptor.toggleSelection(position - 1);
	        }
	  
	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	              MenuInflater inflater = mode.getMenuInflater();
	              inflater.inflate(R.menu.notification_menu, menu);
	            return true;
	        }
	  
	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	              
	            // Returning false reports that the menu was not changed.
	            return false;
	        }
	  
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.action_delete:
	                    // Items are deleted before finishing the mode. Finishing calls
	                    // onDestroyActionMode, which clears the selection and reloads from the
	                    // database.
	                    deleteAction();
	                    mode.finish();
	                    return true;
	                default:
	                    return false;
	            }
	        }
	  
	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	        	notificationAdaptor.removeSelection();
	        	requestForNotifications();
	        	
	        	// The reload is asynchronous, so this redraw shows the current list; the posted
	        	// update redraws again with the reloaded data.
	        	notificationAdaptor.notifyDataSetChanged();
	              
	        }
	  
	  
	    });
        
        notificationListView.addHeaderView(header);
		notificationListView.setAdapter(notificationAdaptor);
        // listIndex counts the header, matching what onPause saved.
        notificationListView.setSelectionFromTop(listIndex, listTop);
        
         showHideEmptyMessage();
        
		return rootView;
	}
	
	private void showHideEmptyMessage() {
		// Can run from a posted runnable after the view is gone, which is why each branch checks
		// that the fragment UI is active.
		if(notifications.size() > 0) {
			if(Utils.isFragmentUIActive(NotificationListFragment.this))
				empty.setVisibility(View.GONE);
        } else {
        	if(Utils.isFragmentUIActive(NotificationListFragment.this))
				empty.setVisibility(View.VISIBLE);
        }
	}
	
	public void setMenuItemTag(MenuItem item,Object val){
		View temp = item.getActionView();
		temp.setTag(val);
	}
	
	public void deleteAction(){
		// Nothing happens for an empty list. With items present, the delete event is logged even
		// when none were selected.
		if(notifications.size() != 0){
			doDelete();
					
			Bundle params = new Bundle();
	        
	        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());
	        
	        params.putInt("value", 1);
	        String event = getString(R.string.answers_inbox_delete_item);
	        event = event.replaceAll(" ", "_").toLowerCase();
	        event = event.replaceAll(":", "_").toLowerCase();
	        
	        mFirebaseAnalytics.logEvent(event, params);
			
	        notificationAdaptor.notifyDataSetChanged();
		}
	}
	
	/**
	 * status is 1 to enable and 0 to disable. The field and the switch already show the new value
	 * when this is called; success stores it and failure reverts both.
	 */
	public void toggleGeneralNotification (final int status) {
		 application.apiService.toggleGeneralDiscussionNotification(
				"Basic " + Utils.loadCredentials(
						NotificationListFragment.this.getActivity().getApplicationContext()),status,
				new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError error) {
						// Goes back to the opposite of the requested state; e.g. a failed request
						// for 1 sets the field to false.
						generalNotification = (status != 1);
						if(notificationSwitch != null) notificationSwitch.setChecked(generalNotification);
					}
					
					@Override
					public void success(MessageRS message,
							Response response) {
						
						// Stored as "1" or "0", which onCreate parses back into
						// generalNotification.
						application.savePreferences(NotificationListFragment.this.getActivity(), 
								"general_discussion_notification_status", Integer.toString(status));
					}
				});
	}
	
	public void selectAllNotification(){
		for(int i = 0; i < notifications.size(); i++) {
			// List rows are offset by one for the header. The selected flag on each object is what
			// doDelete later reads.
			notificationListView.setItemChecked(i+1, true);
			notifications.get(i).setSelected(true);
		}
		notificationAdaptor.notifyDataSetChanged();
		// Reset to false so the select action in onOptionsItemSelected stays available.
		selected = false;
	}
	
	/**
	 * Takes a list position and subtracts one for the header, as onItemCheckedStateChanged does.
	 */
	public void onResume(int i){
		super.onResume();
		
		notificationAdaptor.toggleSelection(i - 1);
		notificationAdaptor.notifyDataSetChanged();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try {
	        listIndex = notificationListView.getFirstVisiblePosition();
	        View v = notificationListView.getChildAt(0);
	        // The pixel offset of the first visible row lets the restore land at the same scroll
	        // position. The catch covers a list view that has not been created yet.
	        listTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		inflater.inflate(R.menu.notification_menu_select, menu);
		
		// The adapter receives the menu it may update.
		notificationAdaptor.setOptionsMenu(optionsMenu);
		
		if(menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
		}
		
		// Shows the spinner again when a load started before the menu existed, such as the one
		// started in onCreate.
		if(!completedSubjectByName) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean result = false;
       
       switch (item.getItemId()) {
        case R.id.action_menu_refresh:
        	if(completedSubjectByName == true) {
        		requestForNotifications();
        	}
            result = true;
            break;
        case R.id.action_select:
        	if(!selected){
        		selectAllNotification();	
        	}
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
       return result;
	}
	
	public void setRefreshActionButtonState(boolean refreshing) {
		
		if (optionsMenu != null) {
			// The spinner is shown by replacing the item's action view with a progress layout;
			// setting null brings back the normal item.
			final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if(refreshing) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
				
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The header was added without data, so its position returns null and the click is
		// ignored.
		if (parent.getItemAtPosition(position) != null) {
			NotificationObject notify = (NotificationObject) parent.getItemAtPosition(position);
			notify.setSeen(Boolean.TRUE);
			// Saved as seen before navigating, so the next reload shows the item as seen.
			NotificationObject.update(notify, application.getDbHelper());

			try {
				// The item's stored JSON is turned into navigation arguments. A failure here jumps
				// to the catch, which skips the cancel and the analytics.
				JSONObject notification = new JSONObject(notify.getBundle());
				Bundle bundle = Utils.getBundleFromJsonObject(notification);
				if (bundle != null) {
					// Clears the "notification" key and adds the item id as "ntid" before handing
					// the bundle to the container activity.
					bundle.putString("notification", null);
					bundle.putLong("ntid", notify.getId());
					((FragmentContainerActivity) this.getActivity()).selectFragmentFromBundle(bundle);

				}

				// The id passed to cancel is 99 for the DIRECT_MESSAGE type and 0 otherwise;
				// NotificationManager removes only a notification posted with the same id.
				int noteId = 0;
				if (notify.getType().equals("DIRECT_MESSAGE")) {
					noteId = 99;
				}

				NotificationManager mNotificationManager = (NotificationManager) application
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(noteId);

				Bundle params = new Bundle();
				params.putString("title", notify.getTitle());
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());

				params.putInt("value", 1);
				String event = getString(R.string.answers_inbox_open_item);
				event = event.replaceAll(" ", "_").toLowerCase();
				event = event.replaceAll(":", "_").toLowerCase();

				mFirebaseAnalytics.logEvent(event, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void setSchoolListViews() {
		
	}
	
	/**
	 * The list is read from the database on a worker thread. Replacing the list contents, the
	 * adapter notification, the refresh indicator and the empty message are posted to the UI
	 * thread, because the adapter's data and views may only be touched there.
	 */
	public void getAllNotifications() { 
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<NotificationObject> loaded = new ArrayList<NotificationObject>();
				// Reads the rows matching the "phone" value from saved preferences.
				loaded.addAll(NotificationObject.list(Utils.loadSavedPreferences(application.getApplicationContext(), "phone"), application.getDbHelper()));
				// Set on the worker thread before the UI update is posted, so a new request can
				// start before the list has been replaced.
				completedSubjectByName = true;
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Clearing and refilling keeps the adapter's list reference valid.
						notifications.clear();
						notifications.addAll(loaded);
						notificationAdaptor.notifyDataSetChanged();
						setRefreshActionButtonState(false);
						showHideEmptyMessage();
					}
				});
				
			} 
		}).start();
	}
	
	public void deleteNotification( NotificationObject notification ){
		NotificationObject.delete(notification, application.getDbHelper());
	}
	
	public void doDelete(){
		// Matches are collected first and removed after the loop, because removing from the list
		// while iterating over it would throw ConcurrentModificationException. Each selected item
		// is deleted from the database before it leaves the list.
		List < NotificationObject > temp = new ArrayList < NotificationObject > ();
        for(NotificationObject c: notifications){
            if(c.getSelected()){
            	deleteNotification(c);
            	temp.add(c);
            }
        }
        notifications.removeAll(temp);
        temp.clear();
	}
	
}
