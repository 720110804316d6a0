/*
 * Shows a list of schools fetched page by page from the REST service, and opens a topic list for
 * the school that is tapped. onCreate starts the first request. Each page that comes back is
 * appended to the shared forums list behind the adapter, and manageForumsResult asks for the next
 * page at an offset advanced by the page size until a page comes back short or empty.
 * completedForumLoading and the refresh item's progress view track whether paging is still
 * running. The refresh action clears the list and restarts paging from offset zero, and the scroll
 * position is saved in onPause and reapplied in onResume.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class ForumListFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * The application object cast to RestClient, set in onCreate; it supplies the API service and
	 * the error display.
	 */
	RestClient rs;
	/**
	 * The same list instance is handed to ForumListAdaptor, so appending to it and calling
	 * notifyDataSetChanged updates the rows; the field is never reassigned.
	 */
	private ArrayList<School> forums = new ArrayList<School>();
	private Bundle bundle;
	/**
	 * False while pages are still being fetched. onCreateView and onCreateOptionsMenu read it
	 * because the menu and view can be created after the request has already started.
	 */
	private boolean completedForumLoading = false;
	private ListView listForums;
	private Menu optionsMenu;
	private ForumListAdaptor forumAdaptor;
	private SharedPreferences settings;
	private static final String PREFS_NAME = "LAST_SCHOOL_SELECTION";
	private static final String LAST_SELECTION_KEY = "LAST_SCHOOL_SELECTION";

	/**
	 * Scroll state saved in onPause and reapplied in onResume; listIndex starts at -1 before any
	 * pause.
	 */
	private int listIndex = -1, listTop = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = ((RestClient)getActivity().getApplication());
		bundle = getArguments();
		// The request starts before any view or menu exists, and setRefreshActionButtonState does
		// nothing until optionsMenu is set, so the spinner state is applied again later from the
		// flag.
		requestForForumList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.forum_list, container, false);
		listForums = (ListView) rootView.findViewById(R.id.listForum);
		listForums.setOnItemClickListener(this);
		getActivity().setTitle("Forums");
		// Wraps the fragment's own forums list, so pages appended before the view is recreated
		// show at once.
		forumAdaptor = new ForumListAdaptor(
				getActivity().getApplicationContext(), forums, 0);
		listForums.setAdapter(forumAdaptor);
		
		if (!completedForumLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		return rootView;
	}
	
	public void requestForForumList(){
		// A page size of 10 must match the `< 10` test in manageForumsResult, which treats a
		// shorter page as the last one.
		MessageRQ sr = new MessageRQ();
		sr.setSortCriteria("name");
		sr.setOffset(0);
		sr.setMax(10);
		completedForumLoading = false;
		setRefreshActionButtonState(true);
		getAllForums(sr);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// save current scroll state
			listIndex = listForums.getFirstVisiblePosition();
			View v = listForums.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop();
			} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The adapter is reattached before the saved scroll position is applied.
		setForumList();

		listForums.setSelectionFromTop(listIndex, listTop);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	};
	
	public void getAllForums(final MessageRQ param) {
		// No request is sent unless Utils.isFragmentUIActive reports the fragment active, so
		// paging stops at this point and completedForumLoading stays false.
		if (Utils.isFragmentUIActive(this)) {
			// Sends a Basic Authorization header built from the stored credentials. The cache
			// header is "no-cache" when hasUpdatedFavorite is true and otherwise allows caching
			// for 3600 seconds.
			rs.apiService
					.getSchoolList(
							"Basic "
									+ Utils.loadCredentials(getActivity()
											.getApplicationContext()),
							(Utils.hasUpdatedFavorite(getActivity()
									.getApplicationContext()) ? "no-cache"
									: "public, s-maxage=3600, max-age=3600"),
							param.getMax(), param.getOffset(),
							param.getSortCriteria(),
							new Callback<List<School>>() {
								// Built from param through the MessageRQ(MessageRQ) constructor
								// and passed to manageForumsResult, which advances its offset for
								// the next page.
								MessageRQ mr = new MessageRQ(param);

								@Override
								public void failure(RetrofitError retrofitError) {
									if (Utils.isFragmentUIActive(ForumListFragment.this)) {
										// With no response the call never reached the server. A
										// ConnectException or UnknownHostException cause selects
										// the network message; any other cause keeps the system
										// error message.
										if (retrofitError.getResponse() == null) {
											String error = getResources()
													.getString(R.string.system_error_message);
											if (retrofitError != null
													&& retrofitError.getCause() != null) {
												String cause = retrofitError
														.getCause().getClass()
														.getName();
												if (cause
														.equals("java.net.ConnectException")) {
													error = getResources()
															.getString(
																	R.string.network_error_message);
												} else if (cause
														.equals("java.net.UnknownHostException")) {
													error = getResources()
															.getString(
																	R.string.network_error_message);
												}
											}
											 rs.displayError(
													getActivity(), error);
										} else {
											// A response with status 401 gets a prompt to log in
											// again; every other status gets the generic server
											// message.
											String error = getResources()
													.getString(R.string.server_error_message);
											if (retrofitError.getResponse()
													.getStatus() == 401) {
												error = "You are not authorised to make this request. Please try to login again";
												 rs
														.displayError(
																getActivity(),
																error);
											} else {
												 rs.displayError(
														getActivity(), error);
											}
										}
										// After any failure, loading is marked finished so the
										// spinner stops, and pages already appended stay in the
										// list.
										completedForumLoading = true;
										setRefreshActionButtonState(false);
									}
								}

								@Override
								public void success(List<School> result,
										Response response) {
									if (Utils.isFragmentUIActive(ForumListFragment.this)) {
										manageForumsResult(mr, result);
									}
								}
							});
		}
	}

	/**
	 * Example: a full page of 10 at offset 0 is published, the offset becomes 10, and the next
	 * page is requested. A page of 7 is published and ends the listing. A null or empty result
	 * ends it with nothing appended, which is also how paging stops when the total is an exact
	 * multiple of 10.
	 */
	public void manageForumsResult(MessageRQ param, List<School> result) {
		boolean gotForums = true;
		if (result == null || result.size() <= 0) {
			gotForums = false;
		} else {
			publishForumList(result);
			if (result.size() < 10) {
				// returned partial page we will have to stop querying for more
				// results as server only has partial
				gotForums = false;
			}
		}
		if (gotForums == false) {
			onForumListingComplete();
		} else {
			param.setOffset(param.getOffset() + result.size());
			getAllForums(param);
		}
	}

	public void publishForumList(List<School> result) {
		if (Utils.isFragmentUIActive(this)) {
			forums.addAll(result);
			forumAdaptor.notifyDataSetChanged();
		}
	}

	public void onForumListingComplete() {
		if (Utils.isFragmentUIActive(this)) {
			if (listForums != null) {
				if (forumAdaptor.getCount() == 0) {
					TextView error = new TextView(getActivity()
							.getApplicationContext());
					error.setText(R.string.no_reviews_display);
					error.setTextColor(Color.BLACK);
				}
			}
			completedForumLoading = true;
			setRefreshActionButtonState(false);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
		}
		if(!completedForumLoading){
			setRefreshActionButtonState(true);
		}
		else {
			setRefreshActionButtonState(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = false;
		switch (item.getItemId()) {
		case R.id.action_menu_refresh:
			// Both clears empty the same backing list, so rows from before the refresh are not
			// duplicated when paging restarts at offset 0.
			forums.clear();
			((ForumListAdaptor) listForums.getAdapter()).clear();
			requestForForumList();
			val = true;
			break;
		default:
			val = super.onOptionsItemSelected(item);
			break;
		}
		return val;
	}
	
	/**
	 * While refreshing, the refresh item shows the indeterminate progress layout as its action
	 * view; passing null restores the normal item.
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
	
	private void setForumList() {
		listForums.setAdapter(forumAdaptor);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		settings = getActivity().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the list's first visible position in private preferences under LAST_SELECTION_KEY;
		// commit writes synchronously before the fragment is replaced.
		editor.putInt(LAST_SELECTION_KEY, list.getFirstVisiblePosition());
		editor.commit();

		// ArrayAdapter's item id equals the row position, so casting id to int selects the tapped
		// school.
		School sc = (School) list.getItemAtPosition((int) id);
		Bundle args = new Bundle();
		// TopicListFragment gets the school id under "rid" and its name under "schoolName".
		args.putLong("rid", sc.getId());
		args.putString("schoolName", sc.getName());
		TopicListFragment fragment = new TopicListFragment();
		fragment.setArguments(args);
		((FragmentContainerActivity) getActivity()).replaceFragment(fragment, "topic_list");
	}
	
	/**
	 * Displays each school's formatted name in a forum_row layout. For SectionIndexer it groups
	 * schools by the first letter of the name, or by the first location's state when sortType is
	 * 1.
	 */
	class ForumListAdaptor extends ArrayAdapter<School> implements SectionIndexer {
		private HashMap<String, Integer> alphaIndexer = null;
		private String[] sections = null;
		private LayoutInflater inflater = null;

		public ForumListAdaptor(Context context, ArrayList<School> items,
				int sortType) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The index is built only once, from the items present when the constructor runs.
			// Example: "abbey", "Acton", "Brook" give A→0 and B→2, and the sections array is
			// ["A","B"].
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();

			// We essentially need to associate 1-n elements to 1 section, so
			// chose first character
			for (int x = 0; x < size; x++) {
				School s = items.get(x);
				// An empty name maps to the "" section.
				String s1 = s.getName().length() > 0 ? s.getName().substring(0,
						1) : "";
				if (sortType == 1 && s.getLocations().size() > 0)
					s1 = ((Location) s.getLocations().get(0)).getState();
				String ch = s1.toUpperCase();

				// Only the first index found for each section is kept, so
				// selecting a section jumps to its first matching row
				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, x);
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			// Sorts the section labels
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		@Override
		// Used to access positions of our rows
		public int getPositionForSection(int section) {
			return 1;
		}

		@Override
		// Used to access the label of our fast scroller by mapping a position
		// to a section
		public int getSectionForPosition(int position) {
			// Linear search for the section whose first row is exactly this position.
			for (int i = 0; i < sections.length; i++) {
				if (alphaIndexer.get(sections[i]) == position) {
					return i;
				}
			}

			return 1;
		}

		@Override
		// Used to access our list of sections/labels
		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			School sc = getItem(position);

			View view = inflater.inflate(R.layout.forum_row, null);
			TextView schoolName = (TextView) view.findViewById(R.id.forumName);
			// The name is passed through returnFormattedString before it is shown.
			schoolName.setText(FragmentContainerActivity.returnFormattedString(sc.getName()));

			return view;
		}
	}
}
