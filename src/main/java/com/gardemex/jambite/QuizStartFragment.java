/*
 * Shows the instruction screen for one subject's quiz, then downloads its questions when the start
 * button is pressed and opens the question screen. onCreate parses the arguments and onCreateView
 * builds the views, logs a visit event and prepares a progress dialog. A click calls getQuestions,
 * whose Retrofit callback fills downloadedQuestions and tags, then starts DownloadImages, which
 * caches images and normally hands over to SaveQuestions. SaveQuestions writes to the local
 * database and finally calls goToQuestionPage. The one dialog stays visible across this chain, and
 * every ending path cancels it.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.domain.Exam;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The platform Fragment, ProgressDialog and AsyncTask used here are deprecated APIs, so their
 * warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class QuizStartFragment extends Fragment implements View.OnClickListener {

	private TextView subjectTitle, instruction1, instruction2, instruction3, schoolNameTitle;
	private Button startButton;
	Exam e;
	ImageLoader imageLoader;
	Long forumId;
	Long subjectId;
	Long yearId;
	String subject, type, year;
	Long quiz;
	private Bundle bundle;
	/**
	 * The application object cast to RestClient; it supplies the API service, the database helper,
	 * error display and string lookup after the fragment may have detached.
	 */
	RestClient rs;
	/**
	 * Filled on the main thread by the getQuestions callback, then read by both background tasks.
	 */
	ArrayList<Question> downloadedQuestions = new ArrayList<Question>();

	int totalQuestions;
	/**
	 * Raw tag maps from the response; SaveQuestions expects numeric "id" and "question" entries
	 * held as Double, plus a "name" entry.
	 */
	private ArrayList<HashMap<String, Object>> tags = new ArrayList<>();
	Fileutil fileUtil;
	ProgressDialog progressDialog;
	/**
	 * Density bucket appended to non-SVG image URLs; null means no density parameter is sent.
	 */
	String screenDensity = null;
	boolean isInternet = true;
	/**
	 * Read by DownloadImages.onPostExecute: when false, its initial value, questions are saved
	 * before navigating; when true, saving is skipped.
	 */
	Boolean questionExist = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the application class to be RestClient, otherwise this cast throws.
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		// The "id" argument must be a numeric string; a missing or non-numeric value throws here
		// with no fallback.
		subjectId = Long.parseLong(bundle.getString("id"));
		// Any parse failure, including a missing "quiz" argument, leaves quiz null, and
		// goToQuestionPage then omits it.
		try {
			quiz = Long.parseLong(bundle.getString("quiz"));
		} catch (Exception ex) {
			quiz = null;
		}
		// The "total" argument must parse as an int; it feeds the instruction texts and the next
		// screen.
		totalQuestions = Integer.parseInt(bundle.getString("total"));
		fileUtil = new Fileutil();
		isInternet = Utils.isNetworkAvailable(getActivity());
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomEvent customEvent = new CustomEvent(getString(R.string.visit_quiz_instruction));
		Bundle fBaseBundle = new Bundle();
		View rootView = inflater.inflate(R.layout.start_instruction, container, false);
		bundle = getArguments();
		schoolNameTitle = (TextView) rootView.findViewById(R.id.testTitle1);
		subjectTitle = (TextView) rootView.findViewById(R.id.testTitle2);
		instruction1 = (TextView) rootView.findViewById(R.id.testInstruction1);
		instruction2 = (TextView) rootView.findViewById(R.id.testInstruction2);
		instruction3 = (TextView) rootView.findViewById(R.id.testInstruction3);
		startButton = (Button) rootView.findViewById(R.id.btnStart);
		startButton.setOnClickListener(this);
		instruction3.setVisibility(View.GONE);
		schoolNameTitle.setVisibility(View.GONE);
		getActivity().setTitle(getString(R.string.quiz_title));
		// Needed so that onCreateOptionsMenu is called to hide the unused menu items.
		setHasOptionsMenu(true);
		String subject = bundle.getString("subject");
		String tag = bundle.getString("tag");
		// For example, subject "Physics" with tag "Waves" gives "Physics (Waves)"; a null or blank
		// tag gives just "Physics".
		subjectTitle.setText(subject + (tag == null || tag.trim().isEmpty() ? "" : (" (" + tag + ")")));
		customEvent.putCustomAttribute("testType", "QUIZ");
		customEvent.putCustomAttribute("subject", bundle.getString("subject"));
		fBaseBundle.putString("testType", "QUIZ");
		fBaseBundle.putString("subject", bundle.getString("subject"));
		fBaseBundle.putInt("value", 1);
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		// The event name is the resource text with spaces turned into underscores and lowercased,
		// so a text like "Visit Quiz" becomes "visit_quiz".
		String eventName = getString(R.string.visit_quiz_instruction).replaceAll(" ", "_").toLowerCase();
		mFirebaseAnalytics.logEvent(eventName, fBaseBundle);
		// Computed here, while the activity window is available, so the background image task can
		// read it later.
		screenDensity = getScreenDensityMetrics();
		instruction1.setText(getString(R.string.generic_instruction1, totalQuestions));
		instruction2.setText(getString(R.string.generic_instruction2, totalQuestions));
		// Created here but first shown in getQuestions; it cannot be cancelled by the user, so
		// only the code paths that finish or fail the download chain dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.retrieving_question));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Assumes the activity's menu already contains the search and refresh items, which this
		// screen hides.
		if (menu != null) {
			MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			searchMenuItem.setVisible(false);
			MenuItem refreshIcon = menu.findItem(R.id.action_menu_refresh);
			refreshIcon.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The submit action is consumed without doing anything on this screen.
		case R.id.action_submit:
			result = true;
			break;
		case android.R.id.home:
			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			getActivity().onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		// startButton is the only view registered with this listener, so any click starts the
		// download.
		getQuestions(subjectId);
	}

	/**
	 * Builds the arguments for QuizFragment; unlike the string arguments this fragment received,
	 * the subject id goes in as a long and the total as an int.
	 */
	public void goToQuestionPage() {
		QuizFragment fragment = new QuizFragment();
		Bundle b = new Bundle();
		b.putLong("subjectId", subjectId);
		if (quiz != null) {
			b.putLong("quiz", quiz);
		}
		b.putString("subject", bundle.getString("subject"));
		b.putString("tag", bundle.getString("tag"));
		// Only the presence of "from_course" is forwarded, always with the fixed value
		// "from_course".
		if (bundle.getString("from_course") != null) {
			b.putString("from_course", "from_course");
		}
		b.putInt("totalQuestions", totalQuestions);
		((FragmentContainerActivity) getActivity()).setHomeActive(true);
		fragment.setArguments(b);
		((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
	}

	/**
	 * Nothing is added to outState; on recreation onCreate rebuilds its state from the fragment
	 * arguments instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Maps the display's densityDpi to a bucket name used in image URLs; for example 480
	 * (DENSITY_XXHIGH) gives "xxhdpi", 400 gives "xhdpi", and a value matching no case, such as
	 * 420, returns null.
	 */
	public String getScreenDensityMetrics() {
		String value = null;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dens = metrics.densityDpi;
		switch (dens) {
		case DisplayMetrics.DENSITY_LOW:
			value = "ldpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			value = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			value = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			value = "hdpi";
			break;
		case 213:
			value = "tvdpi";
			break;
		case 400:
			value = "xhdpi";
			break;
		case 560:
			value = "xxhdpi";
			break;
		case 640:
			value = "xxxhdpi";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			value = "xxhdpi";
			break;
		}
		return value;
	}

	/**
	 * Shows the dialog and requests every question for the subject, authorising with a "Basic "
	 * header built from the stored credentials.
	 */
	public void getQuestions(final Long id){
		progressDialog.setMessage(getString(R.string.retrieving_question));
		progressDialog.show();
		rs.apiService.getAllQuestionsBysubject("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), id,
				new Callback<List<QuestionItemRS>>() {
					@Override
					public void failure(RetrofitError error) {
						error.printStackTrace();;
						progressDialog.cancel();
						// On failure the dialog is cancelled before the error message is shown, so
						// the user is not left blocked.
						rs.displayError(getActivity(), error.getMessage());
					}

					@Override
					public void success(List<QuestionItemRS> result, Response response) {
						// A null result and an empty list are both treated as failure, with the
						// same message.
						if (result != null) {
							if (result.size() > 0) {
								if (downloadedQuestions == null) {
									downloadedQuestions = new ArrayList<Question>();
								}
								for (QuestionItemRS q : result) {
									Question question = new Question();
									question.setId(q.getId());
									question.setAnswer(q.getAnswer());
									// The exam id is the subject id that was requested, not a
									// value from the response.
									question.setExamId(id);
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
									downloadedQuestions.add(question);
									// Each question's tags are appended to the shared list; every
									// tag map carries its own question id, so the link survives
									// the flattening.
									tags.addAll(q.getTags());
								}
								// Image caching runs next while the dialog stays visible; database
								// saving follows from that task.
								new DownloadImages().execute("all");
							} else {
								progressDialog.cancel();
								rs.displayError(getActivity(), getString(R.string.could_not_download_question));
							}
						} else {
							progressDialog.cancel();
							rs.displayError(getActivity(), getString(R.string.could_not_download_question));
						}
					}
				});
	}

	/**
	 * Upserts each downloaded question by id, then inserts each tag whose (tag id, question id)
	 * pair is not yet stored; tags that already exist are left unchanged.
	 */
	public class SaveQuestions extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... wstext) {
			for (Question q : downloadedQuestions) {
				Question qq = Question.getQuestion(q.getId(), rs.getDbHelper());
				if (qq == null) {
					Question.insertQuestion(q, rs.getDbHelper());
				} else {
					Question.updateQuestion(q, rs.getDbHelper());
				}
			}
			for(HashMap<String,Object> tag : tags){
				// Numbers in the tag maps arrive as Double, so 12.0 becomes 12L here; a missing or
				// non-numeric entry would throw inside the background task.
				Long tid = ((Double)tag.get("id")).longValue();
				Long qid = ((Double)tag.get("question")).longValue();
				String name = tag.get("name").toString();
				QuestionTag tt = QuestionTag.getTagByQuestionAndTagId(tid, qid, rs.getDbHelper());
				if(tt == null){
					QuestionTag qt = new QuestionTag();
					qt.setName(name);
					qt.setQuestionId(qid);
					qt.setTagId(tid);
					QuestionTag.insertTag(qt, rs.getDbHelper());
				}
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is cancelled in every case, but navigation happens only if the fragment's
			// UI is still active, so leaving the screen mid-download just ends the chain.
			progressDialog.cancel();
			if (Utils.isFragmentUIActive(QuizStartFragment.this)) {
				goToQuestionPage();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, updating the text of the dialog that is already showing. The
			// text comes from the application, since the fragment may have been detached meanwhile.
			progressDialog.setMessage(rs.getString(R.string.saving_question_to_db));
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	
	/**
	 * Caches the main image of each question, and each option image whose has-image flag is true,
	 * when the path ends in .jpg, .jpeg, .png or .svg. The cache key is the relative path. For
	 * example, "q1.png" with density "hdpi" is fetched from the base URL + "q1.png&density=hdpi",
	 * while "q1.svg" gets no density suffix.
	 */
	public class DownloadImages extends AsyncTask<String, Void, String> {
		/**
		 * Both fields are set in onPreExecute on the UI thread, because doInBackground should not
		 * call fragment methods that need an attached activity.
		 */
		private String imageBaseUrl;
		private Activity activity;

		@Override
		protected String doInBackground(String... wstext) {
			for (Question q : downloadedQuestions) {
				// The main image has no has-image flag, so it is checked only for a non-empty path
				// with an accepted extension.
				if (q.getImagePath() != null && !q.getImagePath().isEmpty()) {
					if ((q.getImagePath().endsWith(".jpg") || q.getImagePath().endsWith(".jpeg")
							|| q.getImagePath().endsWith(".png") || q.getImagePath().endsWith(".svg"))) {
						String imagePath = imageBaseUrl
								+ q.getImagePath() + (q.getImagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
						fileUtil.saveFileToCache(activity, imagePath, q.getImagePath());
					}
				}
				// Option images are fetched only when their flag is true, even if a path is
				// present.
				if (q.getAhasImage()) {
					if (q.getAimagePath() != null && !q.getAimagePath().isEmpty()) {
						if ((q.getAimagePath().endsWith(".jpg") || q.getAimagePath().endsWith(".jpeg")
								|| q.getAimagePath().endsWith(".png") || q.getAimagePath().endsWith(".svg"))) {
							String imagePath = imageBaseUrl
									+ q.getAimagePath() + (q.getAimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
							fileUtil.saveFileToCache(activity, imagePath, q.getAimagePath());
						}
					}
				}
				if (q.getBhasImage()) {
					if (q.getBimagePath() != null && !q.getBimagePath().isEmpty()) {
						if ((q.getBimagePath().endsWith(".jpg") || q.getBimagePath().endsWith(".jpeg")
								|| q.getBimagePath().endsWith(".png") || q.getBimagePath().endsWith(".svg"))) {
							String imagePath = imageBaseUrl
									+ q.getBimagePath() + (q.getBimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
							fileUtil.saveFileToCache(activity, imagePath, q.getBimagePath());
						}
					}
				}
				if (q.getChasImage()) {
					if (q.getCimagePath() != null && !q.getCimagePath().isEmpty()) {
						if ((q.getCimagePath().endsWith(".jpg") || q.getCimagePath().endsWith(".jpeg")
								|| q.getCimagePath().endsWith(".png") || q.getCimagePath().endsWith(".svg"))) {
							String imagePath = imageBaseUrl
									+ q.getCimagePath() + (q.getCimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
							fileUtil.saveFileToCache(activity, imagePath, q.getCimagePath());
						}
					}
				}
				if (q.getDhasImage()) {
					if (q.getDimagePath() != null && !q.getDimagePath().isEmpty()) {
						if ((q.getDimagePath().endsWith(".jpg") || q.getDimagePath().endsWith(".jpeg")
								|| q.getDimagePath().endsWith(".png") || q.getDimagePath().endsWith(".svg"))) {
							String imagePath = imageBaseUrl
									+ q.getDimagePath() + (q.getDimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
							fileUtil.saveFileToCache(activity, imagePath, q.getDimagePath());
						}
					}
				}
				if (q.getEhasImage()) {
					if (q.getEimagePath() != null && !q.getEimagePath().isEmpty()) {
						if ((q.getEimagePath().endsWith(".jpg") || q.getEimagePath().endsWith(".jpeg")
								|| q.getEimagePath().endsWith(".png") || q.getEimagePath().endsWith(".svg"))) {
							String imagePath = imageBaseUrl
									+ q.getEimagePath() + (q.getEimagePath().endsWith(".svg") ? "" : (screenDensity != null ? "&density=" + screenDensity : ""));
							fileUtil.saveFileToCache(activity, imagePath, q.getEimagePath());
						}
					}
				}
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// When questionExist is true the database step is skipped and this task ends the chain
			// itself; otherwise SaveQuestions cancels the dialog and navigates.
			if (questionExist) {
				progressDialog.cancel();
				if (Utils.isFragmentUIActive(QuizStartFragment.this)) {
					goToQuestionPage();
				}
			} else {
				new SaveQuestions().execute("all");
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.downloading_question_image));
			// The image URL prefix is two string resources joined together; the relative paths
			// from the response are appended to it.
			imageBaseUrl = getString(R.string.base_url) + getString(R.string.question_image_url);
			activity = getActivity();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

}
