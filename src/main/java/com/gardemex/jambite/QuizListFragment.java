/*
 * Shows quiz subjects, each followed by its topics, loaded from a REST service, and sends a tap on
 * a topic's button to either a start screen or a payment screen. onCreate builds the adapter over
 * the shared subjects list and starts the request. The Retrofit callback flattens each subject and
 * its topics into that list and notifies the adapter. The completedSubjectByName flag and the
 * saved options menu together set the refresh item's spinner, so the menu may be created before or
 * after the response arrives. Scroll position is saved in onPause and restored in onResume.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.messaging.QuizRS;
import com.gardemex.jambite.messaging.QuizSubjectRS;
import com.gardemex.jambite.messaging.QuizTagRS;
import com.gardemex.jambite.messaging.QuizViewItem;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class QuizListFragment extends TopNavigationFragment  implements AdapterView.OnItemClickListener {

	private static final String TAG="QuizListActivity";

	
	//Location
	private LocationManager myManager;
	
	private static final String LAST_SELECTION_KEY = "LAST_SCHOOL_SELECTION";
	private static final String PREFS_NAME = "LAST_SCHOOL_SELECTION";
	private SharedPreferences settings;
	
		
	private CustomListView subjectListView;	
	/**
	 * Backing list shared with the adapter: the success callback only appends to it and the
	 * refresh action clears it. A subject header item comes first, followed by one item per topic
	 * of that subject.
	 */
	private ArrayList<QuizViewItem> subjects=new ArrayList<QuizViewItem>();
	private QuizListAdaptor subjectAdaptor;
	
	// saves the instance of the shared application object
	RestClient application;		
	private Bundle bundle;
	private TextView noItem;
	Menu optionsMenu;
	/**
	 * False while a request is running and set true on success or failure; onCreateOptionsMenu
	 * reads it to decide whether the refresh item shows a spinner.
	 */
	private boolean completedSubjectByName = false;
	private boolean noResultMessageShowing = false;	
    /**
     * First visible list position and its pixel offset, written in onPause and applied in
     * onResume; they stay at -1 and 0 until the first pause.
     */
    private int nameListIndex = -1, nameListTop = 0;
    
    TextView msg;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		msg=new  TextView(getActivity().getApplicationContext());	
		// The adapter is built here, before onCreateView, so the list view can attach it as soon
		// as the view exists.
		subjectAdaptor=new QuizListAdaptor(getActivity().getApplicationContext(), subjects, 0);		
		// The request starts only when Utils.isFragmentUIActive reports true; otherwise the list
		// stays empty until the user refreshes.
		if (Utils.isFragmentUIActive(this)) {
			requestForQuizes();
		}
	}
	
	/**
	 * Clears the completion flag and shows the spinner before fetching; the callback hides the
	 * spinner again.
	 */
	public void requestForQuizes() {
		completedSubjectByName = false;
		setRefreshActionButtonState(true);	
		getAllQuizes();
	}

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.quizes, container, false);

		subjectListView = (CustomListView) rootView.findViewById(R.id.listQuiz);
		// The header is added before setSubjectListViews attaches the adapter, because ListView on
		// older platform versions rejects addHeaderView after setAdapter.
		View headerView=inflater.inflate(R.layout.quiz_header, null, false);
		subjectListView.addHeaderView(headerView);		
		setSubjectListViews();
		// The empty-result message lives in the header, so it shows above any rows; the header
		// also takes list position 0.
		noItem=(TextView)headerView.findViewById(R.id.noItem);
		noItem.setVisibility(View.GONE);		
		subjectListView.setOnItemClickListener(this);	
		
		setHasOptionsMenu(true);
		return rootView;
	}

	public void onResume() {
		super.onResume();
		subjectAdaptor.notifyDataSetChanged();	
		setSubjectListViews();
		// Restores the scroll position recorded in onPause after re-attaching the adapter.
		subjectListView.setSelectionFromTop(nameListIndex, nameListTop);
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.subject_forum_list));
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		params.putInt(FirebaseAnalytics.Param.VALUE, 1);
		FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	

	@Override
	public void onPause() {
		super.onPause();
	

		try {
			// store the index and position of the list between screen transitions or fragments
			nameListIndex = subjectListView.getFirstVisiblePosition();
			// getChildAt(0) is the first visible row. Its top is negative when the row is partly
			// scrolled off, e.g. -20 means 20 pixels are hidden, and setSelectionFromTop replays
			// that offset.
			View v = subjectListView.getChildAt(0);
			nameListTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) { t.printStackTrace(); }

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		optionsMenu = menu;
		if (menu != null){			
				menu.findItem(R.id.action_search).setVisible(false);							
	    }
	  
		
		// If the response already arrived before the menu was built, the spinner is turned off;
		// otherwise it is shown.
		if (!completedSubjectByName){
			setRefreshActionButtonState(true);
		}else{
			setRefreshActionButtonState(false);
		}				
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		// app icon in action bar clicked; go home					
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action_menu_refresh:
			// Clearing first keeps the success callback, which only appends, from adding a second
			// copy of every subject.
			subjects.clear();
			setSubjectListViews();
			requestForQuizes();
			
			break;			
				
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	/**
	 * Swaps the refresh item's view for an indeterminate progress layout while refreshing and
	 * restores the icon with null. It does nothing before the menu exists, which is why
	 * onCreateOptionsMenu applies the state again.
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

	@Override
	public void onDestroy() {
    	super.onDestroy();
	}

	
	/**
	 * Renders two kinds of rows from one list: subject headers and topic rows with a pay or start
	 * button.
	 */
	class QuizListAdaptor extends ArrayAdapter<QuizViewItem> {
		private HashMap<String, Integer> alphaIndexer = null;
		private String[] sections = null;
		private LayoutInflater inflater = null;
		private int sortLevel = 0;
		
		public QuizListAdaptor(Context context, ArrayList<QuizViewItem> items, int sort) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sortLevel = sort;		
		}
		
		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final QuizViewItem sc = getItem(position);
			View rowView;
			// A header row shows only the upper-cased subject name; every other item gets a topic
			// row.
			if(sc.getIsSubject()){
			rowView = inflater.inflate(R.layout.quiz_subject_row, parent, false);
			TextView subjectName = (TextView)rowView.findViewById(R.id.subject);
			subjectName.setText(sc.getSubjectName().toUpperCase());
			}else{
			rowView = inflater.inflate(R.layout.quiz_row, parent, false);
			TextView tag = (TextView)rowView.findViewById(R.id.topicName);
			tag.setText(sc.getName());
			TextView total = (TextView)rowView.findViewById(R.id.total);
			// The count gets a fixed suffix, e.g. 40 becomes "40 Questions".
			total.setText(sc.getTotalQuestions().toString() +" Questions");
			Button button = (Button)rowView.findViewById(R.id.actionButton);			
				// A paid topic shows START with the start-quiz background; an unpaid one shows the
				// amount after "PAY N", e.g. 500 gives "PAY N500".
				if(sc.getHasPaid()==true){
				button.setText("START");
				button.setBackground( getResources().getDrawable(R.drawable.start_quiz_button));
				}else{
				button.setText("PAY N"+sc.getAmount());				
				}				
						
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// QuizPaymentFragment reads the subject, tag, plan and amount keys, so these
					// names must stay in step with it.
					Bundle b = new Bundle();
					b.putString("subject",sc.getSubjectName());
					b.putString("tag",sc.getName());					
					b.putString("id",sc.getId().toString());
					b.putString("total",sc.getTotalQuestions().toString());
					b.putString("amount",sc.getAmount().toString());
					b.putString("plan",sc.getPlan().toString());
					
					// Paid topics open the start screen and unpaid ones open the payment screen.
					// Both paths enable home on the container activity before replacing this
					// fragment.
					if(sc.getHasPaid()==true){						
					QuizStartFragment frag = new  QuizStartFragment();					
					frag.setArguments(b);
					FragmentContainerActivity act =	(FragmentContainerActivity)getActivity();
					act.setHomeActive(true);
					act.replaceFragment(frag);
					}else{						
					QuizPaymentFragment frag = new  QuizPaymentFragment();
					frag.setArguments(b);
					FragmentContainerActivity act =	(FragmentContainerActivity)getActivity();
					act.setHomeActive(true);
					act.replaceFragment(frag);
					}
					}
			});
			}
			return rowView;

			
		}
	}


	/**
	 * Tapping a row does nothing; navigation happens only through each row's button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		
		
	}

	
	public void setSubjectListViews(){			
		subjectListView.setAdapter(subjectAdaptor);
	}
	
	public void getAllQuizes(){
		if(noItem!=null){
			noItem.setVisibility(View.GONE);
		}
		
		
		if (Utils.isFragmentUIActive(this)) {
			// The Authorization header is "Basic " followed by the credentials stored by Utils.
			application.apiService.getQuizes("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),					
					new Callback<QuizRS>() {
						@Override
						public void failure(RetrofitError error) {
							// Each callback checks again that the UI is active, because the
							// fragment may have gone away while the request was running.
							if (Utils.isFragmentUIActive(QuizListFragment.this)) {
								application.displayError(QuizListFragment.this.getActivity(), error);
								completedSubjectByName = true;
								setRefreshActionButtonState(false);
							}

						}

						@Override
						public void success(QuizRS s, Response response) {

							if (Utils.isFragmentUIActive(QuizListFragment.this)) {
								
								
									noItem.setVisibility(View.GONE);
								ArrayList<QuizSubjectRS> subjs = s.getQuizes();
								// For example, two subjects with three and two topics add seven
								// items: a header and then its topics for each subject. Each topic
								// item also carries its subject name for the button's bundle. An
								// empty response shows the no-item message instead.
								if(subjs.size()>0){
								for (QuizSubjectRS sub : subjs) {															
									QuizViewItem item = new QuizViewItem();
									item.setIsSubject(true);
									item.setSubjectName(sub.getSubjectName());
									subjects.add(item);
									for(QuizTagRS tg:sub.getData()){
										QuizViewItem it = new QuizViewItem();
										it.setSubjectName(sub.getSubjectName());
										it.setIsSubject(false);
										it.setName(tg.getName());		
										it.setTotalQuestions(tg.getTotalQuestions());
										it.setAmount(tg.getAmount());
										it.setPlan(tg.getPlan());
										subjects.add(it);
									}
								}
								}else{									
									noItem.setVisibility(View.VISIBLE);
								}
								subjectAdaptor.notifyDataSetChanged();
							
							completedSubjectByName = true;
							setRefreshActionButtonState(false);
							}
						}
					});
			
		}
		
	}
	
}
