/*
 * Shows a paged list of private discussion topics fetched from the REST service and opens a topic
 * detail fragment when a row is tapped. onCreate starts the first request.
 * DiscussionForumTopicList asks for a page at replyOffset, appends the nodes to the shared
 * forumTopicList and notifies the adapter. onScroll asks for the next page once the last row is on
 * screen and the previous page was full. isTopicStillLoading stops overlapping requests and
 * decides whether the action bar shows the refresh spinner, while onPause saves the scroll
 * position that onResume restores.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.TopNavigationFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.PrivateDiscussionItemRS;
import com.gardemex.jambite.messaging.gist.PrivateDiscussionRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PrivateTopicListFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private final static String TAG = "PrivateTopicListFragment";
	private Menu optionsMenu;
	private RelativeLayout table;
	private long rowId;
	private Bundle bundle;
	private ListView topicListView;
	private TextView noItem;
	/**
	 * Static, so every instance sees the same list; the adapter is built on it, so adding to or
	 * clearing it changes the rows shown after notifyDataSetChanged.
	 */
	public static ArrayList<PrivateDiscussionItemRS> forumTopicList = new ArrayList<PrivateDiscussionItemRS>();
	ImageLoader imageLoader;
	RestClient rs;
	DiscussionForumTopicAdaptor adaptor;
	private Spinner spinner;
	/**
	 * Keyed by full image URL; goToDiscussion only reads it, passing a matching bitmap to the
	 * detail screen through the activity intent.
	 */
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	HashMap<PrivateDiscussionRS, ArrayList<PrivateDiscussionItemRS>> items = new HashMap<PrivateDiscussionRS, ArrayList<PrivateDiscussionItemRS>>();

	/**
	 * True from the moment a request is sent until its success or failure callback runs; onScroll
	 * checks it so only one page request is in flight.
	 */
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;
	/**
	 * Scroll position saved in onPause and restored in onResume; index stays -1 until the first
	 * pause.
	 */
	public int index = -1;
	private int top = 0;
	/**
	 * Paging offset sent to the server, advanced by 10 per successful page and reset to 0 by
	 * refresh.
	 */
	int replyOffset = 0;
	/**
	 * True only when the last page held exactly 10 nodes, which is taken to mean more may follow.
	 */
	boolean stillMoreReplies = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Rows below the visible window, header included; with 11 rows (header plus 10 topics),
		// first visible 5 and 6 visible, this is 0 and the next page is requested.
		final int paginationForum = totalItemCount
				- (firstVisibleItem + visibleItemCount);
		if (paginationForum == 0 && !isTopicStillLoading && stillMoreReplies) {
			DiscussionForumTopicList();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rs = (RestClient) getActivity().getApplication();

		bundle = getArguments();
		// The options menu does not exist yet, so the spinner call does nothing here;
		// onCreateOptionsMenu reapplies it from this flag.
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		DiscussionForumTopicList();
		// A retained fragment keeps its fields across configuration changes and onCreate is not
		// run again, so the list, adapter and paging state survive without a new first request.
		setRetainInstance(true);

		imageLoader = new ImageLoader(getActivity().getApplicationContext());

		// A fresh list replaces the static one so rows from an earlier instance are not shown; the
		// adapter is built on this new list.
		forumTopicList = new ArrayList<PrivateDiscussionItemRS>();

		adaptor = new DiscussionForumTopicAdaptor(getActivity()
				.getApplicationContext(), forumTopicList);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		final View rootView = inflater.inflate(R.layout.private_discussion_list,
				container, false);

		// Inflated without a parent and added as a list header, which shifts topic positions by
		// one; the empty-state text lives inside it.
		final View headerView = inflater.inflate(R.layout.private_discussion_header,
				null, false);

		noItem = (TextView) headerView.findViewById(R.id.noItem);

		noItem.setVisibility(View.GONE);

		topicListView = (ListView) rootView.findViewById(R.id.listForum);
		topicListView.setOnItemClickListener(this);
		topicListView.addHeaderView(headerView);
		topicListView.setOnScrollListener(this);

		// Requires arguments carrying a "title" string; a missing bundle would fail here.
		getActivity().setTitle(bundle.getString("title"));


		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is attached on every resume, then the saved first row and its pixel offset
		// are restored.
		topicListView.setAdapter(adaptor);
		topicListView.setSelectionFromTop(index, top);
	}

	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		// A header added with addHeaderView(View) has null data, so taps on the header are ignored
		// here.
		if (adapterView.getItemAtPosition(position) != null) {
			PrivateDiscussionItemRS fti = (PrivateDiscussionItemRS) adapterView
					.getItemAtPosition(position);
			goToDiscussion(fti, 1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// get index and top position
			index = topicListView.getFirstVisiblePosition();
			View v = topicListView.getChildAt(0);
			// Pixel offset of the first visible child, or 0 when the list has no children yet.
			top = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the topic's fields into string and number arguments for PrivateTopicFragment and
	 * swaps it in; status is passed through unchanged (row taps send 1).
	 */
	public void goToDiscussion(PrivateDiscussionItemRS fti, int status) {
		Bundle b = new Bundle();
		b.putString("title", fti.getNode().getTitle());
		b.putString("body", fti.getNode().getBody());
		b.putString("comment", (Integer.toString(fti.getNode().getComment())));
		b.putString("username", fti.getNode().getName());
		b.putLong("id", fti.getNode().getNid());
		b.putInt("status", status);
		// 1 when the topic has a non-blank start time, otherwise 0.
		int gotSchedule = (fti.getStartTime() != null && !fti.getStartTime().trim().isEmpty()) ? 1 : 0;
		b.putInt("startStatus", gotSchedule);

		if (fti.getNode().getCreated() != null) {
			Date date = fti.getNode().generateCreatedDate();
			if (date != null) {
				// Stored as a relative span such as "5 minutes ago".
				b.putString("time", (String) DateUtils.getRelativeTimeSpanString(date.getTime()));
			}

		}

		// Sent as the string "1" or "0", not a boolean.
		if (fti.getNode().getImage() != null && !fti.getNode().getImage().isEmpty()) {
			b.putString("attachment", "1");

		} else {
			b.putString("attachment", "0");
		}

		if (fti.getNode().getPicture() != null && !fti.getNode().getPicture().isEmpty()) {
			String picturePath = getString(R.string.base_url)
					+ "loginUser/loadProfilePhoto?image="
					+ fti.getNode().getPicture();
			b.putString("profile_pic", picturePath);
		}

		// put image path in the bundle
		if (fti.getNode().getImage() != null && !fti.getNode().getImage().isEmpty()) {
			// The server resizes the attachment to the width reported by
			// Utils.getBetterScreenWidth.
			String imagePath = getString(R.string.base_url)
					+ "school/getFile?url="
					+ fti.getNode().getImage()
					+ "&width="
					+ Utils.getBetterScreenWidth(getActivity());

			b.putString("imagePath", imagePath);
			if (bitmaps.containsKey(imagePath)) {
				getActivity().getIntent().putExtra("BitmapImage",
						bitmaps.get(imagePath));
			}

		} else {
			b.putString("imagePath", null);
		}

		PrivateTopicFragment frag = new PrivateTopicFragment();
		frag.setArguments(b);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Added to the back stack so Back returns to this list; the retained fragment keeps its
		// rows.
		transaction.replace(R.id.frame_container, frag);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionButtonState can reach the refresh item later.
		this.optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}

		if (isTopicStillLoading) {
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
			// Offset reset and list cleared, with the adapter notified before the request, so old
			// rows vanish and the first page is fetched again.
			replyOffset = 0;
			isTopicStillLoading = true;
			forumTopicList.clear();
			adaptor.notifyDataSetChanged();
			setRefreshActionButtonState(true);
			DiscussionForumTopicList();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A wrapper method to enable or disable the refresh button in the action
	 * bar.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		// Does nothing until the menu has been created.
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					// Replacing the item's action view with a progress layout shows a spinner;
					// setting it back to null restores the normal icon.
					refreshItem.setActionView(// change the icon to an
							// animated loading
							// icon
							R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Sends one page request; the callbacks run later on the main thread and append to whatever
	 * list the field holds at that time.
	 */
	public void DiscussionForumTopicList() {
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		if (noItem != null) {
			noItem.setVisibility(View.GONE);
		}

		// Uses Basic authentication built from stored credentials, with replyOffset as the page
		// start.
		rs.apiService.getPrivateTopics(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext()),
				 replyOffset,
				new Callback<PrivateDiscussionRS>() {

					@Override
					public void failure(RetrofitError error) {
						// Turns the spinner off and shows the error only while the fragment's UI
						// is active; clearing the flag lets scrolling try again.
						setRefreshActionButtonState(false);
						if (Utils.isFragmentUIActive(PrivateTopicListFragment.this)) {
							rs.displayError(getActivity(), error);
						}
						isTopicStillLoading = false;
					}

					@Override
					public void success(PrivateDiscussionRS result,
							Response response) {

						setRefreshActionButtonState(false);

						// Skips all view updates once the fragment's UI is gone, but the loading
						// flag is still cleared below.
						if (Utils.isFragmentUIActive(PrivateTopicListFragment.this)) {

							if (result.getSuccess()) {
								forumTopicList.addAll(result.getNodes());
								replyOffset+=10;

								// A page of 7 nodes sets this false and paging stops; a page of
								// exactly 10 sets it true even if the next page is empty.
								stillMoreReplies = result != null && result.getNodes() != null && result.getNodes().size() == 10;

								if (forumTopicList != null
										&& forumTopicList.size() > 0) {
									if (topicListView != null && getActivity() != null) {
										noItem.setVisibility(View.GONE);
										topicListView.setVisibility(View.VISIBLE);
										adaptor.notifyDataSetChanged();
									}
								} else {
									// A successful but empty first result shows the empty-state
									// text in the header.
									noItem.setVisibility(View.VISIBLE);
								}

							} else {
								noItem.setVisibility(View.VISIBLE);
							}
						}
						isTopicStillLoading = false;
					}
				});

	}

	@SuppressLint("NewApi")
	class DiscussionForumTopicAdaptor extends
			ArrayAdapter<PrivateDiscussionItemRS> implements SectionIndexer {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public DiscussionForumTopicAdaptor(Context context,
				ArrayList<PrivateDiscussionItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			// Keeps the first index of each uppercased name: "ann", "Bob", "ANN" give ANN→0 and
			// BOB→1.
			for (int x = 0; x < size; x++) {
				PrivateDiscussionItemRS s = items.get(x);
				String ch = s.getNode().getName();
				ch = ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);

			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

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

			View view;

			PrivateDiscussionItemRS fti = (PrivateDiscussionItemRS) getItem(position);
			// Each call inflates a new row, so every view starts from the layout defaults.
			view = inflater.inflate(R.layout.private_discussion_row, null);

			TextView userName = (TextView) view.findViewById(R.id.user);
			TextView topicName = (TextView) view.findViewById(R.id.topicName);
			TextView totalComments = (TextView) view.findViewById(R.id.totalReply);
			TextView startedDate = (TextView) view.findViewById(R.id.timeStarted);

			// A topic with a start time counts as a started session; only then is the comment
			// count shown.
			if (fti.getStartTime() != null && !fti.getStartTime().trim().isEmpty()) {
				totalComments.setText(Integer.toString(fti.getNode().getComment()));
				totalComments.setVisibility(View.VISIBLE);
				Date date = Utils.generateCreatedDate(fti.getStartTime());
				if (date != null) {
					// Shown as, for example, "Session Started 2 hours ago"; if the time cannot be
					// parsed the text keeps its layout default.
					startedDate.setText("Session Started "+DateUtils.getRelativeTimeSpanString(date.getTime()));
				}
			} else {
				startedDate.setText("Session has not yet Started");
			}

			ImageView picture = (ImageView) view.findViewById(R.id.imageView1);
			picture.setScaleType(ImageView.ScaleType.FIT_XY);
			userName.setText("Created By "+ fti.getNode().getName());
			topicName.setText(fti.getNode().getTitle());
			
			
			

			if (fti.getNode().getPicture() != null
					&& !fti.getNode().getPicture().isEmpty()) {

				// Same profile photo URL form as in goToDiscussion; rows without a picture keep
				// the layout's default image.
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image="
						+ fti.getNode().getPicture();

				imageLoader.DisplayImage(picturePath, picture);

			} 

			return view;
		}
		
		

	}

}
