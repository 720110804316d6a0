/*
 * Lists the signed-in user's forums and opens a topic-creation screen for the one the user picks.
 * onCreate fires a request through the application's REST client, and its callback appends the
 * returned forums to the static forumTopicList. The adapter wraps that same list, so a
 * notifyDataSetChanged call is enough to show new rows. The refresh menu item empties the list and
 * requests again, and the refresh item shows a progress view while a request runs. onPause records
 * the scroll position that onResume restores.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.UserForumRS;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareContentForumListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	public static final String TAG="share_content_list";
	RestClient rs;
	/**
	 * Static, so every instance shares it. onCreate and refresh clear it before fetching, because
	 * the success callback appends rather than replaces and would otherwise duplicate rows.
	 */
	public static ArrayList<UserForumRS> forumTopicList=new ArrayList<UserForumRS>();
	private TextView message, title, description;
	private TableRow table;
	private long rowId;
	private Menu optionsMenu;
	private ListView topicListView;
	private Spinner spinner;
	DiscussionForumTopicAdaptor adaptor;
	int replyOffset = 0;
	/**
	 * onScroll loads more only while this is true, and every successful non-empty load sets it to
	 * false.
	 */
	boolean stillMoreReplies = false;
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>>();
	/**
	 * True from the start of a request until its callback runs. onCreateView and
	 * onCreateOptionsMenu read it to put the progress indicator back, since the menu may not exist
	 * when the request starts.
	 */
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;
	ImageLoader imageLoader;
	private int forumId;
	private Bundle bundle;
	/**
	 * Position of the first visible row and its pixel offset, captured in onPause and reapplied in
	 * onResume. The index is -1 until the first pause.
	 */
	public int index= -1;
	private int top = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs=((RestClient)getActivity().getApplication());
		bundle=this.getArguments();
		forumTopicList.clear();
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		// The request starts before any view exists. On success the adapter is notified only once
		// topicListView and the activity are present.
		DiscussionForumTopicList();
		// A retained instance survives configuration changes, so this method and its fetch do not
		// run again on rotation.
		setRetainInstance(true);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adaptor = new DiscussionForumTopicAdaptor(
				getActivity().getApplicationContext(), forumTopicList);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.default_listing, container,
				false);
		View headerView = inflater.inflate(R.layout.default_list_header, null,
				false);
		message = (TextView) headerView.findViewById(R.id.message);
		message.setVisibility(View.GONE);
		title = (TextView) headerView.findViewById(R.id.title);
		title.setText("Share Content");
		description = (TextView) headerView.findViewById(R.id.description);
		description.setText("Below are sets of forums where you can share your content. Select any of them to proceed");
		topicListView = (ListView) rootView.findViewById(R.id.list);
		topicListView.setOnItemClickListener(this);
		// The header shifts list positions by one. Its item is null, which onItemClick's null
		// check uses to ignore taps on it.
		topicListView.addHeaderView(headerView);
		topicListView.setOnScrollListener(this);	
		
		table = (TableRow) rootView.findViewById(R.id.errorMessage);
		// setRefreshActionButtonState does nothing until the menu exists, so onCreateOptionsMenu
		// repeats this check.
		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		return rootView;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts the items below the visible window. For example, 21 items with 9 visible starting
		// at 12 gives 0, meaning the bottom is reached.
		int last = totalItemCount - (firstVisibleItem + visibleItemCount);
		if (last == 0 && isTopicStillLoading == false && stillMoreReplies) {
			DiscussionForumTopicList();
		    
		}
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// The adapter is attached here, and the position saved by onPause is restored after it.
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
			// The first child is the topmost visible row. Its top is negative when the row is
			// partly scrolled off, and an empty list gives no child, so the offset falls back to
			// 0.
			View v = topicListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowid) {

		if (parent.getItemAtPosition(position) != null) {
			UserForumRS fti = (UserForumRS) parent.getItemAtPosition(position);
			Bundle b = new Bundle();
			// Starts from this fragment's own arguments, then adds the chosen forum's title,
			// description and id, plus this fragment's tag under back_to_fragment.
			b.putAll(bundle);
			b.putString("forumTitle", fti.getTitle());
			b.putString("forum_description", fti.getDescription());
			b.putInt("forumId", fti.getForumId());
			b.putString("back_to_fragment", TAG);
			CreateTopicFragment frag = new CreateTopicFragment();
			frag.setArguments(b);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionButtonState can find the refresh item later.
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(true);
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

		case R.id.action_search:
			FilterFragment frag = new FilterFragment();
			((FragmentContainerActivity) getActivity()).setHomeActive(false);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);
			return true;

		case R.id.action_menu_refresh:
			// Resets the offset, empties the shared list and notifies the adapter so old rows
			// vanish before the new request.
			replyOffset = 0;			
			forumTopicList.clear();
			adaptor.notifyDataSetChanged();
			isTopicStillLoading = true;
			setRefreshActionButtonState(true);
			DiscussionForumTopicList();
			return true;
	
			

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout while refreshing,
	 * and removes it afterwards.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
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

	public void DiscussionForumTopicList() {
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		if (message != null) {
			message.setVisibility(View.GONE);
		}

		// Credentials go in the HTTP Basic authorization value. Retrofit delivers these callbacks
		// on the main thread, so they update views directly.
		rs.apiService.getMyForums(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				
				new Callback<List<UserForumRS>>() {
					@Override
					public void failure(RetrofitError error) {
						setRefreshActionButtonState(false);
						// The error dialog appears only while the fragment's UI is active, but the
						// inline message is set regardless.
						if (Utils.isFragmentUIActive(ShareContentForumListFragment.this)) {
						rs.displayError(getActivity(), error);
						}
						isTopicStillLoading = false;
						message.setText("Could not load forums. Click the refresh button");
						message.setVisibility(View.VISIBLE);
					}

					@Override
					public void success(List<UserForumRS> result,
							Response response) {
						setRefreshActionButtonState(false);
						isTopicStillLoading = false;
						// A non-empty result is appended. The empty-state text appears only when
						// nothing came back and the list is still empty.
						if (result != null && result.size() > 0) {
							forumTopicList.addAll(result);
							stillMoreReplies = false;
							if (topicListView != null && getActivity() != null) {
								adaptor.notifyDataSetChanged();
						 	}
						} else if (forumTopicList!=null && forumTopicList.size()==0){
							message.setText("There are no forums at the moment to share your content. you can follow a school to allow you post contents under its forum");
							message.setVisibility(View.VISIBLE);
							
						}
						isTopicStillLoading = false;
					}
				});
	}

	/**
	 * Binds each forum to a row showing its title and description. The section index is built
	 * once, in the constructor.
	 */
	@SuppressLint("NewApi")
	class DiscussionForumTopicAdaptor extends ArrayAdapter<UserForumRS>
			implements SectionIndexer {
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public DiscussionForumTopicAdaptor(Context context,
				ArrayList<UserForumRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) (context)
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keys are whole titles in uppercase, not first letters. Each distinct title maps to
			// its first position, and the sorted keys become the sections. Items added after
			// construction are not indexed.
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			for (int x = 0; x < size; x++) {
				UserForumRS s = items.get(x);
				String ch = s.getTitle();
				ch = ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}
			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

		}

		public int getPositionForSection(int section) {
			return 1;
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserForumRS fti = getItem(position);
			View view = (View) inflater.inflate(R.layout.forum_row, null,
					false);
			
			TextView title = (TextView) view.findViewById(R.id.forumName);
			TextView description = (TextView) view.findViewById(R.id.forumDescription);
			title.setText(fti.getTitle());
			// A null or empty description shows blank text.
			if (fti.getDescription()!=null && !fti.getDescription().isEmpty()){
				description.setText(fti.getDescription());
			} else {
				description.setText("");
			}
			

			return view;
		}
	}
}
