/*
 * Shows the outcome of a finished quiz: the score, the elapsed time and an HTML report with one
 * row per answered question, and can upload the result. onCreate turns the "summary" argument rows
 * into Summary objects, loads each Question from the local database, and setSummary fills the
 * application's row template once per question through buildQuestion to build reportString.
 * onResume loads reportString into the WebView and registers WebAppInterface as "Android", so page
 * script can call loadExplanation. That call stores the chosen Summary in fti, then getExplanation
 * fetches its explanation and opens ExplanationFragment or PaymentFragment. Scroll position is
 * saved in onPause and restored once the reloaded page is laid out; back navigation depends on the
 * "historypage" and "from_course" arguments.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.domain.Summary;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.gist.TopicListFragment;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.TestSummaryMessageRS;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles clicks for the performance, review and discussion buttons, and takes back presses from
 * the activity while registered in onResume.
 */
public class QuizSummaryFragment extends Fragment implements View.OnClickListener, IndexActivity.BackClickedCallbacks {
	private static final String TAG = "QuizSummaryFrg";

	private Menu optionsMenu;
	private String questions;
	private int totalQuestions;
	Button discussBtn;

	private Bundle bundle;

	private int denumScore;

	private String answers;

	private Button performanceButton;

	private TextView recordTime;

	String type;

	ProgressDialog progressDialog;

	ArrayList<Summary> summaryList = new ArrayList<Summary>();
	private Button questionReview;

	boolean stillSending = true;
	int totalLeft = -1;

	RestClient application;

	/**
	 * Complete HTML report, built once in onCreate by setSummary and loaded again into the WebView
	 * on every onResume.
	 */
	public String reportString = "";

	Long summaryId = null;
	Long quiz = null;

	/**
	 * Summary chosen most recently through loadExplanation; getExplanation and its callbacks read
	 * and update it, so it must be set before getExplanation runs.
	 */
	Summary fti;

	/**
	 * Sum of the tag counts of all questions in the summary, added up in onCreate.
	 */
	int tagCount = 0;
	/**
	 * Maximum pixel width for question images in the report, set from getScreenWidth before
	 * setSummary uses it.
	 */
	int width = 0;
	private WebView questionImage;

	Long forumId = null;

	String cacheFolderPath;

	private TextView subjectTitle;
	private Long subjectId;
	private int timerCounter;
	/**
	 * Scroll offsets saved in onPause and applied after the report page finishes loading again.
	 */
	private int scrollX = 0;
	private int scrollY = -1;
	ScrollView scrollview;

	/**
	 * Elapsed time in milliseconds, sent with the upload; a timerCounter of 90 seconds gives
	 * 90000.
	 */
	private Long totalTimeExamLasted;
	/**
	 * Score as correct answers times the per-question rate, e.g. 8 correct at rate 2 gives 16;
	 * shown on screen and uploaded.
	 */
	private Long totalAnswer;

	private TextView totalScore;

	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application object is a RestClient, which supplies the database helper, the API
		// service and the explanation row template.
		application = (RestClient) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		cacheFolderPath = new Fileutil().getDataFolderPath(getActivity());

		bundle = this.getArguments();

		int questionRate = bundle.getInt("questionRate");
		Long score = bundle.getLong("totalCorrect");
		timerCounter = bundle.getInt("timerCounter");
		totalTimeExamLasted = (long) (timerCounter) * (long) (1000);
		totalAnswer = (score) * (long) questionRate;
		subjectId = bundle.getLong("subjectId");

		summaryId = bundle.getLong("summaryId");
		questions = bundle.getString("questions");
		totalQuestions = bundle.getInt("totalQuestions");
		answers = bundle.getString("answers");
		// Bundle.getLong returns 0 for a missing key, so an absent "quiz" leaves quiz at 0, not
		// null.
		try {
			quiz = bundle.getLong("quiz");
		} catch (Exception er) {
			quiz = null;
		}
		// A non-null "post" argument is the only trigger for uploadResults below.
		String post = bundle.getString("post");
		forumId = bundle.getLong("forumId");
		ArrayList<String> summary = bundle.getStringArrayList("summary");

		// process the summary
		for (String s : summary) {
			String rowArray[] = s.split(",");
			Long questionId = Long.parseLong(rowArray[4]);

			Summary sum = new Summary();
			sum.setQuestionNumber(rowArray[0]);
			sum.setSelectedAnswer(rowArray[1]);
			Question question = Question.getQuestion(questionId, application.getDbHelper());
			sum.setQuestion(question);
			tagCount = tagCount + QuestionTag.getTagByQuestion(questionId, application.getDbHelper()).size();
			summaryList.add(sum);
		}

		// Must run before setSummary, because getQuestion reads width while the rows are built.
		width = getScreenWidth();

		// The row template has to be loaded before setSummary, since buildQuestion reads it for
		// every row.
		application.loadExplanationRowTemplate();
		setSummary();
		if (post != null) {
			uploadResults();
		}

	}

	/**
	 * Usable width in pixels is the display width minus 20; a 1080 px display gives 1060.
	 */
	private int getScreenWidth() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x - 20;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Lets onCreateOptionsMenu run, where the search and refresh items are hidden.
		setHasOptionsMenu(true);
		((FragmentContainerActivity) getActivity()).setHomeActive(false);

		View rootView = inflater.inflate(R.layout.test_summary, container, false);
		getActivity().setTitle("Test Summary");

		scrollview = (ScrollView) rootView.findViewById(R.id.scrollView1);

		questionImage = (WebView) rootView.findViewById(R.id.questionImage);
		setWebViewSettings(questionImage);

		discussBtn = (Button) rootView.findViewById(R.id.testDiscussion);
		discussBtn.setVisibility(View.GONE);
		totalScore = (TextView) rootView.findViewById(R.id.totalScore);

		subjectTitle = (TextView) rootView.findViewById(R.id.testTitle1);
		String subject = bundle.getString("subject");
		String tag = bundle.getString("tag");
		// Appends a non-blank tag in brackets, e.g. subject "Biology" with tag "Cells" shows
		// "Biology (Cells)"; a null or blank tag shows the subject alone.
		subjectTitle
				.setText(subject + ((tag != null) && (!tag.trim().isEmpty()) ? " (" + tag + ")" : ""));
		// Integer division truncates; 7 out of 9 gives 700 / 9 = 77, shown as "7/9     (77%)".
		Integer percentage = (totalAnswer.intValue()) * (100) / totalQuestions;
		totalScore.setText(totalAnswer.toString() + "/" + totalQuestions + "     (" + percentage.toString()
				+ "%)");

		recordTime = (TextView) rootView.findViewById(R.id.recordTime);

		setTimerText();

		questionReview = (Button) rootView.findViewById(R.id.btnReview);
		questionReview.setVisibility(View.GONE);

		performanceButton = (Button) rootView.findViewById(R.id.btnPerformance);
		performanceButton.setVisibility(View.GONE);

		// Needs the attached activity, so it is computed here rather than at field creation.
		screenDensity = getScreenDensityMetrics();

		return rootView;

	}

	/**
	 * Sets up the report WebView, including the page-finished hook that restores the saved scroll
	 * position.
	 */
	@SuppressWarnings("deprecation")
	private void setWebViewSettings(WebView questionImage) {
		questionImage.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// restore the scroll position once the report has been laid out
				scrollview.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								scrollview.scrollTo(scrollX, scrollY);
							}
						});
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});

		questionImage.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		questionImage.setScrollbarFadingEnabled(false);
		questionImage.setBackgroundColor(0x00000000);
		// A value of 1 is WebSettings.LOAD_CACHE_ELSE_NETWORK: cached content is used when
		// available.
		questionImage.getSettings().setCacheMode(1);
		questionImage.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		questionImage.getSettings().setAppCachePath(
				getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
		questionImage.getSettings().setAllowFileAccess(true);
		questionImage.getSettings().setAppCacheEnabled(true);
		questionImage.setDrawingCacheEnabled(false);

		// Script must run for the page to reach the "Android" interface added in onResume.
		questionImage.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);

		questionImage.clearView();
		questionImage.reload();

		// Page script reaches loadExplanation through the name "Android".
		questionImage.addJavascriptInterface(new WebAppInterface(), "Android");
		// Every resume reloads the report from reportString, which fires onPageFinished and
		// therefore the scroll restore.
		questionImage.loadUrl("about:blank");
		questionImage.loadDataWithBaseURL(null, reportString, "text/html", "utf-8", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here so the reload in the next onResume can return to the same place.
		scrollX = scrollview.getScrollX();
		scrollY = scrollview.getScrollY();
	}

	public class WebAppInterface {

		@JavascriptInterface
		public void loadExplanation(String id) {
			Summary sm = null;
			int index = 0;
			// Matches the page's id against question numbers ignoring case; the first matching row
			// wins.
			for (Summary s : summaryList) {
				if (s.getQuestionNumber().equalsIgnoreCase(id)) {
					sm = s;
					break;
				}
			}
			index = index + 1;

			fti = sm;
			// The page calls this on a thread of its own; the dialog and request start on the UI thread.
			final int explanationIndex = index;
			questionImage.post(new Runnable() {
				@Override
				public void run() {
					getExplanation(explanationIndex);
				}
			});
		}
	}

	/**
	 * Returns the question's HTML; when an image path exists, the image is wrapped in a div capped
	 * at width pixels (e.g. "max-width: 1060px;") and placed after the text, or alone if the text
	 * is null; without a path the text is returned as it is.
	 */
	public String getQuestion(Question q) {
		String questionData;
		if ((q.getImagePath() != null) && (!q.getImagePath().isEmpty())) {
			String original = getOriginal(q.getImagePath(), q.getImageSvg());
			original = "<div style=\"max-width: " + width + "px;\">" + original + "</div>";
			if (q.getQuestion() == null)
				questionData = original;
			else
				questionData = q.getQuestion() + "<br />" + original;
		} else {
			questionData = q.getQuestion();
		}
		return questionData;
	}

	public String getActualOptionData(String imageURl, String src) {
		String data = "";
		if (imageURl != null) {
			if ((imageURl.endsWith(".svg")) || (imageURl.endsWith(".jpg")) || (imageURl.endsWith(".jpeg"))
					|| (imageURl.endsWith(".png"))) {
				String s = getString(R.string.base_url) + "question/loadImage?image=" + imageURl;
				String profilePic = "file://" + cacheFolderPath + (cacheFolderPath.endsWith("/") ? "" : "/")
						+ imageURl;
				data = "<img class=\"max\" src=\"" + profilePic + "\" alt=\"Loading...\" />";
			} else if (imageURl.endsWith(".base64")) {
				data = "<img class=\"max\" src=\"data:image/svg+xml;base64," + src + "\" alt=\"Loading...\"/>";
			}
		}
		return data;
	}

	/**
	 * Picks the option whose letter is the last character of the selected answer, ignoring case,
	 * so "B" and "optb" both choose B; image options come back as img tags, and any other ending
	 * gives "".
	 */
	public String getSelAnswer(Summary fti) {
		String selAns = "";
		if (fti.getSelectedAnswer().toLowerCase().endsWith("a")) {
			selAns = fti.getQuestion().getAhasImage() ? getActualOptionData(
					fti.getQuestion().getAimagePath(), fti.getQuestion().getAimageSvg()) : fti.getQuestion()
					.getOptionA();
		} else if (fti.getSelectedAnswer().toLowerCase().endsWith("b")) {
			selAns = fti.getQuestion().getBhasImage() ? getActualOptionData(
					fti.getQuestion().getBimagePath(), fti.getQuestion().getBimageSvg()) : fti.getQuestion()
					.getOptionB();
		} else if (fti.getSelectedAnswer().toLowerCase().endsWith("c")) {
			selAns = fti.getQuestion().getChasImage() ? getActualOptionData(
					fti.getQuestion().getCimagePath(), fti.getQuestion().getCimageSvg()) : fti.getQuestion()
					.getOptionC();
		} else if (fti.getSelectedAnswer().toLowerCase().endsWith("d")) {
			selAns = fti.getQuestion().getDhasImage() ? getActualOptionData(
					fti.getQuestion().getDimagePath(), fti.getQuestion().getDimageSvg()) : fti.getQuestion()
					.getOptionD();
		} else if (fti.getSelectedAnswer().toLowerCase().endsWith("e")) {
			selAns = fti.getQuestion().getEhasImage() ? getActualOptionData(
					fti.getQuestion().getEimagePath(), fti.getQuestion().getEimageSvg()) : fti.getQuestion()
					.getOptionE();
		}

		return selAns;
	}

	/**
	 * Same letter selection as getSelAnswer, but driven by the question's stored correct answer.
	 */
	public String getCorAnswer(Summary fti) {
		String corAns = "";
		if (fti.getQuestion().getAnswer().toLowerCase().endsWith("a")) {
			corAns = fti.getQuestion().getAhasImage() ? getActualOptionData(
					fti.getQuestion().getAimagePath(), fti.getQuestion().getAimageSvg()) : fti.getQuestion()
					.getOptionA();
		} else if (fti.getQuestion().getAnswer().toLowerCase().endsWith("b")) {
			corAns = fti.getQuestion().getBhasImage() ? getActualOptionData(
					fti.getQuestion().getBimagePath(), fti.getQuestion().getBimageSvg()) : fti.getQuestion()
					.getOptionB();
		} else if (fti.getQuestion().getAnswer().toLowerCase().endsWith("c")) {
			corAns = fti.getQuestion().getChasImage() ? getActualOptionData(
					fti.getQuestion().getCimagePath(), fti.getQuestion().getCimageSvg()) : fti.getQuestion()
					.getOptionC();
		} else if (fti.getQuestion().getAnswer().toLowerCase().endsWith("d")) {
			corAns = fti.getQuestion().getDhasImage() ? getActualOptionData(
					fti.getQuestion().getDimagePath(), fti.getQuestion().getDimageSvg()) : fti.getQuestion()
					.getOptionD();
		} else if (fti.getQuestion().getAnswer().toLowerCase().endsWith("e")) {
			corAns = fti.getQuestion().getEhasImage() ? getActualOptionData(
					fti.getQuestion().getEimagePath(), fti.getQuestion().getEimageSvg()) : fti.getQuestion()
					.getOptionE();
		}
		return corAns;
	}

	/**
	 * Fills one map per question and appends the expanded row to the report; the map is reused, so
	 * every key must be put again on each row or a value from the previous question would carry
	 * over.
	 */
	private void setSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><style>.max{height: auto;max-width: 100%;}</style></head><body><table>");

		HashMap<String, String> replace = new HashMap<String, String>();

		for (Summary s : summaryList) {
			replace.put("no", s.getQuestionNumber());
			// Compares the last character of the correct answer with the whole selected answer,
			// case-sensitively: answer "optC" with selection "C" gets a check mark, while "c" gets
			// "X".
			replace.put(
					"grade",
					s.getQuestion().getAnswer()
							.substring(s.getQuestion().getAnswer().length() - 1).equals(s.getSelectedAnswer()) ? "&#10003;"
							: "X");
			replace.put(
					"grade_color",
					s.getQuestion().getAnswer()
							.substring(s.getQuestion().getAnswer().length() - 1).equals(s.getSelectedAnswer()) ? "#0d00cc"
							: "#B20000");
			replace.put("question", getQuestion((Question) s.getQuestion()));
			replace.put("instruction",
					s.getQuestion().getInstruction() == null ? "" : s.getQuestion().getInstruction());
			// A blank selection is shown as "NONE".
			replace.put("sel", s.getSelectedAnswer().trim().isEmpty() ? "NONE" : s.getSelectedAnswer());
			replace.put("selAns", getSelAnswer(s));
			replace.put("cor",
					s.getQuestion().getAnswer()
							.substring(s.getQuestion().getAnswer().length() - 1));
			replace.put("corAns", getCorAnswer(s));
			// An explanation text of "1" (any case) makes the row's explanation part "visible";
			// anything else gives "hidden".
			replace.put("edisplay", s.getQuestion().getExplanationText().equalsIgnoreCase("1") ? "visible"
					: "hidden");

			sb.append(buildQuestion(replace));
		}

		sb.append("</table></body></html>");
		reportString = sb.toString();
	}

	// fills the [key] placeholders of the row template; unknown keys are left as they are
	public String buildQuestion(HashMap<String, String> replacements) {
		// Each non-greedy match runs from "[" to the next "]". The text between matches is copied
		// unchanged, and values are appended directly rather than through appendReplacement, so
		// "$" or "\" in them has no special meaning. With template "<td>[no]</td><td>[x]</td>" and
		// no=3, the result is "<td>3</td><td>[x]</td>".
		Pattern pattern = Pattern.compile("\\[(.+?)\\]");
		Matcher matcher = pattern.matcher(application.getExplanationRowTemplate());
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			String replacement = replacements.get(matcher.group(1));
			builder.append(application.getExplanationRowTemplate().substring(i, matcher.start()));
			if (replacement == null)
				builder.append(matcher.group(0));
			else
				builder.append(replacement);
			i = matcher.end();
		}

		builder.append(application.getExplanationRowTemplate().substring(i,
				application.getExplanationRowTemplate().length()));
		return builder.toString();
	}

	/**
	 * Density bucket name, set in onCreateView from getScreenDensityMetrics.
	 */
	String screenDensity = null;

	/**
	 * Maps exact densityDpi values to bucket names, e.g. 400 gives "xhdpi" and 560 gives "xxhdpi";
	 * any unlisted value gives null.
	 */
	public String getScreenDensityMetrics() {
		String density = null;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		switch (densityDpi) {
		case 120:
			density = "ldpi";
			break;
		case 160:
			density = "mdpi";
			break;
		case 213:
			density = "tvdpi";
			break;
		case 240:
			density = "hdpi";
			break;
		case 320:
			density = "xhdpi";
			break;
		case 400:
			density = "xhdpi";
			break;
		case 480:
			density = "xxhdpi";
			break;
		case 560:
			density = "xxhdpi";
			break;
		case 640:
			density = "xxxhdpi";
			break;
		default:

		}
		return density;
	}

	/**
	 * Returns the raw densityDpi with no mapping.
	 */
	public int getScreenDensity() {
		int density = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		density = densityDpi;
		return density;
	}

	/**
	 * Scale factor for listed densityDpi values, e.g. 480 gives 3.0 and 213 gives 1.8; unlisted
	 * values such as 280 keep 1.0.
	 */
	public double getScreenDensityScaling() {
		double density = 1.0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		switch (densityDpi) {
		case 120:
			density = 0.75;
			break;
		case 160:
			density = 1.0;
			break;
		case 213:
			density = 1.8;
			break;
		case 240:
			density = 1.5;
			break;
		case 320:
			density = 2.0;
			break;
		case 400:
			density = 2.0;
			break;
		case 480:
			density = 3.0;
			break;
		case 560:
			density = 3.0;
			break;
		case 640:
			density = 4.0;
			break;
		}
		return density;
	}

	/**
	 * Formats whole seconds as zero-padded mm:ss, e.g. 125 gives "02:05"; minutes are not capped,
	 * so 6000 gives "100:00".
	 */
	private void setTimerText() {
		int min = timerCounter / 60;
		int sec = timerCounter % 60;
		String minTime = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
		String secTime = sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec);
		String currentTimerText = minTime + ":" + secTime;
		recordTime.setText(currentTimerText);
	}

	/**
	 * Returns the densityDpi itself when it is one of the listed values; anything else, including
	 * 213, gives 480.
	 */
	public int getScreenSize() {
		int size = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		switch (densityDpi) {
		case 120:
			size = 120;
			break;
		case 160:
			size = 160;
			break;
		case 240:
			size = 240;
			break;
		case 320:
			size = 320;
			break;
		case 400:
			size = 400;
			break;
		case 480:
			size = 480;
			break;
		case 560:
			size = 560;
			break;
		case 640:
			size = 640;
			break;
		default:
			size = 480;
		}
		return size;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;

		// Hides search and refresh, which belong to the menu already built by the activity.
		if (optionsMenu != null) {
			optionsMenu.findItem(R.id.action_search).setVisible(false);
			optionsMenu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action-bar home button follows the same path as the back key.
		if (id == android.R.id.home) {
			doBackPressed();
			return true;
		} else if (id == R.id.action_submit) {

			// Returning true marks the submit item as handled, so it goes no further.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnPerformance:
			// The performance screen receives this fragment's own arguments bundle.
			PerformanceFragment pfragment = new PerformanceFragment();
			pfragment.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).setHomeActive(false);
			((FragmentContainerActivity) getActivity()).replaceFragment(pfragment);
			break;
		case R.id.btnReview:
			TestSelectionFragment fragment = new TestSelectionFragment();
			fragment.setArguments(new Bundle());
			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
			break;
		case R.id.testDiscussion:
			// These keys are written into this fragment's own arguments bundle, which is then
			// passed on to TopicListFragment; intValue keeps only the low 32 bits of forumId.
			bundle.putString("title", "");
			bundle.putString("body", "");
			bundle.putInt("forumId", forumId.intValue());
			bundle.putString("forumName", bundle.getString("subject"));

			TopicListFragment frag = new TopicListFragment();
			frag.setArguments(bundle);

			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag, "topic_list");
		}

	}

	/**
	 * ExplanationFragment receives the whole server reply, serialized with Gson.
	 */
	public void displayExplanation(ExplanationItemRS fti, int index) {
		ExplanationFragment frag = new ExplanationFragment();
		((FragmentContainerActivity) getActivity()).setHomeActive(false);
		Bundle mbundle = new Bundle();
		// ExplanationFragment reads the server's reply, as JSON under "explanation".
		mbundle.putString("explanation", new Gson().toJson(fti));
		frag.setArguments(mbundle);
		((FragmentContainerActivity) getActivity()).replaceFragment(frag);
	}

	/**
	 * Shows a single, reused, non-cancellable spinner until a callback closes it, then requests
	 * the explanation for fti's question with Basic credentials. On failure, fti is marked loaded
	 * and the error is shown. A successful reply copies its explanation fields onto the question
	 * and opens ExplanationFragment. An unsuccessful reply with status 0 shows the no-explanation
	 * message; any other status opens PaymentFragment.
	 */
	public void getExplanation(final int index) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading_explanation));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		progressDialog.show();
		application.apiService.getExplanation("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				fti.getQuestion().getId(), new Callback<ExplanationItemRS>() {
					@Override
					public void failure(RetrofitError error) {
						progressDialog.cancel();
						fti.setExplanationLoaded(true);
						application.loadExplanationRowTemplate();
						application.displayError(getActivity(), error);
					}

					@Override
					public void success(ExplanationItemRS result, Response response) {
						progressDialog.cancel();
						if (result.getSuccess()) {
							fti.setExplanationLoaded(true);
							// create item and add
							fti.getQuestion().setExplanationImagePath(result.getExplanationImagePath());
							// A null rating is stored as 0.
							fti.getQuestion().setExplanationRating(
									result.getExplanationRating() != null ? result.getExplanationRating().intValue()
											: 0);
							fti.getQuestion().setExplanationTag(result.getExplanationTag());
							fti.getQuestion().setExplanationTagImagePath(
									result.getExplanationTagImagePath());
							fti.getQuestion().setExplanationText(result.getExplanationText());
							fti.setTotalLeft(result.getTotalLeft());

							displayExplanation(result, index);
						} else {
							int messageStatus = result.getMessageStatus();
							// Only status 0 marks the explanation loaded; other statuses leave it
							// unloaded and go on to payment.
							fti.setExplanationLoaded(messageStatus == 0 ? true : false);
							String message = messageStatus == 0 ? getString(R.string.no_explanation)
									: getString(R.string.cant_view_more_than_three_explanation_message);
							if (messageStatus == 0) {
								application.loadExplanationRowTemplate();
								application.displayError(getActivity(), message);
							} else {
								PaymentFragment subscriptionFragment = new PaymentFragment();
								subscriptionFragment.setArguments(bundle);
								((FragmentContainerActivity) getActivity())
										.replaceFragment(subscriptionFragment);
							}
						}

					}
				});
	}

	/**
	 * Shows the HTML message in a dialog that can't be dismissed by back; its one button opens
	 * PaymentFragment with this fragment's arguments. Exceptions while building or showing the
	 * dialog are only printed.
	 */
	public void displayPaymentMessage(Context c, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(Html.fromHtml(message)).setCancelable(false)
					.setPositiveButton("Make Payment", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();

							((FragmentContainerActivity) getActivity()).setHomeActive(false);
							PaymentFragment subscriptionFragment = new PaymentFragment();
							subscriptionFragment.setArguments(bundle);
							((FragmentContainerActivity) getActivity())
									.replaceFragment(subscriptionFragment);
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * Builds the question image tag by the same extension rules as getActualOptionData; imageURl
	 * must not be null, and getQuestion checks this before calling.
	 */
	private String getOriginal(String imageURl, String src) {
		String data = "";
		if ((imageURl.endsWith(".svg")) || (imageURl.endsWith(".jpg")) || (imageURl.endsWith(".jpeg"))
				|| (imageURl.endsWith(".png"))) {
			String s = getString(R.string.base_url) + "question/loadImage?image=" + imageURl;
			String profilePic = "file://" + cacheFolderPath + (cacheFolderPath.endsWith("/") ? "" : "/")
					+ imageURl;
			data = "<img class=\"max\" src=\"" + profilePic + "\" alt=\"Loading...\" />";
		} else if (imageURl.endsWith(".base64")) {
			data = "<img class=\"max\" src=\"data:image/svg+xml;base64," + src + "\" alt=\"Loading...\"/>";
		}
		return data;
	}

	/**
	 * Sends the score, subject, question and answer strings and the elapsed time. On success, the
	 * server's id is stored on the local TestSummary row found by summaryId; on failure, the error
	 * is shown.
	 */
	public void uploadResults() {
		Callback<TestSummaryMessageRS> callback =
				new Callback<TestSummaryMessageRS>() {

					@Override
					public void failure(RetrofitError error) {
						application.displayError(getActivity(), error);
					}

					@Override
					public void success(TestSummaryMessageRS result, Response response) {
						if (result.getSuccess()) {
							Long id = result.getId();
							TestSummary s = TestSummary.getSummary(summaryId,
									application.getDbHelper());
							TestSummary.updateServerId(id, s, application.getDbHelper());
							TestSummary.getSummary(summaryId,
									application.getDbHelper());
						}
					}
				};
		// A lesson quiz's score goes to the course, with the lesson as the exam.
		if (bundle.getString("from_course") != null) {
			// The course call takes no quiz id; the plain quiz call sends quiz as well.
			application.apiService.uploadCourseQuizResultSummary(
					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), totalAnswer,
					subjectId, questions, answers, totalTimeExamLasted, callback);
		} else {
			application.apiService.uploadQuizSummary(
					"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), totalAnswer,
					subjectId, quiz, questions, answers, totalTimeExamLasted, callback);
		}
	}

	@Override
	public void onBackPressedCallback() {
		doBackPressed();
	}

	@Override
	public void onDestroyView() {
		// Stops the activity from sending back presses here once the view is gone.
		super.onDestroyView();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
	}

	/**
	 * The back callback is cleared before any navigation. With "historypage" set, the activity's
	 * normal back runs. Otherwise a course quiz pops the back stack down to and including the
	 * "course_module" entry, and any other quiz replaces this screen with HomeLandingFragment.
	 */
	private void doBackPressed() {
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
		if (bundle.getString("historypage") == null) {
			if (bundle.getString("from_course") != null) {
				getFragmentManager().popBackStack("course_module", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				HomeLandingFragment fragment = new HomeLandingFragment();
				fragment.setArguments(new Bundle());
				((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
			}
		} else {
			getActivity().onBackPressed();
		}

	}

}
