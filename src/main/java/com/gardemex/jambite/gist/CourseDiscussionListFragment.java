/*
 * Shows one course's discussion topics as a list that loads page by page from the server as the
 * user scrolls. The list has the course title as a header, a button for starting a new discussion,
 * and rows that open a topic's detail and replies when tapped. onCreate reads the arguments and
 * starts the first request. Each successful callback appends the returned topics to the list
 * shared with the adaptor, advances the offset and decides whether another page may exist;
 * onScroll or the refresh item then call the same loader again. The isTopicStillLoading flag is
 * shared by the loader, its callback, the scroll handler and the menu, so scrolling starts no
 * request while one is pending and the refresh spinner stays in step. The instance is retained, so
 * onCreate runs once while onCreateView, onResume and onPause rebuild the views and restore the
 * scroll position.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.LearnCourseListFragment;
import com.gardemex.jambite.LearnCourseListModuleFragment;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.CourseAndDiscussionRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the list, scroll and back-press callbacks itself; the activity routes back presses here
 * only between onResume and onDestroyView.
 */
public class CourseDiscussionListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, android.widget.AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks {

	private static final String TAG = "TopicListFragment";
	private long rowId;
	private String forumName;
	private int forumId;
	private FloatingActionButton addButton; 
	private TextView messages;
	private String schoolName;
	private TableRow table;
	private ListView topicListView;
	/**
	 * Offset sent with the next request; it grows by the page size after each successful response
	 * and is reset to 0 by a refresh.
	 */
	int replyOffset = 0;
	/**
	 * Becomes true only when the last successful response held exactly 20 topics; onScroll loads
	 * another page only while it is true.
	 */
	boolean stillMoreReplies = false;
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	public static ArrayList<UpdatesItemRS> forumTopicList = new ArrayList<>();
	/**
	 * Instance reference to the list this fragment created, kept because another instance's
	 * onCreate reassigns the static field.
	 */
	private ArrayList<UpdatesItemRS> ownTopicList;
	HashMap<UpdatesItemRS, ArrayList<UpdatesItemRS>> items = new HashMap<UpdatesItemRS, ArrayList<UpdatesItemRS>>();
	DiscussionForumTopicAdaptor adaptor;
	Boolean isTopicStillLoading = true;
	Boolean isCategoryStillLoading = false;
	private Bundle bundle;
	private Menu optionsMenu;
	/**
	 * First visible list position and its pixel offset from the top, saved in onPause and applied
	 * in onResume so the scroll position survives leaving and returning.
	 */
	public int index = -1;
	private int top = 0;
	ImageLoader imageLoader;
	/**
	 * Filled from each successful response; back navigation from a notification needs it to open
	 * the course's module list.
	 */
	JambiteCourseItemRS course;
	RestClient rs;
	TextView title;
	private Spinner spinner;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		rowId= bundle.getLong("rid");
		forumId = bundle.getInt("forumId");
		schoolName= bundle.getString("schoolName");
		forumName = bundle.getString("forumName");
		isTopicStillLoading = true;
		// The options menu does not exist yet at this point, so this call has no visible effect;
		// onCreateOptionsMenu applies the loading state once the menu is created.
		setRefreshActionButtonState(true);
		loadCourseDiscussions(); 
		// With the instance retained, the arguments, loaded topics and offset survive a
		// configuration change and only the views are rebuilt.
		setRetainInstance(true);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());


		// The request started above answers asynchronously, so its callback adds to whatever list
		// this static field holds by then, which is the list given to the adaptor below. The
		// adaptor and the callback must share one list instance; reassigning this field to another
		// list would leave the adaptor showing a stale list, so onCreateView points it back here.
		forumTopicList = new ArrayList<>();
		ownTopicList = forumTopicList;
		adaptor = new DiscussionForumTopicAdaptor(getActivity(),forumTopicList);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Points the static field back at this instance's list so the adaptor created next and
		// later callbacks use the same list.
		forumTopicList = ownTopicList;
		adaptor = new DiscussionForumTopicAdaptor(getActivity(),forumTopicList);
		View rootView = inflater.inflate(R.layout.topic_list, container, false);

		// The header is added as a list row, so the adaptor's first item sits at list position 1.
		View headerView = inflater.inflate(R.layout.course_discussion_header, null, false);
		title = (TextView)headerView.findViewById(R.id.topicName);
		
		title.setText(bundle.getString("courseTitle"));


		topicListView = (ListView) rootView.findViewById(R.id.listForum);
		topicListView.addHeaderView(headerView);
		topicListView.setOnItemClickListener(this);
		topicListView.setOnScrollListener(this);
		
		addButton = (FloatingActionButton)rootView.findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A saved "true" value blocks posting; any other value lets the user go on to the
				// verification check.
				String status = rs.loadSavedPreferences(getActivity(), "user_banned");
				if(status.equals("true")){
					rs.displayError(getActivity(), getResources().getString(R.string.user_banned_post));
				}
				else{
					if(rs.isVerified()){
						CreateCourseDiscussionFragment frag = new CreateCourseDiscussionFragment();
						// The new fragment receives this fragment's own arguments, including
						// courseId and courseTitle.
						frag.setArguments(bundle);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.replace(R.id.frame_container, frag);
						transaction.addToBackStack(null);
						transaction.commit();
					}else{
						rs.showVerifyDialog(CourseDiscussionListFragment.this);
					}
				}
			}
		});

		table = (TableRow) rootView.findViewById(R.id.errorMessage);
		getActivity().setTitle(bundle.getString("courseTitle"));

		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

		if (isTopicStillLoading != true && forumTopicList.size() == 0) {
		}
		String eventName = getString(R.string.courseDiscussionList);

		// Spaces and colons become underscores and the text is lowercased, so a title such as
		// "Course Discussion: List" yields "course_discussion__list".
		eventName= eventName.replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
		// This local shadows the arguments field, so from here to the end of the method bundle
		// means the analytics parameters.
		Bundle bundle = new Bundle();
		bundle.putInt("value", 1);
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent(eventName, bundle);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
	}


	@Override
	public void onBackPressedCallback() {
		// When the screen was opened from a notification, back goes to the course's module list if
		// the course has loaded, or else to the course list; otherwise the activity's own back
		// handling runs.
		String notify = bundle.getString("from_notification");
		if(notify != null && notify.equalsIgnoreCase("true")){
			if(course!=null)
				onBackPressed();
			else{
				LearnCourseListFragment frag = new LearnCourseListFragment();
				frag.setArguments(new Bundle());
				((FragmentContainerActivity)getActivity()).replaceFragment(frag);
			}
		}else
			((FragmentContainerActivity)getActivity()).goBack();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Loading starts when at most 15 rows remain below the visible ones, and totalItemCount
		// includes the header row. For example, with 41 items (1 header and 40 topics), first
		// visible 20 and 6 visible, 41 - 26 = 15, so the next page is requested.
		if (((totalItemCount - (firstVisibleItem + visibleItemCount)) <= 15)) {
			// The flag check keeps the repeated scroll events from starting a second request while
			// one is pending.
			if (isTopicStillLoading == false && stillMoreReplies) {
				loadCourseDiscussions();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onCreateView made a fresh adaptor, so it is attached here each time the fragment
		// resumes.
		topicListView.setAdapter(adaptor);
		topicListView.setSelectionFromTop(index, top);
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onPause() {
		super.onPause();
		try {
			index = topicListView.getFirstVisiblePosition();
			View v = topicListView.getChildAt(0);
			// With no visible child, as in an empty list, the offset falls back to 0.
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
		int id = v.getId();

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowid) {

		// Header rows, including the course title and the empty-list message, were added without
		// data, so they give null here and taps on them are ignored.
		if (parent.getItemAtPosition(position) != null) {

			UpdatesItemRS fti = (UpdatesItemRS) parent.getItemAtPosition(position);
			Bundle b = new Bundle();
			b.putString("title", fti.getTitle());
			b.putString("body", fti.getBody());
			b.putString("comment", Integer.toString( fti.getComment()));
			b.putString("username", fti.getName());
			b.putLong("topicID", fti.getNid());
			b.putString("categorytitle", bundle.getString("courseTitle"));
			b.putLong("uid", fti.getUid());
			b.putLong( "flagStatus", fti.getFlagStatus());
			b.putString("tagname", fti.getForumName());
			// The args value joins "course," and the course id, for example "course,42".
			String args="course,";
			b.putString("args", args+bundle.getInt("courseId"));
			if (fti.getCreated() != null) {
				Date date = fti.generateCreatedDate();
				if (date != null) {
					b.putString(
							"time",
							DateUtils.getRelativeTimeSpanString(date.getTime()).toString());
				}
			}
			// The attachment count is "1" when the topic has an image and "0" otherwise, the same
			// rule the row view uses.
			if (fti.getImage() == null || fti.getImage().isEmpty()) {
				b.putString("attachment", "0");
			} else {
				b.putString("attachment", "1");
			}
			if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image=" + fti.getPicture();
				b.putString("profile_pic", picturePath);
			}
			if (fti.getImage() != null && !fti.getImage().isEmpty()) {
				// Built the same way as in getView, so the string matches the key under which a
				// bitmap for this image would be stored.
				StringBuilder sb = new StringBuilder()
						.append(getString(R.string.base_url))
						.append("school/getFile?url=").append(fti.getImage())
						.append("&width=")
						.append(Utils.getBetterScreenWidth(getActivity()));

				String imagePath = sb.toString();
				b.putString("imagePath", imagePath);
				// A bitmap found for this image is passed to the next screen through the
				// activity's intent.
				if (bitmaps.containsKey(imagePath)) {
					getActivity().getIntent().putExtra("BitmapImage",
							bitmaps.get(imagePath));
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
		// Kept so setRefreshActionButtonState can find the refresh item later.
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if(menu!=null){
			// The shared menu resource also holds search and add items, which this screen hides.
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}

		// A load may have started before the menu existed, so the spinner state is applied now.
		if (isTopicStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menu_refresh:
			// A refresh starts again from offset 0 and clears the shared list. The adaptor is
			// told about the change at once.
			replyOffset = 0;
			forumTopicList.clear();
			adaptor.notifyDataSetChanged();
			isTopicStillLoading = true;
			setRefreshActionButtonState(true);
			loadCourseDiscussions();

			break;
		case android.R.id.home:
			// The home item is consumed here with no action.
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setRefreshActionButtonState(boolean refreshing) {
		// Before the menu exists, or if it has no refresh item, nothing happens; while refreshing,
		// the item shows a progress view in place of its icon.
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
	public void onBackPressed() {
		// Expects course to be set; onBackPressedCallback calls this only when it is.
		Bundle b = Utils.getCourseDetailBundle(course);
		rs.setCourseRatingSettings(course);
		LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
		b.putString("notification", "notify");
		frag.setArguments(b);
		((FragmentContainerActivity)getActivity()).replaceFragment(frag);
		((FragmentContainerActivity)getActivity()).replaceFragment(frag);
	}

	@SuppressLint("NewApi") 
	class DiscussionForumTopicAdaptor extends ArrayAdapter<UpdatesItemRS> implements
	SectionIndexer {
		LayoutInflater inflater;
		/**
		 * Maps each uppercased user name to the position of its first topic; it is built only
		 * once, from the items present when the adaptor is made.
		 */
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public DiscussionForumTopicAdaptor(Context context,
				ArrayList<UpdatesItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			for (int x = 0; x < size; x++) {
				UpdatesItemRS s = items.get(x);
				// the whole user name is used as section key
				String ch = s.getName();
				// convert to uppercase otherwise lowercase a -z will be sorted
				// after upper A-Z
				ch = ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}

			// The sorted distinct names form the sections; topics appended later are not added to
			// them.
			Set<String> sectionLetters = alphaIndexer.keySet();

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final UpdatesItemRS fti = getItem(position);

			View view;
			// Each row is inflated anew and convertView is not reused, so no state from an earlier
			// row carries over.
			view = inflater.inflate(R.layout.topic_row, null);

			TextView userName = (TextView) view.findViewById(R.id.user);
			TextView topicName = (TextView) view.findViewById(R.id.topicName);
			TextView topicBody = (TextView) view.findViewById(R.id.description);

			TextView totalComments = (TextView) view
					.findViewById(R.id.totalTopics);
			TextView totalAttachments = (TextView) view
					.findViewById(R.id.totalAttachments);

			TextView postedTime = (TextView) view
					.findViewById(R.id.timeTopicCreated);

			
			ImageView image=(ImageView) view.findViewById(R.id.imageView2);
			ImageView picture=(ImageView) view.findViewById(R.id.imageView1);
			

			userName.setText(fti.getName());
			topicName.setText(fti.getTitle());

			String body = fti.getBody();
			if (body != null) {
				// The body is wrapped in html tags when they are missing before Html.fromHtml
				// renders it; a null body leaves the field as inflated.
				if( !body.startsWith("<html"))
					body = "<html>"+body;
				if( !body.endsWith("</html>"))
					body = body + "</html>";
				topicBody.setText(Html.fromHtml(body));  
			}
			totalComments.setText(Integer.toString( fti.getComment()));
			
			if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image=" + fti.getPicture();
				imageLoader.DisplayImage(picturePath, picture);
			}

			if (fti.getImage() == null || fti.getImage().isEmpty()) {
				totalAttachments.setText("0");
			} else {
				totalAttachments.setText("1");
			}

			if (fti.getCreated() != null) {
				Date date = fti.generateCreatedDate();
				if (date != null) {
					postedTime.setText(DateUtils
							.getRelativeTimeSpanString(date.getTime()));
				}
			}

			if (fti.getImage() != null && !fti.getImage().isEmpty()) {
				StringBuilder sb = new StringBuilder()
				.append(getString(R.string.base_url))
				.append("school/getFile?url=").append(fti.getImage())
				.append("&width=")
				.append(Utils.getBetterScreenWidth(getActivity()));

				String imagePath = sb.toString();
				imageLoader.DisplayImage(imagePath, image);
			}
			if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image=" + fti.getPicture();
				imageLoader.DisplayImage(picturePath, picture);
			}

			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String picturePath = null;
					if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
						picturePath = getString(R.string.base_url)
								+ "loginUser/loadProfilePhoto?image=" + fti.getPicture();
					}
					rs.openProfile(fti.getName(), Long.valueOf(fti.getUid()), getActivity(), picturePath,imageLoader);
				}
			});

			TextView like = (TextView) view.findViewById(R.id.totalLike);
			like.setText(Integer.toString( fti.getVoteCount()));
			like.setTag(fti);
			// A voteStatus of 1 shows the filled thumb; other values keep the layout's default
			// drawable.
			if (fti.getVoteStatus() == 1) {
				like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
			} 

			like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.likeUnlikeTopic(CourseDiscussionListFragment.this,rs, (TextView) v, fti.getNid());
				}
			});

			TextView flag = (TextView)view.findViewById(R.id.flag);
			flag.setTag(fti);
			// A flagStatus of 1 shows the filled flag; other values keep the default drawable.
			if( fti.getFlagStatus() == 1)
				flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);

			flag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rs.flagDialog(CourseDiscussionListFragment.this,rs, 
							(TextView)v, fti.getFlagStatus(), fti.getNid(), 1, fti.getUid());
				}
			});

			return view;
		}
	}

	private void showStartDiscussionMessage() {
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		// Called only after the callback has removed any earlier message header, so one such
		// header shows at a time.
		messages = new TextView(getActivity().getApplicationContext());
		messages.setText("Be the first to start a discussion on this course. Click on the '+' button to add a discussion");
		messages.setTextColor(Color.BLACK);
		messages.setPadding(10, 20, 10, 20);
		messages.setTextSize(20);
		messages.setLayoutParams(params);
		topicListView.addHeaderView(messages);
	}
	
	
	
	public void loadCourseDiscussions() {
		isTopicStillLoading = true;

		setRefreshActionButtonState(true);

		// Sends the stored credentials as a Basic authorization header, along with the course id,
		// the current offset and the page size; the answer arrives later on the callback.
		rs.apiService.loadCourseDiscussion(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				bundle.getInt("courseId"),
				replyOffset,
				RestClient.MAX_CONTENT_TO_LOAD,
				new Callback<CourseAndDiscussionRS>() {
					@Override
					public void success(CourseAndDiscussionRS result,
										Response response) {
						// The response is ignored when the fragment's UI is no longer active,
						// since the views it updates may be gone.
						if (Utils.isFragmentUIActive(CourseDiscussionListFragment.this)) {
							setRefreshActionButtonState(false);
							isTopicStillLoading = false;
							if (result.isSuccess()) {
								course = result.getCourse();
								// This loop variable shadows the RestClient field of the same
								// name; null entries are skipped.
								for(UpdatesItemRS rs: result.getNodes()) {
									if(rs!=null)
										forumTopicList.add(rs);
								}
								// The offset advances by the full page size whatever the number
								// returned, so the next request asks for the following page.
								replyOffset += RestClient.MAX_CONTENT_TO_LOAD;
								// For example, a response with 20 topics allows another load on
								// scroll, while one with 7 stops further scroll loads.
								stillMoreReplies = (result != null
										&& result.getNodes() != null && result.getNodes()
										.size() == 20) ? true : false;

								// The check looks at the whole accumulated list, so the empty-list
								// message appears only when no topic has loaded at all.
								if (forumTopicList != null && forumTopicList.size() > 0) {
									if (messages != null) {
										topicListView.removeHeaderView(messages);
									}
									if (topicListView != null
											&& getActivity() != null) {

										table.setVisibility(View.GONE);

										adaptor.notifyDataSetChanged();
									}
								} else {
									if (messages != null) {
										topicListView.removeHeaderView(messages);
									}
									showStartDiscussionMessage();
								}
							}

							isTopicStillLoading = false;
						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(CourseDiscussionListFragment.this)) {
							setRefreshActionButtonState(false);

							if (Utils.isFragmentUIActive(CourseDiscussionListFragment.this)) {

								rs.displayError(getActivity(), error);
								
							}
							// Clearing the flag lets the next scroll near the end retry the
							// request; stillMoreReplies keeps its value from the last success.
							isTopicStillLoading = false;
						}
					}
				});

				}
			}
