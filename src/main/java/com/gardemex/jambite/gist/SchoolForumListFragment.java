/*
 * Shows a paged list of schools under a fixed header, letting the user open a school's forum
 * categories or follow and unfollow it with a star icon. onCreate starts the first request to
 * `getScholForums`, and each successful response appends up to 20 schools to the shared
 * `forumTopicList` that backs the adapter. Scrolling near the end of the list asks for the next
 * page, tracked through `replyOffset` and `stillMoreReplies`. `isTopicStillLoading` keeps two page
 * requests from running at once and drives the refresh spinner. Star taps update the icon and the
 * model at once, then call follow or unfollow, whose error paths put the flag back through
 * revertFollow.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.SchoolForumItemRS;
import com.gardemex.jambite.messaging.gist.SchoolForumRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SchoolForumListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener,
		IndexActivity.BackClickedCallbacks {
	DiscussionForumTopicAdaptor adaptor;
	ImageLoader imageLoader;
	RestClient rs;
	private Menu optionsMenu;
	private TextView description;
	private TableRow table;
	private int forumId;
	/**
	 * Static, so every instance of this fragment shares it; onCreate replaces it with a new list,
	 * and the adapter built right after wraps that same object, so appending here and calling
	 * notifyDataSetChanged is what fills the rows.
	 */
	public static ArrayList<SchoolForumItemRS> forumTopicList = new ArrayList<SchoolForumItemRS>();
	private Bundle bundle;
	private static final String TAG = "TopicListFragment";
	/**
	 * Offset sent with the next page request; it grows by 20 per successful page and the refresh
	 * action resets it to 0.
	 */
	int replyOffset = 0;
	/**
	 * True only when the last page came back with exactly 20 items; onScroll loads no further
	 * pages while it is false.
	 */
	boolean stillMoreReplies = false;
	private ListView topicListView;
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Set before each request and cleared in the callbacks; onScroll checks it so only one page
	 * request is in flight.
	 */
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;
	private TextView title;
	private TextView message;
	private Spinner spinner;
	private long rowId;
	/**
	 * Scroll position saved in onPause and restored in onResume: the first visible row and its
	 * pixel offset from the top.
	 */
	public int index = -1;
	private int top = 0;
	@Override
	public void onDestroyView() {
		// Undoes the registration made in onResume, so the activity stops routing back presses
		// here once the views are gone.
		super.onDestroyView();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
	}

	@Override
	public void onBackPressedCallback() {
			((FragmentContainerActivity) getActivity()).goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();
        isTopicStillLoading = true;
        setRefreshActionButtonState(true);
        DiscussionForumTopicList();

		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		// Create an ArrayAdapter for the ListView
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		// With the instance retained, onCreate runs once across rotations, so the loaded list, the
		// adapter and the paging state survive while onCreateView rebuilds only the views.
		forumTopicList = new ArrayList<SchoolForumItemRS>();
		adaptor = new DiscussionForumTopicAdaptor(getActivity(),
				forumTopicList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.default_listing, container,
				false);
		// Inflated with no parent and added as a list header, so list position 0 is this header
		// and every school shifts down by one position.
		View headerView = inflater.inflate(R.layout.default_list_header, null, false);
		message = (TextView) headerView.findViewById(R.id.message);
		message.setVisibility(View.GONE);
		title = (TextView) headerView.findViewById(R.id.title);
		
		
		title.setText("School Forums");
		
		description = (TextView) headerView.findViewById(R.id.description);
		description.setText("Select any school to view discussion forums under that school. You can also follow any school to be notified of any discussion related to that school");
		
		topicListView = (ListView) rootView
				.findViewById(R.id.list);
		topicListView.setOnItemClickListener(this);
        topicListView.addHeaderView(headerView);
        topicListView.setOnScrollListener(this);

		table = (TableRow) rootView.findViewById(R.id.errorMessage);

		// The request may already be running when the views are rebuilt, so the spinner state is
		// applied again here.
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
		// Load the next page when 15 rows remain below the visible ones
		if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 15) {
			// Example: the header plus 40 schools gives totalItemCount 41; with firstVisibleItem
			// 20 and 8 rows visible, 41 - 28 = 13 is at most 15, so the next page loads if one is
			// expected and none is pending.
			if (!isTopicStillLoading && stillMoreReplies) {
				DiscussionForumTopicList();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {


	}
	@Override
	public void onResume() {
		super.onResume();

		((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
		// The adapter is attached here rather than in onCreateView, so rebuilt views get the
		// retained adapter and the saved position.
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

               // Saves the first visible position and the top pixel offset of its view; an empty
               // list has no child, so top falls back to 0.
               index = topicListView.getFirstVisiblePosition();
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
	@Override
	public void onClick(View v) {
		
		int id  = v.getId();
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		
		// The header row added with addHeaderView carries no data item, so tapping it yields null
		// and nothing happens.
		if(adapterView.getItemAtPosition(position) != null){
			SchoolForumItemRS fti = (SchoolForumItemRS)adapterView.getItemAtPosition(position);
			// Writes into this fragment's own arguments bundle and hands the same Bundle to the
			// category fragment, so both see these keys.
			bundle.putString("schoolName", fti.getName());
			bundle.putLong("rid", fti.getId());
			
			SchoolForumCategoryListFragment frag = new SchoolForumCategoryListFragment();
			frag.setArguments(bundle);
			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame_container, frag);
			// Added to the back stack so going back returns to this list, which onPause has left
			// with its scroll position saved.
			transaction.addToBackStack(null);
			// Commit the transaction
			transaction.commit();
		}
		
	}
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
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
			// Refresh starts paging over: offset back to 0, rows cleared and shown as empty at
			// once, then the first page is fetched.
			replyOffset = 0;
			forumTopicList.clear();
			adaptor.notifyDataSetChanged();
			isTopicStillLoading = true;
			setRefreshActionButtonState(true);
			DiscussionForumTopicList();
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setRefreshActionButtonState(final boolean refreshing) {
		// Does nothing until onCreateOptionsMenu has stored the menu, which is why onCreateView
		// and onCreateOptionsMenu apply the loading state again.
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
		
		// When called from onCreate the header views do not exist yet, so message is still null.
		if (message != null) {
			message.setVisibility(View.GONE);
		}
		rs.apiService
		.getScholForums(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext())

								,replyOffset , new Callback<SchoolForumRS>() {
					@Override
					public void failure(RetrofitError error) {

						if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {
							setRefreshActionButtonState(false);
							rs.displayError(getActivity(), error);
							
							isTopicStillLoading = false;
							message.setText("Could not load discussions. Click the refresh button");
							message.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void success(SchoolForumRS result,
							Response response) {

						if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {
							setRefreshActionButtonState(false);
							isTopicStillLoading = false;
							if (result.getSuccess()) {
								forumTopicList.addAll(result.getForums());
								// Example: 45 schools arrive as pages of 20, 20 and 5, moving the
								// offset to 20, 40 and 60; the 5-item page sets stillMoreReplies
								// to false and paging stops.
								replyOffset = replyOffset + 20;

								stillMoreReplies = (result != null
										&& result.getForums() != null && result
										.getForums().size() == 20);
								if (forumTopicList != null
										&& forumTopicList.size() > 0) {
									if (topicListView != null
											&& getActivity() != null) {
										adaptor.notifyDataSetChanged();
									}
								} else {
									// Shown only when nothing has been loaded on any page, so an
									// empty later page leaves earlier rows and no message.
									message.setText("There are no school forums at the moment");
									message.setVisibility(View.VISIBLE);
								}

							} else {
								// A response without success shows the empty message only if no
								// rows were loaded before, so earlier pages stay visible without a
								// notice.
								if (forumTopicList != null
										&& forumTopicList.size() == 0) {
									message.setText("There are no school forums at the moment");
									message.setVisibility(View.VISIBLE);
								}
							}
							isTopicStillLoading = false;
						}
					}
				});
	}

	
	
	/**
	 * Follow a school
	 * 
	 * @param id
	 */
	public void follow(final Long id) {

		
		// Acts only on failure: a transport error or a response without success reverts the star
		// to not-following; a successful response needs no work, since onClick has already updated
		// the UI.
		rs.apiService.addFavoriteSchool("Basic "
				+ Utils.loadCredentials(getActivity()
						.getApplicationContext()), id, new Callback<MessageRS>() {
			@Override
			public void failure(RetrofitError error) {

				if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {
					revertFollow(id, false);
					rs.displayError(getActivity(), error);
					setRefreshActionButtonState(false);
				}
			}

			@Override
			public void success(MessageRS result, Response response) {

				if (!result.getSuccess()) {
					if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {

						// Server errors are joined with "<br />" separators into one string for
						// displayError.
						StringBuilder displayErrorBuilder = new StringBuilder();
						for (String err : result.getErrors()) {
							displayErrorBuilder.append(err + "<br />");
						}
						rs.displayError(getActivity(),
								displayErrorBuilder.toString());
						revertFollow(id, false);
					}
				}
			}
		});
	}

	/**
	 *  Unfollow a school
	 * @param id
	 */
	public void unfollow(final Long id) {

		// Mirror of follow: on any failure the school is reverted to following.
		rs.apiService.removeFavoriteSchool("Basic "
				+ Utils.loadCredentials(getActivity()
						.getApplicationContext()), id, new Callback<MessageRS>() {
			@Override
			public void failure(RetrofitError error) {

				if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {
					revertFollow(id, true);
					rs.displayError(getActivity(), error);
					setRefreshActionButtonState(false);
				}
			}

			@Override
			public void success(MessageRS result, Response response) {

				if (!result.getSuccess()) {
					if (Utils.isFragmentUIActive(SchoolForumListFragment.this)) {
						StringBuilder displayErrorBuilder = new StringBuilder();
						for (String err : result.getErrors()) {
							displayErrorBuilder.append(err + "<br />");
						}
						rs.displayError(getActivity(),
								displayErrorBuilder.toString());
						revertFollow(id, true);
					}
				}
			}
		});
	}
	
	/**
	 * Sets the flag on the first school with a matching id, then redraws so getView rebuilds the
	 * star and its tag from the model.
	 */
	private void revertFollow(Long id, boolean following) {
		for (SchoolForumItemRS s : forumTopicList) {
			if (s.getId().longValue() == id.longValue()) {
				s.setIsFollowing(following);
				break;
			}
		}
		adaptor.notifyDataSetChanged();
	}

	/**
	 * Adapter over forumTopicList that draws each school as a name and a star; it also serves as
	 * the click listener for every star.
	 */
	@SuppressLint("NewApi") class DiscussionForumTopicAdaptor extends ArrayAdapter<SchoolForumItemRS> implements View.OnClickListener {

		LayoutInflater inflater;

                HashMap<String, Integer> alphaIndexer;
                String[] sections;
		ViewHolder viewHolder;

		public DiscussionForumTopicAdaptor(Context context,
				ArrayList<SchoolForumItemRS> values) {
			super(context, android.R.layout.simple_list_item_1, values);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}


              	public int getPositionForSection(int section) {
		return  1;
        }

           public int getSectionForPosition(int position) {
		return  1;
        	}

		public Object[] getSections() {
        	return sections;
        }

		public View getView(int position, View convertView, ViewGroup parent) {


			// Positions here count schools only; ListView removes the header offset before calling
			// the adapter.
			SchoolForumItemRS fti = getItem(position);
			
			if (convertView == null) {
				// Create the row
				convertView = inflater.inflate(R.layout.subject_forum_row, parent,false);

				// Update the holder
				viewHolder = new ViewHolder();
				viewHolder.subjectName = (TextView) convertView
						.findViewById(R.id.textSubjectName);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.imageView1);
				// Stores the holder on the recycled row so later calls skip the findViewById
				// lookups.
				convertView.setTag(viewHolder);
			} else {

				// Get the holder
				viewHolder = (ViewHolder) convertView.getTag();

			}

			viewHolder.subjectName.setText(FragmentContainerActivity.returnFormattedString(fti.getName()));
			
			// Tag holds the school id and the follow flag (1 = following)
			ArrayList<Long> tags = new ArrayList<Long>();
			// Example: a followed school with id 7 gets the tag [7, 1]; onClick reads index 0 as
			// the id and index 1 as the current state.
			tags.add(fti.getId());
			
			if(fti.getIsFollowing()){
				viewHolder.image.setImageResource(android.R.drawable.btn_star_big_on);
				tags.add(1L);
			}else{
				viewHolder.image.setImageResource(android.R.drawable.btn_star_big_off);
				tags.add(0L);
			}
			
			viewHolder.image.setTag(tags);
			// One shared listener for all stars; it tells rows apart only through the tag set just
			// above.
			viewHolder.image.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
		
			// The tag holds the state from the last bind, so the state before this tap decides the
			// action: 0 means follow, anything else means unfollow.
			ArrayList<Long> tags = (ArrayList<Long>) v.getTag();
			Long check = tags.get(1);
			SchoolForumItemRS selected = null;
			if(check == 0){
				
				// Optimistic update: the request is sent, then the icon changes at once without
				// waiting for the server.
				follow(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_on);
				((FragmentContainerActivity) ((FragmentContainerActivity) SchoolForumListFragment.this.getActivity())).setHasFavorite(true);
			
				// Updates the model too, so a later getView shows the new state; revertFollow puts
				// it back if the request fails.
				for (SchoolForumItemRS s : forumTopicList) {
					if (s.getId().longValue() == tags.get(0).longValue()) {
						selected =  s;
						s.setIsFollowing(true);
						break;
					}
				}
				Toast.makeText(SchoolForumListFragment.this.getActivity().getApplicationContext(), " You are now following " + selected.getName() + "", Toast.LENGTH_LONG).show();
				
			}else{
				
				unfollow(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_off);
				
				for (SchoolForumItemRS s : forumTopicList) {
					if (s.getId().longValue() == tags.get(0).longValue()) {
						selected =  s;
						s.setIsFollowing(false);
						break;
					}
				}
				Toast.makeText(SchoolForumListFragment.this.getActivity().getApplicationContext(), " You just unfollowed  " + selected.getName() + "", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Caches the subviews of a row so they are looked up only once.
	 */
	static class ViewHolder {
		TextView subjectName;
		ImageView image;
	}

}
