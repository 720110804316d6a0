/*
 * Shows a paged list of courses returned by the course search service, searching either by keyword
 * or by filter criteria passed in the fragment arguments. onCreate picks the search mode and
 * starts the first request. doSearch sends it to the keyword call or the form call, and both calls
 * report to successOnSearch and failureOnSearch. Those handlers append results to courseList,
 * advance replyOffset and decide whether onScroll may fetch another page. isCoursesStillLoading is
 * set while a request is in flight; it keeps requests from overlapping and drives the refresh
 * item's progress view. Tapping a row caches the course as JSON in the local Course table before
 * opening its detail screen.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.domain.Course;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchCourseListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	
	public static final String TAG = "general_discussion_list";
	private long rowId;

	LearnCourseAdaptor adaptor;
	private ListView coursesListView;
	private TableRow table;
	private Spinner spinner;
	private TextView description, message, title;
	private int forumId;
	/**
	 * Offset sent with every search request; it grows by 10 after each successful page and goes
	 * back to 0 on refresh.
	 */
	int replyOffset = 0;
	private Bundle bundle;
	private Menu optionsMenu;
	/**
	 * True only when the last page held at least 10 courses; while false, onScroll asks for
	 * nothing more.
	 */
	boolean stillMoreCourses = false;
	/**
	 * This same list instance is given to the adaptor, so adding to it and calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	ArrayList<JambiteCourseItemRS> courseList = new ArrayList<JambiteCourseItemRS>();
	Boolean isCoursesStillLoading = false;

	/**
	 * index and top hold the first visible row and its pixel offset, saved in onPause and applied
	 * again in onResume.
	 */
	public int index = -1;
	private int top = 0;
	private FloatingActionButton addButton;
	RestClient rs;
	Gson gson = new Gson();
    String keyword;
    String cred;
	String coursePricingConfig;

	ArrayList<String> payments;
	ArrayList<String> sources;
	int rating;
	/**
	 * 0 means search by keyword, 1 means search by the filter form; it is chosen once in onCreate.
	 */
	int searchBy = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = ((RestClient) getActivity().getApplication());

		bundle = this.getArguments();
        // The fragment must be created with an arguments bundle, since it is read here without a
        // null check.
        keyword = bundle.getString("keyword");
        // no keyword means the search comes from the filter form
        if(keyword == null) {
            searchBy = 1;
			payments = bundle.getStringArrayList("payments");
			sources = bundle.getStringArrayList("sources");
			rating = bundle.getInt("rating");
        }
        isCoursesStillLoading = true;
		cred = Utils.loadCredentials(getActivity().getApplicationContext());
		// Read once here; each adaptor row compares it with "Onetime" to decide whether to show a
		// price label.
		coursePricingConfig = rs.loadSavedPreferences(rs,getString(R.string.COURSE_PRICING_CONFIG_KEY));
		setRefreshActionButtonState(true);
		// The retained fragment keeps courseList and the offset across configuration changes, so a
		// rotation does not start the search again; onCreateView builds the adaptor anew.
		setRetainInstance(true);
		courseList = new ArrayList<JambiteCourseItemRS>();
		adaptor = new LearnCourseAdaptor(getActivity(), courseList);
		// Requests the first page at offset 0.
		doSearch();
	}
	/**
	 * Saves the tapped item as JSON for the current user: it inserts a new Course record or
	 * updates the existing one. It then replaces this screen with LearnCourseDetailFragment, built
	 * from the item's detail bundle.
	 */
	public void courseItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {
		// The header row carries no data item, so a tap on it returns null here and is ignored.
		if (parent.getItemAtPosition(position) != null) {

			JambiteCourseItemRS courseItem = (JambiteCourseItemRS) parent
					.getItemAtPosition(position);
			System.currentTimeMillis();
			Course course = Course.find(courseItem.getId(), cred,
					rs.getDbHelper());
			// serialize the json object and save to db
			String courseAsString = gson.toJson(courseItem);
			if (course == null) {
				Course newCourse = new Course();
				newCourse.setServerId(courseItem.getId());
				newCourse.setDownloadedLesson(false);
				newCourse.setCourseBody(courseAsString);
				newCourse.setUser(cred);
				Course.insert(newCourse, rs.getDbHelper());
			} else {
				// An existing record whose subscription is no longer active is marked as not
				// having downloaded lessons; an active one keeps its flag.
				if (!courseItem.getSubscriptionStatus().equalsIgnoreCase(
						"Active")) {
					course.setDownloadedLesson(false);
				}
				course.setCourseBody(courseAsString);
				Course.update(course, rs.getDbHelper());
			}
			Bundle bundle = Utils.getCourseDetailBundle(courseItem);
			bundle.putString("go_back_on_back_press", "yes");
			rs.setCourseRatingSettings(courseItem);
			LearnCourseDetailFragment frag = new LearnCourseDetailFragment();
		    frag.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag, "course_detail");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.search_courses_list,
				container, false);
		// The header is added to the list in onCreateView, before onResume sets the adapter; older
		// Android versions require a header to be added before setAdapter.
		View headerView = inflater.inflate(R.layout.general_discussion_list_header,
				null, false);

		message = (TextView) headerView.findViewById(R.id.message);
		message.setVisibility(View.GONE);

		title = (TextView) headerView.findViewById(R.id.title);
		title.setText("Courses");
		description = (TextView) headerView.findViewById(R.id.description);
		description.setText("Below are sets of courses from your search");

		coursesListView = (ListView) rootView.findViewById(R.id.list);
		coursesListView.addHeaderView(headerView);
		coursesListView.setOnScrollListener(this);
        coursesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                courseItemClick(adapterView, view, position, id);
            }
        });

		// Rebuilt for each view so rows inflate with the current activity.
		adaptor = new LearnCourseAdaptor(getActivity(), courseList);
		table = (TableRow) rootView.findViewById(R.id.errorMessage);
		// A request may still be running when the view is rebuilt, so the progress indicator is
		// restored from the flag.
		if(isCoursesStillLoading)
			setRefreshActionButtonState(true);
		else
			setRefreshActionButtonState(false);
		return rootView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header row. For example, with 25 items, first visible 8 and
		// 5 visible, 25 - 13 = 12 is at most 15, so the next page loads if none is loading and
		// more remain.
		if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 15
				&& !isCoursesStillLoading && stillMoreCourses) {
			doSearch();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is attached on each resume, so the list uses the adaptor that onCreateView
		// built most recently.
		coursesListView.setAdapter(adaptor);
		coursesListView.setSelectionFromTop(index, top);
	}

	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			index = coursesListView.getFirstVisiblePosition();
			View v = coursesListView.getChildAt(0);
			// Keeping the child's top offset lets a partly scrolled row come back at the same
			// pixel position, not snapped to its top edge.
			top = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View v, int position,
			long rowId) {
		if (parentView.getItemAtPosition(position) != null) {

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that setRefreshActionButtonState can find the refresh item later; until this
		// runs, that method does nothing.
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);

		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}
		if(isCoursesStillLoading)
			setRefreshActionButtonState(true);
		else
			setRefreshActionButtonState(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_menu_refresh:
			// A refresh restarts paging: the offset returns to 0 and the list is emptied before
			// page one is requested again.
			replyOffset = 0;
			courseList.clear();
			isCoursesStillLoading  = true;
			setRefreshActionButtonState(true);
			doSearch();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout while loading, and
	 * removes it when done.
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
	/**
	 * The UI changes only if the fragment's UI is still active, but the loading flag is always
	 * cleared so that a refresh or scroll can try again.
	 */
	public void failureOnSearch(RetrofitError error){
		if(Utils.isFragmentUIActive(SearchCourseListFragment.this)){
			setRefreshActionButtonState(false);
			rs.displayError(getActivity(), error);
			message.setText("Could not load courses. Click the refresh button");
			message.setVisibility(View.VISIBLE);
		}
		isCoursesStillLoading = false;

	}
	public void successOnSearch(JambiteCourseRS result,Response response){
		setRefreshActionButtonState(false);
		isCoursesStillLoading = false;

		// When the service reports no success, only the loading flags change and the list stays as
		// it was.
		if (result.getSuccess()) {
			// add the response
			if (courseList != null) {
				courseList.addAll(result.getCourses());
				// The offset moves by a fixed 10 whatever the count returned, the same page size
				// that stillMoreCourses is measured against.
				replyOffset += 10;
				// For example, a page of 10 courses keeps paging on, while a page of 7 stops
				// further scroll loads.
				stillMoreCourses = (result != null && result.getCourses() != null && result
						.getCourses().size() >= 10);
				// If the list is still empty after a successful response, the empty-result message
				// is shown instead.
				if ((courseList != null) && (courseList.size() > 0)) {
					// if this view is still active
					if ((coursesListView != null) && (getActivity() != null)) {
						adaptor.notifyDataSetChanged();
					}
				} else {
					message.setText(
							"No Course was returned from the search");
					message.setVisibility(View.VISIBLE);
				}
			} else if ((courseList != null) && (courseList.size() > 0)) {
				message.setText(
						"No Course was returned from the search");
				message.setVisibility(View.VISIBLE);
			}
			isCoursesStillLoading = false;

		}
	}
    /**
     * Sends the stored payment, source and rating filters with the current offset. Credentials are
     * loaded again for each call and sent as a Basic authorization header.
     */
    public void searchCourseByForm(){
		isCoursesStillLoading = true;
		setRefreshActionButtonState(true);
		if(message != null)
			message.setVisibility(View.GONE);
		rs.apiService.searchCourseByForm("Basic "+Utils.loadCredentials(getActivity().getApplicationContext())
				,payments,sources,rating,replyOffset, new Callback<JambiteCourseRS>(){
			@Override
			public void failure(RetrofitError arg0) {
				failureOnSearch(arg0);
			}
			@Override
			public void success(JambiteCourseRS result, Response arg1) {
				successOnSearch(result, arg1);
			}
			});
	}
	/**
	 * Same flow as searchCourseByForm, but it sends the keyword from the arguments in place of the
	 * filters.
	 */
	public void searchCourseByKeyword(){
		isCoursesStillLoading = true;
		setRefreshActionButtonState(true);
        if(message != null)
		    message.setVisibility(View.GONE);
		rs.apiService.searchCourseByKeyword("Basic "+Utils.loadCredentials(getActivity().getApplicationContext())
				,keyword,replyOffset, new Callback<JambiteCourseRS>(){
			@Override
			public void failure(RetrofitError arg0) {
				failureOnSearch(arg0);
			}
			@Override
			public void success(JambiteCourseRS result, Response arg1) {
				successOnSearch(result, arg1);
			}
			});
	}
	/**
	 * Uses the mode chosen in onCreate; it is the single entry point for the first page, refresh
	 * and scroll paging.
	 */
	public void doSearch(){
		if(searchBy == 0)
			searchCourseByKeyword();
		else
			searchCourseByForm();
	}
	/**
	 * Builds each course row. It inflates a fresh learn_courses_row on every call and sets its
	 * labels from the item's availability, subscription, price, preview, series and rating fields.
	 */
	@SuppressLint("NewApi")
	class LearnCourseAdaptor extends ArrayAdapter<JambiteCourseItemRS> implements
			SectionIndexer {
		LayoutInflater inflater;

		public LearnCourseAdaptor(Context context,
				ArrayList<JambiteCourseItemRS> courseList) {
			super(context, android.R.layout.simple_list_item_1, courseList);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public int getPositionForSection(int arg0) {
			return 1;
		}

		public int getSectionForPosition(int arg0) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JambiteCourseItemRS courseItem = getItem(position);

			View view = inflater.inflate(R.layout.learn_courses_row, null);
			TextView coursetitle = (TextView) view.findViewById(R.id.title);
			TextView corse_description = (TextView) view
					.findViewById(R.id.description);
			TextView rate = (TextView) view.findViewById(R.id.rate);
			TextView comingsoon = (TextView) view.findViewById(R.id.comingsoon);
			TextView hasExams = (TextView) view.findViewById(R.id.hasExams);

			if (courseItem.isHasExams()) {
				hasExams.setVisibility(View.VISIBLE);
			}

			coursetitle.setText(courseItem.getTitle());

			String body = Utils.returnHtmlVersionOfString(courseItem.getDescription());
			corse_description.setText(Html.fromHtml(body));
			// Courses that are not available show "coming soon" instead of a price. Otherwise an
			// active subscription shows "enrolled"; under the "Onetime" pricing config the label
			// is hidden; otherwise only free courses show "Free".
			if (courseItem.getNotAvailable()) {
				rate.setVisibility(View.GONE);
				comingsoon.setVisibility(View.VISIBLE);
			} else {
				rate.setVisibility(View.VISIBLE);
				comingsoon.setVisibility(View.GONE);
				if (courseItem.getSubscriptionStatus().equalsIgnoreCase(
						"Active")) {
					rate.setTextColor(Color.parseColor("#0b5f93"));
					rate.setText(R.string.enrolled);
				} else {
					if (coursePricingConfig.equals("Onetime"))
						rate.setVisibility(View.GONE);
					else {
						if (courseItem.getIsFree()) {
							rate.setText("Free");
							rate.setTextColor(Color.parseColor("#42A5F5"));
						} else
							rate.setVisibility(View.GONE);
					}
				}
			}

			// A preview button appears only for courses that can be previewed, are not actively
			// subscribed and are not free.
			if (courseItem.isCanPreview()
					&& !courseItem.getSubscriptionStatus().equalsIgnoreCase(
							"Active") && !courseItem.getIsFree()) {

				Button preview = (Button) view.findViewById(R.id.preview);

				// Caches the course the same way as courseItemClick, but leaves an existing
				// record's downloaded flag alone. It opens LearnCourseListModuleFragment instead
				// of the detail screen.
				preview.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Course course = Course.find(courseItem.getId(), cred,
								rs.getDbHelper());
						// serialize the json object and save to db
						String courseAsString = gson.toJson(courseItem);
						if (course == null) {
							course = new Course();
							course.setServerId(courseItem.getId());
							course.setDownloadedLesson(false);
							course.setCourseBody(courseAsString);
							course.setUser(cred);
							Course.insert(course, rs.getDbHelper());
						} else {
							course.setCourseBody(courseAsString);
							Course.update(course, rs.getDbHelper());
						}
						Bundle bundle = Utils.getCourseDetailBundle(courseItem);
						rs.setCourseRatingSettings(courseItem);
						LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
						frag.setArguments(bundle);	
						((FragmentContainerActivity) getActivity()).replaceFragment(frag,
								"course_detail");
					}
				});

				preview.setVisibility(View.VISIBLE);
			}

			if (courseItem.getSeries() != null
					&& !courseItem.getSeries().isEmpty()) {
				TextView series = (TextView) view.findViewById(R.id.series);
				// The series name is lowercased and shown in bold within the sentence.
				series.setText(Html.fromHtml("<html>Part of the <b>"
						+ courseItem.getSeries().toLowerCase()
						+ "</b> course</html>"));
				series.setVisibility(View.VISIBLE);
			}

			if (courseItem.getNotAvailable()) {
				((RatingBar) view.findViewById(R.id.ratingBar))
						.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.rateTotal))
						.setVisibility(View.GONE);
			} else {
				RatingBar ratingBar = ((RatingBar) view
						.findViewById(R.id.ratingBar));
				ratingBar.setVisibility(View.VISIBLE);
				// The original rating comes as a string and must parse as a number, or
				// Float.parseFloat throws.
				float rating = Float.parseFloat(courseItem.getRatingOriginal());

				ratingBar.setRating(rating);
				TextView rateTotal = (TextView) view
						.findViewById(R.id.rateTotal);
				rateTotal.setVisibility(View.VISIBLE);
				// For example, 1 rating gives "1 review", 3 give "3 reviews", and 0 gives " No
				// review".
				rateTotal
						.setText(courseItem.getTotalUserRatings() > 0 ? Integer
								.toString(courseItem.getTotalUserRatings())
								+ " review"
								+ (courseItem.getTotalUserRatings() > 1 ? "s"
										: "") : " No review");
			}

			return view;

		}

	}
}
