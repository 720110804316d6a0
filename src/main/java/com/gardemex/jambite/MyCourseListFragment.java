/*
 * Shows the signed-in user's courses, fetched page by page from the API with stored credentials
 * and added to one list that backs the adapter. onCreate builds the adapter and asks for the first
 * page before any view exists, and onCreateView then attaches that adapter to the list. Scrolling
 * to the bottom asks for the next page; isMyCourseStillLoading stops requests from overlapping and
 * myCourseMoreReplies stops paging once a short page arrives.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyCourseListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	RestClient rs;
	/**
	 * Shared with the adapter, so adding to this list and notifying the adapter is how new pages
	 * appear.
	 */
	private ArrayList<JambiteCourseItemRS> myCourses = new ArrayList<JambiteCourseItemRS>();

	private LearnCourseAdaptor myCoursesAdaptor;
	private LocationManager myManager;
	private ListView listMyCourses;
	private ListView mainList;
	private FrameLayout frame;
	TextView msg;
	String currentTab;
	Menu optionsMenu;
	String url;
	private boolean noResultMessageShowing = false;
	/**
	 * Position and pixel offset of the first visible row, taken in onPause; -1 means none has been
	 * taken yet.
	 */
	private int courseListIndex = -1;
	private int courseListTop = 0;
	boolean isMyCourseStillLoading = false;
	/**
	 * Offset of the next page to request; it grows only after a successful response.
	 */
	int myCourseOffset = 0;
	boolean myCourseMoreReplies = true;
	private Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		rs = (RestClient)this.getActivity().getApplication();

		bundle = this.getArguments();

		myCoursesAdaptor = new LearnCourseAdaptor(getActivity().getApplicationContext(), myCourses);
		getAllMyCourses();

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		setHasOptionsMenu(true);
		final View rootView = inflater.inflate(R.layout.default_listing, container, false);
		this.listMyCourses = (ListView) rootView.findViewById(R.id.list);
		setCourseListViews();
		this.listMyCourses.setOnItemClickListener(this);
		this.listMyCourses.setOnScrollListener(this);
		return rootView;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		/** Only load more replies when the user scroll to the end of a page */
		int last = totalItemCount - (firstVisibleItem + visibleItemCount);
		
		// last counts the rows below the visible ones; for example, 20 rows with first 14 and 6
		// visible gives 0 and loads more. An empty list (all zeros) also counts as the end.
		if (last == 0 && !this.isMyCourseStillLoading && myCourseMoreReplies) {
			getAllMyCourses();
		} 
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){

	}
	
	public void getAllMyCourses(){
		isMyCourseStillLoading = true;
		// Sends "Basic " plus the stored credentials, along with the current offset.
		rs.apiService.getMyCourseList("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), myCourseOffset, new Callback<JambiteCourseRS>() {
			@Override
			public void failure(RetrofitError error) {
				// On failure the offset and the more-pages flag stay unchanged, so the next scroll
				// to the end asks for the same page again.
				isMyCourseStillLoading = false;
			}
			@Override
			public void success(JambiteCourseRS result, Response response) {
				isMyCourseStillLoading = false;
				if (result.getSuccess()) {
					myCourses.addAll(result.getCourses());
					/* pages are fetched 10 at a time */
					myCourseOffset += 10;
					// Another page is expected only when exactly 10 arrived; with 23 courses,
					// offsets 0, 10 and 20 are fetched and the third returns 3, which stops
					// paging.
					myCourseMoreReplies = (result != null && result.getCourses() != null && result.getCourses().size() == 10);
					/* Only refresh when there are courses and the list view and activity are still there */
					if (myCourses != null && myCourses.size() > 0 && listMyCourses != null && getActivity() != null) {
						// Skipped while the view or activity is gone; the data is still in the
						// list the adapter shares.
						myCoursesAdaptor.notifyDataSetChanged();
					}
				} else if (myCourses != null && myCourses.size() > 0) {
				}
				isMyCourseStillLoading = false;
			}
		});
	}

	
	public void setCourseListViews(){
		this.listMyCourses.setAdapter(myCoursesAdaptor);
	}
	public void startListening(){

	}
	public void stopListening(){

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long rowid) {
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// Any error while reading the list position is printed and ignored, so pausing goes
			// on.
			this.courseListIndex = this.listMyCourses.getFirstVisiblePosition();
			View v = this.listMyCourses.getChildAt(0);
			this.courseListTop = v != null ? v.getTop() : 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
    class LearnCourseAdaptor extends ArrayAdapter<JambiteCourseItemRS> implements SectionIndexer {
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public LearnCourseAdaptor(Context context, ArrayList<JambiteCourseItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getPositionForSection(int section) {
	        return 1;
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
			final JambiteCourseItemRS fti = getItem(position);
			
			// Inflates a new learn_courses_row on every call and does not reuse convertView, so
			// showing the exam label without ever hiding it affects only this row.
			final View view = inflater.inflate(R.layout.learn_courses_row, null);
			final TextView coursetitle = (TextView)view.findViewById(R.id.title);
			final TextView corse_description = (TextView)view.findViewById(R.id.description);
			final TextView rate = (TextView)view.findViewById(R.id.rate);
			final TextView hasExams = (TextView)view.findViewById(R.id.hasExams);

			if (fti.isHasExams())hasExams.setVisibility(View.VISIBLE);
			coursetitle.setText(fti.getTitle());
			corse_description.setText(fti.getDescription());
			// Shows "N" followed by the amount, so an amount of 500 appears as "N500".
			rate.setText("N" + fti.getAmount());
			
			return view;
		}
	}
}
