/*
 * Shows a list of school reviews under the title "Forum Discussion" and opens one in detail when
 * its row is tapped. onCreateView builds the list with an empty adapter, and onResume starts a
 * DiscussionForumList task. That task's onProgressUpdate appends its result list to the adapter,
 * and its onPostExecute shows a notice when the list is still empty. Tapping a row copies the
 * chosen item's fields into a Bundle and swaps frame_container over to UserViewReviewFragment on
 * the back stack, so Back returns here.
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

public class DiscussionForumListFragment extends Fragment implements
		AdapterView.OnItemClickListener,  View.OnClickListener{
	private ListView DiscussionForumList;
	private static final String TAG = "DiscussionForumListActivity";
	static final String[] FROM = { "_id", "name" };
	static final int[] TO = { R.id.textSchoolName };
	Bundle bundle;
	RestClient  rs;
	private TextView  progressStatus;
	private long rowId;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.forum_list, container, false);
		DiscussionForumList = (ListView) rootView.findViewById ( R.id.listForum );
	     
	     bundle =  this.getArguments();
	     // The adapter starts empty; rows arrive only through add() calls in the task's
	     // onProgressUpdate.
	     DiscussionForumListAdaptor m_adapter = new DiscussionForumListAdaptor(this.getActivity().getApplicationContext(),
	     		new LinkedList<SchoolReview>());
	      
	      DiscussionForumList.setAdapter(m_adapter);
	      DiscussionForumList.setOnItemClickListener(this);
	      // The cast needs the app's Application class to be a RestClient; any other class throws
	      // ClassCastException here.
	      rs = (RestClient) this.getActivity().getApplication();
	      // textView2 is the status line that onPostExecute shows or hides depending on whether
	      // any rows were added.
	      progressStatus  = (TextView)rootView.findViewById(R.id.textView2);
	      getActivity().setTitle("Forum Discussion");
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		MessageRQ protocal = new MessageRQ();
	
		// A new task is made on each resume because an AsyncTask instance can be executed only
		// once. It runs after onCreateView, which matters because its callbacks read
		// DiscussionForumList and progressStatus.
		new DiscussionForumList().execute(protocal);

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
    	// Each rating goes through intValue(), so any fractional part is dropped before the value
    	// is stored as a float; for example 3.5 is stored as 3.0.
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
		// addToBackStack lets Back pop the detail screen and restore this list, which recreates
		// its view and runs onCreateView and onResume again.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	public void onClick(View backMenuBtn) {
		int viewId = backMenuBtn.getId();
		
		switch (viewId) {

		}
    	
    }
	/**
	 * Renders each SchoolReview as a forum_row that shows the school name.
	 */
	class DiscussionForumListAdaptor extends ArrayAdapter<SchoolReview> implements
	SectionIndexer {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
	
		public DiscussionForumListAdaptor(Context context,
				LinkedList<SchoolReview> items) {
			// simple_list_item_1 only satisfies the super constructor; getView inflates forum_row
			// instead.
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
			forumName.setText(schoolReview.getSchoolName());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");	
				
			
			return view;
		}
	
	}
	

	
	
	@SuppressLint("NewApi")
	class DiscussionForumList extends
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
			
		}

		@SuppressLint("NewApi")
		@Override
		protected Integer doInBackground(MessageRQ... params) {
			int offset = 0;
			int resultsGotten = 0; 
			boolean gotCourses = true;
			while(gotCourses) {
				params[0].setOffset(offset);
				gotCourses = false;
			}
			
			
			return resultsGotten;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// This callback runs on the UI thread, so the adapter may be changed here;
			// ArrayAdapter.add notifies the ListView by default.
			for(SchoolReview review  : result) {
				((DiscussionForumListAdaptor) DiscussionForumList.getAdapter()).add(review);
			}
			
			
		}

		@Override
		protected void onPostExecute(Integer resultsGotten) {
			DiscussionForumListAdaptor l= (DiscussionForumListAdaptor)DiscussionForumList.getAdapter();
			int c = l.getCount(); 
			// With no rows, the status line shows the empty message. Otherwise INVISIBLE hides it
			// while keeping its layout space.
			if(c == 0){
				progressStatus.setText("You have not reviewed any school");
				progressStatus.setVisibility(View.VISIBLE);
			}else{
				progressStatus.setVisibility(View.INVISIBLE);
			}
				
			
		}
		

	}


}
