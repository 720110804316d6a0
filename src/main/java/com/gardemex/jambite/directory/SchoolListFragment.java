/*
 * Shows schools in three swipeable tabs (by name, by state and followed) and lets the user follow
 * or unfollow a school by tapping its star. On creation it starts two paged loads through the
 * application's REST service. One fetches all schools, or a search when the arguments ask for one,
 * and the other fetches the followed list. Each page of up to ten schools is appended, and another
 * request is sent until a short or empty page ends the load. Results fill ArrayLists that back
 * three SchoolListAdaptor instances, while FragmentContainerActivity.favoriteList holds followed
 * ids and drives each row's star; a generation counter drops pages from loads replaced by a
 * refresh, and two completion flags decide when the refresh action stops showing progress. Tapping
 * a row opens SchoolDetailFragment with the school's fields as its arguments.
 */
package com.gardemex.jambite.directory;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.Tab;
import android.support.design.widget.TabLayout.TabLayoutOnPageChangeListener;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.TopNavigationFragment;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.CustomPagerAdapter;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class SchoolListFragment extends TopNavigationFragment implements LocationListener, OnItemClickListener,OnClickListener{

	private static final String TAG = "SchoolListActivity";
	/**
	 * Static, so it is shared by every instance of this fragment; schoolByFavoriteAdaptor wraps
	 * this very list, so clearing or adding to it changes what the Following tab shows.
	 */
	public static ArrayList<School> favoriteSchools = new ArrayList<School>();
	/**
	 * The application object, which supplies apiService, savePreferences and displayError to every
	 * request and click handler below.
	 */
	RestClient application;
    /**
     * Read from the "searchSchools" argument; it picks the searchSchool endpoint over the full
     * list for the first page and for every following page in manageShoolResult.
     */
    private boolean searchSchools = false;
	Menu optionsMenu;
	/**
	 * A single TextView reused for both the no-results and no-favorite messages;
	 * showNoResultMessage and hideNoResultMessage keep it attached to at most one parent at a
	 * time.
	 */
	TextView msg;
	String filter;
	CustomPagerAdapter adapter;
	private Bundle bundle;
	TabLayout tabLayout;

	private ListView listSchoolByName;
	private ListView listSchoolByState;
	private ListView listSchoolByType;
	/**
	 * schoolByName and schoolByState receive the same schools; only schoolByState is re-sorted by
	 * state after each page.
	 */
	private ArrayList<School> schoolByName = new ArrayList<School>();
	private ArrayList<School> schoolByState = new ArrayList<School>();
	/**
	 * Each flag is set once its load has ended, whether by success or by failure; the refresh
	 * spinner is cleared only when the other flag is also true.
	 */
	private boolean completedSchoolsByName = false;
	private boolean completedSchoolsByFavorite = false;
	/**
	 * Tracks whether msg is currently attached, so it is not added twice or removed when absent.
	 */
	private boolean noResultMessageShowing =  false;
	/**
	 * Incremented on every refresh; each request callback captures the value it started with and
	 * drops its page if the two no longer match.
	 */
	private int loadGeneration = 0;
	private SchoolListAdaptor schoolByNameAdaptor;
	private SchoolListAdaptor schoolByStateAdaptor;
	private SchoolListAdaptor schoolByFavoriteAdaptor;
	private String query;
	private  LocationManager myManager;
	private static final String PREFS_NAME = "LAST_SCHOOL_SELECTION";
	private static final String LAST_SELECTION_KEY = "LAST_SCHOOL_SELECTION";
	private SharedPreferences settings;
	/**
	 * A first-visible position of -1 and a top offset of 0 hold until onPause records real scroll
	 * positions for onResume to restore.
	 */
	private int nameListIndex = -1, nameListTop = 0;
	private int stateListIndex = -1, stateListTop = 0;
	private int favoriteListIndex = -1, favoriteListTop = 0;
	
	/**
	 * 5 lies outside the three tab positions 0 to 2 and marks that onPause has not yet saved a
	 * selected tab.
	 */
	int currentTab = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host application must be a RestClient, or this cast throws ClassCastException.
		application = (RestClient) getActivity().getApplication();
		bundle = this.getArguments();
		msg = new TextView(getActivity().getApplicationContext());
		// The fragment must be created with arguments; the bundle is dereferenced here and again
		// in onCreateView and searchSchools.
		filter = bundle.getString("filterQuery");
		if (filter != null) {
		}
		// query ends up as the "filterQuery" argument or null, and is later handed to the detail
		// screen as "schoolSearchQuery".
		query = null;
		if (bundle.getString("filterQuery") == null) {
			query = null;
		} else {
			query = bundle.getString("filterQuery");
		}
		 

		// The state adaptor is built with sortType 1, so its reIndex keys sections by state; the
		// name and favorite adaptors use 0 and key by first letter.
		schoolByNameAdaptor = new SchoolListAdaptor(getActivity()
				.getApplicationContext(), schoolByName, 0);
		schoolByStateAdaptor = new SchoolListAdaptor(getActivity()
				.getApplicationContext(), schoolByState, 1);
		schoolByFavoriteAdaptor = new SchoolListAdaptor(getActivity()
				.getApplicationContext(), favoriteSchools, 0);

		searchSchools = bundle.getBoolean("searchSchools");
		// favoriteList is emptied before the loads start, so publishFavoriteSchoolList rebuilds it
		// entirely from the server's followed list.
		FragmentContainerActivity.favoriteList.clear();
		requestForSchoolList();
		requestForFavoriteList();
	}

	/**
	 * Starts the first page of the all-schools or search load; manageShoolResult then chains the
	 * remaining pages from the callback.
	 */
	public void requestForSchoolList() {
		MessageRQ sr = new MessageRQ();
		sr.setSortCriteria("name");
		sr.setOffset(0);
		// Page size 10 must stay equal to the "size < 10" end test in manageShoolResult and
		// manageFavoriteSchoolResult. A larger max with that test unchanged would stop paging at
		// the wrong point.
		sr.setMax(10);
		
		completedSchoolsByName = false;
		// optionsMenu is still null during onCreate, so this call does nothing then;
		// onCreateOptionsMenu applies the state later from completedSchoolsByName.
		setRefreshActionButtonState(true);

		if (searchSchools) {
			// Since this is a long running call...provide some visual feedback
			// that something is happening
			searchSchools(sr); // Do all the search requests
		} else {
			getAllSchools(sr); // Get school list
		}
	}

	/**
	 * Starts the first page of the followed-schools load; manageFavoriteSchoolResult chains the
	 * rest and sets completedSchoolsByFavorite at the end.
	 */
	public void requestForFavoriteList() {
		MessageRQ sr = new MessageRQ();
		sr.setSortCriteria("name");
		sr.setOffset(0);
		sr.setMax(10);
		completedSchoolsByFavorite = false;
		setRefreshActionButtonState(true);
		getAllFavoriteSchools(sr); // Get favorite school list
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.learn_courses_list, container,false);
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		tabLayout.addTab(tabLayout.newTab().setText("Name"));
		tabLayout.addTab(tabLayout.newTab().setText("State"));
		tabLayout.addTab(tabLayout.newTab().setText("Following"));

		// Three pages are inflated without a parent and added to the pager adapter in tab order,
		// so pager index 0, 1 and 2 match the Name, State and Following tabs.
		View SchoolByNameView = inflater.inflate(R.layout.default_listing, null,false);
		View SchoolByState = inflater.inflate(R.layout.default_listing, null,false);
		View SchoolByType = inflater.inflate(R.layout.default_listing, null,false);

		listSchoolByName = (ListView) SchoolByNameView.findViewById(R.id.list);
		listSchoolByState = (ListView) SchoolByState.findViewById(R.id.list);
		listSchoolByType = (ListView) SchoolByType.findViewById(R.id.list);

		listSchoolByName.setEmptyView(SchoolByNameView.findViewById(R.id.empty));
		listSchoolByState.setEmptyView(SchoolByState.findViewById(R.id.empty));
		listSchoolByType.setEmptyView(SchoolByType.findViewById(R.id.empty));

		// The adaptors were created in onCreate and outlive the view, so a view rebuilt on return
		// from the back stack shows the lists already loaded.
		setSchoolListViews();

		listSchoolByName.setOnItemClickListener(this);
		listSchoolByState.setOnItemClickListener(this);
		listSchoolByType.setOnItemClickListener(this);
		getActivity().setTitle("All Schools");
		if (completedSchoolsByName == false) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

		// Checks if there is a favorite list and selects that tab
		if ("hasFavorite".equals(bundle.getString("hasFavorite"))) {
			Tab tab = tabLayout.getTabAt(2);
			tab.select();
		}
		
		adapter = new CustomPagerAdapter(getActivity());
		adapter.addView(SchoolByNameView);
		adapter.addView(SchoolByState);
		adapter.addView(SchoolByType);
		viewPager.setAdapter(adapter);
		// Together with the tab listener, this keeps pager and tabs in step in both directions:
		// swiping selects a tab, and choosing a tab moves the pager.
		viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				// Tabs are matched by their label text, so renaming "Name", "State" or "Following"
				// in addTab means changing these comparisons too.
				if (tab.getText().equals("Name")) {
					// While a load is still running the message is hidden; only after completion
					// does an empty list show the no-results text.
					if (completedSchoolsByName) {
						if (schoolByName.size() == 0) {
							msg.setText(R.string.no_results);
							msg.setTextColor(Color.BLACK);
							msg.setPadding(0, 20, 0, 0);
							if (!noResultMessageShowing) {
								noResultMessageShowing = true;
								showNoResultMessage(listSchoolByName);
							}
						} else {
							if (noResultMessageShowing) {
								noResultMessageShowing = false;
								hideNoResultMessage();
							}
						}
					} else {
						if (noResultMessageShowing) {
							noResultMessageShowing = false;
							hideNoResultMessage();

						}
					}

				} else if (tab.getText().equals("State")) {
					// The State tab tests schoolByName because schoolByState always holds the same
					// schools in another order.
					if (completedSchoolsByName) {
						if (schoolByName.size() == 0) {
							msg.setText(R.string.no_results);
							msg.setTextColor(Color.BLACK);
							msg.setPadding(0, 20, 0, 0);
							if (!noResultMessageShowing) {
								noResultMessageShowing = true;
								showNoResultMessage(listSchoolByState);
							}
						} else {
							if (noResultMessageShowing) {
								noResultMessageShowing = false;
								hideNoResultMessage();
							}
						}
					} else {
						if (noResultMessageShowing) {
							noResultMessageShowing = false;
							hideNoResultMessage();

						}
					}

				} else if (tab.getText().equals("Following")) {
					if (completedSchoolsByName) {
						if (favoriteSchools.size() == 0) {
							msg.setText(R.string.no_favorite);
							msg.setTextColor(Color.BLACK);
							msg.setPadding(0, 20, 0, 0);
							if (!noResultMessageShowing) {
								showNoResultMessage(listSchoolByType);
								noResultMessageShowing = true;
							}
						} else {
							if (noResultMessageShowing) {
								hideNoResultMessage();
								noResultMessageShowing = false;
							}
						}
					} else {
						if (noResultMessageShowing) {
							hideNoResultMessage();
							noResultMessageShowing = false;
						}
					}

				}

			}

			@Override
			public void onTabUnselected(Tab tab) {

			}

			@Override
			public void onTabReselected(Tab tab) {

			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the followed list and every row's favorite flag from favoriteList, so follow
		// changes made while paused appear when the user returns.
		ArrayList<School> newFavorite = new ArrayList<School>();
		for (School s : schoolByName) {
			if (FragmentContainerActivity.favoriteList.contains(s.getId()) == true) {
				newFavorite.add(s);
				s.setFavorite(true);
			} else {
				s.setFavorite(false);
			}
		}
		favoriteSchools.clear();
		favoriteSchools.addAll(newFavorite);

		schoolByNameAdaptor.notifyDataSetChanged();
		schoolByStateAdaptor.notifyDataSetChanged();
		schoolByFavoriteAdaptor.notifyDataSetChanged();
		// Reattaching the adaptors makes each ListView redraw from the current lists after the
		// data changes above.
		setSchoolListViews();
		
		// Restores the tab that onPause saved; with the sentinel 5 still in place nothing is
		// selected.
		if (tabLayout != null && currentTab != 5) {
			Tab tab = tabLayout.getTabAt(currentTab);
			tab.select();
		}
		
		// Restores each list's first visible row and its pixel offset as recorded by onPause.
		listSchoolByName.setSelectionFromTop(nameListIndex, nameListTop);
		listSchoolByState.setSelectionFromTop(stateListIndex, stateListTop);
		listSchoolByType.setSelectionFromTop(favoriteListIndex, favoriteListTop);
		
		// User selected View
		Bundle bundle = new Bundle();
		// Logs a Firebase Analytics SELECT_CONTENT event for this screen each time it resumes.
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "School List");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
		FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Any error while reading positions is printed and skipped, so pausing never fails here.
		try {
			nameListIndex = listSchoolByName.getFirstVisiblePosition();
			View v = listSchoolByName.getChildAt(0);
			// The first child's top is zero or negative when the row is partly scrolled off; an
			// empty list has no child and records 0.
			nameListTop = (v == null) ? 0 : v.getTop();
			stateListIndex = listSchoolByState.getFirstVisiblePosition();
			v = listSchoolByState.getChildAt(0);
			stateListTop = (v == null) ? 0 : v.getTop();
			favoriteListIndex = listSchoolByType.getFirstVisiblePosition();
			v = listSchoolByType.getChildAt(0);
			favoriteListTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		if (tabLayout != null) {
			currentTab = tabLayout.getSelectedTabPosition();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Keeps the menu so setRefreshActionButtonState can swap the refresh item's action view
		// after the callbacks complete.
		optionsMenu = menu;
		if (completedSchoolsByName == false) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		case R.id.action_menu_refresh:
			// Refresh empties every list and the shared favoriteList, hides any message, then
			// raises loadGeneration so pages still arriving from the old loads are ignored.
			FragmentContainerActivity.favoriteList.clear();
			schoolByName.clear();
			schoolByState.clear();
			favoriteSchools.clear();
			setSchoolListViews();
			if(noResultMessageShowing) {
				hideNoResultMessage();
				noResultMessageShowing = false;
			}
			loadGeneration++;
			requestForSchoolList();
			requestForFavoriteList();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Safe to call before the menu exists or when it lacks the refresh item; true shows the
	 * indeterminate progress layout in place of the icon, false restores it.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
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

	public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
		// Stores the list's first visible position in private preferences under
		// LAST_SELECTION_KEY, committed synchronously before navigating.
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_SELECTION_KEY, parent.getFirstVisiblePosition());
        editor.commit();
		
		Bundle b = new Bundle();
		// ArrayAdapter reports each row's id as its position, so rowid picks the same school as
		// the clicked position.
		School sc = (School) parent.getItemAtPosition((int) rowid);

		// The school id is stored under both "id" and "rid".
		b.putLong("id", sc.getId());
		b.putLong("rid", sc.getId());
		b.putString("school_name", sc.getName());

		b.putString("website", sc.getWebsite());
		b.putInt("reviewCount", sc.getReviewCount());
		b.putInt("reviewRating", sc.getReviewRating());

		if (sc.getWebsite() != null && sc.getWebsite().trim().length() > 0) {
			b.putString("website", sc.getWebsite());
		}

		// Telephone, address and city_state go in only when non-blank, so the detail screen gets
		// null for any missing key.
		if (sc.getTelephone() != null && sc.getTelephone().trim().length() > 0) {
			b.putString("telephone", sc.getTelephone());
		}

		b.putBoolean("favorite", sc.getFavorite());

		LinkedList<Location> locations = sc.getLocations();
		
		// Only the first location is used for address and city/state; schools with no locations
		// send neither key.
		if (locations != null && locations.size() > 0) {
			if (locations.get(0).getAddress() != null
					&& locations.get(0).getAddress().trim().length() > 0) {
				b.putString("address", locations.get(0).getAddress());
			}

			String cityText = locations.get(0).getCity();
			String stateText = locations.get(0).getState();
			
			if ((cityText != null && cityText.trim().length() > 0)
					|| (stateText != null && stateText.trim().length() > 0)) {

				String mainStateText = "";

				if (cityText != null && cityText.trim().length() > 0) {
					mainStateText = FragmentContainerActivity.returnFormattedString(cityText) + ", ";
				}

				mainStateText += stateText != null
						&& stateText.trim().length() > 0 ? FragmentContainerActivity.returnFormattedString(stateText)
						: "";

				b.putString("city_state", mainStateText);

			}
		}
		b.putString("schoolSearchQuery", query);
		Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
		// The selected tab's label ("Name", "State" or "Following") goes along with the arguments.
		b.putString("selectedSchoolListTab", tab.getText().toString());
		System.out.printf("tab is" + tab.getText().toString());
		
		SchoolDetailFragment fragment = new SchoolDetailFragment();
		((FragmentContainerActivity) getActivity()).setHomeActive(false);
		fragment.setArguments(b);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// replace plus addToBackStack lets Back return here. The fragment instance survives, so
		// onCreate and its loads are not repeated, while onCreateView and onResume rebuild the
		// view and restore the scroll.
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		// Removes location updates, if a LocationManager exists, before the fragment is destroyed.
		stopListening();
		super.onDestroy();
	}


	public boolean isSchoolCloseToMe(android.location.Location myLocation, School school, int dist) 
	{
		float distance = 0;
		boolean close = false;
		android.location.Location schoolLocation = new android.location.Location("gps");

		try 
		{
			// distanceTo gives metres, so dist is a radius in metres; any exception, such as a
			// null myLocation, leaves the result false.
			distance = myLocation.distanceTo(schoolLocation);
			if(distance <= dist)
			{
				close = true;
			}
		} catch (Exception e) {}

		return close;
	}


	/**
	 * An inner class, so each instance reads and writes the fragment's lists and adaptors; it also
	 * handles clicks on each row's star image.
	 */
	class SchoolListAdaptor extends ArrayAdapter<School> implements OnClickListener{

		/**
		 * Maps each section key to the position of the first item carrying it; rebuilt by reIndex.
		 */
		private HashMap<String, Integer> alphaIndexer = null;
		private String[] sections = null;
		private LayoutInflater inflater = null;
		/**
		 * 0 keys sections by a name's first letter; 1 keys them by the first location's full state
		 * string.
		 */
		private int sortLevel = 0;
		/**
		 * The same list object passed to the ArrayAdapter superclass, so changes by the fragment
		 * are seen by both.
		 */
		ArrayList<School> adapteritems;
		ViewHolder  viewHolder;
		
		public SchoolListAdaptor(Context context, ArrayList<School> items, int sortType) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sortLevel =  sortType;
			adapteritems = items;
		}

		/**
		 * Example with names "apex", "Alpha" and "Beta" at sortLevel 0: keys A→0 and B→2, since
		 * only the first position of each key is kept, and sections becomes ["A", "B"]. A school
		 * with no name letter or no state is filed under the empty key "", which sorts first.
		 */
		public void reIndex() 
		{
			alphaIndexer = new HashMap<String, Integer>();
			int size = adapteritems.size();
			for (int x = 0; x <size; x++) {
				School s = adapteritems.get(x);
				String ch = "";
				if (sortLevel == 1) {
					if (s.getLocations().size() > 0 && s.getLocations().get(0).getState() != null) {
						ch = s.getLocations().get(0).getState();
					}
				} else {
					if (s.getName().length() > 0) {
						ch = s.getName().substring(0, 1);
					}
				}

				ch = ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, x);
				}
			}
			Set<String> sectionLetters = alphaIndexer.keySet();

			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		/**
		 * Recycles rows through the ViewHolder kept in each row's tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			


			School sc = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.schoolName = (TextView) convertView.findViewById(R.id.textSchoolName);
				viewHolder.review = (TextView) convertView.findViewById(R.id.textreview);
				viewHolder.reviewRating = (RatingBar) convertView.findViewById(R.id.reviewratingBar);
				viewHolder.state = (TextView) convertView.findViewById(R.id.textState);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) convertView.getTag();
				
			}

			viewHolder.schoolName.setText(FragmentContainerActivity.returnFormattedString(sc.getName()));

			String reviewtext = "";

			// A count of 0 gives "No Reviews", 1 gives "1 Review", and 7 gives "7 Reviews".
			if (sc.getReviewCount() == 0) {
				reviewtext = "No Reviews";
			} else if (sc.getReviewCount() == 1) {
				reviewtext = "1 Review";
			} else {
				reviewtext = sc.getReviewCount() + " Reviews";
			}

			viewHolder.review.setText(reviewtext);
			viewHolder.reviewRating.setRating(sc.getReviewRating());

			LinkedList<Location> locations = sc.getLocations();
			
			if (locations != null && locations.size() > 0) {
				String cityText = locations.get(0).getCity();
				String stateText = locations.get(0).getState();

				// The state line shows the formatted city followed by ", " and then the formatted
				// state, and it is blanked when neither is present so a recycled row never keeps
				// another school's text.
				if ((cityText != null && cityText.trim().length() > 0) || (stateText != null && stateText.trim().length() > 0)) {

					String mainStateText = "";

					if (cityText != null && cityText.trim().length() > 0) {
						mainStateText = FragmentContainerActivity.returnFormattedString(cityText) + ", ";
					}

					mainStateText += stateText != null && stateText.trim().length() > 0 ? FragmentContainerActivity.returnFormattedString(stateText): "";

					viewHolder.state.setText(mainStateText);
				} else {
					viewHolder.state.setText("");
				}
			} else {
				viewHolder.state.setText("");
			}

			// Tag holds the school id and whether it is currently followed (1) or not (0)
			ArrayList<Long> tags = new ArrayList<Long>();
			tags.add(sc.getId());
			if (FragmentContainerActivity.favoriteList.contains(sc.getId())== true) {
				viewHolder.image.setImageResource(android.R.drawable.btn_star_big_on);
				tags.add(1L);
			} else {
				viewHolder.image.setImageResource(android.R.drawable.btn_star_big_off);
				tags.add(0L);
			}
			viewHolder.image.setTag(tags);
			// Each star is handled by this adaptor's onClick, not the fragment's own onClick.
			viewHolder.image.setOnClickListener(this);
			return convertView;
		}

		/**
		 * The local lists, star and favoriteList change immediately, without waiting for the
		 * server's reply; a failed reply only shows an error and does not undo these changes.
		 */
		public void onClick(View v) {
			ArrayList<Long> tags = (ArrayList<Long>) v.getTag();
			Long check = tags.get(1);
			School selectedSchool = null;

			if (check == 0) {
				// Setting "hasUpdatedFavorite" to "true" makes the next list requests send
				// "no-cache" rather than the one-hour cache header.
				application.savePreferences(getActivity().getApplicationContext(), "hasUpdatedFavorite", "true");
				
				addToFavorite(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_on);
				FragmentContainerActivity.favoriteList.add(tags.get(0));
				((FragmentContainerActivity) getActivity()).setHasFavorite(true);
				// The followed school is looked up in schoolByName, added to favoriteSchools and
				// flagged; the state list holds the same schools and is flagged separately.
				for (School s : schoolByName) {
					if (s.getId() ==  (tags.get(0).longValue())) {
						selectedSchool = s;
						favoriteSchools.add(s);
						s.setFavorite(true);
						break;
					}
				}

				for (School s : schoolByState) {
					if (s.getId() ==  (tags.get(0).longValue())) {
						s.setFavorite(true);
						break;
					}
				}
				
				Toast.makeText(getActivity().getApplicationContext(), " You are now following " + selectedSchool.getName(), Toast.LENGTH_LONG).show();

			} else {
				application.savePreferences(getActivity().getApplicationContext(), "hasUpdatedFavorite", "true");
				
				removeFromFavorite(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_off);
				FragmentContainerActivity.favoriteList.remove(tags.get(0));
				if (FragmentContainerActivity.favoriteList.size() == 0) {
					((FragmentContainerActivity) getActivity()).setHasFavorite(false);
				}

				// The break right after remove is required: going on with the for-each after
				// removing from the list it walks would throw ConcurrentModificationException.
				for (School s : favoriteSchools) {
					if (s.getId() ==  (tags.get(0).longValue())) {
						selectedSchool = s;
						s.setFavorite(false);
						favoriteSchools.remove(s);
						break;
					}
				}

				for (School s : schoolByName) {
					if (s.getId() ==  (tags.get(0).longValue())) {
						// If the school was not in favoriteSchools, its name for the toast is
						// taken from schoolByName instead.
						if (selectedSchool == null) {
							selectedSchool = s;
						}
						s.setFavorite(false);
						break;
					}
				}

				for (School s : schoolByState) {
					if (s.getId() ==  (tags.get(0).longValue())) {
						s.setFavorite(false);
						break;
					}
				}
				
				Toast.makeText(getActivity().getApplicationContext(), " You just unfollowed  " + selectedSchool.getName(), Toast.LENGTH_LONG).show();
			}

			// All three adaptors are notified because a single star change can affect rows in
			// every tab.
			schoolByNameAdaptor.notifyDataSetChanged();
			schoolByStateAdaptor.notifyDataSetChanged();
			schoolByFavoriteAdaptor.notifyDataSetChanged();
		}
	}	

	@Override
	public void onClick(View v) {
	
	}

	//=========BEGIN CLOSEST PLACE
	public void startListening() 
	{
		/* Request updates from the "gps" provider with no minimum
		 * time or distance between updates; they are delivered to
		 * this LocationListener.
		 */
		myManager.requestLocationUpdates("gps", 0, 0, this);
	}


	public void stopListening() 
	{
		/* We check to see if there's a valid LocationManager field
		 * variable, and if there is, we remove location updates
		 * from it. this releases the various GPS and other services
		 * the system uses to (helpfully) provide location updates.
		 */
		if (myManager != null) 
		{
			myManager.removeUpdates(this);
		}
	}
	//=========END CLOSEST PLACE

	//=========BEGIN LOCATIONLISTENER METHODS

	public void onLocationChanged(android.location.Location location) 
	{
	}

	public void onProviderDisabled (String provider)
	{
	}

	public void onProviderEnabled (String provider)
	{
	}

	public void onStatusChanged (String provider, int status, Bundle extras)
	{
	}
	//END LOCATIONLISTENER METHODS
	public void addToFavorite(Long id){
		application.apiService.addFavoriteSchool("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), id,
				new Callback<MessageRS>() {
			@Override
			public void failure(RetrofitError error) {
				if(Utils.isFragmentUIActive(SchoolListFragment.this)) {
					application.displayError(getActivity(), error);

					completedSchoolsByName = true;
					setRefreshActionButtonState(false);
				}
			}
			@Override
			public void success(MessageRS result, Response response) {
				if(result.getSuccess() == false) {
					if(Utils.isFragmentUIActive(SchoolListFragment.this)) {

						final StringBuilder displayErrorBuilder = new StringBuilder();
						for (final String err : result
								.getErrors()) {
							displayErrorBuilder.append(err).append("<br />");
						}
						application.displayError(getActivity(), displayErrorBuilder.toString()); 
					}
					return;
				}
			}	
		});
	}
	
	/**
	 * Unfollow counterpart of addToFavorite, with the same error handling on failure and on a
	 * reply marked unsuccessful.
	 */
	public void removeFromFavorite(Long id){
		application.apiService.removeFavoriteSchool("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<MessageRS>() {

			@Override
			public void failure(RetrofitError error) {
				if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
					application.displayError(getActivity(), error);
					completedSchoolsByName = true;
					setRefreshActionButtonState(false);
				}
			}

			@Override
			public void success(MessageRS result, Response response) {
				if (result.getSuccess() == false) {
					if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
						final StringBuilder displayErrorBuilder = new StringBuilder();
						for (final String err : result.getErrors()) {
							displayErrorBuilder.append(err).append("<br />");
						}
						application.displayError(getActivity(),displayErrorBuilder.toString());
					}
					return;
				} 
			}
		});
	}

	/**
	 * Binds each ListView to its adaptor; called on every new view and on resume, since the views
	 * may be new while the adaptors are reused.
	 */
	public void setSchoolListViews() {
		listSchoolByName.setAdapter(schoolByNameAdaptor);
		listSchoolByState.setAdapter(schoolByStateAdaptor);
		listSchoolByType.setAdapter(schoolByFavoriteAdaptor);
	}

	/**
	 * Detaching msg first is needed because adding a view that already has a parent throws
	 * IllegalStateException; it then appears in the container holding the given list.
	 */
	private void showNoResultMessage(ListView list) {
		hideNoResultMessage();
		((ViewGroup) list.getParent()).addView(msg);
	}

	private void hideNoResultMessage() {
		if (msg.getParent() != null) {
			((ViewGroup) msg.getParent()).removeView(msg);
		}
	}

	/**
	 * While "hasUpdatedFavorite" is set the request sends "no-cache"; otherwise it allows a shared
	 * or private cache for 3600 seconds.
	 */
	public void getAllSchools(MessageRQ param) {
		application.apiService.getSchoolList("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), 
				Utils.hasUpdatedFavorite(getActivity().getApplicationContext()) ? "no-cache" : "public, s-maxage=3600, max-age=3600", 
				param.getMax(),
				param.getOffset(), param.getSortCriteria(), new Callback<List<School>>() {

					// The callback keeps its own copy of the request, so advancing the offset for
					// the next page leaves the caller's object alone; it also records the
					// generation it started under.
					MessageRQ mr = new MessageRQ(param);
					int generation = loadGeneration;
					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
							application.displayError(getActivity(), error);
							completedSchoolsByName = true;
							if (completedSchoolsByFavorite) {
								setRefreshActionButtonState(false);
							}
						}
					}

					@Override
					public void success(List<School> result, Response response) {
						// A page is dropped if the fragment's UI is gone or a refresh has raised
						// loadGeneration since this request began.
						if (Utils.isFragmentUIActive(SchoolListFragment.this) && generation == loadGeneration) {
							manageShoolResult(mr, result);
						}
					}
				});
	}

	/**
	 * Same paging pattern as getAllSchools for the followed list, with an extra argument built
	 * from the current time in milliseconds.
	 */
	public void getAllFavoriteSchools(MessageRQ param) {
		application.apiService.getFavoriteSchoolList("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), 
				Utils.hasUpdatedFavorite(getActivity().getApplicationContext()) ? "no-cache" : "public, s-maxage=3600, max-age=3600", 
				param.getMax(),
				param.getOffset(), param.getSortCriteria(), String.valueOf(System.currentTimeMillis()), new Callback<List<School>>() {

					MessageRQ mr = new MessageRQ(param);
					int generation = loadGeneration;
					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
							application.displayError(getActivity(), error);
							completedSchoolsByFavorite = true;
							if (completedSchoolsByName) {
								setRefreshActionButtonState(false);
							}

						}
					}

					@Override
					public void success(List<School> result, Response response) {
						if (Utils.isFragmentUIActive(SchoolListFragment.this) && generation == loadGeneration) {
							manageFavoriteSchoolResult(mr, result);
						}
					}
				});
	}

	/**
	 * The search course comes from the "name" argument, and type and level come from the "type"
	 * and "level" arguments; every page repeats these values from the bundle.
	 */
	public void searchSchools(MessageRQ param) {
		param.setCourse(bundle.getString("name"));
		String typeAsString = bundle.getString("type");
		String levelAsString = bundle.getString("level");
		
		application.apiService.searchSchool("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), 
				Utils.hasUpdatedFavorite(getActivity().getApplicationContext()) ? "no-cache" : "public, s-maxage=3600, max-age=3600", 
				typeAsString, levelAsString, param.getCourse(), param.getMax(), param.getOffset(), param.getSortCriteria(), new Callback<List<School>>() {
					
			MessageRQ mr = new MessageRQ(param);
			int generation = loadGeneration;
			@Override
			public void failure(RetrofitError error) {
				error.printStackTrace();
				if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
					application.displayError(getActivity(), error);
					completedSchoolsByName = true;
					setRefreshActionButtonState(false);
				}
			}

			@Override
			public void success(List<School> result, Response response) {
				if (Utils.isFragmentUIActive(SchoolListFragment.this) && generation == loadGeneration) {
					manageShoolResult(mr, result);
				}
			}
		});
	}

	/**
	 * With max 10, a page of 10 schools moves the offset from 0 to 10 and asks again; a page of 4,
	 * an empty page or null ends the load through onFavoriteSchoolListComplete.
	 */
	public void manageFavoriteSchoolResult(MessageRQ param, List<School> result) {
		boolean gotSchools = true;

		if (result != null && result.size() > 0) {
			publishFavoriteSchoolList(result);
			if (result.size() < 10) {
				gotSchools = false;
			}
		} else {
			gotSchools = false;
		}

		if (gotSchools) {
			param.setOffset(param.getOffset() + result.size());
			getAllFavoriteSchools(param);
		} else {
			onFavoriteSchoolListComplete();
		}
	}

	/**
	 * Same paging rule as manageFavoriteSchoolResult, but the next page goes back to whichever
	 * endpoint started the load, search or full list.
	 */
	public void manageShoolResult(MessageRQ param, List<School> result) {
		boolean gotSchools = true;

		if (result != null && result.size() > 0) {
			publishSchoolList(result);
			if (result.size() < 10) {
				gotSchools = false;
			}
		} else {
			gotSchools = false;
		}

		if (gotSchools) {
			param.setOffset(param.getOffset() + result.size());
			if (searchSchools) {
				searchSchools(param);
			} else {
				getAllSchools(param);
			}
		} else {
			onSchoolListComplete();
		}
	}

	/**
	 * Marks the name/state load done and resets "hasUpdatedFavorite" to "false", so later requests
	 * may use the cache again.
	 */
	public void onSchoolListComplete() {
		if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
			application.savePreferences(getActivity().getApplicationContext(), "hasUpdatedFavorite", "false");
			if (schoolByName.size() == 0 && tabLayout != null
					&& (tabLayout.getSelectedTabPosition() == 2 || tabLayout != null && tabLayout.getSelectedTabPosition() == 1)) {
				msg.setText(R.string.no_results);
				msg.setTextColor(Color.BLACK);
				msg.setPadding(0, 20, 0, 0);
				if (!noResultMessageShowing) {
					try {
						// Any exception from attaching the message is swallowed, and the flag is
						// still set.
						showNoResultMessage(listSchoolByState);
					} catch (Exception ex) {
						// Do nothing...
					}
					noResultMessageShowing = true;
				}
			}
			completedSchoolsByName = true;
			if (completedSchoolsByFavorite) {
				setRefreshActionButtonState(false);
			}
		}
	}

	/**
	 * Marks the followed load done; the no-favorite message appears only when the Following tab
	 * (position 2) is selected and the list is empty.
	 */
	public void onFavoriteSchoolListComplete() {
		if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
			application.savePreferences(getActivity().getApplicationContext(), "hasUpdatedFavorite", "false");
	
			if (favoriteSchools.size() == 0 && tabLayout != null && tabLayout.getSelectedTabPosition() == 2) {
				msg.setText(R.string.no_favorite);
				msg.setTextColor(Color.BLACK);
				msg.setPadding(0, 20, 0, 0);
				if (!noResultMessageShowing) {
					try {
						showNoResultMessage(listSchoolByType);
					} catch (Exception ex) {
						// Do nothing...
					}
					noResultMessageShowing = true;
				}
			}
			completedSchoolsByFavorite = true;
			if (completedSchoolsByName) {
				setRefreshActionButtonState(false);
			}
		}
	}

	/**
	 * Each page is appended to both lists, and the whole state list is then re-sorted, so earlier
	 * pages are merged into state order too.
	 */
	public void publishSchoolList(List<School> result) {
		if (Utils.isFragmentUIActive(SchoolListFragment.this)) {
			schoolByName.addAll(result);
			schoolByState.addAll(result);
	
			// Collections.sort is stable, so schools in the same state keep their arrival order,
			// which the requests ask to be sorted by name.
			Collections.sort(schoolByState, new Comparator<School>() {
				public int compare(School b1, School b2) {
					String s1 = "";
					String s2 = "";
				
					// A school with no location or a null state compares as the empty string and
					// sorts before all named states; the comparison ignores case because both
					// sides are upper-cased.
					if(b1.getLocations().size() > 0 && b1.getLocations().get(0).getState() != null){
						s1 = b1.getLocations().get(0).getState().toUpperCase();
					}
					if(b2.getLocations().size() > 0 && b2.getLocations().get(0).getState() != null){
						s2 = b2.getLocations().get(0).getState().toUpperCase();
					}
					return s1.compareTo(s2);
				}
			});
	
			// The adaptors are re-indexed so their sections cover the newly added schools.
			if (listSchoolByName != null && getActivity() != null && getActivity().getApplicationContext() != null) {
				schoolByNameAdaptor.reIndex();
				schoolByNameAdaptor.notifyDataSetChanged();
				schoolByNameAdaptor.reIndex();
				schoolByStateAdaptor.reIndex();
				schoolByStateAdaptor.notifyDataSetChanged();
				schoolByStateAdaptor.reIndex();
			}
		}
	}
	
	/**
	 * Adding each id to favoriteList makes the name and state rows for those schools show the
	 * filled star the next time they are drawn.
	 */
	public void publishFavoriteSchoolList(List<School> result) {
		if (Utils.isFragmentUIActive(SchoolListFragment.this)) {

			for (School s : result) {
				FragmentContainerActivity.favoriteList.add(s.getId());
				favoriteSchools.add(s);
				((FragmentContainerActivity) getActivity()).setHasFavorite(true);
			}

			if (listSchoolByType != null && getActivity() != null && getActivity().getApplicationContext() != null) {
				schoolByFavoriteAdaptor.reIndex();
				schoolByFavoriteAdaptor.notifyDataSetChanged();
				schoolByFavoriteAdaptor.reIndex();
			}
		}
	}

	static final String[] FROM = { "_id", "name" };
	static final int[] TO = { R.id.textSchoolName };

	/**
	 * Holds one row's child views so getView can refill a recycled row without looking them up
	 * again.
	 */
	static class ViewHolder {
		TextView schoolName;
		TextView review;
		RatingBar reviewRating;
		TextView state;
		ImageView image;
	}
}
