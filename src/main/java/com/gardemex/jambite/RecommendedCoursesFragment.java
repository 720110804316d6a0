/*
 * Shows a list of courses that arrives as a JSON string under the "courses" argument. The list is
 * parsed once in onCreate and backed by an inner ArrayAdapter whose rows show a title, an HTML
 * description, an exams marker and a price or status label. The fragment is retained across
 * configuration changes, so the parsed list and the adapter outlive each recreated view;
 * onCreateView rebuilds the view with a hidden header row and attaches the same adapter. Tapping a
 * course hands it to the application's RestClient and opens a LearnCourseDetailFragment through
 * the host FragmentContainerActivity. The options menu keeps only the refresh item, whose spinner
 * setRefreshActionButtonState toggles.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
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

import com.gardemex.jambite.messaging.CourseListWrapper;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendedCoursesFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * The list view of courses.
	 */
	private ListView courseListView;

	/**
	 * Application object cast to RestClient in onCreate; it receives the tapped course before the
	 * detail screen opens.
	 */
	RestClient rs;
	
	private Bundle bundle;

	/**
	 * The current index of the course list.
	 */
	private int courseListIndex = -1;

	/**
	 * The top of the current course list.
	 */
	private int courseListTop = 0;

	TextView message;
	boolean itemsLoaded;
	View view;
	Menu optionsMenu;
	
	/**
	 * The list of courses.
	 */
	private ArrayList<JambiteCourseItemRS> courses = new ArrayList<JambiteCourseItemRS>();

	/**
	 * The adaptor for the courses list view.
	 */
	private courseAdaptor coursesAdaptor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		// Arguments are required and must carry the course list as JSON under "courses" for the
		// parse below to yield a wrapper.
		bundle = getArguments();
		// Keeps this instance across configuration changes, so onCreate and the JSON parse run
		// once and each new view reattaches the same adapter.
		setRetainInstance(true);
		Gson gson = new Gson();
		CourseListWrapper wrapper = gson.fromJson(bundle.getString("courses"),
				CourseListWrapper.class);
		courses.addAll(wrapper.getCourses());
		// The adapter holds the application context rather than the activity, so the retained
		// adapter references no destroyed activity.
		coursesAdaptor = new courseAdaptor(getActivity()
				.getApplicationContext(), courses);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			// Of the four menu items touched here, only refresh stays visible.
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Refresh is consumed by returning true but triggers nothing; other items go to the
		// default handling.
		case R.id.action_menu_refresh:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		view = inflater.inflate(R.layout.default_listing, container, false);
		super.onCreate(savedInstanceState);
		// header view holding the (hidden) message
		View onbordingMessageHolderView = inflater.inflate(
				R.layout.recommend_course_header, null, false);
		message = (TextView) onbordingMessageHolderView
				.findViewById(R.id.message);
		// The header stays in the list with its message hidden, so it occupies position 0 without
		// visible content.
		message.setVisibility(View.GONE);

		courseListView = (ListView) view.findViewById(R.id.list);
		// The header is added before setAdapter because older ListView versions reject headers
		// added after an adapter is set; it shifts each course to its index plus one.
		courseListView.addHeaderView(onbordingMessageHolderView);
		courseListView.setOnItemClickListener(this);
		courseListView.setAdapter(coursesAdaptor);
		
		return view;
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout while refreshing
	 * and clears it otherwise; does nothing before onCreateOptionsMenu has stored the menu or when
	 * the menu has no refresh item.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {

		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {

		// getItemAtPosition goes through the header-wrapping adapter, so position 1 maps to
		// courses.get(0) while the header row yields null, which this check skips.
		if (parent.getItemAtPosition(position) != null) {
			JambiteCourseItemRS fti = (JambiteCourseItemRS) parent
					.getItemAtPosition(position);
			Bundle b = Utils.getCourseDetailBundle(fti);
			rs.setCourseRatingSettings(fti);
			// Tells the detail screen to return here on back press.
			b.putBoolean("go_back_on_back_press", true);
			LearnCourseDetailFragment frag = new LearnCourseDetailFragment();
			// The host activity must be a FragmentContainerActivity, which swaps in the detail
			// fragment under the "course_detail" tag.
			frag.setArguments(b);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag,
					"course_detail");
		}
	}

	/**
	 * The adaptor for the course row views.
	 * 
	 */
	@SuppressLint("NewApi")
	class courseAdaptor extends ArrayAdapter<JambiteCourseItemRS> implements
			SectionIndexer {
		LayoutInflater inflater;
		String[] sections;
		HashMap<String, Integer> alphaIndexer;

		public courseAdaptor(Context context,
				ArrayList<JambiteCourseItemRS> courses) {
			super(context, android.R.layout.simple_list_item_1, courses);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

			// Each call inflates a fresh row instead of reusing convertView, so a label made
			// visible for one course never carries over to another.
			JambiteCourseItemRS fti = this.getItem(position);
			View view = inflater.inflate(
					R.layout.learn_courses_row, null);
			TextView coursetitle = (TextView) view.findViewById(R.id.title);
			TextView corse_description = (TextView) view
					.findViewById(R.id.description);
			TextView rate = (TextView) view.findViewById(R.id.rate);
			TextView hasExams = (TextView) view.findViewById(R.id.hasExams);
			// The exams label changes only for courses that have exams; otherwise it keeps the
			// layout's own visibility.
			if(fti.isHasExams()){
				hasExams.setVisibility(View.VISIBLE);
			}
			coursetitle.setText(fti.getTitle());
			String body = Utils.returnHtmlVersionOfString(fti.getDescription());
			corse_description.setText(Html.fromHtml(body));
			// Checks run in order. A free course shows the free label even if its subscription is
			// active. A paid course with status "Active", in any case, shows enrolled on the paid
			// background. Any other course shows its amount after an HTML character entity. The
			// status must be non-null for paid courses.
			if(fti.getIsFree()){
				rate.setText(R.string.free);
			}else if(fti.getSubscriptionStatus().equalsIgnoreCase("Active")){
				rate.setBackgroundResource(R.drawable.learn_course_paid_background);
				rate.setText(R.string.enrolled);
			}else{
				rate.setText(Html.fromHtml("&#8358;"+fti.getAmount()));
			}
			return view;
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any failure here, for example when no view was ever created, is only logged, so pausing
		// continues.
		try {
			courseListIndex = courseListView.getFirstVisiblePosition();
			View v = courseListView.getChildAt(0);
			// For example, a first row scrolled 40 px above the list's top gives courseListTop
			// -40.
			courseListTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


}
