/*
 * Shows the user's past test summaries, fetched from the server ten at a time, and opens the score
 * screen for the one tapped. Scrolling to the bottom requests the next page, using offset,
 * moreItems and isStillLoading to avoid duplicate requests. A tap fetches that test's questions
 * and answers and turns them into Question objects in questionsArray. SaveQuestions then writes
 * questions, tags and answers to the local database, DownloadImages caches their images, and
 * goToScore builds result rows and swaps in TestSummaryFragment. These three steps run in that
 * order because each reads the shared arrays the previous one filled.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardemex.jambite.domain.Answer;
import com.gardemex.jambite.domain.ExamLoaded;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.messaging.AnswerAndQuestionSummary;
import com.gardemex.jambite.messaging.AnswerItemRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.TestSummaryWrapper;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own item-click listener, which opens a summary, and its own scroll listener, which
 * loads further pages.
 */
public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final String TAG = "HistoryFrg";
	RestClient rs;
	private TextView title;
	private TextView description;
	CustomListView summaryView;
	SummaryAdaptor summaryAdaptor;
	ProgressDialog progressDialog;
	private Menu optionsMenu;
	SimpleDateFormat sdf;
	Fileutil fileUtil;
	String screenDensity = null;
	/**
	 * The adapter wraps this same list instance, so addAll or clear followed by
	 * notifyDataSetChanged updates the list on screen.
	 */
	ArrayList<TestSummary> summaries = new ArrayList<TestSummary>();
	/**
	 * Holds one row per question in the form "number,chosen,mark,correct,questionId", rebuilt by
	 * goToScore on each open.
	 */
	ArrayList<String> resultsArray = new ArrayList<String>();
	String questions;
	String answers;
	private String questionList = "";
	private String answerList = "";
	/**
	 * Tag maps gathered from every downloaded question; their numeric "id" and "question" values
	 * must be Double, because SaveQuestions casts them that way.
	 */
	private ArrayList<HashMap<String, Object>> tags = new ArrayList<HashMap<String, Object>>();
	public ArrayList<QuestionItemRS> downloadedQuestions = new ArrayList<QuestionItemRS>();
	/**
	 * Stays null until a question response succeeds; SaveQuestions, DownloadImages and goToScore
	 * all iterate it.
	 */
	public Question[] questionsArray = null;
	Boolean questionExist = false;
	/**
	 * Scroll position saved in onPause and restored in onResume; -1 and 0 mean nothing has been
	 * saved yet.
	 */
	private int nameListIndex = -1;
	private int nameListTop = 0;
	private Bundle bundle;
	/**
	 * Starts true because onCreate starts the first request before the menu exists; onScroll also
	 * checks it so only one page request runs at a time.
	 */
	boolean isStillLoading = true;
	/**
	 * Number of history items already requested; the server call pages by it and each successful
	 * response adds 10.
	 */
	Integer offset = 0;
	/**
	 * True only when the last page came back full (10 items), meaning more may exist.
	 */
	boolean moreItems = false;
	Gson gson = new Gson();
	private String testDiscussionForumId;
	Long forumId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.default_listing_no_divider, container, false);
		getActivity().setTitle(getString(R.string.practice_history));
		sdf = new SimpleDateFormat(getString(R.string.date_format_datetime));
		bundle = getArguments();
		fileUtil = new Fileutil();
		// Computed here, before any tap, because DownloadImages appends this bucket name to raster
		// image URLs.
		screenDensity = getScreenDensityMetrics();

		View headerView = inflater.inflate(R.layout.default_list_header, null, false);
		title = (TextView) headerView.findViewById(R.id.title);
		title.setVisibility(View.GONE);
		description = (TextView) headerView.findViewById(R.id.description);
		description.setText(getString(R.string.practice_history_description_text));
		summaryView = (CustomListView) rootView.findViewById(R.id.list);
		// The header takes list position 0, and its item is null, which is why onItemClick checks
		// for null before casting.
		summaryView.addHeaderView(headerView);
		summaryView.setOnItemClickListener(this);
		summaryView.setOnScrollListener(this);

		// Overrides the title set a few lines above, so this string is the one the user sees.
		getActivity().setTitle(getString(R.string.jambite_pq_title));

		setHasOptionsMenu(true);

// Log an analytics event for this page

        Bundle bItem = new Bundle();
        bItem.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.practice_history));
        bItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        bItem.putInt(FirebaseAnalytics.Param.VALUE, 1);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bItem);


		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Closes a dialog that might still be showing, so it does not outlive the activity window
		// it belongs to.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Maps the display's densityDpi to a resource bucket name, e.g. 480 dpi gives "xxhdpi"; 400
	 * and 560 are folded into "xhdpi" and "xxhdpi", and any unlisted density returns null, in
	 * which case image URLs get no density parameter.
	 */
	public String getScreenDensityMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String screenDensity = null;

		switch (metrics.densityDpi) {
		case (DisplayMetrics.DENSITY_LOW):
			screenDensity = "ldpi";
			break;
		case (DisplayMetrics.DENSITY_MEDIUM):
			screenDensity = "mdpi";
			break;
		case (DisplayMetrics.DENSITY_HIGH):
			screenDensity = "hdpi";
			break;
		case (DisplayMetrics.DENSITY_XHIGH):
			screenDensity = "xhdpi";
			break;
		case (DisplayMetrics.DENSITY_XXHIGH):
			screenDensity = "xxhdpi";
			break;
		case (DisplayMetrics.DENSITY_XXXHIGH):
			screenDensity = "xxxhdpi";
			break;
		case (DisplayMetrics.DENSITY_TV):
			screenDensity = "tvdpi";
			break;
		case (DisplayMetrics.DENSITY_400):
			screenDensity = "xhdpi";
			break;
		case (DisplayMetrics.DENSITY_560):
			screenDensity = "xxhdpi";
			break;
		}

		return screenDensity;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the first visible position and its pixel offset from the top, so onResume can
		// put the list back exactly; any failure is only printed so pausing still completes.
		try {
			// save actual position
			nameListIndex = summaryView.getFirstVisiblePosition();
			// save y offset for first element
			View v = summaryView.getChildAt(0);
			nameListTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches the adapter before restoring the position, since the selection needs the
		// adapter's items to apply.
		summaryView.setAdapter(summaryAdaptor);
		// restore y offset for actual element
		summaryView.setSelectionFromTop(nameListIndex, nameListTop);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		// The shared review_menu carries items this screen does not use, so they are hidden and
		// mainly the refresh item remains.
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}
		// Shows the spinner if a request started in onCreate is still running when the menu is
		// finally created.
		if (isStillLoading) {
			setRefreshActionButtonState(true);
		}else{
			setRefreshActionButtonState(false);
		}
	}

	/**
	 * Replaces the refresh item's view with an indeterminate progress layout while loading; this
	 * does nothing before the options menu exists.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			getActivity().onBackPressed();
			return true;
		case R.id.action_menu_refresh:
			// A refresh empties the list and resets offset to 0, so the first page is fetched
			// again and the "no tests taken" message can show.
			summaries.clear();
			summaryAdaptor.notifyDataSetChanged();
			offset = 0;
			getExamHistoryFromServer();
			return true;
		case R.id.action_submit:
			return true;
		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			return super.onOptionsItemSelected(item);

		}
	}

	public void getExamHistoryFromServer() {
		isStillLoading = true;
		setRefreshActionButtonState(true);

		// Requests one page at the current offset with a Basic authorization header built from the
		// stored credentials.
		rs.apiService.getExamHistory("Basic " + Utils.loadCredentials(rs.getApplicationContext()), offset, new Callback<List<TestSummary>>(){

			@Override
			public void failure(RetrofitError error) {
				// On failure offset is not advanced, so the next refresh or scroll asks for the
				// same page again.
				isStillLoading = false;
				setRefreshActionButtonState(false);
				if (Utils.isFragmentUIActive(HistoryFragment.this)) {
					rs.displayError(getActivity(), error);
				}

			}

			@Override
			public void success(List<TestSummary> result, Response response) {
				isStillLoading = false;
				setRefreshActionButtonState(false);
				if (result != null && result.size() > 0) {
					summaries.addAll(result);
					summaryAdaptor.notifyDataSetChanged();
				} else if(offset == 0 && Utils.isFragmentUIActive(HistoryFragment.this)) {
					rs.displayError(getActivity(), getString(R.string.you_have_not_taken_test_message));
				}
				// Example: offset 0 returns 10 items, so moreItems becomes true and offset 10; the
				// next call returns 4, so moreItems becomes false and offset becomes 20.
				if (result == null || result.size() < 10) {
					moreItems = false;
				} else {
					moreItems = true;
				}
				// Offset advances on every success, including empty results.
				offset = offset + 10;
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Counts rows below the visible window; e.g. 11 rows (header plus 10), first visible 5 and
		// 6 visible gives 0, meaning the bottom is reached.
		int last = (totalItemCount - (firstVisibleItem + visibleItemCount));

		if (last == 0) {
			// end of list
			if (!isStillLoading && moreItems) {
				getExamHistoryFromServer();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Builds comma-separated question ids and answers from locally stored answers for a summary,
	 * writing "null" for a blank answer; e.g. questions 5 and 7 with answers "A" and "" give "5,7"
	 * and "A,null" once the final comma is cut off.
	 */
	public void getSummary(Long summaryId) {
		ArrayList<Answer> anns = Answer.getAnswerBySummary(summaryId, rs.getDbHelper());
		StringBuilder qb = new StringBuilder();
		StringBuilder ab = new StringBuilder();
		for (Answer an : anns) {
			Question q = Question.getQuestion(an.getQuestionId(), rs.getDbHelper());
			String answer = an.getAnswer();
			if (answer == null || answer.trim().isEmpty()) {
				answer = "null";
			}
			ab.append(answer).append(",");
			qb.append(q.getId().toString()).append(",");
		}

		questions = qb.substring(0, qb.length() - 1);
		answers = ab.substring(0, ab.length() - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		// Tapping the header yields a null item, which is skipped.
		if (parent.getItemAtPosition(position) != null) {
			getAnswerAndQuestionFromServer((TestSummary) parent.getItemAtPosition(position));
		}
	}

	public void getAnswerAndQuestionFromServer(final TestSummary uts) {
		// Clears the previous selection's questions before the new response fills them in.
		downloadedQuestions.clear();
		questionsArray = null;
		// The dialog is set up and shown only if it is not already up; it stays open through both
		// background tasks and is cancelled in DownloadImages.onPostExecute.
		if (!progressDialog.isShowing()) {
			progressDialog.setMessage(getString(R.string.getting_summary_wait_message));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			if (Utils.isFragmentUIActive(HistoryFragment.this)) {
				progressDialog.show();
			}
		}

		rs.apiService.getAnswersAndQuestions("Basic " + Utils.loadCredentials(rs.getApplicationContext()), uts
				.getId(), new Callback<AnswerAndQuestionSummary>(){

			@Override
			public void failure(RetrofitError error) {
				// The dialog is cancelled and the error shown only while the fragment's UI is
				// active.
				if (Utils.isFragmentUIActive(HistoryFragment.this)) {
					progressDialog.cancel();
					rs.displayError(getActivity(), error);
				}
			}

			@Override
			public void success(AnswerAndQuestionSummary result, Response response) {
				ArrayList<QuestionItemRS> questions = result.getQuestions();
				ArrayList<AnswerItemRS> answers = result.getAnswers();
				testDiscussionForumId = result.getTestDiscussionForumId();
				// Copies every field of each server question into a local Question; the exam id
				// comes from the tapped summary, not from the question item.
				if (result.getQuestions() != null && result.getQuestions().size() > 0) {
					questionsArray = new Question[questions.size()];
					for (int i = 0; i < questions.size(); i++) {

						QuestionItemRS q = questions.get(i);
						Question question = new Question();
						question.setId(q.getId());
						question.setAnswer(q.getAnswer());
						question.setExamId(uts.getExamId());
						question.setOptionA(q.getOptionA());
						question.setOptionB(q.getOptionB());
						question.setOptionC(q.getOptionC());
						question.setOptionD(q.getOptionD());
						question.setOptionE(q.getOptionE());
						question.setQuestion(q.getQuestion());
						question.setImagePath(q.getImagePath());
						question.setComprehension(q.getComprehension());
						question.setInstruction(q.getInstruction());
						question.setAhasImage(q.getAhasImage());
						question.setAimagePath(q.getAimagePath());
						question.setBhasImage(q.getBhasImage());
						question.setBimagePath(q.getBimagePath());
						question.setChasImage(q.getChasImage());
						question.setCimagePath(q.getCimagePath());
						question.setDhasImage(q.getDhasImage());
						question.setDimagePath(q.getDimagePath());
						question.setEhasImage(q.getEhasImage());
						question.setEimagePath(q.getEimagePath());
						question.setExplanationText(q.getExplanationText());
						question.setExplanationImagePath(q.getExplanationImagePath());
						question.setExplanationTag(q.getExplanationTag());
						question.setExplanationTagImagePath(q.getExplanationTagImagePath());
						question.setExplanationRating(q.getExplanationRating());
						question.setImageSvg(q.getImageSvg());
						question.setAimageSvg(q.getAimageSvg());
						question.setBimageSvg(q.getBimageSvg());
						question.setCimageSvg(q.getCimageSvg());
						question.setDimageSvg(q.getDimageSvg());
						question.setEimageSvg(q.getEimageSvg());
						question.setReportQuestion(q.getReportQuestion());

						questionsArray[i] = question;
						downloadedQuestions.add(q);
						// Tags are appended for every downloaded question so SaveQuestions can
						// store them.
						tags.addAll(q.getTags());

					}
					questionExist = false;
					// Starts the save, download and score chain; the dialog keeps spinning until
					// it finishes.
					savingQuestionAndAnswers(uts, answers);

				} else if(Utils.isFragmentUIActive(HistoryFragment.this)) {
					progressDialog.cancel();
					rs.displayError(getActivity(), getString(R.string.server_error_retrieving_test_summary));
				}
			}
		});
	}

	public void savingQuestionAndAnswers(TestSummary uts, ArrayList<AnswerItemRS> answers) {
		// Maps question id to chosen answer; if a question id repeats, the last answer wins.
		HashMap<Long, String> answerMap = new HashMap<Long, String>();

		for (AnswerItemRS ans : answers) {
			answerMap.put(ans.getQuestion(), ans.getAnswer());
		}
		SaveQuestions sq = new SaveQuestions();
		sq.answerMap = answerMap;
		sq.uts = uts;
		sq.answers = answers;
		// The database writes run in doInBackground, off the UI thread.
		sq.execute("");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is cast to RestClient, which provides the API service, database
		// helper, strings and error display used throughout.
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();

		// The adapter is created before the first request, so the callback's notifyDataSetChanged
		// always has an adapter to update.
		summaryAdaptor = new SummaryAdaptor(getActivity().getApplicationContext(), summaries);

		// One dialog is created per fragment and reused for every tap.
		progressDialog = new ProgressDialog(getActivity());

		// The first page is requested here, before the view exists; results reach the screen once
		// onResume attaches the adapter.
		getExamHistoryFromServer();
	}

	/**
	 * Draws one history row per TestSummary: year and type, exam name, optional school, and a
	 * colored score ring.
	 */
	class SummaryAdaptor extends ArrayAdapter<TestSummary> {
		LayoutInflater inflater;
		String[] sections;
		HashMap<String, Integer> alphaIndexer;

		@SuppressLint("NewApi")
		public SummaryAdaptor(Context context, ArrayList<TestSummary> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TestSummary object = getItem(position);
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.exam_history_row, null);

			TextView dateTitle = (TextView) view.findViewById(R.id.examDate);
			dateTitle.setText(object.getYear() + " - " + object.getType());

			TextView examName = (TextView) view.findViewById(R.id.examName);
			examName.setText(object.getExamName());

			TextView school = (TextView) view.findViewById(R.id.school);
			if (object.getSchool() != null && !object.getSchool().trim().isEmpty()) {
				school.setVisibility(View.VISIBLE);
				school.setText(object.getSchool());
			} else {
				school.setVisibility(View.GONE);
			}

			TextView score = (TextView) view.findViewById(R.id.score);
			// Integer percentage, e.g. a score of 23 out of 40 gives 2300 / 40 = 57, which falls
			// in the yellow band.
			Integer percentage = object.getScore() * 100 / object.getTotalQuestions();
			String color = "#990000";
			// Below 30 is red, 30 to 59 is yellow, and 60 or more is green; the same color is used
			// for the ring and the text.
			if (percentage < 30) {
				color = "#990000";
			} else if (percentage >= 30 && percentage < 60) {
				color = "#F2EA16";
			} else {
				color = "#63ac11";
			}
			setProgress(percentage, score, color);
			score.setText(Integer.toString(percentage) + "%");

			return view;
		}

	}

	/**
	 * Builds a ring background for the score text: a full grey circle with a colored arc on top.
	 * The arc starts at 90 degrees, at the bottom of the circle, and sweeps 360 * score / 100
	 * degrees, e.g. 57 gives 205.2 degrees.
	 */
	public void setProgress(float score, TextView view, String color) {
		RectF rect = new RectF(10, 10, 50, 50);
		Path path = new Path();
		path.addArc(rect, 90, 360 * score / 100);

		// The path's bounds (10 to 50) sit inside a 60 by 60 viewport, leaving margin so the
		// 3-pixel stroke is not clipped.
		ShapeDrawable d = new ShapeDrawable(new PathShape(path, 60, 60));

		d.setIntrinsicHeight(60);
		d.setIntrinsicWidth(60);

		d.getPaint().setStrokeWidth(3);
		d.getPaint().setStyle(Paint.Style.STROKE);

		RectF rect2 = new RectF(10, 10, 50, 50);
		Path path2 = new Path();
		path2.addArc(rect2, 90, 360);

		ShapeDrawable e = new ShapeDrawable(new PathShape(path2, 60, 60));

		e.setIntrinsicHeight(60);
		e.setIntrinsicWidth(60);

		e.getPaint().setStrokeWidth(3);
		e.getPaint().setStyle(Paint.Style.STROKE);

		e.getPaint().setColor(Color.parseColor("#dbdbdb"));
		d.getPaint().setColor(Color.parseColor(color));
		view.setTextColor(Color.parseColor(color));
		// Layer order puts the grey full circle first, so the colored arc is drawn over it.
		ShapeDrawable[] layers={e,d};

		LayerDrawable layer = new   LayerDrawable(layers);

		view.setBackgroundDrawable(layer);
	}

	/**
	 * Grades the downloaded questions against the user's answers, stores a JSON snapshot, and
	 * opens TestSummaryFragment with the results.
	 */
	private void goToScore(TestSummary uts, HashMap<Long, String> answerMap) {
		resultsArray.clear();
		questionList = "";
		answerList = "";

		StringBuilder qb = new StringBuilder();
		StringBuilder ab = new StringBuilder();

		int totalCorrect = 0;
		int j = 1;
		for (int i = 0; i < questionsArray.length; i++) {
			Question q = questionsArray[i];
			// Example row: question 3 with a stored answer ending in C and a correct answer ending
			// in B gives "3,C,x,B,42" for question id 42; only the last character of each answer
			// is shown.
			String resultRow = j + ",";
			String answer = answerMap.get(q.getId());

			resultRow = resultRow + ((answer != null && !answer.trim().isEmpty()) ? (answer.substring(answer.length() - 1)) + "," : ",");

			if (answer != null) {
				// A blank but non-null answer can never match, so it is marked "x" while its blank
				// text still goes into answerList.
				if (q.getAnswer().equalsIgnoreCase(answer)) {
					totalCorrect = totalCorrect + 1;
					resultRow += "\u2713,";
				} else {
					resultRow += "x,";
				}
			} else {
				resultRow += "x,";
				// A missing answer becomes the literal "null", so answerList keeps one entry per
				// question, matching questionList.
				answer = "null";

			}

			resultRow += q.getAnswer().substring(q.getAnswer().length() - 1) + "," + (q.getId());

			resultsArray.add(resultRow);
			ab.append(answer).append(",");
			qb.append(q.getId().toString()).append(",");
			j++;
		}
		// substring drops the trailing comma left by the loop.
		questionList = qb.substring(0, qb.length() - 1);
		answerList = ab.substring(0, ab.length() - 1);
		int questionRate = 1;
		// Jamb tests score 2 per question except Use of English, which scores 1; every other test
		// type also scores 1.
		if (uts.getType().equalsIgnoreCase("Jamb")) {
			if (uts.getExamName().equalsIgnoreCase("Use of English")) {
				questionRate = 1;
			} else {
				questionRate = 2;
			}
		}

		TestSummaryWrapper wrapper = new TestSummaryWrapper();
		wrapper.setAnswerMap(answerMap);
		wrapper.setDownloadedQuestions(downloadedQuestions);
		// Serializes the answer map and the raw downloaded questions with Gson and stores that
		// JSON through ExamLoaded.
		String reportQA = gson.toJson(wrapper);
		ExamLoaded.save(reportQA, rs.dbHelper);

		TestSummaryFragment fragment = new TestSummaryFragment();
		Bundle b = new Bundle();
		b.putLong("totalCorrect", totalCorrect);
		b.putLong("subjectId", uts.getExamId());
		if(forumId != null){
			b.putLong("forumId", forumId);
		}
		b.putLong("summaryId", uts.getId());
		// The stored duration is divided by 1000 before being passed as the timer, e.g. 90000
		// becomes 90.
		b.putInt("timerCounter", uts.getTotalTimeExamLasted().intValue() / 1000);
		b.putString("answers", answerList);
		b.putString("questions", questionList);
		b.putInt("questionRate", questionRate);
		b.putInt("totalQuestions", uts.getTotalQuestions());
		b.putString("schoolName", uts.getSchool());
		b.putString("testType", uts.getType());
		b.putString("year", uts.getYear());
		b.putString("subject", uts.getExamName());
		b.putStringArrayList("summary", resultsArray);
		b.putString("historypage", "historyPage");
		b.putString("testDiscussionForumId", testDiscussionForumId);
		// The fragment is swapped only while this fragment's UI is still active; otherwise the
		// results are discarded.
		if (Utils.isFragmentUIActive(HistoryFragment.this)) {
			((FragmentContainerActivity) getActivity()).setHomeActive(false);
			fragment.setArguments(b);
			((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
		}
	}

	/**
	 * Second stage of the chain: caches question and option images, then calls goToScore on the UI
	 * thread.
	 */
	public class DownloadImages extends AsyncTask<String, Void, String> {
		public TestSummary uts;
		public ArrayList<AnswerItemRS> answers;
		public HashMap<Long, String> answerMap = new HashMap<Long, String>();
		private Activity hostActivity;

		public void setUts(TestSummary uts, HashMap<Long, String> answerMap) {
			this.uts = uts;
			this.answerMap = answerMap;
		}

		@Override
		protected void onPreExecute() {
			// Captures the activity on the UI thread, because getActivity may return null by the
			// time doInBackground runs.
			hostActivity = getActivity();
			if (Utils.isFragmentUIActive(HistoryFragment.this)) {
				progressDialog.setMessage(getString(R.string.downloading_question_image));
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {

			// If the fragment was already detached, downloads are skipped, but onPostExecute still
			// runs goToScore.
			if (hostActivity == null) {
				return "Executed";
			}
			// For each question the main image and each option image is cached only if its
			// has-image flag is set (options only), its path is non-empty, and it ends in .jpg,
			// .jpeg, .png or .svg.
			for (int i = 0; i < questionsArray.length; i++) {
				Question q = questionsArray[i];

				// question
				if (q.getImagePath() != null && !q.getImagePath().isEmpty()
						&& (q.getImagePath().endsWith(".jpg") || q.getImagePath().endsWith(".jpeg") || q.getImagePath().endsWith(".png") || q.getImagePath()
								.endsWith(".svg"))) {
					// Raster images get "&density=" plus the bucket, e.g. "q1.png" on an xhdpi
					// screen ends in "q1.png&density=xhdpi"; SVG paths get no suffix. The file is
					// cached under its bare path.
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getImagePath()
							+ (q.getImagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getImagePath());
				}

				// a
				if (q.getAhasImage() && q.getAimagePath() != null && !q.getAimagePath().isEmpty()
						&& (q.getAimagePath().endsWith(".jpg") || q.getAimagePath().endsWith(".jpeg") || q.getAimagePath().endsWith(".png") || q.getAimagePath()
								.endsWith(".svg"))) {
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getAimagePath()
							+ (q.getAimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getAimagePath());
				}

				// b
				if (q.getBhasImage() && q.getBimagePath() != null && !q.getBimagePath().isEmpty()
						&& (q.getBimagePath().endsWith(".jpg") || q.getBimagePath().endsWith(".jpeg") || q.getBimagePath().endsWith(".png") || q.getBimagePath()
								.endsWith(".svg"))) {
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getBimagePath()
							+ (q.getBimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getBimagePath());
				}

				// c
				if (q.getChasImage() && q.getCimagePath() != null && !q.getCimagePath().isEmpty()
						&& (q.getCimagePath().endsWith(".jpg") || q.getCimagePath().endsWith(".jpeg") || q.getCimagePath().endsWith(".png") || q.getCimagePath()
								.endsWith(".svg"))) {
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getCimagePath()
							+ (q.getCimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getCimagePath());
				}

				// d
				if (q.getDhasImage() && q.getDimagePath() != null && !q.getDimagePath().isEmpty()
						&& (q.getDimagePath().endsWith(".jpg") || q.getDimagePath().endsWith(".jpeg") || q.getDimagePath().endsWith(".png") || q.getDimagePath()
								.endsWith(".svg"))) {
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getDimagePath()
							+ (q.getDimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getDimagePath());
				}

				// e
				if (q.getEhasImage() && q.getEimagePath() != null && !q.getEimagePath().isEmpty()
						&& (q.getEimagePath().endsWith(".jpg") || q.getEimagePath().endsWith(".jpeg") || q.getEimagePath().endsWith(".png") || q.getEimagePath()
								.endsWith(".svg"))) {
					String imagePath = rs.getString(R.string.base_url) + rs.getString(R.string.question_image_url) + q.getEimagePath()
							+ (q.getEimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
					fileUtil.saveFileToCache(hostActivity, imagePath, q.getEimagePath());
				}

			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			if (Utils.isFragmentUIActive(HistoryFragment.this)) {
				progressDialog.cancel();
			}
			goToScore(uts, answerMap);
		}
	}

	/**
	 * First stage of the chain: writes questions, tags and answers to the local database, then
	 * starts DownloadImages.
	 */
	public class SaveQuestions extends AsyncTask<String, Void, String> {
		public TestSummary uts;
		public ArrayList<AnswerItemRS> answers;
		public HashMap<Long, String> answerMap;
		public String testDiscussionForumId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {

			// Inserts each question whose id is not stored yet and updates the rest, so the local
			// copy matches the server's.
			for (Question q : questionsArray) {

				Question qq = Question.getQuestion(q.getId(), rs.getDbHelper());
				if (qq == null) {
					Question.insertQuestion(q, rs.getDbHelper());
				} else {
					Question.updateQuestion(q, rs.getDbHelper());
				}

			}

			for (HashMap<String, Object> tag : tags) {

				// Tag ids arrive as Double and are narrowed to long before the lookup.
				Long tid = ((Double) tag.get("id")).longValue();
				Long qid = ((Double) tag.get("question")).longValue();
				String name = (tag.get("name")).toString();

				QuestionTag t = QuestionTag.getTagByQuestionAndTagId(tid, qid, rs.getDbHelper());
				// A tag is inserted only if that tag and question pair is not stored yet, so
				// reopening a test adds no duplicates.
				if (t == null) {
					QuestionTag qt = new QuestionTag();
					qt.setName(name);
					qt.setQuestionId(qid);
					qt.setTagId(tid);
					QuestionTag.insertTag(qt, rs.getDbHelper());

				}
			}

			for (AnswerItemRS aa : answers) {
				// An answer is inserted only if none is stored for that question; an existing
				// answer is left as it is.
				Answer an = Answer.getAnswerByQuestion(aa.getQuestion(), rs.getDbHelper());
				if (an == null) {
					Answer an1 = new Answer();
					an1.setAnswer(aa.getAnswer());
					an1.setQuestionId(aa.getQuestion());
					an1.setUserPhone(Utils.loadSavedPreferences(rs.getApplicationContext(), "phone"));
					an1.setSummaryId(aa.getTestSummary());
					Answer.insertAnswer(an1, rs.getDbHelper());
				}

			}

			return "Executed";

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once saving is done, passing the summary and answer map on to
			// the image stage.
			DownloadImages d = new DownloadImages();
			d.setUts(uts, answerMap);
			d.execute("");
		}

	}

}
