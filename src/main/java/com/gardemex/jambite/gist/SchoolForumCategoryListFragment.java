/*
 * Fetches a school's forum categories over REST, lists them under a header, and opens the topic
 * list of the forum the user taps. onCreate builds the adapter over forumItemList, then
 * getForumList clears that list and calls DiscussionForumList, whose callback appends results and
 * notifies the adapter. isTopicStillLoading marks a request in flight and drives the refresh
 * spinner in the options menu. The instance is retained across configuration changes, and
 * onPause/onResume save and restore the scroll position. The fragment's arguments bundle is read
 * for the school and extended with forum fields before being handed to TopicListFragment.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumRS;
import com.gardemex.jambite.messaging.gist.SchoolForumItemRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SchoolForumCategoryListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	static class ViewHolder {
		ImageView image;
		TextView subjectName;
	}

	private static final String TAG = "TopicListFragment";
	public static ArrayList<SchoolForumItemRS> forumTopicList = new ArrayList<SchoolForumItemRS>();
	/**
	 * The fragment's own arguments; the same object is mutated on item click and passed on, so
	 * forum keys from an earlier click stay in it.
	 */
	private Bundle bundle;

	private DiscussionForumAdaptor discussionForumAdaptor;
	private int forumId;

	private ListView forumListView;

	ImageLoader imageLoader;

	private TextView message;

	private Menu optionsMenu;
	private long rowId;
	RestClient rs;
	private Spinner spinner;
	private TableRow table;
	private TextView title;
	private TextView description;
	private ListView topicListView;

	int replyOffset = 0;
	boolean stillMoreReplies = false;

	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * True from the start of a fetch until either callback runs; read when the menu or views are
	 * recreated to re-show the spinner.
	 */
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;

	/**
	 * First visible list position captured in onPause, paired with top; -1 until the first pause.
	 */
	public int index = -1;

	// our own list adaptor for discussion groups
	@SuppressLint("NewApi")
	class DiscussionForumAdaptor extends ArrayAdapter<ForumItemRS> implements SectionIndexer {

		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;

		String[] sections;

		/**
		 * Maps each upper-cased full name to its first position, then sorts the keys as sections;
		 * e.g. "News", "news", "Events" give NEWS->0, EVENTS->2 and sections [EVENTS, NEWS].
		 * Sections are computed once, from the items present at construction.
		 */
		public DiscussionForumAdaptor(Context context, ArrayList<ForumItemRS> items) {

			super(context, android.R.layout.simple_list_item_1, items);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			for (int x = 0; x < size; x++) {
				ForumItemRS s = items.get(x);
				String ch = s.getName();
				// upper-cased forum name is the section key
				ch = ch.toUpperCase();
				// put into the map
				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, x);
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sorting gives alphabetical sections, since HashMap key order is unspecified.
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

		/**
		 * Inflates forum_row, sets the name, and picks a fixed description for five known names
		 * matched case-insensitively; other names keep the layout's own description text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ForumItemRS fti = getItem(position);
			View view;

			view = inflater.inflate(R.layout.forum_row, null);
			TextView forumName = (TextView) view.findViewById(R.id.forumName);
			TextView description = (TextView) view.findViewById(R.id.forumDescription);

			forumName.setText(fti.getName());
			if (fti.getName().equalsIgnoreCase("Events")) {
				String text = "Forum for discussing major events in this school";
				description.setText(text);
			} else if (fti.getName().equalsIgnoreCase("General Discussion")) {
				String text = "Forum for anything related to this school";
				description.setText(text);
			} else if (fti.getName().equalsIgnoreCase("News")) {
				String text = "This Forum discusses all the main news in school";
				description.setText(text);
			} else if (fti.getName().equalsIgnoreCase("Admissions")) {
				String text = "Forum for discussing things concerning admissions in a school";
				description.setText(text);
			} else if (fti.getName().equalsIgnoreCase("Announcement")) {
				String text = "Used by student to broadcast any news like birthdays, deaths, job opportunities etc.";
				description.setText(text);
			}
			return view;
		}
	}

	/**
	 * Pixel offset of the first visible child from the list's top, restored with index.
	 */
	private int top = 0;
	/**
	 * Backing list shared with the adapter; every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<ForumItemRS> forumItemList = new ArrayList<ForumItemRS>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application object doubles as the REST client, providing apiService and error
		// display.
		rs = ((RestClient) getActivity().getApplication());
		bundle = this.getArguments();

		isTopicStillLoading = true;
		// optionsMenu is still null here, so this does nothing; onCreateOptionsMenu re-applies the
		// state.
		setRefreshActionButtonState(true);

		// The adapter wraps the same list the callback fills, so the callback only adds and
		// notifies.
		discussionForumAdaptor = new DiscussionForumAdaptor(getActivity(), forumItemList);
		getForumList();
		// Retaining the instance keeps the list, adapter and flags across recreation, so the fetch
		// is not repeated; only the views are rebuilt.
		this.setRetainInstance(true);
	}

	/**
	 * Used by onCreate and the refresh action; clearing first matters because success appends
	 * rather than replaces.
	 */
	public void getForumList() {
		forumItemList.clear();
		discussionForumAdaptor.notifyDataSetChanged();
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		DiscussionForumList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.default_listing, container, false);

		// Header with message, title and description; message stays hidden until a load fails.
		View headerView = inflater.inflate(R.layout.default_list_header, null, false);
		message = (TextView) headerView.findViewById(R.id.message);
		message.setVisibility(View.GONE);

		title = (TextView) headerView.findViewById(R.id.title);
		title.setText(bundle.getString("schoolName"));
		description = (TextView) headerView.findViewById(R.id.description);
		description
				.setText("Below are a list of forums under this school. You can select any of them to view discussions");

		forumListView = (ListView) rootView.findViewById(R.id.list);
		forumListView.setOnItemClickListener(this);
		// The header takes list position 0, so forum items start at position 1.
		forumListView.addHeaderView(headerView);

		table = (TableRow) rootView.findViewById(R.id.errorMessage);

		// Views may be rebuilt while a request is still in flight, so the spinner state is
		// re-applied.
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
		forumListView.setAdapter(discussionForumAdaptor);
		// Restores the offset saved in onPause; on first resume index is -1 and top is 0.
		forumListView.setSelectionFromTop(index, top);
	}

	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);

	}

	// remember where we last are to be forwarded to that point again
	@Override
	public void onPause() {
		super.onPause();
		try {
			index = forumListView.getFirstVisiblePosition();
			View v = forumListView.getChildAt(0);
			// A missing first child means an empty list, so the offset falls back to 0.
			top = (v == null) ? 0 : (v.getTop());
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
		switch (v.getId()) {
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// The header row has no data item, so this check ignores clicks on it.
		if (adapterView.getItemAtPosition(position) != null) {
			ForumItemRS fti = (ForumItemRS) adapterView.getItemAtPosition(position);
			// Forum fields are written into this fragment's arguments and the whole bundle goes to
			// the topic list.
			bundle.putString("title", fti.getName());
			bundle.putString("body", fti.getDescription());
			bundle.putInt("forumId", fti.getId());
			bundle.putString("forumName", fti.getName());

			// open the topic list of the selected forum
			TopicListFragment frag = new TopicListFragment();
			frag.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag, "topic_list");
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		// The shared review menu is reused; only search stays visible here.
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(true);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}

		// The menu can be created after a fetch started, so the spinner is re-applied here.
		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

	}

	// This is called when the user selects a menu option.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_menu_refresh:
			// Refresh clears the list and repeats the request.
			getForumList();
			return true;

		case R.id.action_search:

			FilterFragment frag = new FilterFragment();
			((FragmentContainerActivity) getActivity()).setHomeActive(false);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// set the spinner i.e refreshing state
	public void setRefreshActionButtonState(boolean refreshing) {
		// Does nothing until onCreateOptionsMenu has stored the menu.
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					// The progress layout replaces the refresh icon while loading.
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Requests forums for the "rid" id from the arguments, sending a Basic authorization header
	 * built from stored credentials.
	 */
	public void DiscussionForumList() {

		rs.apiService.getForums("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				bundle.getLong("rid"), new Callback<ForumRS>() {

					@Override
					public void failure(RetrofitError error) {
						// The error is shown only while the fragment's UI is active.
						if (Utils.isFragmentUIActive(SchoolForumCategoryListFragment.this)) {
							rs.displayError(getActivity(), error);
						}
						// The loading flag is cleared on failure too, so the spinner never stays
						// on.
						isTopicStillLoading = false;
						setRefreshActionButtonState(false);
						if (Utils.isFragmentUIActive(SchoolForumCategoryListFragment.this) && message != null) {
							message.setText("Could not load forums. Click the refresh button");
							message.setVisibility(View.VISIBLE);
						}

					}

					@Override
					public void success(ForumRS result, Response response) {
						// A response flagged unsuccessful leaves the list unchanged and shows an
						// error instead.
						if (result.getSuccess()) {
							// Appends, relying on getForumList having cleared the list first.
							forumItemList.addAll(result.getForums());
							if (message != null) {
								message.setVisibility(View.GONE);
							}

							if (forumItemList != null && forumItemList.size() > 0) {
								// The adapter is notified only while the view and activity still
								// exist.
								if (forumListView != null && getActivity() != null) {
									discussionForumAdaptor.notifyDataSetChanged();
									forumListView.setVisibility(View.VISIBLE);
								}
							}
						} else {
							if (rs != null && getActivity() != null) {
								rs.displayError(getActivity(), "Could not get list of forums");
							}

						}

						// Both success branches end the loading state.
						isTopicStillLoading = false;
						setRefreshActionButtonState(false);
					}
				});
	}

}
