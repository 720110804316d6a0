/*
 * Shows one school's detail screen: header fields come from the fragment arguments, and three
 * swipeable pages (faculties, updates, forums) are each filled by their own asynchronous REST
 * call. onCreate starts all three loads and retains the fragment instance, so the same backing
 * lists and adapters survive view recreation. The refresh action item shows a progress view while
 * any of three loading flags is set, and each callback clears its own flag. Faculties page through
 * recursively in batches of ten, updates page in on scroll, and item taps push a new fragment
 * built mostly from the shared argument bundle.
 */
package com.gardemex.jambite.directory;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.SchoolFaculty;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.gist.TopicListFragment;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesRS;
import com.gardemex.jambite.utils.CustomPagerAdapter;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own click listener for all three lists and the favorite star, and the scroll
 * listener for the updates list only.
 */
public class SchoolDetailFragment extends Fragment implements
AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener{

	private static final String TAG = "SchoolDetailActivity";
	static final String[] FROM = { "_id", "name" };
	static final int[] TO = { R.id.textSchoolName };
	CustomPagerAdapter adapter;
	private TableRow table;
	private TextView nameTextView,addressTextView,phoneTextView,
					 websiteTextView,reviewTextView,state,updateListEmptyText;	
	private ImageView image;

	private RatingBar reviewRating;
	/**
	 * School id read from the "rid" argument; it is sent with the faculty request, stored in the
	 * star's tag, and passed as "sid" when opening a faculty's courses.
	 */
	private long rowId;
	
	private int top;

	private ListView facultyList, forumListView, updateListView;
	/**
	 * Stays false while faculty batches are still being fetched; together with the two other
	 * loading flags it decides whether the refresh item shows progress.
	 */
	private Boolean completedFacultyListing = false;
	/**
	 * Generation counter incremented by each getFacultyList; every callback captures the value
	 * current at its creation and drops its result if a newer refresh has started since.
	 */
	private int facultyRequestId = 0;
	/**
	 * Backing list handed to schoolFacultyListAdaptor; it is cleared and refilled in place, so the
	 * adapter sees new rows after notifyDataSetChanged.
	 */
	private LinkedList<com.gardemex.jambite.domain.directory.SchoolFaculty> facList = new LinkedList<SchoolFaculty>();
	/**
	 * This is the arguments object itself, not a copy made here; onItemClick writes extra keys
	 * into it and passes it on, so those keys remain visible to this fragment afterwards.
	 */
	private Bundle bundle;
	private Button createTopicButton;
	
	private  LocationManager myManager;
	
	RestClient application;
	ImageLoader imageLoader;
	
	Boolean topicIsStillLoading = false;
	private boolean noResultMessageShowing = false;
	
	/**
	 * Null until onCreateOptionsMenu runs; before then setRefreshActionButtonState does nothing,
	 * which is why the menu callback reapplies the loading state.
	 */
	private Menu optionsMenu;
	
	private SchoolFacultyListAdaptor schoolFacultyListAdaptor;
	private DiscussionForumAdaptor discussionForumAdaptor;
	private UpdatesAdaptor updateAdaptor;
	
	/**
	 * Keyed by image URL; onItemClick only reads from it, to hand an already loaded bitmap to the
	 * update detail screen through the activity intent.
	 */
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	
	private ArrayList<ForumItemRS> forumItemList = new ArrayList<ForumItemRS>();
	private ArrayList<ForumTopicItemRS> forumTopicList = new ArrayList<ForumTopicItemRS>();
	
	HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>>();
			
	private String email;
	private String website;
	private String phoneNumber;
	private String reviewtext;
	private String schoolName;
	private Integer distFromSchool;
	private String selectedSchoolListTab;
	private Boolean filterSearchByPosition;	
	
	TableRow tableRow;
	TextView errorText;
	
	private ArrayList<UpdatesItemRS> updateList = new ArrayList<UpdatesItemRS>();
		
	private int tid;
	
	/**
	 * True while the forum request is in flight; cleared by both callbacks of DiscussionForumList.
	 */
	Boolean isTopicStillLoading = false;
	
	/**
	 * Also gates onScroll, so at most one scroll-triggered updates request is started at a time.
	 */
	Boolean isUpdateStillLoading = false;
	private FrameLayout frame;
		
	private long school;
	
	View facultyLayout,updateLayout,forumLayout;
	
	public int index = 0;
	
	/**
	 * First visible position and pixel offset of each list, captured in onPause and restored in
	 * onResume; -1 is the value before the first pause.
	 */
	private int schoolInfoListIndex = -1, schoolInfoListTop = 0;
	private int updateListIndex = -1, updateListTop = 0;
	private int discussionListIndex = -1, discussionListTop = 0;
	/**
	 * After each successful non-empty fetch, set to whether that page held exactly ten items;
	 * onScroll asks for more only while it is true.
	 */
	private Boolean stillMoreUpdates = true;
	/**
	 * Counts pages, not items: each successful non-empty response adds one, and the value is sent
	 * as the offset, so after two pages it is 2.
	 */
	int updateOffset = 0;
	TabLayout tabLayout;
	/**
	 * Selected tab index saved in onPause and reselected in onResume; 0 (INFO) before any pause.
	 */
	int currentTab;
	private View currenttab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // The Application object is the RestClient that exposes apiService, displayError and
	  // savePreferences, all used throughout this class.
	  application = (RestClient) getActivity().getApplication(); 
	  
	  // The adapters wrap the list objects created at field initialisation, so later clear/addAll
	  // calls on those lists show up in the adapters.
	  schoolFacultyListAdaptor = new SchoolFacultyListAdaptor(
		        getActivity().getApplicationContext(), facList);
	  discussionForumAdaptor = new DiscussionForumAdaptor(getActivity().getApplicationContext(), forumItemList);
	  updateAdaptor = new UpdatesAdaptor(getActivity(), updateList);
	  
	  // The arguments must be present: getLong on a null bundle would throw here.
	  bundle = getArguments();
	  rowId = bundle.getLong("rid");
	  
	  // All three loads start before any view exists, so their callbacks check isFragmentUIActive
	  // or null views before touching the UI.
	  getFacultyList();
	  getUpdatesList();
	  getForumList(); 
	  
	  // Keeps this instance, with its lists, adapters and in-flight callbacks, across activity
	  // recreation; onCreate does not run again, so no reload happens on rotation.
	  setRetainInstance(true);
	 
	}
	
	/**
	 * Clears the forum rows, marks the forum load as running and requests the list again; the name
	 * is read from the "schoolName" key.
	 */
	public void getForumList(){
		forumItemList.clear();
		  this.schoolName = bundle.getString("schoolName");
		  this.isTopicStillLoading = true;
	    setRefreshActionButtonState(true);
		  DiscussionForumList();
	}
	
	/**
	 * Restarts the updates from page 0 after clearing the list.
	 */
	public void getUpdatesList(){
		updateList.clear();  
		updateOffset =0;
		isUpdateStillLoading = true;
	    setRefreshActionButtonState(true);
	    school = bundle.getLong("rid"); 
	    
	    updatesList(school);
	  
	}
	
	/**
	 * Bumps the request generation first, so batches still arriving from an earlier run are
	 * ignored, then asks for the first batch of ten.
	 */
	public void getFacultyList(){
		facList.clear();
		facultyRequestId++;
	    completedFacultyListing = false;
	    setRefreshActionButtonState(true);
	    MessageRQ sr = new MessageRQ();
	    sr.setMax(10);
	    getAllFaculties(sr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	    View rootView;
	    
	    rootView = inflater.inflate(R.layout.school_detail, container, false);
	    
	    // Local, but captured by the tab listener below, which switches pages on tab taps.
	    ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
		
		tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
		
		// Tab order INFO, UPDATES, GIST matches the page order added to the pager adapter below
		// and the position checks in the refresh action.
		tabLayout.addTab(tabLayout.newTab().setText("INFO"));
		tabLayout.addTab(tabLayout.newTab().setText("UPDATES"));
		tabLayout.addTab(tabLayout.newTab().setText("GIST"));
	    
	    // Each page is inflated without a parent; the pager adapter attaches it when the page is
	    // shown.
	    facultyLayout = inflater.inflate(R.layout.faculties_view, null, false);
	    facultyList = (ListView) facultyLayout.findViewById(R.id.facultylist);
	    facultyList.setOnItemClickListener(this);
	    
	    forumLayout = inflater.inflate(R.layout.default_listing, null, false);
	    forumListView = (ListView) forumLayout.findViewById(R.id.list);
	    forumListView.setOnItemClickListener(this);
	    
	    updateLayout = inflater.inflate(R.layout.default_listing, null, false);
	    updateListView = (ListView) updateLayout.findViewById(R.id.list);
	    updateListEmptyText = (TextView) updateLayout.findViewById(R.id.empty);
	    updateListView.setOnItemClickListener(this);
	    updateListView.setOnScrollListener(this);
	    
	    // Must run after the three list views exist; onResume calls it again to reattach the
	    // adapters.
	    setSchoolViews();
	    
	    myManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	    
	    getActivity().setTitle(null);
	    
	    // Reapplies the loading indicator; it only takes effect if the options menu was already
	    // created.
	    if(!(completedFacultyListing) || isTopicStillLoading || isUpdateStillLoading)
			setRefreshActionButtonState(true);
		else
			setRefreshActionButtonState(false);
	    
	    nameTextView = (TextView)rootView.findViewById(R.id.titleSchoolName);
	    addressTextView = (TextView)rootView.findViewById(R.id.address);   
	    phoneTextView = (TextView)rootView.findViewById(R.id.phone);	
	    websiteTextView = (TextView)rootView.findViewById(R.id.website);	
	    state =(TextView)rootView.findViewById(R.id.state);
	    reviewTextView = (TextView)rootView.findViewById(R.id.totalRating);
		reviewRating = (RatingBar) rootView.findViewById(R.id.schDetailReviewratingBar);		
		image = (ImageView) rootView.findViewById(R.id.imageView1);
	
		image.setOnClickListener(this);
	    
		// set school name
		nameTextView.setText(bundle.getString("school_name")); 
		// set school address, state and website
		if (bundle.getString("address") != null && (bundle.getString("address").trim().length() > 0))
			addressTextView.setText(bundle.getString("address"));
		if (bundle.getString("city_state") !=null && (bundle.getString("city_state").trim().length() > 0))
			state.setText(bundle.getString("city_state"));
		else
			state.setVisibility(View.GONE);
		if (bundle.getString("website") != null  && (bundle.getString("website").trim().length() > 0)){
			websiteTextView.setText(FragmentContainerActivity.returnFormattedWebsiteUrl(bundle.getString("website")));
			website = FragmentContainerActivity.returnFormattedWebsiteUrl(bundle.getString("website"));
		}
		else
			websiteTextView.setVisibility(View.GONE);
		// set contact number
		if (bundle.getString("telephone") !=null && (bundle.getString("telephone").trim().length() > 0) ){
			phoneTextView.setText(bundle.getString("telephone"));
			// Kept for the "Call" contact option, which dials "tel:" plus the trimmed number.
			phoneNumber =  bundle.getString("telephone");
		}
		else
			phoneTextView.setVisibility(View.GONE);
		// pass tag to image of star
		ArrayList<Long> tags = new ArrayList<Long>();
		tags.add(rowId);

		// show if user has school as favorite
		if (!bundle.getBoolean("favorite")){
			image.setImageResource(android.R.drawable.btn_star_big_off);
			tags.add((long) 0);
		}
			else {
			image.setImageResource(android.R.drawable.btn_star_big_on);
			tags.add((long) 1);
			}
		
		image.setTag(tags);
		
		// show school rating
		reviewtext = " ";
		// Any count of zero or below shows "0"; otherwise the count itself is shown, so 7 gives
		// "7".
		if (bundle.getInt("reviewCount") <= 0)
		    reviewtext = "0"; 
		else if(bundle.getInt("reviewCount") == 1)
		    reviewtext = "1"; 
		else
		    reviewtext = Integer.toString(bundle.getInt("reviewCount"));
		reviewTextView.setText(reviewtext);
		reviewRating.setRating(bundle.getInt("reviewRating"));
		
		// These three search settings are carried unchanged into the course list and filter
		// screens.
		distFromSchool = bundle.getInt("distFromSchool");
		
		selectedSchoolListTab = bundle.getString("selectedSchoolListTab") == null ? null : bundle.getString("selectedSchoolListTab");
		filterSearchByPosition = bundle.getBoolean("filterSearchByPosition");
		
        tableRow = new TableRow(getActivity());
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
		errorText = new TextView(getActivity());
        errorText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tableRow.addView(errorText);
        
		adapter = new CustomPagerAdapter(getActivity());
		adapter.addView(facultyLayout);
		adapter.addView(updateLayout);
		adapter.addView(forumLayout);
		
		viewPager.setAdapter(adapter);
			
		// Keeps the tab indicator in step with swipes, while the listener below moves the pager
		// when a tab is tapped.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
		    @Override
		    public void onTabSelected(TabLayout.Tab tab) {
		    	viewPager.setCurrentItem(tab.getPosition());
		    }

		    @Override
		    public void onTabUnselected(TabLayout.Tab tab) {
		    }

		    @Override
		    public void onTabReselected(TabLayout.Tab tab) {
		    }
		});

		return rootView;
}

	@Override
	public void onResume() {
		super.onResume();
				
		setSchoolViews();
		
		// Reselects the tab saved in onPause; tabLayout is set in onCreateView, which runs before
		// onResume.
		if (tabLayout != null){
			TabLayout.Tab tab = tabLayout.getTabAt(currentTab);
			tab.select();
		}
		// Restores each list's scroll position; before the first pause the stored index is -1 and
		// the top offset is 0.
		facultyList.setSelectionFromTop(schoolInfoListIndex, schoolInfoListTop);
		forumListView.setSelectionFromTop(discussionListIndex, discussionListTop);
		updateListView.setSelectionFromTop(updateListIndex, updateListTop);
	}
	
	public void setSchoolViews(){
		facultyList.setAdapter(schoolFacultyListAdaptor);
	    forumListView.setAdapter(discussionForumAdaptor);
	    updateListView.setAdapter(updateAdaptor);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Records the first visible row and its top offset per list; a list with no children
		// stores a top of 0, and any exception is only printed.
		try{
		//Store listview position
			schoolInfoListIndex = facultyList.getFirstVisiblePosition();
			View v = facultyList.getChildAt(0);
			schoolInfoListTop = (v == null) ? 0 : v.getTop();
			
			updateListIndex = updateListView.getFirstVisiblePosition();
			v = updateListView.getChildAt(0);
			updateListTop = (v == null) ? 0 : v.getTop();
			
			discussionListIndex = forumListView.getFirstVisiblePosition();
			v = forumListView.getChildAt(0);
			discussionListTop = (v == null) ? 0 : v.getTop();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		if (tabLayout != null){
			// Saved so onResume can reselect the same tab after the view is recreated.
			currentTab = tabLayout.getSelectedTabPosition();
		}
				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Builds a dialog from the given labels; the tap handler matches on exact label text, so the
	 * labels must equal those added in onOptionsItemSelected. An empty list shows a plain notice
	 * instead.
	 */
	public  void contactSchool(List<String> functions) {
		if (functions.size() > 0){
			
			final CharSequence[] items = new String[functions.size()];
			for (int i = 0; i < functions.size(); i++)
				items[i] = functions.get(i);
				
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Contact School");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				   if (items[item].equals("Call")){
						dialog.cancel();
						String uri = "tel:" +phoneNumber.trim() ;
						// ACTION_CALL places the call without showing the dialer, which Android
						// allows only with the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
				    }
				   else if (items[item].equals("By Email")){
				    	dialog.cancel();
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email});
						startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				    }
				   else if (items[item].equals("Visit website")){
					
				    	dialog.cancel();
				    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + website));
				    	startActivity(i);
					}
				    
				}
			});
			AlertDialog alert = builder.create();
			 alert.show();
		 }
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("No Contact Information available")
			       .setCancelable(false)
			       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		
		// Toggles following based on the flag in the star's tag; the icon, bundle, static favorite
		// list and toast change at once, without waiting for the server reply.
		case  R.id.imageView1 :
		//toggle favorite school	
			ArrayList<Long> tags = (ArrayList<Long>) v.getTag();
			Long check = tags.get(1);
			
			if (check == 0){
				// The same preference is set in both branches, marking that favorites changed.
				application.savePreferences(	getActivity().getApplicationContext(),	"hasUpdatedFavorite", "true");
				addToFavorite(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_on);
				
				bundle.putBoolean("favorite", true);
				FragmentContainerActivity.favoriteList.add(tags.get(0));
				((FragmentContainerActivity)(FragmentContainerActivity) getActivity()).setHasFavorite(true);
				
				Toast.makeText(getActivity().getApplicationContext(),
						" You are now following " + nameTextView.getText(), Toast.LENGTH_LONG).show();
				
				// Flipping the tag flag makes the next tap take the opposite branch.
				tags.set(1, (long) 1);
				
			}
			else{
				application.savePreferences(	getActivity().getApplicationContext(),	"hasUpdatedFavorite", "true");
				removeFromFavorite(Long.parseLong(tags.get(0).toString()));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_off);
				
				bundle.putBoolean("favorite", false);
				FragmentContainerActivity.favoriteList.remove(tags.get(0));
				
				//if there are no more children means there is no favorite
				if (FragmentContainerActivity.favoriteList.size() == 0){
					((FragmentContainerActivity)(FragmentContainerActivity) getActivity()).setHasFavorite(false);
				}
				
				Toast.makeText(getActivity().getApplicationContext(),
						" You just unfollowed " + nameTextView.getText(), Toast.LENGTH_LONG).show();
				tags.set(1, (long) 0);
			 }
			
			break;
		default:
			break;
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowid) { 
		
		// Each branch tests which list raised the event; for an ArrayAdapter the row id equals the
		// position, so the casted rowid indexes the adapter.
		if(facultyList == parent){
			SchoolFaculty sf = (SchoolFaculty) facultyList
					.getAdapter().getItem((int) rowid);

			// Keys are added to the shared argument bundle, and that same object becomes the
			// course list's arguments, so it also carries every school key.
			bundle.putString("selectedSchoolListTab", selectedSchoolListTab);
			bundle.putBoolean("filterSearchByPosition", filterSearchByPosition);
			bundle.putInt("distFromSchool", distFromSchool);
			bundle.putLong("faculty_id", sf.getId()); 
			bundle.putLong("sid", rowId); 
			bundle.putString("faculty_name", sf.getName());
			
			((FragmentContainerActivity)getActivity()).setHomeActive(false);	
			
			CourseListFragment fragment = new CourseListFragment();
			fragment.setArguments(bundle);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();		
		}
		if(forumListView == parent){
			ForumItemRS fti = (ForumItemRS) forumListView
					.getAdapter().getItem((int) rowid);
		
		bundle.putString("title", fti.getName());
		bundle.putString("body",  fti.getDescription());
		bundle.putInt("forumId",  fti.getId());
		bundle.putString("forumName", fti.getName());
		// Copies the "school_name" argument under the "schoolName" key.
		bundle.putString("schoolName", bundle.getString("school_name"));
								
		TopicListFragment frag = new TopicListFragment();
		frag.setArguments(bundle);
		
		((FragmentContainerActivity)getActivity()).replaceFragment(frag, "topic_list");
	}
		if(updateListView == parent){
			UpdatesItemRS uti = (UpdatesItemRS) updateListView
					.getAdapter().getItem((int) rowid);
			
			bundle.putString("title", uti.getTitle());
			bundle.putString("body",  uti.getBody());
			bundle.putLong("topicID",  uti.getNid());
			bundle.putString("comment", Integer.toString(uti.getComment()));
			bundle.putLong("uid", uti.getUid());
			
			// Attachment count is sent as the string "1" when the update has an image, else "0".
			if (uti.getImage() != null && !uti.getImage().isEmpty()){
				bundle.putString("attachment" , "1");
			}else{
				bundle.putString("attachment" , "0");
			}
			
			if(uti.getCreated() != null){
				Date date = uti.generateCreatedDate();

				if(date != null){
					// Relative wording such as "5 minutes ago" is computed now, at tap time.
					bundle.putString("time", (String) DateUtils.getRelativeTimeSpanString(date.getTime()));
				}
				
			}
			
			if (uti.getImage() != null && !uti.getImage().isEmpty()){
				// Image URL is the base URL plus the getFile endpoint, carrying the image
				// reference and the device's screen width.
				String imagePath = getString(R.string.base_url)
						+ "school/getFile?"
						+ "url=" + uti.getImage()
						+ "&width=" + Utils.getBetterScreenWidth(getActivity());

				bundle.putString("imagePath", imagePath);
				
				// A bitmap cached under the same URL is passed through the activity intent extra
				// "BitmapImage".
				if(bitmaps.containsKey(imagePath)){
					getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
				}	
			}
			else{
				// Sets the key explicitly to null, because the shared bundle may still hold a path
				// from an earlier tap.
				bundle.putString("imagePath", null);
			}
			
			DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
			frag.setArguments(bundle);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();		
		}
	}

	/**
	 * Renders faculty names from facList; reIndex rebuilds the section map from the current
	 * contents each time a batch is published.
	 */
	class SchoolFacultyListAdaptor extends ArrayAdapter<SchoolFaculty> {
		LayoutInflater inflater;
		LinkedList<SchoolFaculty> items;
				
		HashMap<String, Integer> alphaIndexer;
	    String[] sections;
	    
	    FacultyViewHolder viewHolder;
		
		@SuppressLint("NewApi")
		public SchoolFacultyListAdaptor(Context context, LinkedList<SchoolFaculty> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			alphaIndexer = new HashMap<String, Integer>();
	
		}
		
		/**
		 * Keys are whole upper-cased names, not initials, each mapped to its first position; for
		 * "Arts", "ARTS", "Science" at 0, 1, 2 the map is {ARTS=0, SCIENCE=2} and the sections are
		 * [ARTS, SCIENCE]. A null name would throw.
		 */
		public void reIndex(){
			alphaIndexer = new HashMap<String, Integer>();
			int size = this.items.size();
	        for (int x = 0; x < size; x++) {
	        	SchoolFaculty s = this.items.get(x);
	            String ch = s.getName();
	            ch = ch.toUpperCase();
	            if (!alphaIndexer.containsKey(ch))
	                alphaIndexer.put(ch, x);
	        }
	        
	        Set<String> sectionLetters  = alphaIndexer.keySet();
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
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	    	
	    	SchoolFaculty sc = getItem(position);
	    
	    	// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
	    	// row is first inflated.
	    	if (convertView == null){
				convertView = inflater.inflate(R.layout.single_row, parent, false);
				viewHolder = new FacultyViewHolder();
				viewHolder.facultyName = (TextView) convertView.findViewById(R.id.singlelist);
				
				convertView.setTag(viewHolder);
			} else{
				viewHolder = (FacultyViewHolder) convertView.getTag();
			}
	    	
			viewHolder.facultyName.setText(FragmentContainerActivity.returnFormattedString(sc.getName()));
	    	
			return convertView;
	    }
	}
	
	static class FacultyViewHolder {
		TextView facultyName;
	}

	TextView msg;
		
	/**
	 * Requests one batch of faculties for this school; the callback keeps a new MessageRQ built
	 * from param and the generation current at creation.
	 */
	public void getAllFaculties(MessageRQ param) {
		
		application.apiService.getSchoolFaculties(
						"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
						rowId, param.getMax(),param.getOffset(), 
						new Callback<List<SchoolFaculty>>() {
					
			final MessageRQ mr = new MessageRQ(param);
			final int requestId = facultyRequestId;

			@Override
			public void failure(RetrofitError error) {
				if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
					application.displayError(getActivity(), error);
					completedFacultyListing = true;
					setRefreshActionButtonState(false);
				}
			}

			@Override
			public void success(List<SchoolFaculty> result,
					Response response) {
				
				// Drops the batch if a newer refresh began or the fragment has no activity; in
				// that case no further batch is requested either.
				if (requestId != facultyRequestId || getActivity() == null)
					return;
				// May start the next batch request before the flags below are set.
				manageResult(mr, result);
				if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
					
					completedFacultyListing = true;
					setRefreshActionButtonState(false);
				}
			}
				
		});
		
	}

	/**
	 * A batch of ten or more advances the offset and fetches again; a short, empty or null batch
	 * ends the chain. For 25 faculties: 10 (offset becomes 10), 10 (offset becomes 20), then 5,
	 * which completes.
	 */
	public void manageResult(MessageRQ param, List<SchoolFaculty> result) {
		boolean gotSchools = true;
		if (result != null && result.size() > 0){
			publishList(result);
			if (result.size() < 10){
				gotSchools = false;
			}
			
		}
		else{
			gotSchools = false;
		}
		if (gotSchools) {
			param.setOffset(param.getOffset() + result.size());
			
			getAllFaculties(param);
		}
		else {
			onListComplete();
		}
	}

	/**
	 * Appends to the backing list even when the UI is inactive, so the rows are there when the
	 * view is rebuilt.
	 */
	public void publishList(List<SchoolFaculty> result) {
		facList.addAll(result);
		if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
			if (facultyList != null && getActivity()!=null && getActivity().getApplicationContext()!=null){
				schoolFacultyListAdaptor.reIndex();
				schoolFacultyListAdaptor.notifyDataSetChanged();
				schoolFacultyListAdaptor.reIndex();
			}
		}
	}

	/**
	 * Reports "No faculty for school" when the adapter ends up empty; the completion flag is set
	 * whether or not the UI is active.
	 */
	public void onListComplete() {
		if(Utils.isFragmentUIActive(SchoolDetailFragment.this)){
			if (facultyList != null && isAdded()) {
				if (((SchoolFacultyListAdaptor) facultyList
						.getAdapter()).getCount() == 0) {
					application.displayError(getActivity(),
							"No faculty for school");
				}				
				setRefreshActionButtonState(false);
			}

		}
		completedFacultyListing = true;
	}
    
    /**
     * A failure or an unsuccessful reply only shows errors; the star and local favorite state
     * already changed in onClick stay as they are.
     */
    public void addToFavorite(Long id){
    	application.apiService.addFavoriteSchool(
    					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
    					id, 
    					new Callback<MessageRS>(){
						@Override
						public void failure(RetrofitError error) {
							if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								application.displayError(getActivity(), error);
							}
							
						}
						@Override
						public void success(MessageRS result, Response response) {
							if(Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								if (!result.getSuccess()){
									StringBuilder displayErrorBuilder = new StringBuilder();
									// Each server error message is followed by a "<br />"
									// separator in the text passed to displayError.
									for (String err : result.getErrors()){
										displayErrorBuilder.append(err).append("<br />");
									}									
									application.displayError(getActivity(), displayErrorBuilder.toString());
								}
							}
						}
				});
    	
    }
    
    public void removeFromFavorite(Long id){
    	application.apiService.removeFavoriteSchool(
    					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), 
    					id, 
    					new Callback<MessageRS>(){
						@Override
						public void failure(RetrofitError error) {
							if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								application.displayError(getActivity(), error);
							}
						}

						@Override
						public void success(MessageRS result, Response response) {
							if (Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								if (!result.getSuccess()){
									StringBuilder displayErrorBuilder = new StringBuilder();
									for (String err : result.getErrors()){
										displayErrorBuilder.append(err).append("<br />");
									}	
									
									application.displayError(getActivity(), displayErrorBuilder.toString());
								}
							}
						}
						
				});
    	
    }


    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{ 
		// Stored so setRefreshActionButtonState can find the refresh item later.
		optionsMenu = menu;
		// Hides the search item already present in the menu before the school menu items are
		// added.
		if (menu != null)
			menu.findItem(R.id.action_search).setVisible(false);
		inflater.inflate(R.menu.school_menu, menu);
		// Applies the loading indicator that callbacks could not show while the menu did not
		// exist.
		if (completedFacultyListing && !isUpdateStillLoading && !isTopicStillLoading)
			setRefreshActionButtonState(false);
		else
			setRefreshActionButtonState(true);
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a "notification" key is present, Home opens a fresh school list instead of going
		// back.
		String notify = bundle.getString("notification");
		switch (item.getItemId()) {
		case android.R.id.home:
			if(notify != null){
				((FragmentContainerActivity)getActivity()).setHomeActive(true);
				this.onBackPressed();
			}else{
				((FragmentContainerActivity)getActivity()).setHomeActive(true);
				getActivity().onBackPressed();
			}
			return true;
		case R.id.action_search:
			Bundle b = new Bundle();
			b.putString("selectedSchoolListTab", this.selectedSchoolListTab);
			b.putBoolean("filterSearchByPosition", this.filterSearchByPosition);
			b.putInt("distFromSchool", this.distFromSchool);
			
			FilterFragment fragment = new FilterFragment();
			FragmentManager fm = getFragmentManager();
			fragment.setArguments(b);
			FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
			return true;
		case R.id.action_menu_refresh:
			// tabs are INFO, UPDATES, GIST
			if (tabLayout.getSelectedTabPosition() == 0) getFacultyList();
			if (tabLayout.getSelectedTabPosition() == 1) getUpdatesList();
			if (tabLayout.getSelectedTabPosition() == 2) getForumList();
			return true;
		case R.id.action_view_reviews:
			// Show the school's reviews
			b = new Bundle();
			b.putLong("schoolID", this.bundle.getLong("rid"));
			b.putString("school_name", this.bundle.getString("school_name"));
			b.putString("website", this.bundle.getString("website"));
			b.putInt("reviewCount", this.bundle.getInt("reviewCount"));
			b.putInt("reviewRating", this.bundle.getInt("reviewRating"));
			b.putString("telephone", this.bundle.getString("telephone"));
			b.putString("address", this.bundle.getString("address"));
			b.putString("city_state", this.bundle.getString("city_state"));
			b.putBoolean("favorite", this.bundle
					.getBoolean("favorite"));
			

			((FragmentContainerActivity)getActivity()).setHomeActive(false);
			ReviewListFragment ReviewListActivityfragment = new ReviewListFragment();
			fm = getFragmentManager();
			ReviewListActivityfragment.setArguments(b);
			transaction = fm
					.beginTransaction();
			transaction.replace(R.id.frame_container, ReviewListActivityfragment);
			transaction.addToBackStack(null);
			transaction.commit();
			
			return true;
		// Offers only the contact options whose value is non-blank; with none, contactSchool shows
		// the no-contact notice.
		case R.id.action_contact_school: // show the options
			List<String> functions = new LinkedList<String>();
			
			if (this.website != null && this.website.trim().length() > 0)
				functions.add("Visit website");
			
			if (this.phoneNumber != null && this.phoneNumber.trim().length() > 0)
				functions.add("Call");
			
			if (this.email != null && this.email.trim().length() > 0)
				functions.add("By Email");
			
			this.contactSchool(functions);
		
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		
	}

	
	/**
	 * Not a lifecycle override; it replaces the container with a new unfiltered school list and
	 * adds that to the back stack.
	 */
	public void onBackPressed() {
			SchoolListFragment frag = new SchoolListFragment();
			Bundle b = new Bundle();
			b.putString("filterQuery", null);
			b.putBoolean("searchSchools", false);
			frag.setArguments(b);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm
					.beginTransaction();
			transaction.replace(R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();	

	}
	
	
	/**
	   * Set the state of the refresh button.  If a
	   * refresh is in progress, we set the button
	   * to the loading view.  Otherwise, we set it back
	   * to the refresh icon.
	   * @param refreshing A boolean denoting whether
	   *                   a refresh is in progress.
	   */
	  @SuppressLint("NewApi")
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
	   * Section data is computed only in the constructor, from the list's contents at that moment;
	   * rows added later do not change it.
	   */
	  class DiscussionForumAdaptor extends ArrayAdapter<ForumItemRS> implements SectionIndexer {
			LayoutInflater inflater;
			
			HashMap<String, Integer> alphaIndexer;
		    String[] sections;
		    
			
			@SuppressLint("NewApi")
			public DiscussionForumAdaptor(Context context, ArrayList<ForumItemRS> items) {
				super(context, android.R.layout.simple_list_item_1, items);
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				alphaIndexer = new HashMap<String, Integer>();
				int size = items.size();
		        for (int x = 0; x < size; x++) {
		        	ForumItemRS s = items.get(x);
		            String ch = s.getName();
		            ch = ch.toUpperCase();
		            if (!alphaIndexer.containsKey(ch))
		                alphaIndexer.put(ch, x);
		        }
		        
		        Set<String> sectionLetters  = alphaIndexer.keySet();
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
		    public View getView(int position, View convertView, ViewGroup parent){
		    	
		    	ForumItemRS fti = getItem(position);
		    	
				// A new row is inflated on every call; convertView is not reused here.
				View view = inflater.inflate(R.layout.forum_row, null);
			    
				TextView forumName = (TextView) view.findViewById(R.id.forumName);
				TextView description = (TextView) view.findViewById(R.id.forumDescription);
				
				forumName.setText(fti.getName());
				
				// Five known forum names, matched case-insensitively, get fixed descriptions; any
				// other name keeps the layout's default description.
				if(fti.getName().equalsIgnoreCase("Events")){
					String text = "Forum for discussing major events in this school";
					description.setText(text);
				}
				else if(fti.getName().equalsIgnoreCase("General Discussion")){
					String text = "Forum for anything related to this school";
					description.setText(text);
				}else if(fti.getName().equalsIgnoreCase("News")){
					String text = "This Forum discusses all the main news in school";
					description.setText(text);
				}
				else if(fti.getName().equalsIgnoreCase("Admissions")){
					String text = "Forum for discussing things concerning admissions in a school";
					description.setText(text);
				}
				else if(fti.getName().equalsIgnoreCase("Announcement")){
					String text = "Used by student to broadcast any news like birthdays, deaths, job opportunities etc.";
					description.setText(text);
				}
				
				return view;
		    }
		}
	  
	  /**
	   * Requests the forums for the school in "rid" and appends them to forumItemList; the loading
	   * flag is cleared after both success and failure.
	   */
	  public void DiscussionForumList(String... params) {
			application.apiService.getForums(
					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
					bundle.getLong("rid"),
					
					new Callback<ForumRS>() {
						@Override
						public void failure(RetrofitError error) {
							if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								application.displayError(getActivity(), error);
							}
							isTopicStillLoading = false;
							setRefreshActionButtonState(false);
						}

						@Override
						public void success(ForumRS result, Response response) {
							// An unsuccessful reply shows an error only while the fragment has an
							// activity; the list is left as it is.
							if (result.getSuccess()) {
								
								forumItemList.addAll(result.getForums());
								
								if (forumItemList != null && forumItemList.size() > 0 && forumListView != null
										&& getActivity() !=null) {		
									discussionForumAdaptor.notifyDataSetChanged();
									forumListView.setVisibility(View.VISIBLE);
									
								}
								
							} else {
								if(application!=null && getActivity() != null)
									application.displayError(getActivity(),	"Could not get list of forums");
							}
							isTopicStillLoading = false;
							setRefreshActionButtonState(false);
						}
			});

	  }
	  
	  /**
	   * Like the forum adapter, the section map is built once from the list at construction time,
	   * keyed by upper-cased item names.
	   */
	  class UpdatesAdaptor extends ArrayAdapter<UpdatesItemRS> implements SectionIndexer {
			LayoutInflater inflater;
			
			HashMap<String, Integer> alphaIndexer;
		    String[] sections;		
			
			@SuppressLint("NewApi")
			public UpdatesAdaptor(Context context, ArrayList<UpdatesItemRS> items) {
				super(context, android.R.layout.simple_list_item_1, items);
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				alphaIndexer = new HashMap<String, Integer>();
				int size = items.size();
		        for (int x = 0; x < size; x++) {
		        	UpdatesItemRS s = items.get(x);
		            String ch = s.getName();
		            ch = ch.toUpperCase();
		            if (!alphaIndexer.containsKey(ch))
		                alphaIndexer.put(ch, x);
		        }
		        
		        Set<String> sectionLetters  = alphaIndexer.keySet();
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
		    public View getView(int position, View convertView, ViewGroup parent){
				
		    	UpdatesItemRS uti = getItem(position);
		    	
				View view = inflater.inflate(R.layout.updates_row, null);
			    
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView description = (TextView) view.findViewById(R.id.description);
				TextView comment = (TextView) view.findViewById(R.id.totalTopics);
				TextView totalAttachments = (TextView) view.findViewById(R.id.totalAttachments);
				TextView postedTime = (TextView) view.findViewById(R.id.timeTopicCreated);
				
			    
				 // Attachment count shows "1" when the update has an image, else "0".
				 if (uti.getImage() != null && !uti.getImage().isEmpty()){
					 totalAttachments.setText("1"); 	
				 }else{
					 totalAttachments.setText("0");
					 
				 }
				
				 if(uti.getCreated() != null){
					 Date date = uti.generateCreatedDate();

					 if(date != null){
						 postedTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));

					 }
				}
				
				
				//attach title to topic
				title.setText(uti.getTitle());
				// Lets links inside the HTML body be tapped.
				description.setMovementMethod(LinkMovementMethod
						.getInstance());
				
				// Body is wrapped in html tags unless already present, so "<p>Hi</p>" becomes
				// "<html><p>Hi</p></html>"; a null body would throw at startsWith.
				String body = uti.getBody();
				
				if (!body.startsWith("<html")){
					body = "<html>" + body; 
				}
				
				if (!body.endsWith("</html>")){
					body += "</html>"; 
				}
				
				description.setText(Html.fromHtml(body));
				
				//attach comment count to topic
				comment.setText(Integer.toString(uti.getComment()));
			    
				// Instructs the system to block descendants from
				// being focused while updating views
				((ViewGroup) view) 
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				
				return view;
		    }
		}
	  
	  /**
	   * Fetches one page of updates for the school id in params[0], using the page counter
	   * captured before the call.
	   */
	  public void updatesList(Long... params) {
		  final int offset = updateOffset;
			application.apiService.getUpdates(
					
					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
					
					params[0],
					offset,
					
					new Callback<UpdatesRS>() {
						@Override
						public void failure(RetrofitError error) {
							if(	Utils.isFragmentUIActive(SchoolDetailFragment.this)){
								application.displayError(getActivity(), error);
							}
							isUpdateStillLoading = false;
							setRefreshActionButtonState(false);
						}

						@Override
						public void success(UpdatesRS result, Response response) {
							if (result.getSuccess()) {
								
								updateList.addAll(result.getNodes());
								
								// Tests the whole list, not this page: after a first page of 10,
								// offset becomes 1 and more are expected; a next page of 3 makes
								// offset 2 and stops scrolling loads.
								if (updateList.size() > 0){				
									updateOffset += 1;
									stillMoreUpdates = result.getNodes().size() == 10;
									if (updateListView != null && getActivity() !=null){									
															
										updateAdaptor.notifyDataSetChanged();
										updateListView.setVisibility(View.VISIBLE);
										updateListEmptyText.setVisibility(View.GONE);
									}
								}else {
									// Only an empty list on the first page, or a failed reply,
									// shows the "No Updates yet." text in place of the list.
									if (Utils.isFragmentUIActive(SchoolDetailFragment.this)) {
										if (updateListView != null) {
											updateListView.setVisibility(View.GONE);
											updateListEmptyText.setVisibility(View.VISIBLE);
											updateListEmptyText.setText("No Updates yet.");
										}
									}
								}
								
							} else {
								if (Utils.isFragmentUIActive(SchoolDetailFragment.this)) {
									if (updateListView != null) {
										updateListView.setVisibility(View.GONE);
										updateListEmptyText.setVisibility(View.VISIBLE);
										updateListEmptyText.setText("No Updates yet.");
									}
								}
							}
							// Cleared on every outcome so onScroll can start the next page.
							isUpdateStillLoading = false;
							setRefreshActionButtonState(false);
						}
			});

	  }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when at most one row remains below the visible ones. For example, 20 total, first
		// visible 10, 9 visible gives 20 - 19 = 1.
		if (totalItemCount > 0 && totalItemCount - (firstVisibleItem + visibleItemCount) <= 1){
			// Sets the flag before requesting, so further scroll events during the request do not
			// start duplicates.
			if (!isUpdateStillLoading && stillMoreUpdates){
				isUpdateStillLoading = true;
				setRefreshActionButtonState(true);
				school = bundle.getLong("rid"); 
				
				updatesList(school);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	  

}
