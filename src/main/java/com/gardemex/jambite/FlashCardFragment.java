/*
 * Runs a flash-card study screen: cards are shown one at a time, tapped to flip between word and
 * definition, swiped to move, and marked known or saved, while a progress bar and saved count are
 * kept up to date. Cards come either from the static saved-words list of
 * FlashCardSavedWordsListFragment or from a REST call through the application's RestClient, whose
 * callbacks fill wordList and set currentView. Because the instance is retained, onCreateView
 * rebuilds the visible panel from currentView, hasPayed and wordList rather than reloading. Seen
 * and saved states are packed into comma strings and handed to FlashcardService on pause, on back,
 * or after the last card. A local broadcast then clears those strings unless its message reports
 * that the saved-words upload failed.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gardemex.jambite.messaging.FlashCardRS;
import com.gardemex.jambite.messaging.FlashSubjectCardsRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SavedFlashCardRS;
import com.gardemex.jambite.service.FlashcardService;
import com.gardemex.jambite.utils.RequestObject;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the back callback so the hosting FragmentContainerActivity routes back presses to
 * onBackPressedCallback, which submits progress before leaving.
 */
public class FlashCardFragment extends Fragment implements IndexActivity.BackClickedCallbacks{

	private static final String TAG = "FlashCardFragment";
	/**
	 * A fling counts as a swipe only when its horizontal travel exceeds 100 pixels and its
	 * horizontal velocity exceeds 100 pixels per second.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	private Bundle bundle;
	private Menu optionsMenu;
	private BroadcastReceiver receiver;
	/**
	 * Panel states held in currentView; onCreateView and onCreateOptionsMenu read it to restore
	 * the matching panel and the loading spinner.
	 */
	public static final int CARD_LOADING_VIEW=0;
	public static final  int CARD_VIEW=1;
	public static final int ERROR_LOADING_VIEW=2;
	public static final int REPORT_VIEW=3;
	public static final int PAYMENT_VIEW=4;
	public static final int NO_VIEW=5;
	Button reloadButton;
    Button reloadWordButton;
	Button nextWordListButton;
	LinearLayout networkLayout;
	LinearLayout payLayout;
	LinearLayout reportLayout;
	GestureDetector tapGestureDetector;
	LinearLayout legend;
	ViewFlipper viewPager;
	TextView message1;
	TextView reportText;
	/**
	 * Position in wordList of the card on screen; swipeCard moves it by one, and the callers check
	 * the bounds first.
	 */
	private int currentQuestionIndex = 0;
	private TableLayout tableLayout;
	private TextView title;
	RestClient rs;
	/**
	 * Saved count used in saved-words mode; doKnowWord decrements it and doSaveWord increments it.
	 */
	private int sizeSaved ;
	/**
	 * Numerator of the progress text and bar; setWordView increments it the first time an unseen
	 * card is displayed.
	 */
	private int sizeSeen ;
	private Button loadSavedList;
	private Button loadHelp;
	private GestureDetector gestureDetector;
	ProgressBar loading;
	ProgressBar progressBar;
	TextView progressText;
	/**
	 * Denominator of the progress display, taken from the arguments or from the size of the loaded
	 * list.
	 */
	int actualWordListSize=0;
	/**
	 * Comma-separated upload fields built by areThereWordsAvailableForSubmiting, read by
	 * sendCardStatus and emptied by clearSubmitParameters.
	 */
	String words="";
	String status="";
	String seen="";
	int submitIndex=0;
	Long card=null;
	int savecount=0;
	/**
	 * Cards in display order; currentQuestionIndex indexes into this list.
	 */
	public ArrayList<FlashSubjectCardsRS> wordList=new ArrayList<FlashSubjectCardsRS>();
	ArrayList<FlashSubjectCardsRS> savedWordList=new ArrayList<FlashSubjectCardsRS>();
	/**
	 * Ids collected for the pending upload; an empty list means nothing is sent.
	 */
	public ArrayList<Long> idToSsubmit=new ArrayList<Long>();
	Boolean finishLoading=false;
	Integer totalSaved=0;
	Integer totalLearnt=0;
	/**
	 * Starts from the "isFree" argument and is then overwritten by the subscribed flag of each
	 * word-list response.
	 */
	Boolean hasPayed=false;
	Boolean viewingSavedWords=false;
	Boolean loadNext=true;
	Long subject_id=null;
	Long examType=null;
	/**
	 * Words not yet seen when the fragment was created; at zero the report is shown at once, and
	 * neither pause nor back submits anything.
	 */
	int totalLeft=0;
	/**
	 * Batch and position reported with each upload; set from the server response and refreshed
	 * from the current card on every swipe.
	 */
	Long batch=null;
	Integer wordIndex=null;
	private boolean loadMore=true;
	/**
	 * Starts at 0, which is CARD_LOADING_VIEW.
	 */
	private int currentView=0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Application object doubles as the RestClient that owns apiService and displayError.
		rs = (RestClient)this.getActivity().getApplication();
		bundle=this.getArguments();
		hasPayed=bundle.getBoolean("isFree");
		viewingSavedWords=bundle.getBoolean("viewingSavedWords");
		// Listens for FlashcardService results; a null message also clears the pending submit
		// fields.
		receiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String messege=intent.getStringExtra("com.gardemex.jambite.FlascardService.MESSAGE");
				if(messege==null || !messege.equals("uploadSavedWordsScore failed"))
					clearSubmitParameters();
			}
			
		};
		
		// Saved-words mode copies the shared static list and treats every saved word as still to
		// review, so totalLeft equals totalSaved and no network call is made.
		if(viewingSavedWords)
		{
			sizeSaved = FlashCardSavedWordsListFragment.wordList.size();
			wordList.addAll(FlashCardSavedWordsListFragment.wordList);
			actualWordListSize=FlashCardSavedWordsListFragment.wordList.size();
			totalSaved=sizeSaved;
			sizeSeen=0;
			totalLeft=totalSaved;
			currentView=CARD_VIEW;
		}
		else
		{
			// Counts arrive as longs and are narrowed to int. For totalWords 30 and totalSeen 12,
			// totalLeft is 18 and the list is fetched; when every word has been seen, no fetch
			// happens and onCreateView shows the report.
			sizeSaved = (int)bundle.getLong("totalSaved");
			sizeSeen = (int)bundle.getLong("totalSeen");
			actualWordListSize = (int)bundle.getLong("totalWords");
			card=bundle.getLong("id");
			totalSaved=bundle.getInt("totalSavedWords");
			totalLearnt=bundle.getInt("totalLearntWords");
			subject_id = bundle.getLong("subject_id");
			examType = bundle.getLong("examTypeId");
			totalLeft=actualWordListSize-sizeSeen;
			if(totalLeft>0)
				loadWordList();
		}
		// Keeps wordList, currentView and the counters across configuration changes, so
		// onCreateView can redraw without a new request.
		this.setRetainInstance(true);
		((FragmentContainerActivity)this.getActivity()).setBackClickedCallback(this);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// The receiver is registered only between onStart and onStop, so results that arrive while
		// stopped do not clear the submit fields.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		    receiver, new IntentFilter("com.gardemex.jambite.FlascardService.REQUEST_PROCESSED"));
	}
	@Override
	public void onStop()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onStop();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Pushes the statuses of the cards seen so far whenever the fragment pauses, unless no
		// words were left at creation.
		if(totalLeft>0)
			doStartToSubmitWordStatus();
	}
	
	/**
	 * Turns taps into card flips and horizontal flings into moves between cards.
	 */
	class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
		   
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		    float velocityY) {
		  float diffX = e2.getX() - e1.getX();
		    if (Math.abs(diffX) > SWIPE_THRESHOLD
		        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
		      // A right swipe (positive diffX) goes back one card; on the first card it only shows
		      // a toast.
		      if (diffX > 0) {
		    	  if(currentQuestionIndex>0)
		    	  {
		    		  swipeCard(false);
		    	  } else {
						Toast.makeText(getActivity(),
								getString(R.string.first_card_swip_message),
								Toast.LENGTH_SHORT).show();
					}
		      }
		      else {
		    	 
		    	  // A left swipe advances, and a card still at status "None" is first marked
		    	  // known, so skipping past a card counts as knowing it. On the last card it
		    	  // submits and shows the report instead, and does not mark that card.
		    	  if(currentQuestionIndex<wordList.size()-1)
		    	  {
		    		  if(wordList.get(currentQuestionIndex).getStatus().equalsIgnoreCase("None"))
		    		  {
		    			  doKnowWord(wordList.get(currentQuestionIndex));
		    		  }
		    		  swipeCard(true);
		    	  }
		    	  else
		    	  {
		    		  doStartToSubmitWordStatus();
		    		  setReport();
		    	  }
		      } 
		    }
		    // SimpleOnGestureListener returns false here, so the fling result does not consume the
		    // event.
		    return super.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The inner flipper's tag records whether the definition side is showing; it is
			// toggled before the flip so that swipeCard can later tell whether to flip the card
			// back.
			View viewAnimator = viewPager.getCurrentView();
			FlashSubjectCardsRS tag = (FlashSubjectCardsRS)viewAnimator.getTag();
			ViewFlipper flipper = (ViewFlipper)viewAnimator.findViewById(R.id.viewFlipper);
			Boolean defin = (Boolean)flipper.getTag();
			flipper.setTag(defin?false:true);
			LinearLayout layout = (LinearLayout)viewAnimator.findViewById(R.id.button_view);
		 	ImageView view = (ImageView)viewAnimator.findViewById(R.id.knowStatus);
			AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT,60L);
			return super.onSingleTapUp(e);
		}
	}
	/**
	 * Delegates to loadAllWords, which clears the current list and panels before fetching.
	 */
	public void loadWordList() {
		loadAllWords();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs again for the retained instance after recreation, so every view field is rebound
		// here before any panel is shown.
		this.setHasOptionsMenu(true);
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);
		View rootView = inflater.inflate(R.layout.flash_card, container, false);
		viewPager=(ViewFlipper)rootView.findViewById(R.id.viewpager);
		title=(TextView)rootView.findViewById(R.id.title);
		legend=(LinearLayout)rootView.findViewById(R.id.LinearLayout1);
		progressText=(TextView)rootView.findViewById(R.id.progressText);
		progressBar=(ProgressBar)rootView.findViewById(R.id.progressBar);
		tableLayout=(TableLayout)rootView.findViewById(R.id.tableLayout);
		reportLayout=(LinearLayout)rootView.findViewById(R.id.reportLayout);
		networkLayout=(LinearLayout)rootView.findViewById(R.id.networkLayout);
		payLayout=(LinearLayout)rootView.findViewById(R.id.payLayout);
		loading=(ProgressBar)rootView.findViewById(R.id.loading);
		nextWordListButton=(Button)rootView.findViewById(R.id.nextWordList);
		nextWordListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Stores the latest counts in the shared argument bundle and sets the request
            	// object before popping back.
            	bundle.putInt("totalSavedWords",totalSaved);	
            	bundle.putInt("totalLearntWords",totalLearnt);
            	setFlashCardRequestObject();
            	getFragmentManager().popBackStack();
            }
        });
		reloadButton=(Button)rootView.findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadWordList();
            }
        });
		loadSavedList=(Button)rootView.findViewById(R.id.loadSavedList);
		// Provisional label from the arguments; generateStatus at the end of onCreateView
		// overwrites it with "Saved " and the current totalSaved.
		loadSavedList.setText("Saved"+Integer.toString(bundle.getInt("totalSavedWords")));
		loadSavedList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlashCardSavedWordsListFragment frag=new FlashCardSavedWordsListFragment();
            	frag.setArguments(bundle);
            	((FragmentContainerActivity)getActivity()).replaceFragment(frag);
            }
        });
		
		loadHelp=(Button)rootView.findViewById(R.id.loadHelp);
		loadHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadHelpPage();
            }
        });
		reloadWordButton=(Button)rootView.findViewById(R.id.reloadList);
		reloadWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Leaves saved-words mode, then clears the list and calls the reload endpoint,
            	// which restarts the set from its first card.
            	viewingSavedWords=false;
            	clearAllWords();
            	reloadAllWords();
            }
        });
		reportText=(TextView)rootView.findViewById(R.id.reportText);
		payButton=(Button)rootView.findViewById(R.id.payButton);
		payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentFragment subscriptionFragment = new PaymentFragment();
                subscriptionFragment.setArguments(new Bundle());
                ((FragmentContainerActivity) getActivity()).replaceFragment(subscriptionFragment);
            }
        });
		title.setText(bundle.getString("name"));
		final CustomGestureDetector customGestureDetector = new CustomGestureDetector();
		tapGestureDetector = new GestureDetector(getActivity(), customGestureDetector);
		// Chooses the panel: report when nothing was left at creation, the pay panel when unpaid,
		// and otherwise the panel named by currentView.
		if(totalLeft==0)
		{
			setRefreshActionButtonState(false);
			setReport();
		}
		else
		{
			if(hasPayed)
			{
				if(currentView==REPORT_VIEW)
				{
					setRefreshActionButtonState(false);
					setReport();
				}
				else if(currentView==CARD_VIEW)
				{
				
					// A CARD_VIEW state with an empty list, for example after a response arrived
					// while the UI was inactive, falls back to the network error panel.
					if(wordList.size()>0)
					{
						setRefreshActionButtonState(false);
						buildCardViews();
						viewPager.setVisibility(View.VISIBLE);
					}
					else
					{
						setRefreshActionButtonState(false);
						networkLayout.setVisibility(View.VISIBLE);
					}
				}
				else if(currentView==CARD_LOADING_VIEW)
				{
					setRefreshActionButtonState(true);
				}
				else if(currentView==ERROR_LOADING_VIEW)
				{
					setRefreshActionButtonState(false);
					networkLayout.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				payLayout.setVisibility(View.VISIBLE);
			}
		}
		// Show the help page only the first time the card view is opened
		String isLoadCardViewForFirstTime=Utils.loadSavedPreferences(getActivity().getApplicationContext(), "isLoadCardViewForFirstTime");
		if(isLoadCardViewForFirstTime==null || isLoadCardViewForFirstTime.trim().isEmpty())
		{
			loadHelpPage();
			Utils.putStringInPreferences(getActivity().getApplicationContext(), Long.toString(System.currentTimeMillis()), "isLoadCardViewForFirstTime");
		}
		// Must run after the views above are bound, because it writes to progressText, progressBar
		// and loadSavedList.
		generateStatus();
		return rootView;
	}

	/**
	 * Marks the report state, logs completion outside saved-words mode, and swaps the cards and
	 * legend for the report panel.
	 */
	public void setReport()
	{
		currentView=REPORT_VIEW;
		if(!viewingSavedWords)
		{
			Bundle bundle=new Bundle();
			bundle.putString("cardName", this.bundle.getString("name"));
			bundle.putInt("value", 1);
			FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());
			// Event names are lowercased with spaces and colons turned into underscores; a string
			// such as "Completed: Set" becomes "completed__set".
			String event = getString(R.string.answers_flashcards_completed_set).replaceAll(" ", "_").toLowerCase();
			event=event.replaceAll(":", "_").toLowerCase();
			mFirebaseAnalytics.logEvent(event,bundle);
		}
		viewPager.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);
		reportLayout.setVisibility(View.VISIBLE);
		if(viewingSavedWords)
		{
			// In saved-words mode the report shows its own message and hides the reload and
			// next-list buttons.
			reportText.setText(R.string.flash_card_savedwords_completion_message);
			reloadWordButton.setVisibility(View.GONE);
			nextWordListButton.setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the search and refresh items and shows the spinner only while the state is
		// CARD_LOADING_VIEW.
		optionsMenu=menu;
		inflater.inflate(R.menu.flash_card_menu, menu);
		if(menu!=null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
		if(currentView==CARD_LOADING_VIEW)
			setRefreshActionButtonState(true);
		else
			setRefreshActionButtonState(false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		// Refresh reloads only for a paid user who is looking at cards.
		case R.id.action_menu_refresh:
				if(hasPayed&&currentView==CARD_VIEW)
					loadWordList();
				break;
			
			default:
				result = super.onOptionsItemSelected(item);

		}

		return result;

	}
	
	/**
	 * Shows the usage guide in a WebView inside a dialog; links open in the same WebView because
	 * the client loads them itself and returns true.
	 */
	public void loadHelpPage()
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.how_to_use_flash_card));
		WebView wv=new WebView(getActivity());
		wv.loadUrl(getString(R.string.how_to_use_flash_card_file));
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		alert.setView(wv);
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.dismiss();
			}
		
		});
		alert.show();
	}
	public  void setRefreshActionButtonState(boolean refreshing) {
		    // The null check matters because loadAllWords calls this from onCreate, before
		    // onCreateView has bound the views.
		    if(loading!=null){
		        if (refreshing) {
		                loading.setVisibility(View.VISIBLE);
		        } else {
		            loading.setVisibility(View.GONE);
		        }
		    }
		}
	/**
	 * Draws seen/total and a truncated percentage: 12 of 30 gives 40.0 and so 40, while 7 of 30
	 * gives 23.33 and so 23. With a zero total and zero seen, the float result is NaN, which the
	 * cast turns into 0.
	 */
	public void generateStatus()
	{
		progressText.setText(Integer.toString(sizeSeen)+"/"+Integer.toString(actualWordListSize));
		float percentage=((float)sizeSeen/(float)actualWordListSize)*100;
		final int learntPercentage=(int)percentage;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(learntPercentage);
			}
		});
		// The saved-list button is enabled only when totalSaved is positive.
		if(totalSaved>0)
			loadSavedList.setEnabled(true);
		else
			loadSavedList.setEnabled(false);
		loadSavedList.setText("Saved "+Integer.toString(totalSaved));
		// Drop words that are now known from the shared saved-words list
		for(int i=0;i<wordList.size();i++)
		{
			FlashSubjectCardsRS word=wordList.get(i);
			if(word.getStatus().equalsIgnoreCase("know"))
			{
				int index=-1;
				for(int j=0;j<FlashCardSavedWordsListFragment.wordList.size();j++)
				{
					FlashSubjectCardsRS word2 =FlashCardSavedWordsListFragment.wordList.get(j);
					if(word2.getId().intValue()==word.getId().intValue())
					{
						index=j;
						break;
					}
				}
				if(index!=-1)
				FlashCardSavedWordsListFragment.wordList.remove(index);
			}
		}
	}
	/**
	 * Outside saved-words mode, counts the seen cards and the seen ones marked "Dontknow", then
	 * stores them with the card id in the static Utils.flashCardRequestObject. The local
	 * totalSaved here is separate from the field of that name.
	 */
	public void setFlashCardRequestObject() {
		if(!viewingSavedWords)
		{
			int totalSeen=0;
			int totalSaved=0;
			for(FlashSubjectCardsRS card:wordList){
				if(card.getSeen()){
					totalSeen++;
					if(card.getStatus().equalsIgnoreCase("Dontknow"))
						totalSaved++;
				}
			}
			Utils.flashCardRequestObject=new RequestObject();
			Utils.flashCardRequestObject.setTotalSeen(totalSeen);
			Utils.flashCardRequestObject.setId(bundle.getLong("id"));
			Utils.flashCardRequestObject.setTotalSaved(totalSaved);
			System.out.println(Utils.flashCardRequestObject.getTotalSeen());
		}
		else
		{
			System.out.println("in save");
		}
	}
	
	// Builds the comma-separated word ids, seen flags and statuses (1 = saved) to upload
	public boolean areThereWordsAvailableForSubmiting() {
		// Returns false when no ids were collected; the caller then skips sendCardStatus.
		boolean result=true;
		// Clearing first keeps repeated calls from appending to the strings of an earlier build.
		clearSubmitParameters();
		// Saved-words mode sends every card with seen 1; normal mode sends only cards already
		// seen. Matching ignores case, so "DontKnow" from doSaveWord is sent as status 1.
		if(viewingSavedWords)
		{
			for(FlashSubjectCardsRS card:wordList)
			{
				seen=seen+"1,";
				words=words+card.getId().toString()+",";
				idToSsubmit.add(card.getId());
				if(card.getStatus().equalsIgnoreCase("Dontknow"))
				{
					status=status+"1,";
				}
				else
				{
					status=status+"0,";
				}
			}
		}
		else{
			for(FlashSubjectCardsRS card:wordList)
			{
				
				if(card.getSeen())
				{
					seen=seen+"1,";
					words=words+card.getId().toString()+",";
					idToSsubmit.add(card.getId());
					if(card.getStatus().equalsIgnoreCase("Dontknow"))
					{
						status=status+"1,";
					}
					else
						status=status+"0,";
				}
			}
		}
		// The trailing comma is cut, and true returned, only when at least one id was collected.
		// For ids 5 and 9 with 9 saved this gives words "5,9", seen "1,1" and status "0,1".
		if(idToSsubmit.size()>0)
		{
			status=status.substring(0, status.lastIndexOf(","));
			words=words.substring(0, words.lastIndexOf(","));
			seen=seen.substring(0, seen.lastIndexOf(","));
		}
		else
			result=false;
		return result;
	}
	/**
	 * Empties the upload fields; it runs before each build and when the service broadcast reports
	 * a processed request.
	 */
	public void clearSubmitParameters() {
		idToSsubmit.clear();
		words="";
		status="";
		seen="";
		savecount=0;
	}
	
	
	/**
	 * Hands the packed strings to FlashcardService. In saved-words mode the id, batch and
	 * wordIndex extras are sent as 0.
	 */
	public void sendCardStatus() {
		Intent intent=new Intent(getActivity(), FlashcardService.class);
		intent.putExtra("words", words);
		intent.putExtra("seen", seen);
		intent.putExtra("status", status);
		intent.putExtra("isSavedWords",viewingSavedWords);
		intent.putExtra("id",viewingSavedWords?0:bundle.getLong("id"));
		intent.putExtra("batch",!viewingSavedWords?batch:0);
		intent.putExtra("wordIndex",viewingSavedWords?0:wordIndex);
		getActivity().startService(intent);
	}
	
	 /**
	  * Builds a progress ring in a 60 by 60 shape: a grey full circle under an arc in the given
	  * color, starting at 90 degrees and sweeping score percent of 360. A score of 25 sweeps 90
	  * degrees. The color is also applied to the text.
	  */
	 public void setProgress( float score,TextView v,String color) {
		 
	     RectF rect = new RectF( 10, 10, 50, 50 );
	 	
	     Path path = new Path();
	     
	     path.addArc( rect, 90, (360*score)/100  );
	    
	     ShapeDrawable shape = new ShapeDrawable( new PathShape(path, 60, 60 ) );
	     shape.setIntrinsicHeight( 60 );
	     shape.setIntrinsicWidth( 60 );
	     shape.getPaint().setStrokeWidth( 3 );
	     shape.getPaint().setStyle( Paint.Style.STROKE );
	     
	     
	     RectF rectb = new RectF( 10, 10, 50, 50 );
	     Path pathb = new Path();
	     pathb.addArc( rectb, 90, 360  );
	    
	     ShapeDrawable shapeb = new ShapeDrawable( new PathShape(pathb, 60, 60 ) );
	     shapeb.setIntrinsicHeight( 60 );
	     shapeb.setIntrinsicWidth( 60 );
	     shapeb.getPaint().setStrokeWidth( 3 );
	     shapeb.getPaint().setStyle( Paint.Style.STROKE );
	     shapeb.getPaint().setColor(Color.parseColor("#dbdbdb"));
	     
	     shape.getPaint().setColor( Color.parseColor(color) );
	     
	   
	     v.setTextColor(Color.parseColor(color));
	     ShapeDrawable[] layers = {shapeb,shape};
	     LayerDrawable layer = new LayerDrawable( layers );
	     v.setBackgroundDrawable(layer);
	}
	 
	private Button payButton;
	/**
	 * Sends the card statuses only when at least one id was collected.
	 */
	public void doStartToSubmitWordStatus()
	{
		if(areThereWordsAvailableForSubmiting())
			sendCardStatus();
	}

	/**
	 * Adds two card layouts to the outer flipper. Cards are shown by alternating between these two
	 * views, since showNext and showPrevious wrap around and setWordView refills the current one.
	 */
	private void setCardViews() {
		for (int i = 0; i < 2; i++) {
		      LayoutInflater inflater = (LayoutInflater) getActivity()
		          .getBaseContext().getSystemService(
		              Context.LAYOUT_INFLATER_SERVICE);

		      View viewAnimator = inflater.inflate(R.layout.flash_card_view,
		          null);
		      viewPager.addView(viewAnimator);
		    }
	}
	/**
	 * Fills the visible card view with the word at currentQuestionIndex.
	 */
	private void setDisplayedView()
	{
		setWordView(wordList.get(currentQuestionIndex));
	}

	/**
	 * Card views must exist before setDisplayedView, which draws into getCurrentView. Progress is
	 * drawn before the first card is counted as seen, so that count appears only on the next
	 * generateStatus.
	 */
	private void buildCardViews() {
		setCardViews();
		
		generateStatus();
		setDisplayedView();
		
		legend.setVisibility(View.VISIBLE);
	}
	private void setWordView(final FlashSubjectCardsRS item) {
		LayoutInflater systemService = (LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewAnimator = viewPager.getCurrentView();
		viewAnimator.setTag(item);
		ViewFlipper flipper = (ViewFlipper)viewAnimator.findViewById(R.id.viewFlipper);
		
		// A false tag means the word side is showing; reused views are reset here.
		flipper.setTag(false);
		
		ScrollView scroll = (ScrollView)viewAnimator.findViewById(R.id.textDefScroll);
		TextView view1 = (TextView)viewAnimator.findViewById(R.id.pageIndex);
		TextView frontView = (TextView)viewAnimator.findViewById(R.id.wordText);
		frontView.setText(item.getWord());
		TextView backView = (TextView)viewAnimator.findViewById(R.id.textDef);
		Button dontKnowText=(Button)viewAnimator.findViewById(R.id.dontKnowText);
		if(viewingSavedWords)dontKnowText.setText(getString(R.string.i_know_word_now));
		final LinearLayout button_view=(LinearLayout)viewAnimator.findViewById(R.id.button_view);
		
		final ImageView status=(ImageView)viewAnimator.findViewById(R.id.knowStatus);
		final LinearLayout button_save_view=(LinearLayout)viewAnimator.findViewById(R.id.buttonSaveView);
		// Hidden first so that setButtonStatus is the only place that can show it.
		button_save_view.setVisibility(View.GONE);
		
		setButtonStatus(item, status, button_view, button_save_view);
		// Counts the first display of each unseen card, capped at the list size. At 29 of 30 it
		// counts one more and then stops.
		if(!item.getSeen()&&sizeSeen<actualWordListSize)
		{
			sizeSeen++;
			savecount++;
			Bundle bundle=new Bundle();
			bundle.putString("cardName", this.bundle.getString("name"));
			bundle.putInt("value", 1);
			FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());
			String event = getString(R.string.answers_flashcards_seen_word);
			event = event.replaceAll(" ", "_").toLowerCase();
			event=event.replaceAll(":", "_").toLowerCase();
			mFirebaseAnalytics.logEvent(event,bundle);
		}
		// Marked after counting, so revisiting a card does not count it again.
		item.setSeen(true);
		
		// The definitions list takes precedence; each entry is followed by two breaks. With one or
		// more entries, the single definition field is not used.
		String html = item.getDefinition();	
		if(item.getDefinitions().size()>0){
			StringBuilder sb = new StringBuilder();
			for(String s : item.getDefinitions())
			{
				sb.append(s).append("<br/><br/>");
			}
			
			html = sb.toString();
		}
	

		// In saved-words mode the button marks the word known; otherwise it saves the word. Either
		// way it advances, or on the last card submits and shows the report.
		dontKnowText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(viewingSavedWords)
				{
					doKnowWord(item);
					if(currentQuestionIndex<wordList.size()-1)
						swipeCard(true);
					else
					{
					  doStartToSubmitWordStatus();
					  setReport();
					}
				}
				else
				{
					doSaveWord(status,item, button_view);
					
					if(currentQuestionIndex<wordList.size()-1)
						swipeCard(true);
					else
					{
						doStartToSubmitWordStatus();
						setReport();
					}
				}
			}
		});
		// Html.fromHtml renders the inserted break tags as line breaks.
		backView.setText(Html.fromHtml(html));
		// Returns the detector's result, so a touch the detector does not consume still reaches
		// the ScrollView for scrolling.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 return tapGestureDetector.onTouchEvent(event);
			}
		});
		// The flipper consumes every touch, so taps and flings on it always reach the detector.
		flipper.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				return true;
			}
		});
	
	}

	/**
	 * Sets status "Know" and logs the event. Only in saved-words mode does it move one word from
	 * the saved count to the learnt count.
	 */
	private void doKnowWord(FlashSubjectCardsRS item) {
		View viewAnimator = viewPager.getCurrentView();
		final ViewFlipper flipper = (ViewFlipper)viewAnimator.findViewById(R.id.viewFlipper);
		
		final LinearLayout layout = (LinearLayout)viewAnimator.findViewById(R.id.button_view);
		final ImageView view = (ImageView)viewAnimator.findViewById(R.id.knowStatus);
		item.setStatus("Know");
		if(viewingSavedWords)
		{
			sizeSaved--;
			totalSaved--;
			totalLearnt++;

		}
		Bundle bundle=new Bundle();
		bundle.putString("cardName", this.bundle.getString("name"));
		bundle.putInt("value", 1);
		FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());
		String event = getString(R.string.answers_flashcards_learned_word).replaceAll(" ", "_").toLowerCase();
		event=event.replaceAll(":", "_").toLowerCase();
		mFirebaseAnalytics.logEvent(event,bundle);
	}
	
	/**
	 * Sets status "DontKnow" and increments both saved counters on every call.
	 */
	private void doSaveWord(ImageView status,FlashSubjectCardsRS item ,LinearLayout button_view) {
		
	    boolean result=item.getStatus().equalsIgnoreCase("Know");
		item.setStatus("DontKnow");
		sizeSaved++;
		totalSaved++;
	}

	/**
	 * Flips the card view that just left the screen back to its word side after one second, ready
	 * for its reuse.
	 */
	public void flipToWordView(final ViewFlipper vertical) {
		
		Handler h=new Handler();
	  	h.postDelayed(new Runnable() {
	  	    public void run() {
	  	    	AnimationFactory.flipTransition(vertical, AnimationFactory.FlipDirection.LEFT_RIGHT,60L);
	  	    	
	  	    }
	  	}, 1000);
			
	}

	/**
	 * Reads the outgoing card's flipper and definition flag before moving, sets the direction's
	 * animations, shifts the index, shows the other view and fills it. It then flips the old card
	 * back when needed, copies batch and index from the new card for uploads, and refreshes
	 * progress.
	 */
	public void swipeCard(boolean isNext) {
		View viewAnimator = viewPager.getCurrentView();
		
		ViewFlipper flipper = (ViewFlipper)viewAnimator.findViewById(R.id.viewFlipper);
		LinearLayout layout = (LinearLayout)viewAnimator.findViewById(R.id.button_view);
		ImageView view = (ImageView)viewAnimator.findViewById(R.id.knowStatus);
		// Marks the outgoing card seen so it is counted in the next upload.
		wordList.get(currentQuestionIndex).setSeen(true);
		Boolean isShowingDefinition = (Boolean)flipper.getTag();
		if(isNext)
	    {
	    	viewPager.setInAnimation(getActivity(), R.anim.left_in);
	    	viewPager.setOutAnimation(getActivity(),R.anim.left_out);
	      currentQuestionIndex++;
	      viewPager.showNext();
	      setDisplayedView();
	      if(isShowingDefinition)flipToWordView(flipper);
	    }
	    else
	    {
	    	viewPager.setInAnimation(getActivity(), R.anim.right_in);
	    	viewPager.setOutAnimation(getActivity(), R.anim.right_out);
	      currentQuestionIndex--;
	      viewPager.showPrevious();
	      setDisplayedView();
	      if(isShowingDefinition)flipToWordView(flipper);
	    }
		batch=wordList.get(currentQuestionIndex).getBatch();
		wordIndex=wordList.get(currentQuestionIndex).getIndex();
		viewAnimator = viewPager.getCurrentView();
		LinearLayout layout1 = (LinearLayout)viewAnimator.findViewById(R.id.button_view);
		((TextView)viewAnimator.findViewById(R.id.pageIndex)).setText("");
		ImageView view1 = (ImageView)viewAnimator.findViewById(R.id.knowStatus);
		generateStatus();
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	/**
	 * The status icon shows in saved-words mode or for any seen card. Buttons stay visible for
	 * "None"; in saved-words mode they show only for "Dontknow"; otherwise "Dontknow" swaps them
	 * for the save view, and any other status shows them again.
	 */
	private void setButtonStatus(FlashSubjectCardsRS item,
			final ImageView status, final LinearLayout button_view,
			final LinearLayout button_save_view) {
		if(viewingSavedWords)status.setVisibility(View.VISIBLE);else
		if(item.getSeen())
		{
			status.setVisibility(View.VISIBLE);
		}
		else
		{
			status.setVisibility(View.GONE);
		}
		if(item.getStatus().equalsIgnoreCase("None"))
		{
			button_view.setVisibility(View.VISIBLE);
		}
		else
		{
			if(viewingSavedWords)
			{
				if(item.getStatus().equalsIgnoreCase("Dontknow")){
					button_view.setVisibility(View.VISIBLE);
				}else button_view.setVisibility(View.GONE);
			}else
			if(item.getStatus().equalsIgnoreCase("Dontknow"))
			{
				button_view.setVisibility(View.GONE);
				button_save_view.setVisibility(View.VISIBLE);
			}
			else{
			button_view.setVisibility(View.VISIBLE);
			button_save_view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Clears the back callback while no view exists; onCreateView sets it again.
		super.onDestroyView();
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
	}
	@Override
	public void onBackPressedCallback() {
		bundle.putInt("totalSavedWords",totalSaved);	
		bundle.putInt("totalLearntWords",totalLearnt);
		setFlashCardRequestObject();
		if(totalLeft>0)
		doStartToSubmitWordStatus();
		((FragmentContainerActivity)getActivity()).goBack();
	}
	/**
	 * Empties the list and upload ids and returns to the first card; seen and savecount are left
	 * as they are.
	 */
	private void clearAllWords() {
		idToSsubmit.clear();
    	words="";
    	status="";
    	currentQuestionIndex = 0;
    	wordList.clear();
	}
	/**
	 * Null checks allow calls from onCreate, before the views exist. Removing all views drops the
	 * two card views, and buildCardViews adds fresh ones.
	 */
	private void resetViewsBeforeLoadingWords() {
		if(viewPager!=null){
			viewPager.removeAllViews();
			viewPager.refreshDrawableState();
			legend.setVisibility(View.GONE);
		}
		if(networkLayout!=null){
			networkLayout.setVisibility(View.GONE);
    		reportLayout.setVisibility(View.GONE);
    		payLayout.setVisibility(View.GONE);
    		viewPager.setVisibility(View.GONE);
    		loading.setVisibility(View.GONE);
		}
	}
	/**
	 * Enters the loading state and requests the card's words with a Basic header built from the
	 * stored credentials.
	 */
	private void loadAllWords() {
		clearAllWords();
		resetViewsBeforeLoadingWords();
		currentView=CARD_LOADING_VIEW;
		setRefreshActionButtonState(true);
		rs.apiService.getFlashSubjectWords("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),
				bundle.getLong("id"),null, new Callback<FlashCardRS>() {
			
	    	@Override
	    	public void failure(RetrofitError arg0) {
	    		currentView=ERROR_LOADING_VIEW;
	    		
	    		// The state is recorded even when the UI is inactive, so that onCreateView can
	    		// show the error panel later.
	    		if(Utils.isFragmentUIActive(FlashCardFragment.this))
		    	{
	    			setRefreshActionButtonState(false);
	        		networkLayout.setVisibility(View.VISIBLE);
		    	}
	    	}

			@Override
			public void success(FlashCardRS result, Response arg1) {
				finishLoading=true;
				// A null or empty response shows the error panel.
				if(result==null || result.getWords().size()==0){
					currentView=ERROR_LOADING_VIEW;
					setRefreshActionButtonState(false);
					if(Utils.isFragmentUIActive(FlashCardFragment.this))
						networkLayout.setVisibility(View.VISIBLE);
				}
				if(result!=null && result.getWords().size()>0){
					// A response is applied only to an empty list; otherwise NO_VIEW is set and an
					// error is shown.
					if(wordList.size()==0)
					{
						// When subscribed, each word is stamped with its position and the batch,
						// and the session resumes at the server's wordIndex. An index past the end
						// resets to 0, so 30 for 30 words starts at 0. The list is filled only
						// while the UI is active.
						if(result.getSubscribed())
						{
							currentView=CARD_VIEW;
							hasPayed=true;
							if(Utils.isFragmentUIActive(FlashCardFragment.this))
					    	{
								int index=0;
								for(FlashSubjectCardsRS item:result.getWords())
								{
									item.setIndex(index);
									item.setBatch(result.getBatch());
									index++;
								}
								wordList.addAll(result.getWords());
								wordIndex=result.getWordIndex();
								batch=result.getBatch();
								if(wordIndex>=result.getWords().size())
									wordIndex=0;
								currentQuestionIndex=wordIndex;
								buildCardViews();
								viewPager.setVisibility(View.VISIBLE);
								setRefreshActionButtonState(false);
								Bundle bundle=new Bundle();
								bundle.putString("cardName", FlashCardFragment.this.bundle.getString("name"));
								bundle.putInt("value", 1);
								FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());
								String event = getString(R.string.answers_flashcards_begin_set).replaceAll(" ", "_").toLowerCase();
								event=event.replaceAll(":", "_").toLowerCase();
								mFirebaseAnalytics.logEvent(event,bundle);
							}
						}
						else
						{
							// Without a subscription, the payment panel replaces the cards.
							hasPayed=false;
							currentView=PAYMENT_VIEW;
							setRefreshActionButtonState(false);
							payLayout.setVisibility(View.VISIBLE);
							
						}
					
					
					}
					
					else
					{
						currentView=NO_VIEW;
						if(Utils.isFragmentUIActive(FlashCardFragment.this))
				    	{
							rs.displayError(getActivity(), getString(R.string.flash_card_cannot_load_word_under_Card));
						}
						setRefreshActionButtonState(false);
					}
						
				}
			}
	    });
	}
	/**
	 * Same flow as loadAllWords, but through the reload endpoint: every word is marked unseen and
	 * the session restarts at the first card.
	 */
	private void reloadAllWords() {
		clearAllWords();
		resetViewsBeforeLoadingWords();
		currentView=CARD_LOADING_VIEW;
		setRefreshActionButtonState(true);
		rs.apiService.reloadFlashSubjectWords("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),
				bundle.getLong("id"),null, new Callback<FlashCardRS>() {
					
	    	@Override
	    	public void failure(RetrofitError arg0) {
	    		currentView=ERROR_LOADING_VIEW;
	    		
	    		if(Utils.isFragmentUIActive(FlashCardFragment.this))
		    	{
	    			setRefreshActionButtonState(false);
	        		networkLayout.setVisibility(View.VISIBLE);
		    	}
	    	}

			@Override
			public void success(FlashCardRS result, Response arg1) {
				finishLoading=true;
				if(result==null || result.getWords().size()==0)
				{
					currentView=ERROR_LOADING_VIEW;
					setRefreshActionButtonState(false);
					if(Utils.isFragmentUIActive(FlashCardFragment.this))
						networkLayout.setVisibility(View.VISIBLE);
				}
				if(result!=null && result.getWords().size()>0)
				{
					if(wordList.size()==0)
					{
						if(result.getSubscribed())
						{
							currentView=CARD_VIEW;
							hasPayed=true;
							if(Utils.isFragmentUIActive(FlashCardFragment.this))
					    	{
								int index=0;
								for(FlashSubjectCardsRS item:result.getWords())
								{
									item.setIndex(index);
									item.setBatch(result.getBatch());
									item.setSeen(false);
									index++;
								}
								wordList.addAll(result.getWords());
								currentQuestionIndex=0;
								wordIndex=0;
								// sizeSeen starts at 0 and showing the first card counts it, so
								// totalLeft is the list size. 30 words leave 30.
								sizeSeen=0;
								actualWordListSize=result.getWords().size();
								totalLeft=actualWordListSize-sizeSeen;
								batch=result.getBatch();
								buildCardViews();
								viewPager.setVisibility(View.VISIBLE);
								setRefreshActionButtonState(false);
							}
					    }else
			    		{
			    			hasPayed=false;
			    			currentView=PAYMENT_VIEW;
			    			setRefreshActionButtonState(false);
			    			payLayout.setVisibility(View.VISIBLE);
			    		}
					}
					else
					{
						currentView=NO_VIEW;
						if(Utils.isFragmentUIActive(FlashCardFragment.this))
				    	{
							rs.displayError(getActivity(), "Cannot load words under this card.");
						}
						setRefreshActionButtonState(false);
					}
				}
			}
			
	    });
	}
	/**
	 * Fetches all saved words for the subject and exam type and shows them as cards, logging an
	 * event with the subject name.
	 */
	private void loadSavedWords()
	{
	
		clearAllWords();
		resetViewsBeforeLoadingWords();
		currentView=CARD_LOADING_VIEW;
		setRefreshActionButtonState(true);
		rs.apiService.getAllSavedFlashSubjectWords("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),
				subject_id,examType, new Callback<SavedFlashCardRS>() {

			
	    	@Override
	    	public void failure(RetrofitError arg0) {
	    		currentView=ERROR_LOADING_VIEW;
	    		
	    		if(Utils.isFragmentUIActive(FlashCardFragment.this))
		    	{
	    			setRefreshActionButtonState(false);
	        		networkLayout.setVisibility(View.VISIBLE);
		    	}
	    	}
			@Override
			public void success(SavedFlashCardRS result, Response arg1) {
				finishLoading=true;
				if(result!=null && result.getWords().size()>0)
				{
							currentView=CARD_VIEW;
							sizeSaved = result.getWords().size();
							actualWordListSize=result.getWords().size();
							// Seen is set equal to the saved count, so progress reads full, for
							// example 8/8 and 100.
							sizeSeen=sizeSaved+0;
							hasPayed=true;
							if(Utils.isFragmentUIActive(FlashCardFragment.this))
					    	{
								wordList.addAll(result.getWords());
								viewPager.setVisibility(View.VISIBLE);
								buildCardViews();
								
								
						}
							Bundle bundle=new Bundle();
							bundle.putString("subjectName", FlashCardFragment.this.bundle.getString("name"));
							bundle.putInt("value", 1);
							FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());
							String event = getString(R.string.answers_flashcards_open_saved_words).replaceAll(" ", "_").toLowerCase();
							event=event.replaceAll(":", "_").toLowerCase();
							mFirebaseAnalytics.logEvent(event,bundle);
			}else{
				currentView=NO_VIEW;
				if(Utils.isFragmentUIActive(FlashCardFragment.this))
				{
					rs.displayError(getActivity(), "Could not load saved words.");
				}
			}
				// The spinner is hidden after both success branches.
				setRefreshActionButtonState(false);
		}
	    });
	}
	
	
	
}
