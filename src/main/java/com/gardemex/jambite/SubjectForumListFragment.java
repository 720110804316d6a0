/*
 * Shows one forum's discussion topics as a paged list and lets the user open a topic, start a new
 * one, or go back to the forum picker. The fragment's arguments supply the forum and row ids, and
 * `onCreate` starts the first fetch through the `RestClient` API service before any view exists.
 * Each page that comes back is appended to `forumTopicList`, with an ad entry inserted at regular
 * positions, and the adapter renders the list beneath a header that shows the subject name.
 * Scrolling near the end fetches the next page. `replyOffset`, `stillMoreReplies` and
 * `isTopicStillLoading` control paging and are shared by the scroll listener, the refresh action
 * and the network callback.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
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
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.gist.CreateTopicFragment;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicRS;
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

public class SubjectForumListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks {
	public static final String TAG = "subject_forum_list";
	DiscussionForumTopicAdaptor adaptor;
	ListView topicListView;
	TableRow table;
	/**
	 * Page counter sent to the server; it goes up by one per successful page, not by the number of
	 * rows received, and the refresh action sets it back to 0.
	 */
	int replyOffset = 0;
	/**
	 * True only when the last page came back full, so `onScroll` stops asking once a short page
	 * arrives.
	 */
	boolean stillMoreReplies = false;
	/**
	 * Keyed by the full image URL, so that URL must be built the same way everywhere it is looked
	 * up.
	 */
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Backs the adapter; topic rows and ad rows are mixed in this one list.
	 */
	ArrayList<HomeListObject> forumTopicList = new ArrayList<HomeListObject>();
	HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>>();
	RestClient rs;
	private long rowId;
	private Bundle bundle;
	private int forumId;
	ImageLoader imageLoader;
	/**
	 * Set while a fetch is in flight so scrolling cannot start a second request, and mirrored in
	 * the action bar spinner.
	 */
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;
	private TextView noItem;
	private TextView subjectForum;
	/**
	 * First visible list position and its pixel offset, saved in `onPause` and restored in
	 * `onResume`.
	 */
	public int index = -1;
	private int top = 0;
	private Spinner spinner;
	private FloatingActionButton addButton;
	private Menu optionsMenu;

	/**
	 * Undoes the back-press registration made in `onResume`, so the activity does not call back
	 * into a fragment without a view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
	}
	
	/**
	 * Back press swaps in a fresh `SubjectForumFragment` with empty arguments rather than popping
	 * the back stack.
	 */
	@Override
	public void onBackPressedCallback() {
		SubjectForumFragment sfrag = new SubjectForumFragment();
		Bundle b = new Bundle();
		sfrag.setArguments(b);
		((FragmentContainerActivity) getActivity()).replaceFragment(sfrag);
	}
	
	
	/**
	 * Requires non-null arguments carrying "rid" and "forumId". The first page is requested here
	 * and not in `onCreateView`, so with `setRetainInstance(true)` a configuration change keeps
	 * the list and adapter and does not refetch. The spinner call here does nothing yet because
	 * the options menu does not exist; `onCreateOptionsMenu` applies the state again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.rs = (RestClient)getActivity().getApplication();
		bundle = this.getArguments();
		rowId = bundle.getLong("rid");
		forumId = bundle.getInt("forumId");
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		DiscussionForumTopicList(forumId);  
		setRetainInstance(true);
		imageLoader=new ImageLoader(getActivity().getApplicationContext());
		forumTopicList = new ArrayList<HomeListObject>();
		adaptor = new DiscussionForumTopicAdaptor(getActivity(), forumTopicList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.default_listing_with_add_item_float_button, container, false);
		View headerView = inflater.inflate(R.layout.subject_forum_list_topic_header, null, false);
		noItem = (TextView)headerView.findViewById(R.id.noItem);
		noItem.setVisibility(View.GONE);
		subjectForum = (TextView)headerView.findViewById(R.id.testTitle1);
		subjectForum.setText(bundle.getString("subjectName"));
		topicListView = (ListView)rootView.findViewById(R.id.list);
		topicListView.setOnItemClickListener(this);
		// The header is added here, while the adapter is only set later in `onResume`; older list
		// views accept header views only before an adapter is attached.
		topicListView.addHeaderView(headerView);
		topicListView.setOnScrollListener(this);
		
		addButton = (FloatingActionButton)rootView.findViewById(R.id.addButton);

		// Posting is refused when the saved "user_banned" preference equals "true". Otherwise
		// verified users get the create-topic screen and everyone else gets the verify dialog.
		addButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // banned users may not post; unverified users are asked to verify first
		    	if(rs.loadSavedPreferences(getActivity(), "user_banned").equals("true") == true) {
		    		rs.displayError(getActivity(), getResources().getString(R.string.user_banned_post));
		    	} else if(rs.isVerified() == true) {
			        Bundle b = new Bundle();
					b.putLong("schoolID", bundle.getLong("id"));
					b.putLong("rid", rowId);
					b.putInt("forumId", forumId);
					b.putString("forumTitle", bundle.getString("subjectName"));
					// The tag tells the create-topic screen which fragment it came from.
					b.putString("back_to_fragment", SubjectForumListFragment.TAG);
					CreateTopicFragment frag = new CreateTopicFragment();
					frag.setArguments(b);
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.replace(R.id.frame_container, frag);  
					transaction.addToBackStack(null);
					transaction.commit();
		    	} else {
		    		rs.showVerifyDialog(SubjectForumListFragment.this);
		    	}
		    }
		});
		
		table = (TableRow)rootView.findViewById(R.id.errorMessage);
		
		if(isTopicStillLoading == true){
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		return rootView;
	}
	
	/**
	 * Header views count toward `totalItemCount`, so the threshold includes the subject header
	 * row.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads the next page when 15 or fewer rows remain below the visible window. It only fires
		// if no load is running and the last page came back full.
		if((totalItemCount -(firstVisibleItem+ visibleItemCount)) <= 15 && isTopicStillLoading == false && stillMoreReplies) {
			// Example: 40 items, first visible 20, 6 visible leaves 14 below, which is at most 15,
			// so the next page loads if the previous one was full.
			DiscussionForumTopicList(forumId);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onResume() {
	   super.onResume();
	  ((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
	   // The adapter is attached again on every resume, because the retained fragment keeps its
	   // adapter while the list view is rebuilt.
	   topicListView.setAdapter(adaptor);
	   topicListView.setSelectionFromTop(index, top);
	}
	   
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
	   super.onPause(); 
	  
	   try {
	    // `top` is the first child's pixel offset, so the restore puts back the exact scroll
	    // position and not just the row.
	    index = topicListView.getFirstVisiblePosition();
	    View v = topicListView.getChildAt(0);
	    top = (v == null) ? 0 : v.getTop();
	   } catch (Throwable t){
	    t.printStackTrace();
	   }
	}
	   

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The header is added without data, so its item is null and skipped; ad rows fail the type
		// test, so only topic rows open the detail screen.
		if(parent.getItemAtPosition(position) != null && ((HomeListObject)parent.getItemAtPosition(position)).getType().equals(HomeListObject.COMMENT_ITEM)) {
			final ForumTopicItemRS fti = ((HomeListObject)parent.getItemAtPosition(position)).getTopicList();
			Bundle b = new Bundle();
			b.putString("title", fti.getTitle());
			b.putString("body", fti.getBody());
			b.putString("comment", Integer.toString(fti.getComment()));
			b.putString("username", fti.getName());
			b.putLong("topicID", fti.getNid());
			b.putString("categorytitle", bundle.getString("title"));
			b.putLong("uid", fti.getUid());
			b.putString("subjectName", bundle.getString("subjectName"));
			b.putInt("forumId", bundle.getInt("forumId"));
			b.putString("tagname", fti.getForumName());
			
			if(fti.getCreated() != null) {
				Date date = fti.generateCreatedDate();
				if(date != null) {
					// Stores a relative phrase such as "5 minutes ago" computed now, not the raw
					// timestamp.
					b.putString("time", (String) DateUtils.getRelativeTimeSpanString(date.getTime()));
				}
			}
			
			// The attachment count is "1" or "0" depending only on whether an image name is
			// present.
			if(fti.getImage() != null && fti.getImage().isEmpty() == false){
				b.putString("attachment", "1");
			} else {
				b.putString("attachment", "0");
			}
			
			
			if(fti.getPicture() != null && fti.getPicture().isEmpty() == false) {
				String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
				b.putString("profile_pic", picturePath);
			}
			
			if(fti.getImage() != null && fti.getImage().isEmpty() == false) {
				// Built exactly as in the adapter so the cached-bitmap lookup below finds the same
				// key.
				String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
				b.putString("imagePath", imagePath);
				// A cached bitmap is passed to the next screen through the activity's intent under
				// "BitmapImage", not through the arguments bundle.
				if(bitmaps.containsKey(imagePath)){
					getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
				}
			} else {
				b.putString("imagePath", null);
			}

			DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
			frag.setArguments(b);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame_container, frag);  
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if(menu != null) {
			menu.findItem(R.id.action_search).setVisible(true);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}

		// Reapplies the spinner state here because calls made before the menu existed had no item
		// to update.
		if(isTopicStillLoading == true){
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()){
		case R.id.action_search:
			FilterFragment frag = new FilterFragment();
			((FragmentContainerActivity)getActivity()).setHomeActive(false);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);
			handled = true;
			break;
		case R.id.action_menu_refresh:
			// Resets paging and clears the rows, notifying the adapter at once so the old list
			// disappears before the first page is fetched again.
			replyOffset = 0;
			forumTopicList.clear();
			adaptor.notifyDataSetChanged();
			isTopicStillLoading = true;
			setRefreshActionButtonState(true);
			DiscussionForumTopicList(forumId);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	/**
	 * Does nothing until the options menu has been created or when the menu has no refresh item;
	 * while loading, the refresh item shows an indeterminate progress view.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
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
	
	/**
	 * Called from each row's own click listener and builds the same bundle as `onItemClick`; rows
	 * that are not topics, such as ads, are ignored.
	 */
	public void loadItem(HomeListObject item) {
		int type = item.getType();
		if(type == HomeListObject.COMMENT_ITEM){
			ForumTopicItemRS fti = item.getTopicList();
			Bundle b = new Bundle();
			b.putString("title", fti.getTitle());
			b.putString("body", fti.getBody());
			b.putString("comment", Integer.toString(fti.getComment()));
			b.putString("username", fti.getName());
			b.putLong("topicID", fti.getNid());
			b.putString("categorytitle", bundle.getString("title"));
			b.putLong("uid", fti.getUid());
			b.putString("subjectName", bundle.getString("subjectName"));
			b.putInt("forumId", bundle.getInt("forumId"));
			b.putString("tagname", fti.getForumName());
			
			if(fti.getCreated() != null) {
				Date date = fti.generateCreatedDate();
				if(date != null) {
					b.putString("time", (String) DateUtils.getRelativeTimeSpanString(date.getTime()));
				}
			}
			
			if(fti.getImage() != null && fti.getImage().isEmpty() == false){
				b.putString("attachment", "1");
			} else {
				b.putString("attachment", "0");
			}
			
			if(fti.getPicture() != null && fti.getPicture().isEmpty() == false) {
				String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
				b.putString("profile_pic", picturePath);
			}
			
			if(fti.getImage() != null && fti.getImage().isEmpty() == false) {
				String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
				b.putString("imagePath", imagePath);
				if(bitmaps.containsKey(imagePath)){
					getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
				}
			} else {
				b.putString("imagePath", null);
			}
			
			DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
			frag.setArguments(b);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame_container, frag);  
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	/**
	 * Only `params[0]` is read, as the forum id. Each call requests the page at `replyOffset`,
	 * sized `MAX_CONTENT_TO_LOAD`, and the callback appends to whatever list `forumTopicList`
	 * refers to when it runs.
	 */
	public void DiscussionForumTopicList(Integer... params){
		isTopicStillLoading = true;
		setRefreshActionButtonState(true);
		if(noItem != null){
			noItem.setVisibility(View.GONE);
		}
		// The credentials from `Utils.loadCredentials` are sent as an HTTP Basic authorization
		// header value.
		rs.apiService.getForumTopics("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), params[0], bundle.getLong("rid"), replyOffset, RestClient.MAX_CONTENT_TO_LOAD, new Callback<ForumTopicRS>() {
			@Override
			public void failure(RetrofitError error) {
				setRefreshActionButtonState(false);
				if(Utils.isFragmentUIActive(SubjectForumListFragment.this)){
					rs.displayError(getActivity(), error);
				}
				isTopicStillLoading = false;
			}

			@Override
			public void success(ForumTopicRS result, Response response) {
				setRefreshActionButtonState(false);
				isTopicStillLoading = false;

				if(result.getSuccess() == true){
					if(forumTopicList != null ){
						for (ForumTopicItemRS ti : result.getNodes()){	
							// An ad goes in whenever the list size is a multiple of
							// `adsDisplayRate`, which must not be zero. With a rate of 5 on an
							// empty list the ad lands at 0, topics fill 1 to 4, the next ad lands
							// at 5, and so on across pages.
							if(forumTopicList.size() % rs.adsDisplayRate == 0){
								HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
								rs.buildGoogleAd(googleAds);
								forumTopicList.add(googleAds);
							}
							
							HomeListObject nm = new HomeListObject(ti);
							forumTopicList.add(nm);
						}
						// The counter advances only after the page has been appended.
						replyOffset++;
						// A page shorter than `MAX_CONTENT_TO_LOAD` is treated as the last one.
						stillMoreReplies = (result != null && result.getNodes() != null && result.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD);
						if(forumTopicList != null && forumTopicList.size() > 0){
							if(topicListView != null && getActivity() != null){
								topicListView.setVisibility(View.VISIBLE);
								adaptor.notifyDataSetChanged(); 
							}
						}else{
							// Ads are only added inside the loop, so an empty first page leaves
							// the list empty and shows the "no item" text.
							noItem.setVisibility(View.VISIBLE);
						}
					}else{
						if(forumTopicList != null && forumTopicList.size() > 0){
							noItem.setVisibility(View.VISIBLE);
						}
					}
					isTopicStillLoading = false;
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	class DiscussionForumTopicAdaptor extends ArrayAdapter<HomeListObject> implements SectionIndexer {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public DiscussionForumTopicAdaptor(Context context, ArrayList<HomeListObject> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();

			// Indexes each distinct upper-cased whole name to its first position. The fragment
			// builds the adapter over an empty list, so `sections` ends up empty;
			// `getPositionForSection` and `getSectionForPosition` return 1 for any argument.
			int size = items.size();
			for (int x = 0; x < size; x++) {
				HomeListObject s = items.get(x);
				String ch = s.getTopicList().getName();
				ch = ch.toUpperCase();
				if ((alphaIndexer.containsKey(ch)) == false) {
					alphaIndexer.put(ch, x);
				}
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

		@Override
		public Object[] getSections() {
			return sections;
		}

		/**
		 * A new row is inflated on every call and `convertView` is not reused. As a result, the
		 * filled thumb and flag icons, which are only ever set and never cleared, cannot leak from
		 * one topic to another.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HomeListObject home = getItem(position);
			if(home.getType().equals(HomeListObject.COMMENT_ITEM)){
				final ForumTopicItemRS fti = home.getTopicList();
				convertView = inflater.inflate(R.layout.subject_forum_topic_row, null);
				TextView userName = (TextView)convertView.findViewById(R.id.user);

				TextView topicName = (TextView)convertView.findViewById(R.id.topicName);
				TextView topicBody = (TextView)convertView.findViewById(R.id.description);
				TextView totalComments = (TextView)convertView.findViewById(R.id.totalTopics);
				TextView totalAttachments = (TextView)convertView.findViewById(R.id.totalAttachments);
				TextView postedTime = (TextView)convertView.findViewById(R.id.timeTopicCreated);
				ImageView image = (ImageView)convertView.findViewById(R.id.imageView2);
				ImageView picture = (ImageView)convertView.findViewById(R.id.imageView1);

				userName.setText(fti.getName());
				topicName.setText(fti.getTitle());
				
				String body = fti.getBody();
				if(body != null) {
					// wrap the body in html tags before rendering
					if(!body.startsWith("<html")) {
						// For example, "Hi <b>you</b>" is rendered as "<html>Hi
						// <b>you</b></html>", while a body already wrapped is left unchanged.
						body = "<html>" + body;
					}
					if(!body.endsWith("</html>")) {
						body = body + "</html>";
					}
					topicBody.setText(Html.fromHtml(body));
				}
				totalComments.setText(Integer.toString(fti.getComment()));

				// The avatar is loaded only when a picture name exists; otherwise the layout's
				// default image stays.
				if(fti.getPicture() != null && fti.getPicture().isEmpty() == false) {
					String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
					imageLoader.DisplayImage(picturePath, picture);
				}
				
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String picturePath = null;
						if(fti.getPicture() != null && fti.getPicture().isEmpty() == false){
							picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
						}
						// The tap handler rebuilds the avatar URL and passes null when the topic
						// has no picture.
						rs.openProfile(fti.getName(), fti.getUid(), getActivity(), picturePath, imageLoader);
					}
				});

				if(fti.getImage() != null && fti.getImage().isEmpty() == false){
					totalAttachments.setText("1");
				} else {
					totalAttachments.setText("0");
				}
				if(fti.getCreated() != null) {
					Date date = fti.generateCreatedDate();
					if(date != null) {
						postedTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
					}
				} 
				// Uses the same URL format as the detail screen, including the current screen
				// width, so both ask the server for the same size.
				if(fti.getImage() != null && fti.getImage().isEmpty() == false){
					String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
					imageLoader.DisplayImage(imagePath, image);
				}
				
				TextView like = (TextView)convertView.findViewById(R.id.totalLike);
				like.setText(Integer.toString(fti.getVoteCount()));
				like.setTag(fti);
				// The tag holds the topic so the like helper can read it from the view; a vote
				// status of 1 shows the filled thumb.
				if(fti.getVoteStatus() == 1) {
					like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
				}
				like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// `Utils.likeUnlikeTopic` receives the tapped count view so it can update
						// that view.
						Utils.likeUnlikeTopic(SubjectForumListFragment.this, rs, (TextView)v, fti.getNid());
					}
				});
								
				TextView flag = (TextView)convertView.findViewById(R.id.flag);
				flag.setTag(fti);
				if(fti.getFlagStatus() == 1) {
					flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
				}
				flag.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						// Passes the current flag status, the topic id, the constant 1 and the
						// author id to the flag dialog.
						rs.flagDialog(SubjectForumListFragment.this, rs, ((TextView)v), fti.getFlagStatus(),fti.getNid(),1, fti.getUid());
					}
				});
				
			} else if(home.getType().equals(HomeListObject.GOOGLE_ADS)){
				// The ad layout is always inflated, but it is filled only once `isAdSet` reports
				// that the ad has been built.
				convertView = inflater.inflate(R.layout.google_native_ad_view, null);
				if(home.isAdSet()){
					rs.displayGoogleAd(convertView, home);
				}
			} 
			// This listener is set on every row and sends taps to `loadItem`, which ignores ad
			// rows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadItem(home);
				}
			});
			return convertView;
		}
	}
}
