/*
 * Lists discussion topics under the title "Topics", using the same empty-adapter-plus-AsyncTask
 * flow as the forum list, and adds action-bar handling. onCreateView turns on the options menu,
 * and onResume starts a DiscussionTopicList task. That task's onPreExecute and onPostExecute turn
 * the refresh item's progress spinner on and off through setRefreshActionButtonState. The spinner
 * depends on the menu reference that onCreateOptionsMenu saves. Tapping a row opens
 * UserViewReviewFragment with the item's fields, as in the forum list.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.UserViewReviewFragment;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.domain.gist.DiscussionForum;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.RestClient;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DiscussionTopicListFragment extends Fragment implements
AdapterView.OnItemClickListener{
	private ListView DiscussionTopicList;
	private static final String TAG = "DisTopicListActivity";
	static final String[] FROM = { "_id", "name" };
	static final int[] TO = { R.id.textSchoolName };
	Bundle bundle;
	RestClient  rs;
	private long rowId;
	/**
	 * Stays null until onCreateOptionsMenu runs; setRefreshActionButtonState checks for that.
	 */
	private Menu optionsMenu;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// invoked.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.forum_list, container, false);
		DiscussionTopicList = (ListView) rootView.findViewById ( R.id.listForum );
	     
	     bundle =  this.getArguments();
		 DiscussionTopicListAdaptor m_adapter = new DiscussionTopicListAdaptor(this.getActivity().getApplicationContext(),
	     		new LinkedList<SchoolReview>());
	      
		 DiscussionTopicList.setAdapter(m_adapter);
		 DiscussionTopicList.setOnItemClickListener(this);
	      // The cast needs the app's Application class to be a RestClient.
	      rs = (RestClient) this.getActivity().getApplication();
	      getActivity().setTitle("Topics");
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MessageRQ protocal = new MessageRQ();
		
		// A fresh task is needed on every resume because an AsyncTask can be executed only once.
		new DiscussionTopicList().execute(protocal);
	}

	
	@Override
	public void onItemClick(AdapterView<?> adapter, View theView, int position,
			long rowid) {
		
		Bundle mBundle = new Bundle(); 
    	// ArrayAdapter returns the position as the row id, so rowid equals position here.
    	DiscussionForum forums = (DiscussionForum) adapter.getItemAtPosition((int) rowid);
    	
    	mBundle.putLong("id", forums.getId());
    	mBundle.putLong("schoolid", forums.getSchoolId());
    	mBundle.putString("reviewTitle", forums.getReviewTitle());
    	mBundle.putString("reviewBody", forums.getReviewBody());
    	// intValue() drops any fractional rating before it is stored as a float; for example 4.5
    	// becomes 4.0.
    	mBundle.putFloat("ratingBarFacilities", forums.getFaculties().intValue());
    	mBundle.putFloat("ratingBarCorruption", forums.getCorruption().intValue());
    	mBundle.putFloat("ratingBarCourses", forums.getCoursesOffered().intValue());
    	mBundle.putFloat("ratingBarDormsAndhostel", forums.getDormsAndhostel().intValue());
    	mBundle.putFloat("ratingBarEducation", forums.getEducationalStandard().intValue());
    	mBundle.putFloat("ratingBarExtraCurriculum", forums.getExtraCurricular().intValue());
    	mBundle.putFloat("ratingBarOffCampusHousing", forums.getOffCampusHousing().intValue());
    	mBundle.putFloat("ratingBarSchoolFees", forums.getSchoolFees().intValue());
    	mBundle.putFloat("ratingBarSurroundingAreas", forums.getSurroundingAreas().intValue());
    	mBundle.putFloat("ratingBarTeaching", forums.getTeachingStaff().intValue());
    	mBundle.putBoolean("approved", forums.getApproved());
    	Fragment fragment = new UserViewReviewFragment();
    	fragment.setArguments(mBundle);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
		.beginTransaction();
		fragmentTransaction.replace(R.id.frame_container, fragment);
		// Back pops the detail screen and recreates this list, which starts another load in
		// onResume.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		
		// The menu is stored first so that setRefreshActionButtonState, including calls from the
		// task's callbacks, can find the refresh item.
		this.optionsMenu = menu;
		if(menu != null){
		MenuItem itemSearch;
    	
        // action_search is looked up before this fragment's own menu is inflated, so it must
        // already be in the menu; it stays hidden while these options are shown.
        itemSearch = menu.findItem(R.id.action_search);
        itemSearch.setVisible(false);
		}
		inflater.inflate(R.menu.disussion_menu, menu);  
		// The spinner is set on here because the task's onPreExecute may run before the menu
		// exists; that earlier call finds optionsMenu null and does nothing.
		setRefreshActionButtonState(true);
	}
	
	 @Override  
	 public boolean onOptionsItemSelected(MenuItem item) {   
		 switch (item.getItemId()) {    
		   
		 // The Up button behaves like Back, popping the back stack or finishing the activity.
		 case android.R.id.home:  
		    getActivity().onBackPressed();
		     break;  
		 
		 // The refresh item is consumed without starting a new load.
		 case R.id.action_menu_refresh:
			 break;
		     
		 
		 default:   
		     return super.onOptionsItemSelected(item);   
		 } 
		 
		 // Returning true marks the two handled items as consumed; all other items go to super.
		 return true;  
	 }
	
	/**
	 * While refreshing, this swaps the refresh item's action view for an indeterminate progress
	 * layout; passing false clears it so the item draws normally again. It does nothing when the
	 * menu or the refresh item does not exist yet.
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
	/**
	 * Renders rows the same way as the forum list adapter and also looks up the totalTopics view
	 * in each row.
	 */
	class DiscussionTopicListAdaptor extends ArrayAdapter<SchoolReview> implements
	SectionIndexer {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
	
		public DiscussionTopicListAdaptor(Context context,
				LinkedList<SchoolReview> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		}
	
	
		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}
	
		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}
	
		@Override
		public Object[] getSections() {
			return sections;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			final SchoolReview schoolReview = getItem(position);
			
			
			View view = inflater.inflate(R.layout.forum_row, null);
			TextView forumName;	
			forumName = (TextView) view.findViewById(R.id.forumName);
			// ScrollingMovementMethod lets a school name longer than the view scroll inside it.
			forumName.setMovementMethod(new ScrollingMovementMethod());
			TextView totalTopics;	
			totalTopics = (TextView) view.findViewById(R.id.totalTopics);
			forumName.setText(schoolReview.getSchoolName());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");	
				
			
			return view;
		}
	
	}
	

	
	
	@SuppressLint("NewApi")
	class DiscussionTopicList extends
			AsyncTask<MessageRQ, Integer, Integer> {
		/**
		 * result must hold the reviews before onProgressUpdate runs, because that callback
		 * iterates it.
		 */
		List<SchoolReview> result;
		String error;

		int totalResultsGotten = 0;
		
		ProgressDialog progressDialog;

		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This shows the spinner when the load starts; it is a no-op if the options menu is
			// not created yet.
			setRefreshActionButtonState(true);
			
		}

		@SuppressLint("NewApi")
		@Override
		protected Integer doInBackground(MessageRQ... params) {
			int offset = 0;
			int resultsGotten = 0; 
			boolean gotCourses = true;
			while(gotCourses) {
				params[0].setOffset(offset);
			}
			
			
			return resultsGotten;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// This runs on the UI thread, so the adapter may be changed here; ArrayAdapter.add
			// notifies the ListView by default.
			for(SchoolReview review  : result) {
				((DiscussionTopicListAdaptor) DiscussionTopicList.getAdapter()).add(review);
			}
			
			
		}

		@Override
		protected void onPostExecute(Integer resultsGotten) {
			// The spinner is cleared when the task finishes, whatever count it returns.
			setRefreshActionButtonState(false);
				
		}
		

	}


}
