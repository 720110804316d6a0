/*
 * Shows the result screen for a finished exam: a score line, the elapsed time, an HTML review of
 * every question in a WebView, and up to two recommended courses. onCreate reads the saved exam
 * state and the launch arguments, then starts ReportTask. In the background, ReportTask builds
 * per-tag scores and the list of Summary rows. When it finishes, it renders the review and asks
 * the server for courses that match weak tags. The report and the course list arrive in no fixed
 * order against view creation, so checkDataAndDisplay only draws the courses once both loads are
 * done and the layout exists. JavaScript in the page calls back through WebAppInterface to open
 * explanations or flag answers.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardemex.jambite.domain.ExamLoaded;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.domain.Summary;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.gist.TopicListFragment;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.messaging.CourseListWrapper;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.PerformanceReport;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.TestSummaryMessageRS;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.TestSummaryWrapper;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the exam state, the parsed report and the loading flags, which are shared by the lifecycle
 * callbacks, ReportTask, the Retrofit callbacks and the JavaScript bridge.
 */
public class TestSummaryFragment extends Fragment implements View.OnClickListener, IndexActivity.BackClickedCallbacks {
	
	private static final String TAG = "TestSummaryFrg";
	/**
	 * Denominator for the percentage in onCreateView, read from the "totalQuestions" argument.
	 */
	private int totalQuestions;
	RestClient application;
	Summary fti;
	/**
	 * Despite its name, this WebView shows the whole generated review page, not a single image.
	 */
	private WebView questionImage;
	ImageLoader imageLoader;
	private int denumScore;
	private Long totalAnswer;
	/**
	 * Exam duration in seconds; setTimerText formats it, and onCreate derives totalTimeExamLasted
	 * from it.
	 */
	private int timerCounter;
	private Long totalTimeExamLasted;
	String type;
	LinearLayout loadingCoursesLayout;
	LinearLayout recommendedCourses;
	LinearLayout recommendedCoursesLayout;
	Button discussBtn;
	ImageButton allcourses;
	private Button questionReview;
	private String answers;
	private String questions;
	private Long subjectId;
	private TextView totalScore;
	private TextView subjectTitle;
	String screenDensity = null;
	/**
	 * Raw comma-separated rows from the "summary" argument; ReportTask turns each one into a
	 * Summary in summaryList.
	 */
	ArrayList<String> summary;
	ArrayList<Summary> summaryList = new ArrayList<Summary>();
    ProgressDialog progressDialogExplanation;
    boolean stillSending = true; 
    int totalLeft = -1;
    private TextView recordTime;
    private Bundle bundle;
    private Menu optionsMenu;
    /**
     * Full HTML of the review page, rebuilt by setSummary and loaded by displayReport.
     */
    public String reportString = "";
    Long summaryId = null;
    /**
     * Incremented by ReportTask for every tag found, both on downloaded questions and in the local
     * tag table; zero hides the performance button.
     */
    int tagCount = 0;
    int width = 0;
    Long forumId = null;
    /**
     * Scroll position saved in onPause and restored after the review page is laid out again.
     */
    private int scrollX = 0;
    private int scrollY = -1;    
    ScrollView scrollview;

    /**
     * One entry per tag, holding how many tagged questions were seen (count) and how many were
     * right (score).
     */
    ArrayList<PerformanceReport> tagReport = new ArrayList<PerformanceReport>();
    /**
     * Both flags start true and gate checkDataAndDisplay until the report task and the course
     * request have each finished.
     */
    boolean isReportRunning = true;
    boolean isCourseLoading = true;
    String cacheFolderPath;
	private Button performanceButton;
	private ArrayList<JambiteCourseItemRS> courses = new ArrayList<JambiteCourseItemRS>();
	public ArrayList<QuestionItemRS> downloadedQuestions = new ArrayList<QuestionItemRS>();
	/**
	 * Answer given per question, keyed by question id, as restored from the saved exam.
	 */
	HashMap<Long, String> answerMap = new HashMap<Long, String>();

    /**
     * Reads everything the screen needs before any view exists, so ReportTask can start at once
     * and run while the layout is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		application = (RestClient) this.getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		cacheFolderPath = new Fileutil().getDataFolderPath(this.getActivity());
		
		bundle = this.getArguments();
		
		// The exam in progress is kept as JSON in the database; it is deserialized here to get the
		// downloaded questions and the answers given.
		String wrapperString = ExamLoaded.find(application.dbHelper);
		
		TestSummaryWrapper wrapper = gson.fromJson(wrapperString, TestSummaryWrapper.class);
		
		downloadedQuestions = wrapper.getDownloadedQuestions();
		answerMap = wrapper.getAnswerMap();
		
		bundle.getInt("questionRate");
		totalAnswer = bundle.getLong("totalCorrect");
		timerCounter = bundle.getInt("timerCounter");
		// Converted to milliseconds for the upload; for example, 125 seconds becomes 125000.
		totalTimeExamLasted = timerCounter * 1000L;
		
		subjectId = bundle.getLong("subjectId");
		summaryId = bundle.getLong("summaryId");
		questions = bundle.getString("questions");
		totalQuestions = bundle.getInt("totalQuestions");
		answers = bundle.getString("answers");
		String post = bundle.getString("post");
		forumId = bundle.getLong("forumId");
		summary = bundle.getStringArrayList("summary");
		width = getScreenWidth();
		
		application.loadExplanationRowTemplate();
		
		// Results are only sent to the server when the caller passed a "post" argument, so opening
		// an old summary does not upload it again.
		if(null != post) {
			uploadResults();
		
		}
		type = getTestType(bundle);
		
        // Parses the report off the UI thread; its onPostExecute then renders the page and
        // requests the courses.
        new ReportTask().execute("");

    }
    
    /**
     * Returns true if at least one tag scored under 50%. Integer division truncates: 1 right out
     * of 3 gives 100/3 = 33, which counts as weak. Entries built by ReportTask start with a count
     * of 1, so the divisor is not zero for them.
     */
    private boolean checkToShowRecommended() {
    	boolean contains = false;
		
    	for(PerformanceReport pr:tagReport) {
			int scorePercent = pr.getScore() * 100 / pr.getCount();
			
			if(scorePercent < 50 ) {
				contains = true;
			}
    			
    	}
    	
		return contains;
	}
    
    /**
     * Shows the loading row, then fetches courses for the comma-separated tag ids. Both callbacks
     * clear isCourseLoading and hide the loading row. Only the success path stores the courses and
     * tries to display them.
     */
    public void loadRecommendedCourses(String tags) {
		
    	if(Utils.isFragmentUIActive(this) && loadingCoursesLayout != null) {
			loadingCoursesLayout.setVisibility(View.VISIBLE);
		}
		
		// Runs asynchronously, so the fragment may be detached by the time a callback runs; the
		// UI-active checks guard each view access.
		application.apiService.loadRecommendedCourses("Basic " + Utils.loadCredentials(application), tags, subjectId, new Callback<List<JambiteCourseItemRS>>() {
			@Override
			public void failure(RetrofitError error) {

				isCourseLoading = false;
				if(Utils.isFragmentUIActive(TestSummaryFragment.this) ) {
					loadingCoursesLayout.setVisibility(View.GONE);
				}
			}
			@Override
			public void success(List<JambiteCourseItemRS> result, Response response) {

				isCourseLoading = false;
				if(Utils.isFragmentUIActive(TestSummaryFragment.this) && loadingCoursesLayout != null) {
					loadingCoursesLayout.setVisibility(View.GONE);
				}
				// An empty or null result leaves courses empty, and checkDataAndDisplay then hides
				// the whole recommendation section.
				if(result != null && result.size() > 0) {
					courses.addAll(result);
				}
				checkDataAndDisplay();
			}
		});		
	}
	
    /**
     * Pushes reportString into the WebView and shows the performance button only when tagCount is
     * non-zero. setSummary must have filled reportString first.
     */
    private void displayReport() {
    	if(Utils.isFragmentUIActive(this)){
    		if(performanceButton != null) {
    			performanceButton.setVisibility(tagCount == 0 ? View.GONE : View.VISIBLE);
    		}
    		if(questionImage != null) {
	    		questionImage.clearView();
	    		// Exposes WebAppInterface to the page as the JavaScript object "Android", so the
	    		// row templates can call it.
	    		questionImage.addJavascriptInterface(new WebAppInterface(), "Android");
	    		questionImage.loadDataWithBaseURL(null, reportString, "text/html", "utf-8", null);
    		}
    	}
	}

    /**
     * Shared gate, called from the course callback, onCreateView and onResume. Whichever of the
     * two loads and the view creation completes last is the call that renders the courses.
     * Returning early on any unfinished part means rendering never uses half-loaded data.
     */
    private void checkDataAndDisplay() {
    	
    	if(isReportRunning || isCourseLoading || recommendedCourses == null) {
    		return;
    	}
    	
    	
    	if(courses.size() > 0) {
    		displayCourses();
		} else {
			if(recommendedCoursesLayout != null) {
				recommendedCoursesLayout.setVisibility(View.GONE);
			}
			
		}
	}
    
    /**
     * Inflates one row per course into recommendedCourses, clearing old rows first so repeated
     * calls from onResume do not duplicate them.
     */
    private void displayCourses() {
    	if(!Utils.isFragmentUIActive(this) || recommendedCourses == null) {
    		return;
    	}
    	recommendedCourses.removeAllViews();

		int index = 0;
		for(final JambiteCourseItemRS course: courses) {
			View convertView = getActivity().getLayoutInflater().inflate(R.layout.recommend_courses_row, null);

			TextView coursetitle = (TextView)convertView.findViewById(R.id.title);
			TextView corse_description = (TextView)convertView.findViewById(R.id.description);
			ImageButton course_btn = (ImageButton)convertView.findViewById(R.id.learnMore);


			coursetitle.setText(course.getTitle());


			String body  = Utils.returnHtmlVersionOfString(course.getDescription());

			corse_description.setText( Html.fromHtml(body));
			course_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loadCourseDetailsPage(course);
				}
			});


			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loadCourseDetailsPage(course);
				}
			});
			recommendedCourses.addView(convertView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			index++;
			// Caps the inline list at two rows; the rest are reached through the all-courses
			// button.
			if(index == 2) {
				break;
			}

		}
		// With two courses or fewer, every course is already shown, so the button to see all of
		// them is hidden.
		if(courses.size() <= 2) {
			allcourses.setVisibility(View.GONE);
		}

		recommendedCoursesLayout.setVisibility(View.VISIBLE);

	}
    
    /**
     * Opens the course detail screen. The application is given the course's rating settings before
     * navigating.
     */
    private void loadCourseDetailsPage(JambiteCourseItemRS fti) {
		Bundle b = Utils.getCourseDetailBundle(fti);  
		application.setCourseRatingSettings(fti);		
		
		LearnCourseDetailFragment frag = new LearnCourseDetailFragment();
		// Tells the detail fragment to return here when back is pressed.
		b.putBoolean("go_back_on_back_press", true);
		frag.setArguments(b);
		((FragmentContainerActivity)getActivity()).replaceFragment(frag);
	}
	


	/**
	 * Width in pixels used to cap image width in the review HTML. The 20 pixels removed leave room
	 * for margins, so a 1080-pixel display gives 1060.
	 */
	private int getScreenWidth() {

		Display display = this.getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		return size.x - 20;

	}


    /**
     * Binds the views and fills in the static header: title, score and time. It then calls
     * checkDataAndDisplay in case both loads finished before the view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	setHasOptionsMenu(true);
    	((FragmentContainerActivity)getActivity()).setHomeActive(false);
    	View rootView = inflater.inflate(R.layout.test_summary, container, false);
    	getActivity().setTitle(getString(R.string.cbt_test_summary));
		scrollview = (ScrollView) rootView.findViewById(R.id.scrollView1);

		loadingCoursesLayout = (LinearLayout) rootView.findViewById(R.id.loadingCoursesLayout);
    	recommendedCourses = (LinearLayout) rootView.findViewById(R.id.recommendedCourses);
    	recommendedCoursesLayout = (LinearLayout) rootView.findViewById(R.id.recommendedCoursesLayout);
    	questionImage = (WebView)rootView.findViewById(R.id.questionImage);
    	setWebViewSettings(questionImage);

    	discussBtn = (Button)rootView.findViewById(R.id.testDiscussion);
    	allcourses = (ImageButton)rootView.findViewById(R.id.allcourses);
    	allcourses.setOnClickListener(this);

    	// A missing or zero forum id means there is no discussion to open, so the button is hidden
    	// rather than wired up.
    	if(forumId == null || forumId == 0) {
    		discussBtn.setVisibility(View.GONE);
    	} else {
    		discussBtn.setOnClickListener(this);
    	}

    	totalScore = (TextView)rootView.findViewById(R.id.totalScore);
    	subjectTitle = (TextView)rootView.findViewById(R.id.testTitle1);

    	String schoolName = "";

    	if(bundle.getString("schoolName") != null) {
    		schoolName = bundle.getString("schoolName") + " ";
    	}

    	type = getTestType(bundle);

    	subjectTitle.setText(schoolName + bundle.getString("subject") + " " + bundle.getString("year") + " " + type);

    	// Integer percentage that truncates: 27 right out of 40 gives 2700/40 = 67.
    	Integer percentage = ((totalAnswer.intValue() * 100) / totalQuestions);

    	totalScore.setText(totalAnswer.toString() + "/" + totalQuestions + "     (" + percentage.toString() + "%" + ")");

    	recordTime = (TextView)rootView.findViewById(R.id.recordTime);			
    	setTimerText();

    	questionReview = (Button)rootView.findViewById(R.id.btnReview);
    	questionReview.setOnClickListener(this);
    	performanceButton = (Button)rootView.findViewById(R.id.btnPerformance);
    	performanceButton.setOnClickListener(this);
    	performanceButton.setVisibility(tagCount == 0 ? View.GONE : View.VISIBLE);


    	screenDensity = getScreenDensityMetrics();

    	checkDataAndDisplay();


    	return rootView;

    }
    
    private void setWebViewSettings(WebView questionImage) {		
		
		questionImage.setWebViewClient(new WebViewClient()  {
			
			  @Override
			  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				     
			  }

			  @Override
			  public void onPageFinished(WebView view, String url)
			  {
			      super.onPageFinished(view, url);
			      
			      // restore the scroll position saved in onPause once the report is laid out
			      scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
				          // Removes itself first, so the saved scroll position is applied once per
				          // page load and not on every later layout pass.
				          scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				          scrollview.scrollTo(scrollX, scrollY);
					}
				});
			      
			  }
			});
		
		
		
	  	questionImage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
	  	questionImage.setScrollbarFadingEnabled(false);
	  	questionImage.setBackgroundColor(Color.TRANSPARENT);
		// Prefers cached resources and only goes to the network when nothing is cached.
		questionImage.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);                    
		questionImage.getSettings().setAppCacheMaxSize(1024*1024*8); // 1024*1024*8 = 8MB
		String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();                          	                           	    
		questionImage.getSettings().setAppCachePath(appCachePath); 
		questionImage.getSettings().setAllowFileAccess(true);
		questionImage.getSettings().setAppCacheEnabled(true); 
		questionImage.setDrawingCacheEnabled(false);
		
	    questionImage.getSettings().setJavaScriptEnabled(true);
		

	}
    
    /**
     * When returning from another screen after the report is ready, the HTML is rebuilt and
     * reloaded. This makes questions flagged since the last render appear as disabled. The
     * back-press callback is registered again here and cleared in onDestroyView.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if(!isReportRunning) {
    		setSummary();
    		displayReport();
    	}

    	checkDataAndDisplay();
    	
    	((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);
    	

    }
    
    /**
     * Saves the scroll offsets so onPageFinished can restore them when the page is shown again.
     */
    @Override
    public void onPause() {
    	super.onPause();
   	
    	scrollX = scrollview.getScrollX();
    	scrollY = scrollview.getScrollY();
    }
    
	/**
	 * Returns the question HTML. When there is an image, it is wrapped in a div capped at the
	 * screen width and placed after the question text with a line break; if the text is null, only
	 * the image is returned.
	 */
	public String getQuestion(QuestionItemRS q) {

		String question = "";

		if(!(q.getImagePath() == null) && !q.getImagePath().isEmpty()) {
			String text = getOriginal(q.getImagePath(), q.getImageSvg());

			// Capping the width keeps a wide image from scrolling the page sideways; the max class
			// in the page style also limits it to 100% width.
			text = "<div style=\"max-width: " + width + "px;\">"+ text + "</div>";

			question = q.getQuestion() == null ? text : q.getQuestion() + "<br />" + text;

		} else {
			question = q.getQuestion();
		}


		return question;

	}

	/**
	 * Builds an img tag for an option image. A null or unknown extension gives an empty string, so
	 * the option shows nothing.
	 */
	public String getActualOptionData(String imageURl, String text) {

		String data = "";
		if(imageURl != null) {

			if(imageURl.endsWith(".svg") || imageURl.endsWith(".jpg") || imageURl.endsWith(".jpeg") || imageURl.endsWith(".png") ) {
				String imageUrl = getString(R.string.base_url) + "question/loadImage?image=" + imageURl;

				String profilePic = "file://" + cacheFolderPath + (cacheFolderPath.endsWith("/") ? "" : "/") + imageURl;

				data = "<img class=\"max\" src=\"" + profilePic + "\" alt=\"Loading...\" />";
			} else if(imageURl.endsWith(".base64")){


				// For ".base64" paths, the option's text is the image itself, embedded as a base64
				// SVG data URI.
				data = "<img class=\"max\" src=\"data:image/svg+xml;base64," + text + "\" alt=\"Loading...\"/>"; 
			}

		}
		return data;
	}

	/**
	 * Chooses the option by the last letter of the selected answer, ignoring case, so any value
	 * ending in "c" selects option C. Image options go through getActualOptionData; an answer
	 * ending in anything other than a to e gives "".
	 */
	public String getSelAnswer(Summary fti) {
		
		String sel = fti.getSelectedAnswer().toLowerCase().endsWith("a") ? (fti.getQuestion().getAhasImage() ? getActualOptionData(fti.getQuestion().getAimagePath(), fti.getQuestion().getAimageSvg()) :  fti.getQuestion().getOptionA()) : 
			fti.getSelectedAnswer().toLowerCase().endsWith("b") ? (fti.getQuestion().getBhasImage() ? getActualOptionData(fti.getQuestion().getBimagePath(), fti.getQuestion().getBimageSvg()) :  fti.getQuestion().getOptionB()) :
				fti.getSelectedAnswer().toLowerCase().endsWith("c") ? (fti.getQuestion().getChasImage() ? getActualOptionData(fti.getQuestion().getCimagePath(), fti.getQuestion().getCimageSvg()) :  fti.getQuestion().getOptionC()) : 
					fti.getSelectedAnswer().toLowerCase().endsWith("d") ? (fti.getQuestion().getDhasImage() ? getActualOptionData(fti.getQuestion().getDimagePath(), fti.getQuestion().getDimageSvg()) :  fti.getQuestion().getOptionD()) : 
						fti.getSelectedAnswer().toLowerCase().endsWith("e") ? (fti.getQuestion().getEhasImage() ? getActualOptionData(fti.getQuestion().getEimagePath(), fti.getQuestion().getEimageSvg()) :  fti.getQuestion().getOptionE()) : "";

		return sel;

	}
	
	/**
	 * Same choice as getSelAnswer, but driven by the question's stored correct answer.
	 */
	public String getCorAnswer(Summary fti) {
		
		String corr = fti.getQuestion().getAnswer().toLowerCase().endsWith("a") ? (fti.getQuestion().getAhasImage() ? getActualOptionData(fti.getQuestion().getAimagePath(), fti.getQuestion().getAimageSvg()) :  fti.getQuestion().getOptionA()) : 
		fti.getQuestion().getAnswer().toLowerCase().endsWith("b") ? (fti.getQuestion().getBhasImage() ? getActualOptionData(fti.getQuestion().getBimagePath(), fti.getQuestion().getBimageSvg()) :  fti.getQuestion().getOptionB()) : 
			fti.getQuestion().getAnswer().toLowerCase().endsWith("c") ? (fti.getQuestion().getChasImage() ? getActualOptionData(fti.getQuestion().getCimagePath(), fti.getQuestion().getCimageSvg()) :  fti.getQuestion().getOptionC()) : 
				fti.getQuestion().getAnswer().toLowerCase().endsWith("d") ? (fti.getQuestion().getDhasImage() ? getActualOptionData(fti.getQuestion().getDimagePath(), fti.getQuestion().getDimageSvg()) :  fti.getQuestion().getOptionD()) : 
					fti.getQuestion().getAnswer().toLowerCase().endsWith("e") ? (fti.getQuestion().getEhasImage() ? getActualOptionData(fti.getQuestion().getEimagePath(), fti.getQuestion().getEimageSvg()) :  fti.getQuestion().getOptionE()) : "";

		return corr;

	}

	/**
	 * Linear search of the downloaded questions by id; returns null when the id is not among them.
	 */
	private QuestionItemRS getQuestionById(Long id) {

		QuestionItemRS q = null;
		for(QuestionItemRS rs: downloadedQuestions) {

			if(rs.getId().longValue() == id.longValue()) {
				q = rs;
				System.out.println("found id is " + q.getId());
				break;
			}

		}
		if(q == null) {
			System.out.println("could not find id " + id);
		}
		return q;
	}
	
	Gson gson = new Gson();
	
	
	/**
	 * Builds the full review page. It adds a style and a flag() script in the head, then one row
	 * per Summary by filling the explanation row template. It does nothing while the fragment is
	 * not attached to the UI.
	 */
	private void setSummary() {


		if(Utils.isFragmentUIActive(this)){
			StringBuilder sb = new StringBuilder();

			sb.append("<html><head><style>.max{height: auto;max-width: 100%;}</style>");

			// flag(id) greys out the row's report link and swaps its icon; reportAnswer calls it
			// through loadUrl after the user confirms.
			sb.append("<script language=\"javascript\">");
			sb.append("function flag(id){");
			sb.append("document.getElementById('report_'+id).style.color='#ccc';");
			sb.append("document.getElementById('report_'+id+'_img').src='file:///android_asset/flag_disabled.svg';");
			sb.append("}");
			sb.append("</script>");

			sb.append("</head><body><table>");

			// One map is reused for every row. This works because each key is set again on every
			// pass, including both flag keys in either branch.
			HashMap hm=new HashMap<String,String>();

			for(Summary s: summaryList) {

				hm.put("no",s.getQuestionNumber());
				// A row is correct when the last character of the stored answer equals the
				// selected answer exactly, with case counted. It then shows a check mark in blue;
				// otherwise it shows a red X.
				hm.put("grade", 
						s.getQuestion().getAnswer().substring(s.getQuestion().getAnswer().length() - 1).equals(
								s.getSelectedAnswer()) ? "&#10003;" : "X");
				hm.put("grade_color", 
						s.getQuestion().getAnswer().substring(s.getQuestion().getAnswer().length() - 1).equals(
								s.getSelectedAnswer()) ? "#0d00cc" : "#B20000");
				hm.put("instruction", s.getQuestion().getInstruction() == null ? "" : s.getQuestion().getInstruction());
				hm.put("question", getQuestion(s.getQuestion()));
				// A blank selection is shown as "NONE" in the letter column.
				hm.put("sel", s.getSelectedAnswer().trim().isEmpty() ? "NONE" : s.getSelectedAnswer());
				hm.put("selAns", getSelAnswer(s));
				hm.put("cor", s.getQuestion().getAnswer().substring(s.getQuestion().getAnswer().length() - 1));
				hm.put("corAns", getCorAnswer(s));
				// The explanation link is only made visible for questions whose explanation field
				// equals "1".
				hm.put("edisplay", s.getQuestion().getExplanationText().equalsIgnoreCase("1") ? "visible" : "hidden");

				// Questions already flagged are drawn with the disabled icon and grey text, so the
				// flag state survives re-rendering.
				if(s.getQuestion().getReportQuestion()) {
					hm.put("flag_img", "file:///android_asset/flag_disabled.svg");
					hm.put("flag_color", "#ccc");
				} else {
					hm.put("flag_img", "file:///android_asset/flag.svg");
					hm.put("flag_color", "#6b1a06");
				}


				sb.append(buildQuestion(hm));


			}

			sb.append("</table>");
			sb.append("</body></html>");

			reportString = sb.toString();

		}
	}
	
	/**
	 * Sends the flag to the server. The caller has already marked the question and greyed the row,
	 * so on failure the question's flag is reset and the error is shown.
	 */
	public void reportQuestionAnswer(final QuestionItemRS q) {		
		
		
		application.apiService.reportAnswer("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()), q.getId(), new Callback<MessageRS>() {
			@Override
			public void failure(RetrofitError error) {
				q.setReportQuestion(false);
				if(Utils.isFragmentUIActive(TestSummaryFragment.this)) {
					application.displayError(getActivity(), error);
				}
				return;
			}
			@Override
			public void success(MessageRS result, Response response) {
				

				if(!Utils.isFragmentUIActive(TestSummaryFragment.this)) {
					return;
				} else {
	
				}	
			}
		});
	}

	/**
	 * Fills a template by replacing each [key] with its value from the map. Keys that are not in
	 * the map are copied through as written. For example, "<td>[no]</td>[zz]" with no=3 gives
	 * "<td>3</td>[zz]".
	 */
	public String buildQuestion(HashMap<String,String> replacements) {

		// The lazy match stops at the first closing bracket, so adjacent placeholders such as
		// "[a][b]" are matched separately.
		Pattern pattern = Pattern.compile("\\[(.+?)\\]");
		Matcher matcher = pattern.matcher(application.getExplanationRowTemplate());
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			String replacement = replacements.get(matcher.group(1));
			builder.append(application.getExplanationRowTemplate().substring(i, matcher.start()));
			// Copying unknown placeholders through unchanged means that a literal bracketed text
			// in the template survives.
			if (replacement == null)
				builder.append(matcher.group(0));
			else
				builder.append(replacement);
			i = matcher.end();
		}
		// Appends whatever follows the last placeholder, or the whole template if there are none.
		builder.append(application.getExplanationRowTemplate().substring(i, application.getExplanationRowTemplate().length()));
		return builder.toString();

	}

	/**
	 * Maps the device's dpi constant to a resource bucket name. The 400 and 560 dpi values share
	 * the xhdpi and xxhdpi names, and any dpi not listed returns null.
	 */
	public String getScreenDensityMetrics() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String density = null;

		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			density = "ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = "hdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_400:
			density = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			density = "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_560:
			density = "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			density = "xxxhdpi";
			break;
		case DisplayMetrics.DENSITY_TV:
			density = "tvdpi";
			break;


		}
		return density;

	}
	
	/**
	 * Raw densityDpi of the default display.
	 */
	public int getScreenDensity() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics.densityDpi;
	}


	/**
	 * Scale factor for the same dpi buckets as getScreenDensityMetrics, with 1 for any density not
	 * listed.
	 */
	public double getScreenDensityScaling() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double density = 1;

		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			density = 0.75;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = 1;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = 1.5;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = 2;
			break;
		case DisplayMetrics.DENSITY_400:
			density = 2;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			density = 3;
			break;
		case DisplayMetrics.DENSITY_560:
			density = 3;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			density = 4;
			break;
		case DisplayMetrics.DENSITY_TV:
			density = 1.8;
			break;


		}
		return density;

	}

	/*
	 * Sets the text of the Timer textView object
	 */
	private void setTimerText() {
		String timerText;
		int minRemaining;
		int secRemaining;

		// Splits the seconds into minutes and seconds, each padded to two digits: 125 gives
		// "02:05". Minutes are not capped, so 6000 seconds gives "100:00".
		minRemaining = timerCounter/ 60;
		secRemaining = timerCounter % 60;

		String minuteRemaining = null;
		String secondRemaining = null;

		if (minRemaining < 10) {
			minuteRemaining = "0" + Integer.toString(minRemaining);
		}else {
			minuteRemaining = Integer.toString(minRemaining);
		}

		if (secRemaining < 10) {
			secondRemaining = "0" + Integer.toString(secRemaining);
		}else {
			secondRemaining = Integer.toString(secRemaining);
		}

		timerText = minuteRemaining + ":" + secondRemaining;
		recordTime.setText(timerText);
	}




	/**
	 * Returns a width in pixels per dpi bucket, equal to the dpi for the named buckets except that
	 * tvdpi and unknown densities fall back to 480.
	 */
	public int getScreenSize() {

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int newWidth = 0;

		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			newWidth = 120;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			newWidth = 160;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			newWidth = 240;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			newWidth = 320;
			break;
		case DisplayMetrics.DENSITY_400:
			newWidth = 400;
			break;
		case DisplayMetrics.DENSITY_560:
			newWidth = 560;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			newWidth = 480;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			newWidth = 640;
			break;
		default:
			newWidth = 480;
			break;

		}
		return newWidth;

	}
	
	/**
	 * Hides the search and refresh actions, which have no use on this screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		if(menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	doBackPressed();
	        return true;
	    // The submit action is consumed without doing anything.
	    case R.id.action_submit:
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Routes the screen's buttons: performance breakdown, back to test selection, the subject's
	 * discussion forum, and the full list of recommended courses.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPerformance:

			PerformanceFragment pfragment = new PerformanceFragment();
    		pfragment.setArguments(bundle);
			((FragmentContainerActivity)getActivity()).setHomeActive(false);
    		((FragmentContainerActivity)getActivity()).replaceFragment(pfragment);

			break;
			
		case R.id.btnReview:

			TestSelectionFragment fragment = new TestSelectionFragment();
    		fragment.setArguments(new Bundle());
    		((FragmentContainerActivity)getActivity()).setHomeActive(true);
    		((FragmentContainerActivity)getActivity()).replaceFragment(fragment);

			break;
		case R.id.testDiscussion:
			
			// Reuses this fragment's own arguments as the forum screen's arguments, adding the
			// fields it reads.
			bundle.putString("title", "");
			bundle.putString("body", "");
			bundle.putInt("forumId", forumId.intValue());			
			bundle.putString("forumName", bundle.getString("subject"));
			
			TopicListFragment frag = new TopicListFragment();
			frag.setArguments(bundle);
			((FragmentContainerActivity)getActivity()).setHomeActive(true);
    		((FragmentContainerActivity)getActivity()).replaceFragment(frag, "topic_list");
		        	  
	       break;
	       case R.id.allcourses:
	       
		       // Passes every loaded course, not just the two shown, serialized as JSON under
		       // "courses".
		       CourseListWrapper wrapper = new CourseListWrapper();
		       wrapper.setCourses(courses);
		       
		       Gson gson = new Gson();
				String course = gson.toJson(wrapper);
				RecommendedCoursesFragment lc = new RecommendedCoursesFragment();
				
				Bundle b = new Bundle();
				b.putString("courses", course);
				
				lc.setArguments(b);
				
				((FragmentContainerActivity)getActivity()).replaceFragment(lc);


				break;

		}
	}
	
	/**
	 * Opens the explanation screen with the explanation passed as JSON. The title is numbered from
	 * one, so index 0 becomes "#1 Solution".
	 */
	public void displayExplanation(ExplanationItemRS fti, int index) {
		ExplanationFragment frag = new ExplanationFragment();
		((FragmentContainerActivity)getActivity()).setHomeActive(false);
		
		Bundle mbundle = new Bundle();
		
		Gson gson = new Gson();
		
		fti.setQuestionTitle("#" + (index + 1) + " Solution");
		
		String explanation = gson.toJson(fti);
		
		mbundle.putString("explanation", explanation);
		frag.setArguments(mbundle);
		((FragmentContainerActivity)getActivity()).replaceFragment(frag);
	}
	
	/**
	 * Runs DownloadGif for explanations that have video before they are displayed.
	 */
	public void downloadGif(int index, ExplanationItemRS result) {
		DownloadGif d = new DownloadGif();
		d.setResult(result);
		d.setIndex(index);
		d.execute(new String[]{""});
	}
	
	
	/**
	 * Resolves the explanation's gif to a cached local path in the background, then closes the
	 * progress dialog and opens the explanation on the UI thread.
	 */
	public class DownloadGif extends AsyncTask<String, Void, String> {

		ExplanationItemRS result;
		int index;


		public void setResult(ExplanationItemRS result) {
			this.result = result;
		}
		public void setIndex(int i) {
			this.index = i;
		}
		@Override
		protected String doInBackground(String... urls) {

			// The cache key is built from the question id, so each question's gif is cached
			// separately. When no path comes back, the original gif value is kept.
			String path = MediaController.getCachedPath(application, "pq_solution_gf_" + result.getQuestionId(), result.getGif());

			if(path != null) {
				System.out.println("gif path is " + path);
				result.setGif(path);
			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {

			// The parameter shadows the field, so this.result is the explanation and not the
			// "Executed" string.
			progressDialogExplanation.cancel();

			displayExplanation(this.result, index);

		}
		@Override
		protected void onPreExecute() {}
		@Override
		protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Fetches the explanation for the question in fti behind a non-cancelable spinner.
	 * WebAppInterface must set fti before this runs. Every path either closes the spinner itself
	 * or hands it to DownloadGif.
	 */
	public void getExplanation(final int index) {
		
		
		
		if(progressDialogExplanation == null) {
			progressDialogExplanation = new ProgressDialog(getActivity());
		}

		progressDialogExplanation.setMessage("Loading explanation ...");
		progressDialogExplanation.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogExplanation.setCancelable(false);
		progressDialogExplanation.setIndeterminate(false);
		
		progressDialogExplanation.show();
		
		// Uses the question of the Summary last chosen through loadExplanation.
		application.apiService.getExplanation("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()), fti.getQuestion().getId(), new Callback<ExplanationItemRS>() {
			@Override
			public void failure(RetrofitError error) {
				
				if(!Utils.isFragmentUIActive(TestSummaryFragment.this)) {
					return;
				} else {
                    progressDialogExplanation.cancel();
                    
                    fti.setExplanationLoaded(true);                    
                    application.loadExplanationRowTemplate();
                    application.displayError(getActivity(), error);
				}
			}
			@Override
			public void success(ExplanationItemRS result, Response response) {
				
				if(!Utils.isFragmentUIActive(TestSummaryFragment.this)) {
					return;
				} else {
					// On success, the explanation fields are copied onto fti, and the rating
					// defaults to 0 when missing.
					if(result.getSuccess()) {
						
						fti.setExplanationLoaded(true);
						fti.setExplanationImagePath(result.getExplanationImagePath());
						fti.setExplanationRating(result.getExplanationRating() == null ? 0 : result.getExplanationRating());
						fti.setExplanationTag(result.getExplanationTag());
						fti.setExplanationTagImagePath(result.getExplanationTagImagePath());
						fti.setExplanationText(result.getExplanationText());				
						fti.setTotalLeft(result.getTotalLeft());
						result.setExplanationRating(result.getExplanationRating() != null ? result.getExplanationRating() : 0);
						result.setQuestionId(fti.getQuestion().getId());
						
						// Video explanations must resolve their gif first, so DownloadGif closes
						// the spinner instead of this callback.
						if(result.getVideo()) {
							downloadGif(index, result);
						} else {
                            progressDialogExplanation.cancel();
							displayExplanation(result, index);
						}					

					} else {
						progressDialogExplanation.cancel();
						int messageStatus = result.getMessageStatus();
						// A messageStatus of 0 means no explanation exists, and it is marked as
						// loaded. Any other status is treated as the free-explanation limit and
						// leads to the payment screen.
						fti.setExplanationLoaded(messageStatus == 0 ? true : false);
						
						String message = messageStatus == 0 ? "No Explanation" : "You cannot view more than 3 explanations. Please make a payment to do so."; 
						
						if(messageStatus == 0) {
							application.loadExplanationRowTemplate();
	                        application.displayError(getActivity(), message);
						} else {
			    			// The payment screen gets a copy of this screen's arguments plus
			    			// "back_to_fragment", so it can rebuild this summary afterwards.
			    			PaymentFragment subscriptionFragment = new PaymentFragment();
			    			Bundle b = new Bundle();
			    			b.putAll(bundle);
			    			b.putString("back_to_fragment", "test_summary");
			    			
			    			subscriptionFragment.setArguments(b);
			    			
			    			((FragmentContainerActivity)getActivity()).replaceFragment(subscriptionFragment);
						}                    

					}	
				}				
			}
		});
	}
	
	/**
	 * Shows a non-cancelable HTML message whose only button opens the payment screen with this
	 * fragment's arguments. Any exception while building the dialog is printed, not thrown.
	 */
	public void displayPaymentMessage(Context c, String message) {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(c);

			builder.setMessage(Html.fromHtml(message))
			.setCancelable(false)
			.setPositiveButton("Make Payment",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					((FragmentContainerActivity)getActivity()).setHomeActive(false);
					PaymentFragment subscriptionFragment = new PaymentFragment();
					subscriptionFragment.setArguments(bundle);
					((FragmentContainerActivity)getActivity()).replaceFragment(subscriptionFragment);
				}
			});


			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Same image handling as getActualOptionData but without the null check, so imageURl must be
	 * non-null; getQuestion only calls it after checking the path.
	 */
	private String getOriginal(String imageURl, String text) {

		String data = "";
	
			if(imageURl.endsWith(".svg") || imageURl.endsWith(".jpg") || imageURl.endsWith(".jpeg")  || imageURl.endsWith(".png")) {
				String imageUrl = getString(R.string.base_url) + "question/loadImage?image=" + imageURl;
				String profilePic = "file://" + cacheFolderPath + (cacheFolderPath.endsWith("/") ? "" : "/") + imageURl;

				data = "<img class=\"max\" src=\"" + profilePic + "\" alt=\"Loading...\" />";
			} else if(imageURl.endsWith(".base64")){
				

				data = "<img class=\"max\" src=\"data:image/svg+xml;base64," + text + "\" alt=\"Loading...\"/>"; 
			}

		
		return data;
	}
	

	/**
	 * Posts the score, subject, question list, answers and duration in milliseconds. When the
	 * server reports success, the returned id is stored on the local TestSummary row found by
	 * summaryId.
	 */
	public void uploadResults() {
		
		application.apiService.uploadResultSummary("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()), totalAnswer, subjectId, questions, answers,totalTimeExamLasted, new Callback<TestSummaryMessageRS>() {
			@Override
			public void failure(RetrofitError error) {
				
				application.displayError(getActivity(), error);
			}

			@Override
			public void success(TestSummaryMessageRS result, Response response) {

				
				if(result.getSuccess()) {
					Long id = result.getId();
					
					TestSummary s = TestSummary.getSummary(summaryId, application.getDbHelper());
					
					TestSummary.updateServerId(id, s, application.getDbHelper());
					
					TestSummary s2 = TestSummary.getSummary(summaryId, application.getDbHelper());

				}
				
			}
		});
		
		
	}
	
	@Override
	public void onBackPressedCallback() {
		doBackPressed();
		
	}
	
	/**
	 * Clears the back callback so the activity no longer routes back presses to a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
	}
	
	/**
	 * Unregisters this fragment first, so the back press is not handled twice. Without a
	 * "historypage" argument it goes to test selection; otherwise the activity's normal back
	 * handling runs.
	 */
	private void doBackPressed() {
		((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
		if(bundle.getString("historypage") == null) { 
    		TestSelectionFragment mFragment = new TestSelectionFragment();
    		mFragment.setArguments(new Bundle());
    		((FragmentContainerActivity)getActivity()).replaceFragment(mFragment);
		} else {

			getActivity().onBackPressed();
		}    	
	}
	
	
    /**
     * Turns the "testType" argument into a display label, ignoring case: "jamb" and "waec" get
     * their own label and anything else becomes "Post UTME". It also writes the type field, and it
     * needs "testType" to be present.
     */
    private String getTestType(Bundle bundle) {
        if (bundle.getString("testType").equalsIgnoreCase("jamb")) {
            type = "Jamb";
        }else if (bundle.getString("testType").equalsIgnoreCase("waec")) {
              type = "Waec";
        } else {
	            type = "Post UTME";
	        }
        return type;
    }

    
    /**
     * Raw AsyncTask that builds tagReport and summaryList in doInBackground, then renders them on
     * the UI thread. isReportRunning stays true until onPostExecute has finished.
     */
    private class ReportTask extends AsyncTask {
    	ReportTask() {
    		
    	}
    	@Override
        protected void onPreExecute() {    
    		isReportRunning = true;
    	}
    	@Override
        protected void onPostExecute(Object result) {
    		
    		setSummary();
    		
    		
    		displayReport();
    		
    		StringBuilder sb = new StringBuilder();
    		
    		// Recommendations are requested only when some tag is under 50%. The tags sent are the
    		// wider set under 75%: a tag at 2 out of 3 (66%) is sent, but does not by itself
    		// trigger the request.
    		if(checkToShowRecommended()) {
    			
    			for(PerformanceReport pr: tagReport) {
        			int percentScore = pr.getScore() * 100 / pr.getCount();
        			if(percentScore < 75) {
        				sb.append(pr.getTagId()).append(",");
        			} 			
        		}
    			
    			
    		} else {
    			// Without weak tags the course load is marked done here. The request below still
    			// goes out, with an empty tag string.
    			isCourseLoading = false;
    		}

    		// Drops the trailing comma; for example, "4,9," becomes "4,9".
    		loadRecommendedCourses(sb.toString().trim().length() > 0 ? sb.substring(0, sb.length() - 1) : "");    		
    		// Cleared only after rendering, so onResume does not rebuild the page while this
    		// method is still running.
    		isReportRunning = false;
    		
  
    	}
    	/**
    	 * Runs off the UI thread. It touches only fields and the database helper, not views.
    	 */
    	@Override
    	protected Object doInBackground(Object... params) {
    		
    		for(QuestionItemRS q: downloadedQuestions) {
    			
    			
    			
    			// Counts tags on every downloaded question, including the ones the loop below
    			// skips.
    			tagCount = tagCount + q.getTags().size();
    			if(q.getTags().size() > 0) {
    				int sc = 0;
    				int qcount = 1;
    				
    				String ans = answerMap.get(q.getId());
    				// Each tagged question counts once toward each of its tags, and scores one
    				// only when the stored answer matches the correct answer, ignoring case.
    				// Unanswered questions count as wrong.
    				if(ans != null && ans.equalsIgnoreCase(q.getAnswer())) {
    					sc = 1;			
    				} 
    				
    				
    				for(HashMap<String,Object> qt : q.getTags()) {
    					
    					PerformanceReport rp = new PerformanceReport();
    					// The tag id is parsed through a double because untyped JSON numbers
    					// deserialize as doubles; "7.0" becomes 7.
    					rp.setTagId((long) Double.parseDouble(qt.get("id").toString()));  					
    					rp.setName(qt.get("name").toString());
    					
    						
    					// Merging relies on PerformanceReport.equals, so repeated tags update the
    					// existing entry instead of adding a duplicate.
    					if(tagReport.contains(rp)) {
    						PerformanceReport prr = tagReport.get(tagReport.indexOf(rp));
    						prr.setCount(prr.getCount() + qcount);
    						prr.setScore(prr.getScore() + sc);						
    					} else {
    						rp.setCount(qcount);
    						rp.setScore(sc);
    						tagReport.add(rp);
    					}						
    				}					
    			} 			
    		}

    		
    		
    		// Each row is split on commas: field 0 is the question number, field 1 the selected
    		// answer and field 4 the question id. A row with fewer than five fields throws.
    		for(String s: summary) {
    			
    	  		String[] rowArray = s.split(",");
    	  		Summary sm;
   	  		
    	  		Long questionId = Long.parseLong(rowArray[4]);
    	  			sm = new Summary();
    	  			sm.setQuestionNumber(rowArray[0]);
    	  			sm.setSelectedAnswer(rowArray[1]);

    	  			ArrayList<QuestionTag> tags 
    				= QuestionTag.getTagByQuestion(questionId, application.getDbHelper());
    				
    				// Adds the question's tags from the local database to tagCount as well, so a
    				// question can be counted from both sources.
    				tagCount = tagCount + tags.size();
    	  			
    	  			// May set a null question when the id is not among the downloaded questions.
    	  			sm.setQuestion(getQuestionById(questionId));


    	  			summaryList.add(sm);



    			
    		}
    		
    		return null;
    	}
    }
    
/**
 * JavaScript bridge named "Android". Its methods run on a WebView background thread, not the UI
 * thread, so any UI work or fragment navigation is posted to the WebView.
 */
public class WebAppInterface {    	
      
      
        /**
         * Finds the Summary whose question number matches the id, ignoring case, and stores it in
         * fti. It then fetches the explanation on the UI thread, using the row's position in
         * summaryList as its index.
         */
        @JavascriptInterface
        public void loadExplanation(String id) {   
            
            int index = 0;
            Summary sm = null;
			
			for(Summary s: summaryList) {
				if(s.getQuestionNumber().equalsIgnoreCase(id)) {
					sm = s;	
					break;	
				}
				index ++;
			}
			
        	// getExplanation reads fti, so it is set before the posted request runs.
        	fti = sm;

        	final int explanationIndex = index;
        	questionImage.post(new Runnable() {
        	    @Override
        	    public void run() {
        	    	getExplanation(explanationIndex);
        	    }
        	});
        }
        
        /**
         * Asks the user to confirm flagging a question. It ignores ids with no matching row and
         * questions that are already flagged.
         */
        @JavascriptInterface
        public void reportAnswer(final String id) {            
            
            int index = 0;
            Summary sm = null;
			
			for(Summary s: summaryList) {
				if(s.getQuestionNumber().equalsIgnoreCase(id)) {
					sm = s;	
					break;	
				}
				index ++;
			}
			
			// Guards against flagging twice; setSummary also draws flagged questions as disabled.
			if(sm == null || sm.getQuestion().getReportQuestion()) {
				return;
			}
			
			final QuestionItemRS q = sm.getQuestion();			
			
			final DialogInterface.OnClickListener clickList = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
         
                    	// The question is marked before the request so the row greys out at once;
                    	// reportQuestionAnswer resets the mark if the call fails.
                    	q.setReportQuestion(true);
                    	
                    	

                    	questionImage.post(new Runnable() {
                    	    @Override
                    	    public void run() {
                    	    	System.out.println(id);
                    	    	// Calls the page's flag() function to grey out this row without
                    	    	// reloading the whole report.
                    	    	questionImage.loadUrl("javascript:flag('"+id+"')");
                    	    }
                    	});                    	
                    	
                    	reportQuestionAnswer(q);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        
                        break;
                    }
                }
            };        
            
			// The dialog must be built on the UI thread, so it is posted to the WebView rather
			// than shown from the bridge thread.
			questionImage.post(new Runnable() {
			    @Override
			    public void run() {
			new AlertDialog.Builder(getActivity())
								.setMessage("Are you sure you want to flag this answer?")
								.setPositiveButton("Yes", clickList)
								.setNegativeButton("No", clickList)
								.show();
			    }
			});
        }
        


       }
    
 
    	
    	
}
