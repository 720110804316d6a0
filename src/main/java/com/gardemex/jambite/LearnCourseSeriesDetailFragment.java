/*
 * Shows a course series: a header with title, description, optional image and cost, above a list
 * of the series' courses, plus an enroll button hidden while the subscription status is Active.
 * onCreate parses the series from the JSON "series" argument and builds the list adapter once;
 * setRetainInstance keeps both across configuration changes while the views are rebuilt. Tapping a
 * course saves its JSON in the local Course table for the current user, then opens
 * LearnCourseDetailFragment with a bundle of its details. The enroll button passes this fragment's
 * own arguments, extended with the series title, id and amount, to
 * EnrollCourseSeriesDetailFragment.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.domain.Course;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LearnCourseSeriesDetailFragment extends Fragment {
	private final static String TAG="TopicListFragment";
	private ListView listCourses;
	private LinearLayout relatedListHolder;
	private Button previewButton;
	
	private TextView courseQuiz;
	private TextView courseModule;
	private TextView courseDescription;
	private TextView courseAim;
	private ImageView courseImage;
	private Button enrollButton;
	LinearLayout courseImageHolder;
	
	private TextView courseCost;
	private TextView courseRequirement;
	private TextView timeRange;
	private ImageView tutorImage;
	private TextView courseTutor;
	private TextView noItem;
	private Spinner spinner;
	private ListView topicListView;
	private Menu optionsMenu;
	private Bundle bundle;
	private LearnCourseAdaptor coursesAdaptor;
	private CardView relatedHolder;
	ImageLoader imageLoader;
	private TextView courseTitle;
	RestClient rs;
	JambiteCourseSeriesItemRS coursesSeries;
	String cred;
	
	int replyOffset 							= 0;
	boolean stillMoreReplies 					= false;
	private List<JambiteCourseModuleItemRS> forumItemList 			= new ArrayList<JambiteCourseModuleItemRS>();
	Boolean isTopicStillLoading					= false;
	Boolean isCategoryStillLoading 				= false;
	public int index							= -1;
	private int top								= 0;
	private boolean canPreview					= false;
	private boolean isFree						= false;
	private TableRow table;
	private TextView subjectForum;
	private String status;
	
	private int forumId;
	private long rowId;
	private boolean isFollowing;

	Gson gson = new Gson();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient)this.getActivity().getApplication();
		bundle=this.getArguments();
		
		// The stored credentials serve as the user key when looking up and saving Course rows on
		// item click.
		cred=Utils.loadCredentials(this.getActivity().getApplicationContext());

		// With the instance retained, onCreate runs once, so the parsed series and the adapter
		// survive rotation and only onCreateView runs again.
		setRetainInstance(true);
		
		imageLoader=new ImageLoader(this.getActivity().getApplicationContext());
		
		Gson gson=new Gson();
		
		// The "series" argument must hold the series JSON; every later step reads from
		// coursesSeries.
		coursesSeries=gson.fromJson(bundle.getString("series"), JambiteCourseSeriesItemRS.class);

		// The adapter is given the series' course list itself, so status changes made in onResume
		// are on the same objects that get serialized when a row is tapped.
		coursesAdaptor = new LearnCourseAdaptor(getActivity().getApplicationContext(), coursesSeries.getCourses());
		
	}
	


	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)    {
		setHasOptionsMenu(true);          

		//instantiate the view
		View rootView = inflater.inflate(R.layout.learn_course_series_detail, container, false);
		View headerView=inflater.inflate(R.layout.learn_course_series_header, null,false);
		courseTitle=(TextView) headerView.findViewById(R.id.courseTitle);
		// The title is uppercased before being converted to HTML and rendered.
		courseTitle.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(coursesSeries.getTitle().toUpperCase())));
		
		
		courseDescription=(TextView) headerView.findViewById(R.id.description);
		courseDescription.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(coursesSeries.getDescription())));
		
		courseImageHolder=(LinearLayout) headerView.findViewById(R.id.courseImageHolder);
		courseImage=(ImageView) headerView.findViewById(R.id.courseImage);
		// Whether the image shows depends on the coursePicture argument, but the URL is built from
		// the series imageUrl appended to the base URL and photo path resources.
		if(bundle.getString("coursePicture")!=null){
			String picturePath = this.getString(R.string.base_url)+this.getString(R.string.course_photo)+ coursesSeries.getImageUrl();
			imageLoader.DisplayImage(picturePath, courseImage);
			courseImageHolder.setVisibility(View.VISIBLE);
		}else{
			courseImageHolder.setVisibility(View.GONE);
		}
		
		courseCost=(TextView) headerView.findViewById(R.id.cost);
		courseCost.setText("course cost : "+Integer.toString(coursesSeries.getAmount()));
		
		enrollButton=(Button) rootView.findViewById(R.id.enroll);
		enrollButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EnrollCourseSeriesDetailFragment frag=new EnrollCourseSeriesDetailFragment();
				// These keys are written into the fragment's own arguments bundle, so they stay
				// there after navigating away and returning.
				bundle.putString("courseTitle", coursesSeries.getTitle());
				bundle.putInt("course",coursesSeries.getId());
				bundle.putInt("amount",coursesSeries.getAmount());
				
				frag.setArguments(bundle);
				((FragmentContainerActivity)getActivity()).replaceFragment(frag);
			}
		});
		// subStatus must be present in the arguments; it is matched ignoring case, so "active"
		// also hides the button.
		if(bundle.getString("subStatus").equalsIgnoreCase("Active")){
			enrollButton.setVisibility(View.GONE);
			
		}else{
			enrollButton.setVisibility(View.VISIBLE);
		}
		listCourses=(ListView) rootView.findViewById(R.id.list);
		// The header is added before the adapter is set, so it takes list position 0 and course
		// rows start at 1.
		listCourses.addHeaderView(headerView);
		listCourses.setAdapter(coursesAdaptor);
		listCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking the header yields a null item, so this check lets only course rows
				// through.
				if(parent.getItemAtPosition(position)!=null){
					JambiteCourseItemRS fti=(JambiteCourseItemRS) parent.getItemAtPosition(position);
					//save in database first
					Course less=Course.find(fti.getId(), cred, rs.getDbHelper());
					
					
					String courseAsString=gson.toJson(fti);
					// A course not yet stored for this user is inserted with downloadedLesson
					// false; an existing row only gets its body replaced with the latest JSON.
					if(less==null){
						less=new Course();
						less.setServerId(fti.getId());
						less.setDownloadedLesson(false);
						less.setUser(cred);
						less.setCourseBody(courseAsString);
						Course.insert(less, rs.getDbHelper());
					}else{
						less.setCourseBody(courseAsString);
						Course.update(less, rs.getDbHelper());
					}
					
					Bundle b=new Bundle();
					b.putLong("courseId",fti.getId());
					b.putString("courseTitle", fti.getTitle());
					b.putString("courseTutor", fti.getTutor());
					b.putString("courseDescription", fti.getDescription());
					b.putString("courseTutorPicture", fti.getTutorPicture());
					b.putString("coursePicture", fti.getImageUrl());
					b.putInt("tutorUid", fti.getTutorUid());
					b.putString("rating", fti.getRatingOriginal());
					// Missing learning goals and requirements are stored as empty strings so the
					// detail screen always gets a string.
					b.putString("courseLearn", fti.getWhatWouldYouLearn()==null?"":fti.getWhatWouldYouLearn());
					b.putString("courseRequirement", fti.getRequirements()==null?"":fti.getRequirements());
					b.putInt("amount", fti.getAmount());
					b.putString("courseDuration", fti.getCourseDuration());
					b.putBoolean("following", fti.getFollowing());
					b.putBoolean("isFree", fti.getIsFree());
					b.putBoolean("isCanPreview", fti.isCanPreview());
					b.putString("subStatus",fti.getSubscriptionStatus());
					// The rate id goes in twice, as int planId and as string plan; the payment
					// screen later turns planId into a string itself.
					b.putInt("planId",fti.getRateId());
					b.putString("plan",Integer.toString(fti.getRateId()));
					b.putInt("course", fti.getId());
					ArrayList<String>courseTitles=new ArrayList<String>();
					ArrayList<Integer>courseIds=new ArrayList<Integer>();
					
					// Related courses are flattened into two parallel lists, so title i and id i
					// describe the same course.
					for(JambiteCourseItemRS f:fti.getRelatedCourses()){
						courseTitles.add(f.getTitle());
						courseIds.add(f.getId());
						
					}
					b.putIntegerArrayList("relatedCourseIds", courseIds);
					b.putStringArrayList("relatedCourseTitles", courseTitles);
					LearnCourseDetailFragment frag=new LearnCourseDetailFragment();
					// The detail fragment is added under the tag "course_detail", and the same
					// value is passed as its back target; disablePayment is set to "yes".
					b.putString("back_to_fragment", "course_detail");
					b.putString("disablePayment", "yes");
					frag.setArguments(b);
					((FragmentContainerActivity)getActivity()).replaceFragment(frag,"course_detail");
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The button is null until onCreateView has run, so the status check is skipped before the
		// first view exists.
		if(enrollButton!=null){
			// The status is checked again on every resume; when Active, every course in the series
			// is marked Active too, so tapping a course afterwards passes Active to the detail
			// screen.
			if(bundle.getString("subStatus").equalsIgnoreCase("Active")){
				enrollButton.setVisibility(View.GONE);
				for(JambiteCourseItemRS r:coursesSeries.getCourses()){
					r.setSubscriptionStatus("Active");
				}
				
			}else{
				enrollButton.setVisibility(View.VISIBLE);
				
			}
		}
	}
	
	public void onSaveInstanceState(Bundle saved_instance){
		super.onSaveInstanceState(saved_instance);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onDestroy()	{
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		
			
		this.optionsMenu=menu;
		inflater.inflate(R.menu.review_menu, optionsMenu);
		if(optionsMenu!=null){
			optionsMenu.findItem(R.id.action_search).setVisible(false);
			optionsMenu.findItem(R.id.action_add_review).setVisible(false);
			optionsMenu.findItem(R.id.action_add_topic).setVisible(false);
			optionsMenu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@SuppressLint("NewApi")
	class LearnCourseAdaptor extends ArrayAdapter<JambiteCourseItemRS> implements SectionIndexer{
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public LearnCourseAdaptor(Context context, ArrayList<JambiteCourseItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			JambiteCourseItemRS fti=this.getItem(position);
			// A new row is inflated on every call, so each row starts from the layout's default
			// visibility.
			View view=inflater.inflate(R.layout.learn_courses_row, null);
			TextView coursetitle=(TextView) view.findViewById(R.id.title);
			TextView corse_description=(TextView) view.findViewById(R.id.description);
			TextView rate=(TextView) view.findViewById(R.id.rate);
			TextView hasExams=(TextView) view.findViewById(R.id.hasExams);
			// The exams label is only switched on here; for courses without exams it keeps the
			// layout's default visibility.
			if(fti.isHasExams()){
				hasExams.setVisibility(View.VISIBLE);
				
			}
			coursetitle.setText(fti.getTitle());

			String body=Utils.returnHtmlVersionOfString(fti.getDescription());
			
			corse_description.setText(Html.fromHtml(body));
			// The rate field is always hidden in this list.
			rate.setVisibility(View.GONE);
			return view;
		}
	}
	
	
}
