/*
 * Shows a learning menu of two fixed rows taken from string-array resources, and asks the server
 * whether courses exist so that a third row can be appended. onCreate fills three parallel lists
 * and starts the request. onCreateView binds the adapter and may show a spinner. The server
 * callback hides that spinner, so it relies on onCreateView having assigned progress first.
 * Tapping a row compares its title with string resources and replaces this fragment with the
 * matching screen, passing on this fragment's own arguments.
 */
package com.gardemex.jambite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.LearningMenu;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LearningMenuListFragment extends TopNavigationFragment
		implements AdapterView.OnItemClickListener {

	LearningMenu adapter;
	private Bundle bundle;

	/**
	 * These lists line up by index with descriptions and imageIds, and the adapter reads all
	 * three, so a row is added by appending to each list.
	 */
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<String> descriptions = new ArrayList<String>();
	/**
	 * These arrays are filled from resources in onCreate, and indices 0 to 2 are read, so each
	 * array needs at least three entries.
	 */
	String tit[];
	String desc[];
	String url;
	RestClient rs;
	LinearLayout progress;

	ArrayList<Integer> imageIds = new ArrayList<Integer>();
	private ListView mainList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = this.getArguments();
		imageIds.add(R.drawable.ic_action_book_green_dark);
		imageIds.add(R.drawable.ic_action_flash);

		tit = getResources().getStringArray(R.array.learnMenu);
		desc = getResources().getStringArray(R.array.learnMenuDescription);

		titles.add(tit[0]);
		titles.add(tit[1]);

		rs = (RestClient) this.getActivity().getApplication();

		descriptions.add(desc[0]);
		descriptions.add(desc[1]);

		adapter = new LearningMenu(getActivity(), titles, descriptions, imageIds);

		checkIfThereAreAvailableCourses();
	}

	/**
	 * On a failure the menu keeps only its first two rows and the spinner is hidden. A success with
	 * getSuccess() false does the same.
	 */
	public void checkIfThereAreAvailableCourses() {
		// The saved credentials are sent with a "Basic " prefix as an HTTP Basic authorization
		// value.
		rs.apiService.checkIfCoursesAreAvailable(
				"Basic "
						+ Utils.loadCredentials(this.getActivity()
								.getApplicationContext()),
						new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError error) {
						// Clearing "learningMenu" in the shared arguments means a later
						// onCreateView finds no "menu" value and does not show the spinner again.
						bundle.putString("learningMenu", "");
						progress.setVisibility(View.GONE);
					}

					@Override
					public void success(MessageRS result, Response response) {
						// Add the courses entry only when courses are available
						if (result.getSuccess()) {
							titles.add(tit[2]);
							descriptions.add(desc[2]);
							imageIds.add(R.drawable.course_icon);
							adapter.notifyDataSetChanged();
						}
						bundle.putString("learningMenu", "");
						progress.setVisibility(View.GONE);

					}

				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.learning_menu_list,
				container, false);

		mainList = (ListView) rootView.findViewById(R.id.listMenu);
		progress = (LinearLayout) rootView.findViewById(R.id.progress);
		mainList.setOnItemClickListener(this);

		mainList.setAdapter(adapter);

		// The arguments must hold a "learningMenu" value; it stays "menu" only until the course
		// check answers, which is when the spinner is wanted.
		if (this.bundle.get("learningMenu").equals("menu")) {
			progress.setVisibility(View.VISIBLE);
		}
		
		// A new local Bundle shadows the arguments field and carries only the analytics event
		// fields.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Learning Menu");
	    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, this.getResources().getString(R.string.mobile_page));
	    bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
	    FirebaseAnalytics.getInstance(this.getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {
		// rowid is cast and used as the adapter index, so it must equal the row position; the item
		// is read as that row's title string.
		String rowValue = (String) mainList.getAdapter().getItem((int) rowid);

		if (getString(R.string.past_question).equals(rowValue)) {
			TestSelectionFragment frag = new TestSelectionFragment();
			frag.setArguments(bundle);
			((FragmentContainerActivity) this.getActivity())
			.replaceFragment(frag);
		} else if (getString(R.string.courses).equals(rowValue)) 
		{
			LearnCourseListFragment lc = new LearnCourseListFragment();
			lc.setArguments(bundle);
			((FragmentContainerActivity) this.getActivity())
			.replaceFragment(lc);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.action_search);
			menuItem.setVisible(true);
			menuItem = menu.findItem(R.id.action_menu_refresh);
			menuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both the submit and search actions open the filter screen with home navigation turned
		// off.
		case R.id.action_submit:
		case R.id.action_search:
			FilterFragment frag = new FilterFragment();
			((FragmentContainerActivity) this.getActivity()).setHomeActive(false);
			((FragmentContainerActivity) this.getActivity()).replaceFragment(frag);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
