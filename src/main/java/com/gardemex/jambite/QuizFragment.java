/*
 * Runs a timed multiple-choice quiz inside a WebView and hands the results to a summary screen.
 * onCreate loads the subject's questions from the database. setQuestion fills a shared HTML
 * template's [key] placeholders through buildQuestion and loads the page. The page's JavaScript
 * reports each picked option through the "Android" bridge, and WebAppInterface stores it in
 * answerMap keyed by question id. A Timer ticks every second to update the elapsed-time label.
 * Ending the test either saves, scores and replaces this fragment with QuizSummaryFragment, or
 * saves in the background and leaves; saveAnswers must run before scoring because it sets the
 * summary row id.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardemex.jambite.domain.Answer;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.Utils;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, IndexActivity.BackClickedCallbacks {

	private static final String TAG = "QuizFragment";
	
	
	private Bundle bundle;
	RestClient application;
	String cacheFolderPath;
	
	private TextView schoolNameTitle;
	private TextView subjectTitle;
	
	
	/**
	 * Exam id read from the arguments; it selects the questions and becomes the exam id of the
	 * saved summary.
	 */
	private Long subjectId ;

	private Button next;
	private Button previous;
	private WebView questionImage;
	/**
	 * Position in questions of the question on screen; it moves by one per Previous or Next click,
	 * between 0 and lastQuestionIndex.
	 */
	private int currentQuestionIndex = 0;
	private int lastQuestionIndex = 9;
	/**
	 * Maps question id to the option string sent by the page, such as "Option B". Unanswered
	 * questions have no entry, and a later pick for the same question overwrites the earlier one.
	 */
	HashMap<Long, String> answerMap = new HashMap<Long, String>();
	/**
	 * Rows of the form "number,picked letter,mark,correct letter,question id" added by
	 * generateAndDisplayScore and sent to the summary screen.
	 */
	ArrayList<String> resultsArray = new ArrayList<String>();
	private String comprehension;
	private Button comprehensionButton;
	private TextView instruction;
	
	private Integer totalCorrect = 0;
	
	/**
	 * A java.util.Timer cannot schedule again once cancelled, so every end path and onDestroy
	 * cancel it and set timerEnded.
	 */
	private Timer T = new Timer();
	/**
	 * Seconds elapsed, incremented once per tick on the UI thread; it feeds the clock text, the
	 * saved duration and the summary arguments.
	 */
	private int timerCounter = 0;
	private Boolean timerStarted = false;
	private Boolean timerEnded = false;
	private TimerTask task;
	private TextView testTime;
	
	private String questionList = "";
	private String answerList = "";
	
	private int totalMin = 5;
	private int totalQuestions = 10;
	/**
	 * Overwritten to 1 in onCreate and passed on unchanged to the summary screen.
	 */
	private int questionRate = 2;
	private TextView timer;
	
	/**
	 * Row id returned by TestSummary.addSummary in saveAnswers. generateAndDisplayScore unboxes it
	 * into the arguments, so it must be set first.
	 */
	private Long summary;
	String screenDensity = null;
	
	private Long quiz;
	boolean newQuestionLoaded = false;
	ScrollView sv;
	String type;
	
	public String optionAData;
	public String optionBData;
	public String optionCData;
	public String optionDData;
	public String optionEData;
	
	/**
	 * Reused for every question; setQuestion rewrites all of its keys before each page build, so
	 * no value from the previous question survives.
	 */
	HashMap<String, String> replacements = new HashMap<String, String>();
	/**
	 * Screen width in pixels minus 20, used as the max-width of the question image wrapper.
	 */
	int width = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		cacheFolderPath = new Fileutil().getDataFolderPath(getActivity());
		subjectId = Long.valueOf(bundle.getLong("subjectId"));
		
		try{
			quiz = Long.valueOf(bundle.getLong("quiz"));
		}catch(Exception e){
			quiz = null;
		}
		
		// Navigation indexes this list up to totalQuestions - 1, so the list must hold at least
		// totalQuestions entries.
		questions = Question.getQuestionsByExam( subjectId, application.getDbHelper());
		
		
		totalQuestions = bundle.getInt("totalQuestions");
		// With totalQuestions 10 the last index is 9, where Next turns into Finish.
		lastQuestionIndex = totalQuestions -1;
		
		questionRate= 1;
		width  = this.getScreenWidth();
		// Used by Finish, the submit menu item and onBackPressed. Yes stops the clock, saves on
		// the UI thread and then scores, in that order, because scoring reads the summary id that
		// saving sets. No, and the comprehension dialog's Close, do nothing.
		dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	T.cancel();
		        	timerEnded = true;
		        	timerStarted = false;
		        	saveAnswers();                      	
		        	generateAndDisplayScore();                         	
		        	
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	break;
		        }
		    }
		};
		
		
		// Used by the home button and the activity's back callback. Yes stops the clock, logs an
		// analytics event, saves on a background task and leaves without showing the summary
		// screen.
		endAndGoBackdialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked	
		        	T.cancel();
		        	timerEnded = true;
		        	timerStarted = false;
		        	
		        	//Send this event to Firebase
		        	Bundle bundle = new Bundle();
		        	FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		        	bundle.putInt("value", 1);
		        	// The event name is the resource text with spaces turned into underscores and
		        	// lowercased, so a text such as "Ended Quiz" becomes "ended_quiz".
		        	String eventName = getString(R.string.answers_quiz_ended_quiz).replaceAll(" ", "_").toLowerCase();
		        	
		        	analytics.logEvent(eventName, bundle);
		        	
		        	
		        	new SaveAnswersAsyncTask().execute("");
		        	((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
		        	// The callback is cleared on the line above so that this back press goes
		        	// through normal back handling instead of reopening the end-test dialog.
		        	getActivity().onBackPressed(); 
		            
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	break;
		        }
		    }			    
		};
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setHasOptionsMenu(true);
		((FragmentContainerActivity) getActivity()).setHomeActive(false);
		View rootView = inflater.inflate(R.layout.question, container, false);
		sv = (ScrollView) rootView.findViewById(R.id.scrollView1);
		
		
		CustomEvent questionsTimeEvent = new CustomEvent("Started Test");
		
		
		schoolNameTitle = (TextView) rootView.findViewById(R.id.testTitle1);
		subjectTitle = (TextView) rootView.findViewById(R.id.testTitle2);
		
		schoolNameTitle.setText(bundle.getString("subject"));
		subjectTitle.setText(bundle.getString("tag"));
		questionsTimeEvent.putCustomAttribute("testType", "quiz");
		questionsTimeEvent.putCustomAttribute("subject", bundle.getString("subject"));
		
		
		testTime = (TextView) rootView.findViewById(R.id.testTime);
		next = (Button) rootView.findViewById(R.id.btnNext);
		next.setOnClickListener(this);
		
		comprehensionButton = (Button) rootView.findViewById(R.id.buttonComprehension);
		comprehensionButton.setOnClickListener(this);
		
		instruction = (TextView) rootView.findViewById(R.id.textInstructions);
		
		
		previous = (Button) rootView.findViewById(R.id.btnpreviouss);
		previous.setOnClickListener(this);
		questionImage = (WebView) (rootView.findViewById(R.id.questionImage));
		setWebViewSettings(questionImage);
		// Each new question page resets the scroll position, so it starts at the top.
		questionImage.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished( WebView view, String url) {
				super.onPageFinished(view, url);
				sv.scrollTo(0, 0);
			}
		});
		
		timer = (TextView) rootView.findViewById(R.id.counter);
		setTimerText();
		
		setQuestion();
		setButtonStates();	
		
		//the timer logic
		if(questionImage != null && isAdded()){
			// TimerTask.run executes on the Timer's own thread, so all view updates and the
			// end-of-time check are posted to the UI thread.
			task = new TimerTask()
	        {
				@Override
				public void run() {	
					
					if(questionImage != null && isAdded()){
						getActivity().runOnUiThread(new Runnable(){
				            @Override
				            public void run(){					
								// The time limit applies only when type is "jamb": totalMin 5
								// gives 300 ticks, after which the answers are saved and scored.
								if(timerCounter >= totalMin * 60 && "jamb".equalsIgnoreCase(type)) {							
									T.cancel();
									timerEnded = true;
									timerStarted = false;

									application.displayError(getActivity(), "Your Test session is complete.");
																	
									saveAnswers();
	
									generateAndDisplayScore();											
								}	
								
								setTimerText();
								
								// The counter goes up after the label is drawn, so the first tick
								// shows 00:00:00.
								timerCounter++;
				            }
				        });
					}
				}
	        };	        
	        
		}	

		screenDensity = getScreenDensityMetrics();	
		

		// onCreateView can run again for the same fragment instance. Scheduling a TimerTask twice,
		// or on a cancelled Timer, throws IllegalStateException, so the task is scheduled only on
		// the first view creation.
		if(!timerStarted && !timerEnded){
			// First tick after 10 ms, then once every 1000 ms.
			T.scheduleAtFixedRate(task, 10l, 1000l);
		}
		timerStarted = true;
		return rootView;
	}


	/**
	 * Formats timerCounter as zero-padded hh:mm:ss. For example, 3725 seconds gives 1 hour, (3725
	 * % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as "01:02:05". Hours above 99
	 * print all their digits.
	 */
	private void setTimerText() {
		int hrelapsed = timerCounter / 3600;	
		int minElapsed = (timerCounter % 3600) / 60;
		int secRemaining = timerCounter % 60;
		String currentTimerText = "";
		
		if(hrelapsed < 10){
			currentTimerText = "0" + Integer.toString(hrelapsed);					
		}else{
			currentTimerText = Integer.toString(hrelapsed);
		}
		
		if(minElapsed < 10){
			currentTimerText += ":0" + Integer.toString(minElapsed);					
		}else{
			currentTimerText += ":" + Integer.toString(minElapsed);
		}
		
		if(secRemaining < 10){
			currentTimerText += ":0" + Integer.toString(secRemaining);					
		}else{
			currentTimerText += ":" + Integer.toString(secRemaining);
		}						
		
		timer.setText(currentTimerText);	
	}

	/**
	 * Writes one TestSummary row and then one Answer row per question linked to it through the
	 * returned id. Runs on the UI thread from dialogClickListener and the timer, or on a
	 * background thread from SaveAnswersAsyncTask.
	 */
	private void saveAnswers() {
		
		//Save completed exam to the test summary table				                    	
    	TestSummary ts = new TestSummary();
    	ts.setExamId(subjectId);
    	ts.setExamName(bundle.getString("subject"));
    	ts.setType("quiz");
    	ts.setSchool("");
    	ts.setYear("");
    	ts.setTimeOfExam(java.lang.System.currentTimeMillis());
    	ts.setTotalTimeExamLasted((long) (timerCounter * 1000));
    	ts.setTotalQuestions(totalQuestions);
    	
    	//Get score
    	int score = 0;
    	for (Iterator<Question> iter = questions.iterator(); iter.hasNext();) {
            Question q = iter.next();
            
            String ans = answerMap.get(q.getId());
            // Scoring compares the stored option string with the question's answer, ignoring case;
            // an unanswered question scores nothing.
            if(ans != null && ans.equalsIgnoreCase(q.getAnswer() )){
            	score++;            	
            }
    	}
    	ts.setScore(score);
    	
    	summary = TestSummary.addSummary(ts, application.getDbHelper());
    	
    	
    	//Go through the questions and insert each answer into the test answers table
    	Iterator<Question> iter = questions.iterator();
        while (iter.hasNext()) {
        	
            Question q = iter.next();	            
            
            Answer an = new Answer();
            an.setSummaryId(summary);
            String ans = answerMap.get(q.getId());
            // Unanswered questions are still written, with an empty answer, so every question gets
            // exactly one Answer row.
            if(ans == null){
            	ans = "";
            }
            an.setAnswer(ans);
            an.setQuestionId(q.getId());
            
            // The application context is read, since getActivity() can be null during the
            // background save after leaving. Any failure here stores "--".
            try{
            	String phone = Utils.loadSavedPreferences(application.getApplicationContext(), "phone");
            	if(phone == null){
            		phone = "--";
            	}
            	an.setUserPhone(phone);
            }catch(Exception e){
            	an.setUserPhone("--");
            }
            
            Answer.insertAnswer(an, application.getDbHelper());
        }
	}


	private void setWebViewSettings(WebView questionImage) {
		questionImage.setWebChromeClient(new WebChromeClient());
        questionImage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        questionImage.setScrollbarFadingEnabled(false); 
        
        questionImage.setBackgroundColor(0x00000000); 
 
        questionImage.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        questionImage.getSettings().setAppCacheMaxSize( 1024 * 1024 * 8 );
        questionImage.getSettings().setAppCachePath( getActivity().getApplicationContext().getCacheDir().getAbsolutePath() );
        questionImage.getSettings().setAllowFileAccess( true );
        questionImage.getSettings().setAppCacheEnabled( true );
        questionImage.getSettings().setJavaScriptEnabled( true );
	}
	
	
	ArrayList<Question> questions;

	DialogInterface.OnClickListener dialogClickListener;
	DialogInterface.OnClickListener endAndGoBackdialogClickListener;
	
	/**
	 * Required by AdapterView.OnItemClickListener; it does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	/**
	 * Recomputes the score separately from saveAnswers and builds the summary screen's arguments.
	 * For example, question 3 with id 42, answered "Option B" when the answer is "Option C", gives
	 * the row "3,B,x,C,42". Unanswered, it gives "3,,x,C,42" and adds "null" to the answer list.
	 */
	private void generateAndDisplayScore() {

    	final Fragment fragment;
    	
    	//Create the completed questions string and answers string
    	StringBuilder qb = new StringBuilder();
    	StringBuilder ab = new StringBuilder();
    	
    	totalCorrect = 0;	            					            					            	
    	int i =1;
    	Iterator<Question> iter = questions.iterator();
        while (iter.hasNext()) {
            Question q = iter.next();
            
            String resultRow = "";
            resultRow += Integer.toString(i) + ",";
            
            String vca = answerMap.get(q.getId());
            // Only the last character of the stored option string is kept, so "Option B" becomes
            // "B".
            resultRow += (vca == null ? "," : vca.substring(vca.length() - 1)+",");
            
            if(vca != null){	  

            	//Mark the answer as correct or wrong
            	if(q.getAnswer().equalsIgnoreCase(vca)){
            		totalCorrect+=1;	 
            		resultRow += "✓,";
            	}  
            	else{          		
            		resultRow += "x,";          		
            	}	            	
            }else{
            	vca = "null";
            	resultRow += "x,";
            }
            
            resultRow += q.getAnswer().substring(q.getAnswer().length() - 1) + "," + q.getId();

            resultsArray.add(resultRow);        	
            
            ab.append(vca).append(",");            
            qb.append(q.getId().toString()).append(",");
            i++;
    	}

        
        
        //Create comma separated answers and questions
        questionList = qb.substring(0, qb.length() - 1);        
        answerList = ab.substring(0, ab.length() -1);        	            	                
        
        //create fragment	
		fragment = new QuizSummaryFragment();
		
		//Set fragment arguments and replace current fragment	
    	Bundle b = new Bundle();
    	// totalCorrect is unboxed and widened to long here.
    	b.putLong("totalCorrect", totalCorrect);
    	b.putLong("subjectId", subjectId);
    	b.putInt("timerCounter", timerCounter);
    	b.putString("answers", answerList);
    	b.putString("questions", questionList);  
    	b.putInt("questionRate", questionRate);
    	// summary must already hold the id from saveAnswers, or unboxing it throws.
    	b.putLong("summaryId", summary);
    	if(quiz != null){
    		b.putLong("quiz", quiz);
    	}
    	b.putInt("totalQuestions", totalQuestions);
    	b.putString("subject", bundle.getString("subject"));
    	b.putString("tag", bundle.getString("tag"));
    	b.putString("post", "post");
    	
    	b.putStringArrayList("summary", resultsArray);    	
    	
    	// The from_course marker is forwarded only when this fragment received it.
    	if(bundle.getString("from_course") != null){
			b.putString("from_course", "from_course");
		}
    	((FragmentContainerActivity)getActivity()).setHomeActive(true);
		fragment.setArguments(b);
		((FragmentContainerActivity) getActivity()).replaceFragment(fragment);	
	}
	
	/**
	 * Maps the screen's density bucket to a resource-style name. 400 dpi is grouped with xhdpi and
	 * 560 dpi with xxhdpi, and any unlisted density returns null.
	 */
	public String getScreenDensityMetrics(){
	
		String screenDensity = null;

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch(metrics.densityDpi)
		{
		    case DisplayMetrics.DENSITY_LOW:
		            screenDensity = "ldpi";
		            break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		            screenDensity = "mdpi";
		            break;
		    case DisplayMetrics.DENSITY_HIGH:
		            screenDensity = "hdpi";
		            break;
		    case DisplayMetrics.DENSITY_TV:
		            screenDensity = "tvdpi";
		            break;
		    case DisplayMetrics.DENSITY_XHIGH:
		            screenDensity = "xhdpi";
		            break;
		    case DisplayMetrics.DENSITY_400:
		            screenDensity = "xhdpi";
		            break;
		    case DisplayMetrics.DENSITY_XXHIGH:
		            screenDensity = "xxhdpi";
		            break;
		    case DisplayMetrics.DENSITY_560:
		            screenDensity = "xxhdpi";
		            break;
		    case DisplayMetrics.DENSITY_XXXHIGH:
		            screenDensity = "xxxhdpi";
		            break;
		}
		
		return screenDensity;
	}
	
	/**
	 * Despite the local name, it returns the bucket's dpi number, such as 320 for xhdpi. Any
	 * unlisted density, including tvdpi, gets 480.
	 */
	public int getScreenSize(){
		int width = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		switch(metrics.densityDpi)
		{
		    case DisplayMetrics.DENSITY_LOW:
		            width = 120;
		            break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		            width = 160;
		            break;
		    case DisplayMetrics.DENSITY_HIGH:
		            width = 240;
		            break;
		    case DisplayMetrics.DENSITY_XHIGH:
		            width = 320;
		            break;
		    case DisplayMetrics.DENSITY_400:
		            width = 400;
		            break;
		    case DisplayMetrics.DENSITY_XXHIGH:
		            width = 480;
		            break;
		    case DisplayMetrics.DENSITY_560:
		            width = 560;
		            break;
		    case DisplayMetrics.DENSITY_XXXHIGH:
		            width = 640;
		            break;
		    default:
		    	width = 480;
		    	break;
		}
		return width;
	}
	
    /**
     * Full display width in pixels minus 20; a 1080-pixel-wide display gives 1060.
     */
    private int getScreenWidth() {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return point.x-20;
    }
    
	/**
	 * Clears the old page and re-registers the "Android" bridge before each load, then renders the
	 * question at currentQuestionIndex with any saved answer pre-checked.
	 */
	private void setQuestion() {
		questionImage.clearView();
		questionImage.reload();
		questionImage.addJavascriptInterface(new WebAppInterface(), "Android");
		questionImage.loadUrl("about:blank");
		 
		Question q = (Question) questions.get(currentQuestionIndex);
		// Shows progress as position over total, for example "3/10".
		testTime.setText( Integer.toString(currentQuestionIndex+1) + "/"+ Integer.toString(totalQuestions));
		
		
		//Comprehension
		if(q.getComprehension() != null){
			comprehensionButton.setVisibility(View.VISIBLE);
			comprehensionButton.setText("Read Passage");
			comprehension = q.getComprehension();
		}else{
			comprehensionButton.setVisibility(View.GONE);			
		}
		
		//Instruction
		if(q.getInstruction() != null){
			instruction.setVisibility(View.VISIBLE);
			instruction.setText(q.getInstruction());
		}else{
			instruction.setVisibility(View.GONE);
		}
				
		
		String questionData ;				
		

		// Without an image path the body is the question text alone. With one, the image markup
		// comes after the text, or stands alone when the text is null.
		if ((q.getImagePath() == null || q.getImagePath().isEmpty())){
			questionData = q.getQuestion();
		}else{			
			questionImage.setVisibility(View.VISIBLE);
						
			String original = getOriginal(q.getImagePath(), q.getImageSvg());
			original = "<div style=\"max-width: "+width+"px;\">" + original + "</div>";
			if(q.getQuestion() == null){
				questionData = original;
			}else{
				questionData = q.getQuestion() + "<br />" + original;
			}
		}
		
		questionData = questionData  + "</div>";
		
		
		// Reloads the answer already given, so returning to a question keeps its option checked.
		String answer = answerMap.get(q.getId());
		
		

		replacements.put("question", questionData);
		replacements.put("optionA", ( q.getAhasImage()  ? getActualOptionData(q.getAimagePath(), q.getAimageSvg()) : q.getOptionA() ));			
		replacements.put("optionB", ( q.getBhasImage() ? getActualOptionData(q.getBimagePath(), q.getBimageSvg()) : q.getOptionB()));			
		replacements.put("optionC",( q.getChasImage()  ? getActualOptionData(q.getCimagePath(), q.getCimageSvg()) : q.getOptionC()));			
		replacements.put("optionD", ( q.getDhasImage()  ? getActualOptionData(q.getDimagePath(), q.getDimageSvg()) : q.getOptionD()));			
		replacements.put("optionE", ( q.getEhasImage()  ? getActualOptionData(q.getEimagePath(), q.getEimageSvg()) : q.getOptionE()));			
		
		// These comparisons mean the page must report picks as "Option A" to "Option E"; any other
		// string is stored but checks no option.
		replacements.put("aChecked", answer != null &&  answer.equalsIgnoreCase("Option A") ? "checked" : "" );
		replacements.put("bChecked" ,answer != null &&  answer.equalsIgnoreCase("Option B") ? "checked" : "");
		replacements.put("cChecked",answer != null &&  answer.equalsIgnoreCase("Option C")  ? "checked" : "");
		replacements.put("dChecked" ,answer != null &&  answer.equalsIgnoreCase("Option D") ? "checked" : "");
		replacements.put("eChecked" ,answer != null &&  answer.equalsIgnoreCase("Option E") ? "checked" : "");
		
		replacements.put("aDisplay" , "visible");
		replacements.put("bDisplay" , "visible");
		replacements.put("cDisplay" , "visible");
		replacements.put("dDisplay" , "visible");
		// Options A to D are always shown. E is shown only when it has an image or non-empty text.
		replacements.put("eDisplay" , (q.getEhasImage() || (q.getOptionE() != null && !q.getOptionE().isEmpty()) ?  "visible" : "hidden"));
		
		
		String html = buildQuestion(replacements);
		questionImage.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);	
	}
	
	/**
	 * Replaces every [key] in the application's template with the value from replacements. The
	 * lazy pattern gives "[a] x [b]" two separate matches. A key with no value keeps its original
	 * text, so "[foo]" stays "[foo]". The template is loaded first if the application does not
	 * hold it yet.
	 */
	public String buildQuestion(HashMap<String, String> replacements) {
		Pattern pattern = Pattern.compile("\\[(.+?)\\]");
		
		if(application.getQuestionTemplate() == null)
			application.loadQuestionTemplate();
		
	    Matcher matcher = pattern.matcher(application.getQuestionTemplate());
	    
	    StringBuilder builder = new StringBuilder();
	    int i = 0;
	    while (matcher.find()) {
	        String replacement = replacements.get(matcher.group(1));
	        builder.append(application.getQuestionTemplate().substring(i, matcher.start()));
	        if (replacement == null)
	            builder.append(matcher.group(0));
	        else
	            builder.append(replacement);
	        i = matcher.end();
	    }
	    builder.append(application.getQuestionTemplate().substring(i, application.getQuestionTemplate().length()));
	    return builder.toString();
	}


	public String getActualOptionData(String imageURl,String svg ){
		String imageData;
		if(imageURl.endsWith(".svg") || imageURl.endsWith(".jpg") || imageURl.endsWith(".jpeg") || imageURl.endsWith(".png")){
			
			String url = getString(R.string.base_url) + "question/loadImage?image="+imageURl;
			
			String profilePic = "file://" + cacheFolderPath + ((cacheFolderPath.endsWith("/"))?"":"/" )+ imageURl ;
			
            imageData = "<img class=\"max\" src=\""+ profilePic+"\" alt=\"Loading...\" />";
            
		}else if(imageURl.endsWith(".base64")){			
			imageData = "<img class=\"max\" src=\"data:image/svg+xml;base64," + svg + "\" alt=\"Loading...\"/>";
		}else{
			imageData = "";
		}

		return imageData;
	}
	
	/**
	 * Same choice as getActualOptionData, used for the question's own image before setQuestion
	 * wraps it in the width-limited div.
	 */
	private String getOriginal(String imageURl,String svg ){
		String imageData;
		if(imageURl.endsWith(".svg") || imageURl.endsWith(".jpg") || imageURl.endsWith(".jpeg") || imageURl.endsWith(".png")){
			
			String url = getString(R.string.base_url) + "question/loadImage?image="+imageURl;
			
			String profilePic = "file://" + cacheFolderPath + ((cacheFolderPath.endsWith("/"))?"":"/") + imageURl ;
			
			imageData = "<img class=\"max\" src=\""+ profilePic+"\" alt=\"Loading...\" />";
		}else if(imageURl.endsWith(".base64")){			
			imageData = "<img class=\"max\" src=\"data:image/svg+xml;base64," + svg + "\" alt=\"Loading...\"/>";
		}else{
			imageData = "";
		}

		return imageData;
	}
	
	/**
	 * With a single question, index 0 is both first and last, so the button reads "Finish".
	 */
	private void setButtonStates() {
		if(currentQuestionIndex == 0){	
			previous.setEnabled(false);
			next.setText(currentQuestionIndex == lastQuestionIndex ? "Finish" : "Next");
		}else{
			previous.setEnabled(true);
			
			if(currentQuestionIndex == lastQuestionIndex){	
				next.setText("Finish");
			}else{
				next.setText("Next");
			}
		}		
	}

	/**
	 * Returns the pixel-per-dp multiplier relative to mdpi, for example 1.5 for hdpi; any unlisted
	 * density keeps 1.0.
	 */
	public double getScreenDensityScaling() {
		double scaling = 1.0d;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch(metrics.densityDpi)
		{
		    case DisplayMetrics.DENSITY_LOW:
		            scaling = 0.75d;
		            break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		            scaling = 1.0d;
		            break;
		    case DisplayMetrics.DENSITY_HIGH:
		            scaling = 1.5d;
		            break;
		    case DisplayMetrics.DENSITY_TV:
		            scaling = 1.8d;
		            break;
		    case DisplayMetrics.DENSITY_XHIGH:
		    		scaling = 2.0d;
		            break;
		    case DisplayMetrics.DENSITY_400:
		    		scaling = 2.0d;
		            break;
		   case DisplayMetrics.DENSITY_XXHIGH:
		    		scaling = 3.0d;
		            break;
		    case DisplayMetrics.DENSITY_560:
		            scaling = 3.0d;
		            break;
		   case DisplayMetrics.DENSITY_XXXHIGH:
		    		scaling = 4.0d;
		            break;
		}
		return scaling;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the activity's search and refresh items while the test runs, then adds this
		// screen's submit item.
		if(menu != null) {
			
			MenuItem actionSearch =  menu.findItem(R.id.action_search);
			actionSearch.setVisible(false);
			MenuItem actionRefresh = menu.findItem(R.id.action_menu_refresh);
			actionRefresh.setVisible(false);
			inflater.inflate(R.menu.question_add_menu, menu);	
	
			MenuItem item = (MenuItem) menu.findItem(R.id.action_submit);
		}
				   
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
           
            // Submit ends the test and shows the score, through dialogClickListener.
            case R.id.action_submit:  

            	new AlertDialog.Builder(getActivity())
    		    .setMessage("Are you sure you want to end the test?")
    		    .setPositiveButton("Yes", dialogClickListener)
    		    .setNegativeButton("No", dialogClickListener)
    		    .show(); 
            	break;
            // Home ends the test and leaves without the summary screen, through
            // endAndGoBackdialogClickListener.
            case android.R.id.home:
            	
            	
            	new AlertDialog.Builder(getActivity())
    		    .setMessage("Are you sure you want to end the test?")
    		    .setPositiveButton("Yes", endAndGoBackdialogClickListener)
    		    .setNegativeButton("No", endAndGoBackdialogClickListener)
    		    .show(); 
            	
            	break;	
            	
            default:
                handled = super.onOptionsItemSelected(item); 
        }
        return handled;
    }

    /**
     * Not the registered back callback. It asks the same question but uses the scoring path, while
     * onBackPressedCallback uses the leave path.
     */
    public void onBackPressed() {
    	            	
    	new AlertDialog.Builder(getActivity())
	    .setMessage("Are you sure you want to end the test?")
	    .setPositiveButton("Yes", dialogClickListener)
	    .setNegativeButton("No", dialogClickListener)
	    .show();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Reloads the question template on every resume, before buildQuestion next needs it.
		application.loadQuestionTemplate();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Previous is disabled at index 0 by setButtonStates, so the index does not drop below
			// zero.
			case R.id.btnpreviouss:
				//Decrement question index
				currentQuestionIndex--;
				setQuestion();
				setButtonStates();
				break;
			case R.id.btnNext:
				// On the last question the button reads Finish and only asks for confirmation; the
				// index never passes lastQuestionIndex.
				if(currentQuestionIndex == lastQuestionIndex){
					//showing dialog to confirm ending the test
					new AlertDialog.Builder(getActivity())
					.setMessage("Are you sure you want to end the test?")
				    .setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener)
				    .show(); 
					
				}else{
					currentQuestionIndex++;
					setQuestion();	
					setButtonStates();
				}
				break;
			// Shows the passage saved by setQuestion for the current question.
			case R.id.buttonComprehension:

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(comprehension)
			    .setNegativeButton("Close", dialogClickListener)
			    .show();
				
			default:
				break;
		}
		
	}
	
	/**
	 * The page calls this as Android.doSetting(value) whenever an option is picked.
	 */
	public class WebAppInterface {
		@JavascriptInterface
	    public void doSetting(final String toast) {
				// Bridge calls arrive on a background thread; the answer is stored on the UI thread.
				questionImage.post(new Runnable(){
					@Override
					public void run(){
						setcurrentAnswer(toast);
					}
				});
	    }	
	}
	
	/**
	 * Stores the answer against the question shown now; null is ignored, and a new pick replaces
	 * the old one.
	 */
	public void setcurrentAnswer(String answer){

		if(answer != null){					 
			Question q = (Question) questions.get(currentQuestionIndex);			
			answerMap.put(q.getId(), answer);
		}
	}
	
	@Override
	public void onBackPressedCallback() {
		new AlertDialog.Builder(getActivity())
	    .setMessage("Are you sure you want to end the test?")
	    .setPositiveButton("Yes", endAndGoBackdialogClickListener)
	    .setNegativeButton("No", endAndGoBackdialogClickListener)
	    .show();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The callback is cleared only if it still points to this fragment, so another fragment's
		// registration is left in place.
		if (((FragmentContainerActivity) getActivity()).getmCallbacks() == this)
			((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
	}
	
	@Override
	public void onDestroy() {
		// Stops the ticks so the timer thread no longer posts to the fragment after it is
		// destroyed.
		T.cancel();
		timerEnded = true;
		timerStarted = false;
		super.onDestroy();
	}
	
	/**
	 * Runs saveAnswers off the UI thread for the leave path; the string argument passed to execute
	 * is ignored.
	 */
	private class SaveAnswersAsyncTask  extends AsyncTask <Object ,Void,Object> {

		@Override
		protected Object doInBackground(Object... params) {

			saveAnswers();

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			
		}

		@Override
		protected void onPreExecute() {
			
		}

	}
	
	
}
