/*
 * Shows a single course note: its title comes first from the "title" argument, then the note
 * fetched by the "topicID" argument replaces it and its body is rendered in a WebView. The request
 * starts in onCreate, and the refresh menu item repeats it. A loading flag shared by the request
 * callbacks and menu creation decides whether the refresh item shows a progress view. Callbacks
 * update the views only while Utils.isFragmentUIActive reports the fragment as active.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardemex.jambite.messaging.JambiteCourseModuleNote;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LearningCourseNoteFragment extends Fragment {
	
	private TextView title;
	private WebView description;
	RestClient rs;
	private Menu optionsMenu;
	Boolean topiciSStillLoading = false;
	Bundle bundle;
	ImageLoader imageLoader;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rs = (RestClient)this.getActivity().getApplication();
		bundle=getArguments();
		imageLoader=new ImageLoader(getActivity().getApplicationContext());
		if(Utils.isFragmentUIActive(LearningCourseNoteFragment.this)){
			// The long topic id is narrowed to int here and widened back to long when the request
			// is made.
			GetTopicById((int) bundle.getLong("topicID"));
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		setHasOptionsMenu(true);
		
		getActivity().setTitle("");

		View mainListView = inflater.inflate(R.layout.learn_course_note, null, false);
		
		description = (WebView) mainListView.findViewById(R.id.noteBody);
		title = (TextView) mainListView.findViewById(R.id.title);
		
		title.setText(bundle.getString("title"));
		
		return mainListView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		this.optionsMenu=menu;		
		inflater.inflate(R.menu.review_menu, optionsMenu);
		if(optionsMenu!=null){			
			optionsMenu.findItem(R.id.action_search).setVisible(false);
			optionsMenu.findItem(R.id.action_add_review).setVisible(false);
			optionsMenu.findItem(R.id.action_add_topic).setVisible(false);
		}
		// The menu may be created after the request from onCreate has started, so the current
		// loading state is applied as soon as the menu exists.
		setLoadingState();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    
	    	case R.id.action_menu_refresh:
	    		GetTopicById((int) bundle.getLong("topicID"));
                return true;
	    	default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * While refreshing, the refresh item's icon is replaced by an indeterminate progress layout;
	 * passing null restores the normal icon.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
			
			if (refreshItem != null) {
				
				if (refreshing) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
	public void setLoadingState() {
		if(Utils.isFragmentUIActive(LearningCourseNoteFragment.this)){
			
			if(topiciSStillLoading) 			setRefreshActionButtonState(true);
			else 							setRefreshActionButtonState(false);
		}
	}
	
	public void GetTopicById(Integer... params){
		// The flag is raised before the request so the progress view shows, and both callbacks
		// lower it whether the request succeeds or fails.
		topiciSStillLoading=true;
		setLoadingState();	
		
		// Only the first id passed is used, and the stored credentials are sent with a "Basic "
		// prefix as the authorization value.
		rs.apiService.downloadCourseNote("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()),params[0].longValue(), new Callback<JambiteCourseModuleNote>() {
			@Override			
			public void failure(RetrofitError error) {
				topiciSStillLoading=false;
				setLoadingState();
				if(Utils.isFragmentUIActive(LearningCourseNoteFragment.this)){
					rs.displayError(getActivity(), error);
				}
			}
			@Override
			public void success(final JambiteCourseModuleNote result, Response response) {
				
				topiciSStillLoading=false;
				setLoadingState();
				if(Utils.isFragmentUIActive(LearningCourseNoteFragment.this) && result!=null){
					title.setText(result.getTitle());
					
					String body=result.getBody();
					if(body!=null){
						// The body is wrapped in html tags when they are missing, so "<p>Hi</p>"
						// becomes "<html><p>Hi</p></html>" before loading as UTF-8 HTML with no
						// base URL.
						if(!body.startsWith("<html")) body="<html>"+body;
						if(!body.endsWith("</html>")) body=body+"</html>";
						description.loadDataWithBaseURL(null,body, "text/html", "utf-8", null);
					}
				}
			}
		});
	}

}
