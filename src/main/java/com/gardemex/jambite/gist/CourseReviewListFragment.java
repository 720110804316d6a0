/*
 * Shows the reviews for one course, identified by the "courseId" and "courseTitle" arguments, and
 * lets the user open a screen to write a review. onCreate builds the review list and its adapter
 * once, and setRetainInstance keeps them when the activity is recreated; onCreateView rebuilds the
 * views and header each time. Every onResume clears the list and calls loadCourseReviews, whose
 * Retrofit callback appends the results, clears the loading flag and refresh spinner, or shows a
 * "be the first" header when nothing came back. onPause records the scroll position that onResume
 * restores after rebinding the adapter.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.ReviewCourseFragment;
import com.gardemex.jambite.messaging.JambiteCourseReviewItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CourseReviewListFragment extends Fragment implements OnClickListener, OnScrollListener {

	TextView title;
	ListView topicListView;
	TextView messages;

	ArrayList<JambiteCourseReviewItemRS> courseReviewList;

	CourseReviewAdaptor adaptor;
	RestClient rs;
	int replyOffset = 0;

	boolean stillMoreReplies = false;
	/**
	 * Starts true so the first view shows progress; it also blocks scroll-triggered loads and
	 * decides whether the empty-list message is shown after a view rebuild.
	 */
	Boolean isTopicStillLoading = true;
	private static final String TAG = "TopicListFragment";
	/**
	 * First visible list position, saved in onPause and used by onResume together with top, the
	 * pixel offset of that row.
	 */
	public int index = -1;
	private int top = 0;

	private FloatingActionButton addButton;
	private Bundle bundle;
	ImageLoader imageLoader;
	private Menu optionsMenu;

	private TableRow table;

	private Spinner spinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Application object doubles as the RestClient, which supplies apiService, saved
		// preferences, error display and profile opening.
		rs = (RestClient) getActivity().getApplication();

		bundle = this.getArguments();

		isTopicStillLoading = true;
		// optionsMenu is still null here, so this only takes effect once onCreateOptionsMenu has
		// stored the menu and checks the flag again.
		setRefreshActionButtonState(true);
		setRetainInstance(true);

		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		courseReviewList = new ArrayList<JambiteCourseReviewItemRS>();
		// The adapter wraps courseReviewList itself, so clear or addAll on that list followed by
		// notifyDataSetChanged is what updates the rows.
		adaptor = new CourseReviewAdaptor(getActivity(), courseReviewList);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.topic_list, container, false);
		View headerView = inflater.inflate(R.layout.course_review_list_header,
				null, false);

		title = (TextView) headerView.findViewById(R.id.topicName);
		title.setText("Reviews for " + bundle.getString("courseTitle"));

		topicListView = (ListView) rootView.findViewById(R.id.listForum);
		// The header takes list position 0, so review rows follow it.
		topicListView.addHeaderView(headerView);
		addButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReviewCourseFragment frag = new ReviewCourseFragment();
				// The review screen gets the same argument bundle, so it sees the same courseId
				// and courseTitle.
				frag.setArguments(bundle);

				((FragmentContainerActivity) getActivity())
						.replaceFragment(frag);
			}
		});

		// Hide the add button once the user has already rated this course
		String saved = rs.loadSavedPreferences(rs, "course_rating_set_"
				+ bundle.getLong("courseId"));
		if (saved.equalsIgnoreCase("yes")) {
			addButton.setVisibility(View.GONE);
		}

		table = (TableRow) rootView.findViewById(R.id.errorMessage);
		getActivity().setTitle(bundle.getString("courseTitle"));

		// Because the instance is retained, the view can be rebuilt while a request is still
		// running; the flag keeps the refresh item showing progress in that case.
		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

		// A finished load that returned nothing must re-add the empty message to the newly built
		// list.
		if (!isTopicStillLoading && courseReviewList.size() == 0) {
			showStartDiscussionMessage();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Fires only when exactly 15 rows remain below the visible window, e.g. total 40, first
		// visible 20, visible 5 gives 40 - 25 = 15.
		if (totalItemCount - (firstVisibleItem + visibleItemCount) == 15) {
			// stillMoreReplies starts false, so a further load needs both that flag set and no
			// request in flight.
			if (!isTopicStillLoading && stillMoreReplies) {
				loadCourseReviews();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume discards the current rows and fetches again from the start.
		loadReviews();

		topicListView.setAdapter(adaptor);
		topicListView.setSelectionFromTop(index, top);
	}

	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			index = topicListView.getFirstVisiblePosition();
			View v = topicListView.getChildAt(0);
			// getChildAt(0) is null when the list has no child views, so the offset falls back to
			// 0.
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
		int button = v.getId();

		switch (button) {

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionButtonState can find the refresh item later.
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			MenuItem searchItem = menu.findItem(R.id.action_search);
			MenuItem addItem = menu.findItem(R.id.action_add_review);
			MenuItem addTopicItem = menu.findItem(R.id.action_add_topic);

			// Search, add-review and add-topic are hidden; reviews are added through the floating
			// button.
			addTopicItem.setVisible(false);
			addItem.setVisible(false);
			searchItem.setVisible(false);
		}
		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		case R.id.action_menu_refresh:
			loadReviews();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadReviews() {
		// The list is cleared and the adapter notified before the request, so old rows disappear
		// while the new ones load.
		replyOffset = 0;
		courseReviewList.clear();
		adaptor.notifyDataSetChanged();
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		loadCourseReviews();
	}

	public void setRefreshActionButtonState(boolean refreshing) {
		if (optionsMenu != null) {
			MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				// The progress layout as action view replaces the refresh icon while loading;
				// passing null restores the icon.
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}

	}

	private void showStartDiscussionMessage() {
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The message view is built once and reused on later calls; only its layout params are set
		// each time.
		if (messages == null) {
			messages = new TextView(getActivity().getApplicationContext());
			messages.setText("Be the first to send a review on this course. Click on the '+' button to add a review");
			messages.setTextColor(Color.BLACK);
			messages.setPadding(10, 20, 10, 20);
			messages.setTextSize(20f);
		}
		messages.setLayoutParams(params);

		topicListView.addHeaderView(messages);

	}

	public void loadCourseReviews() {
		// The empty message is removed before each request; the success path adds it back if the
		// list is still empty.
		topicListView.removeHeaderView(messages);
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
// Sends a Basic authorization header built from the stored credentials, along with the courseId
// from the arguments.
rs.apiService.loadCourseReviews("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),bundle.getLong("courseId"), new Callback<JambiteCourseReviewRS>() {

			@Override
			public void failure(RetrofitError error) {
				// The callback can arrive after the fragment has left the screen; it then returns
				// without touching views or flags.
				if (!Utils.isFragmentUIActive(CourseReviewListFragment.this))
					return;

				setRefreshActionButtonState(false);

				if (Utils.isFragmentUIActive(CourseReviewListFragment.this))
					rs.displayError(getActivity(), error);

				isTopicStillLoading = false;
			}

			@Override
			public void success(JambiteCourseReviewRS result, Response arg1) {
				if (!Utils.isFragmentUIActive(CourseReviewListFragment.this))
					return;

				setRefreshActionButtonState(false);
				isTopicStillLoading = false;

				// When getSuccess is false the list stays as it was and no message is shown; only
				// the loading state is reset.
				if (result.getSuccess()) {
					
					// Appends to whatever the list already holds; after loadReviews that is
					// nothing, so the list holds just this response.
					courseReviewList.addAll(result.getReviews());
					
					if (courseReviewList != null && courseReviewList.size() > 0) {
						if (getActivity() != null) {
							// The error row is hidden once there are reviews to show.
							table.setVisibility(View.GONE);
							adaptor.notifyDataSetChanged();

						}
					} else {
							showStartDiscussionMessage();
					}
				}
				isTopicStillLoading = false;
			}
		});
	}

	/**
	 * Adapter over the fragment's shared review list; getView inflates a new course_rating_row on
	 * each call and fills in the name, body, rating and profile photo.
	 */
	@SuppressLint("NewApi")
	class CourseReviewAdaptor extends ArrayAdapter<JambiteCourseReviewItemRS>
			implements SectionIndexer {

		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public CourseReviewAdaptor(Context context,
				ArrayList<JambiteCourseReviewItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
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
			final JambiteCourseReviewItemRS fti = getItem(position);
			View view;

			view = inflater.inflate(R.layout.course_rating_row, null);

			TextView userName = (TextView) view.findViewById(R.id.user);
			userName.setText(fti.getUsername());

			TextView topicBody = (TextView) view
					.findViewById(R.id.description);
			topicBody.setText(fti.getReviewBody());

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
			ratingBar.setRating(fti.getRating());

			final ImageView picture = (ImageView) view
					.findViewById(R.id.picture);

			// The photo is requested only when the picture name is non-empty; otherwise the
			// ImageView keeps the layout's default.
			if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
				String dpUrl = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image="
						+ fti.getPicture();

				imageLoader.DisplayImage(dpUrl, picture);
			}

			// Tapping the picture opens the profile even without a photo, in which case dp stays
			// null.
			picture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String dp = null;
					if (fti.getPicture() != null
							&& !fti.getPicture().isEmpty()) {
						dp = getString(R.string.base_url)
								+ "loginUser/loadProfilePhoto?image="
								+ fti.getPicture();
					}
					rs.openProfile(fti.getUsername(), Long.valueOf(fti.getUid()),
							getActivity(), dp, imageLoader);
				}
			});

			return view;
		}

	}
}
