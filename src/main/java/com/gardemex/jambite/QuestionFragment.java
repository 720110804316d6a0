/*
 * Runs a timed past-question test: onCreate loads the questions and the wrapper stored through
 * ExamLoaded, and onCreateView renders the current question into a WebView from a template. The
 * page reports each choice through the Android JavaScript bridge into answerMap, keyed by question
 * id, while the Previous and Next buttons move currentQuestionIndex and rebuild the page. A
 * main-looper Handler ticks once a second to show the elapsed time. Ending the test by Finish, by
 * the submit action, or by the time limit on Jamb papers saves a TestSummary and its Answer rows,
 * then opens TestSummaryFragment. Leaving by back or home saves in the background and pops the
 * screen.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardemex.jambite.domain.Answer;
import com.gardemex.jambite.domain.ExamLoaded;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.TestSummaryWrapper;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Past-question test opened by InstructionFragment: one question at a time in a WebView built from
 * the question template, answers through the "Android" JavaScript bridge, an elapsed-time counter
 * that ends Jamb papers when their time is up, then TestSummaryFragment.
 */
public class QuestionFragment extends Fragment implements View.OnClickListener, IndexActivity.BackClickedCallbacks {

    /**
     * Arguments from the opener: subjectId, testType, subject, year, schoolName and, when present,
     * forumId.
     */
    private Bundle bundle;
    /**
     * The Application cast to RestClient; it supplies the database helper, the question template
     * and error display.
     */
    RestClient application;
    /**
     * Folder against which getImageData resolves cached image file names.
     */
    String cacheFolderPath;
    Gson gson = new Gson();

    private TextView schoolNameTitle;
    private TextView subjectTitle;
    private TextView testTime;
    private TextView timer;
    private TextView instruction;
    private Button next;
    private Button previous;
    private Button comprehensionButton;
    private WebView questionImage;
    ScrollView sv;

    private Long subjectId;
    private String testType;
    ArrayList<Question> questions;
    /**
     * What InstructionFragment stored through ExamLoaded; saved again with the answers for
     * TestSummaryFragment.
     */
    TestSummaryWrapper wrapper;
    /**
     * Keyed by question id; the value is the string the page passed to doSetting ("Option A" ...).
     */
    HashMap<Long, String> answerMap = new HashMap<Long, String>();
    /**
     * One row per question, built by generateAndDisplayScore; it is cleared at the start of each
     * build, so ending twice does not duplicate rows.
     */
    ArrayList<String> resultsArray = new ArrayList<String>();
    /**
     * Template placeholders for the question on screen; every setQuestion call overwrites each
     * key.
     */
    HashMap<String, String> replacements = new HashMap<String, String>();

    private int currentQuestionIndex = 0;
    /**
     * Index at which Next turns into Finish and asks to end the test.
     */
    private int lastQuestionIndex;
    private int totalQuestions;
    /**
     * Marks per question, forwarded to TestSummaryFragment; set in onCreate.
     */
    private int questionRate = 1;
    /**
     * Passage of the most recently shown question that had one; the comprehension button displays
     * it.
     */
    private String comprehension;
    /**
     * Row id from TestSummary.addSummary; saveAnswers sets it, and generateAndDisplayScore reads
     * it, so saving must run first.
     */
    private Long summary;
    /**
     * Maximum image width in pixels, computed once in onCreate.
     */
    int width = 0;

    /**
     * One minute per question; the limit ends only Jamb papers, the other types keep counting.
     */
    private int totalMin;
    /**
     * Elapsed seconds since the test started; only tick increments it.
     */
    private int timerCounter = 0;
    /**
     * Keeps onCreateView from starting a second tick chain when the view is recreated.
     */
    private boolean timerStarted = false;
    /**
     * Once stopTimer sets this, the tick chain never restarts for this fragment instance.
     */
    private boolean timerEnded = false;
    /**
     * Bound to the main looper, so ticks and bridge answers both run on the UI thread and never
     * touch the views or answerMap at the same time.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1000 ms: it first checks the limit, then updates the display, then
     * counts the second.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ends the chain after stopTimer or once the fragment is detached, so no tick uses a
            // missing activity.
            if (timerEnded || !isAdded()) {
                return;
            }
            // With 40 questions the Jamb limit is 40 * 60 = 2400 seconds, so the test ends on the
            // tick where timerCounter reaches 2400; other test types keep counting.
            if (timerCounter >= totalMin * 60 && "jamb".equalsIgnoreCase(testType)) {
                stopTimer();
                // The time-up path shows a message, then saves and shows the score in the same
                // order as a confirmed Finish.
                application.displayError(getActivity(), getString(R.string.question_time_up));
                saveAnswers();
                generateAndDisplayScore();
                return;
            }
            // The text is set before the increment, so the first tick shows 00:00:00.
            setTimerText();
            timerCounter++;
            timerHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Saves and shows the score only for Yes; for No the dialog just closes.
     */
    DialogInterface.OnClickListener dialogClickListener;
    /**
     * For Yes it stops the timer, logs an analytics event, saves in the background and leaves
     * without the score screen.
     */
    DialogInterface.OnClickListener endAndGoBackdialogClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        cacheFolderPath = new Fileutil().getDataFolderPath(getActivity());
        // getLong returns 0 when the key is absent.
        subjectId = Long.valueOf(bundle.getLong("subjectId"));
        testType = bundle.getString("testType");

        // When nothing is stored the parse gives null, and a fresh wrapper takes its place so that
        // setAnswerMap later has an object.
        wrapper = gson.fromJson(ExamLoaded.find(application.getDbHelper()), TestSummaryWrapper.class);
        if (wrapper == null) {
            wrapper = new TestSummaryWrapper();
        }
        questions = Question.getQuestionsByExam(subjectId, application.getDbHelper());
        // Freshly downloaded questions are not in the database; InstructionFragment hands them
        // over through ExamLoaded.
        if (questions.isEmpty() && wrapper.getQuestions() != null) {
            questions = wrapper.getQuestions();
        }

        totalQuestions = questions.size();
        lastQuestionIndex = totalQuestions - 1;
        totalMin = totalQuestions;
        // Jamb subjects count two marks per question, except Use of English (as HistoryFragment).
        if ("jamb".equalsIgnoreCase(testType) && !"Use of English".equalsIgnoreCase(bundle.getString("subject"))) {
            questionRate = 2;
        }
        // Read from the attached activity's display here, before any question is rendered.
        width = getScreenWidth();

        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    stopTimer();
                    saveAnswers();
                    generateAndDisplayScore();
                }
            }
        };

        endAndGoBackdialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    stopTimer();

                    Bundle event = new Bundle();
                    event.putInt("value", 1);
                    // The event name is the resource text with spaces turned into underscores and
                    // lowercased, so a text such as "Ended Test" becomes ended_test.
                    String eventName = getString(R.string.answers_pq_ended_test).replaceAll(" ", "_").toLowerCase();
                    FirebaseAnalytics.getInstance(getActivity()).logEvent(eventName, event);

                    // The parameter is ignored; the save runs off the UI thread while the screen
                    // closes.
                    new SaveAnswersAsyncTask().execute("");
                    ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
                    // The callback was cleared just before, so this back press reaches the
                    // activity instead of reopening the confirm dialog.
                    getActivity().onBackPressed();
                }
            }
        };
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to run and add the submit action.
        setHasOptionsMenu(true);
        ((FragmentContainerActivity) getActivity()).setHomeActive(false);
        View rootView = inflater.inflate(R.layout.question, container, false);
        sv = (ScrollView) rootView.findViewById(R.id.scrollView1);

        schoolNameTitle = (TextView) rootView.findViewById(R.id.testTitle1);
        subjectTitle = (TextView) rootView.findViewById(R.id.testTitle2);
        if (bundle.getString("schoolName") != null) {
            schoolNameTitle.setText(bundle.getString("schoolName"));
        } else {
            schoolNameTitle.setVisibility(View.GONE);
        }
        subjectTitle.setText(bundle.getString("subject") + " " + bundle.getString("year") + " (" + getTypeName() + ")");

        testTime = (TextView) rootView.findViewById(R.id.testTime);
        next = (Button) rootView.findViewById(R.id.btnNext);
        next.setOnClickListener(this);
        previous = (Button) rootView.findViewById(R.id.btnpreviouss);
        previous.setOnClickListener(this);
        comprehensionButton = (Button) rootView.findViewById(R.id.buttonComprehension);
        comprehensionButton.setOnClickListener(this);
        instruction = (TextView) rootView.findViewById(R.id.textInstructions);

        questionImage = (WebView) rootView.findViewById(R.id.questionImage);
        setWebViewSettings(questionImage);
        // After each page load the surrounding ScrollView jumps back to the top, so a new question
        // starts at its beginning.
        questionImage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                sv.scrollTo(0, 0);
            }
        });

        timer = (TextView) rootView.findViewById(R.id.counter);
        // Shows the current count at once, so a recreated view does not wait for the next tick.
        setTimerText();

        setQuestion();
        setButtonStates();

        // Starts the chain only once per fragment; a recreated view keeps the existing count.
        if (!timerStarted && !timerEnded) {
            timerStarted = true;
            timerHandler.postDelayed(tick, 10L);
        }
        return rootView;
    }

    /**
     * Shown as InstructionFragment shows it: jamb, waec, anything else Post UTME.
     */
    private String getTypeName() {
        if ("jamb".equalsIgnoreCase(testType)) {
            return "Jamb";
        } else if ("waec".equalsIgnoreCase(testType)) {
            return "Waec";
        }
        return "Post UTME";
    }

    private void stopTimer() {
        // Removing queued callbacks and setting timerEnded together stop the chain, whether or not
        // a tick is pending.
        timerHandler.removeCallbacks(tick);
        timerEnded = true;
        timerStarted = false;
    }

    /**
     * Elapsed seconds as HH:MM:SS.
     */
    private void setTimerText() {
        // Example: 3725 seconds gives 1 h, 2 min and 5 s, shown as 01:02:05; hours past 99 print
        // with more digits.
        int hrElapsed = timerCounter / 3600;
        int minElapsed = (timerCounter % 3600) / 60;
        int secElapsed = timerCounter % 60;
        String text = (hrElapsed < 10 ? "0" : "") + hrElapsed
                + (minElapsed < 10 ? ":0" : ":") + minElapsed
                + (secElapsed < 10 ? ":0" : ":") + secElapsed;
        timer.setText(text);
    }

    /**
     * Writes one TestSummary row, then one Answer row per question (unanswered as "").
     */
    private void saveAnswers() {
        TestSummary ts = new TestSummary();
        ts.setExamId(subjectId);
        ts.setExamName(bundle.getString("subject"));
        ts.setType(testType);
        ts.setSchool(bundle.getString("schoolName") == null ? "" : bundle.getString("schoolName"));
        ts.setYear(bundle.getString("year"));
        ts.setTimeOfExam(System.currentTimeMillis());
        // Elapsed seconds converted to milliseconds.
        ts.setTotalTimeExamLasted((long) (timerCounter * 1000));
        ts.setTotalQuestions(totalQuestions);

        // An answer counts when it equals the stored correct answer ignoring case, so both must
        // use the page's "Option A" form.
        int score = 0;
        for (Question q : questions) {
            String ans = answerMap.get(q.getId());
            if (ans != null && ans.equalsIgnoreCase(q.getAnswer())) {
                score++;
            }
        }
        ts.setScore(score);
        // The summary row comes first because each Answer row stores its id.
        summary = TestSummary.addSummary(ts, application.getDbHelper());

        for (Question q : questions) {
            Answer an = new Answer();
            an.setSummaryId(summary);
            String ans = answerMap.get(q.getId());
            an.setAnswer(ans == null ? "" : ans);
            an.setQuestionId(q.getId());
            try {
                // The preference is read for each question; a null phone or any exception records
                // "--".
                String phone = Utils.loadSavedPreferences(application.getApplicationContext(), "phone");
                an.setUserPhone(phone == null ? "--" : phone);
            } catch (Exception e) {
                an.setUserPhone("--");
            }
            Answer.insertAnswer(an, application.getDbHelper());
        }
    }

    /**
     * Sets a transparent background, file access for cached images, an 8 MB app cache in the cache
     * directory, and JavaScript, which the answer bridge needs.
     */
    private void setWebViewSettings(WebView questionImage) {
        questionImage.setWebChromeClient(new WebChromeClient());
        questionImage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        questionImage.setScrollbarFadingEnabled(false);
        questionImage.setBackgroundColor(0x00000000);
        questionImage.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        questionImage.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        questionImage.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        questionImage.getSettings().setAllowFileAccess(true);
        questionImage.getSettings().setAppCacheEnabled(true);
        questionImage.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Builds the rows "position,chosenLetter,mark,correctLetter,questionId" and the comma lists
     * TestSummaryFragment reads, stores the answers with the questions through ExamLoaded, and
     * opens TestSummaryFragment.
     */
    private void generateAndDisplayScore() {
        // qb and ab collect question ids and chosen answers as parallel comma lists in question
        // order.
        StringBuilder qb = new StringBuilder();
        StringBuilder ab = new StringBuilder();
        int totalCorrect = 0;
        int i = 1;
        resultsArray.clear();
        for (Question q : questions) {
            String resultRow = i + ",";
            String vca = answerMap.get(q.getId());
            // Example: at position 3, id 57, chosen "Option C", correct "Option A", the row is
            // 3,C,x,A,57; unanswered it is 3,,x,A,57.
            resultRow += (vca == null || vca.isEmpty()) ? "," : vca.substring(vca.length() - 1) + ",";
            if (vca != null) {
                if (q.getAnswer().equalsIgnoreCase(vca)) {
                    totalCorrect++;
                    resultRow += "\u2713,";
                } else {
                    resultRow += "x,";
                }
            } else {
                // Unanswered questions appear as the text null in the answers list, so its
                // positions stay aligned with the question ids.
                vca = "null";
                resultRow += "x,";
            }
            resultRow += q.getAnswer().substring(q.getAnswer().length() - 1) + "," + q.getId();
            resultsArray.add(resultRow);
            ab.append(vca).append(",");
            qb.append(q.getId().toString()).append(",");
            i++;
        }

        // The wrapper now carries the questions and the chosen answers, and it replaces the stored
        // ExamLoaded JSON.
        wrapper.setAnswerMap(answerMap);
        ExamLoaded.save(gson.toJson(wrapper), application.getDbHelper());

        TestSummaryFragment fragment = new TestSummaryFragment();
        Bundle b = new Bundle();
        b.putLong("totalCorrect", totalCorrect);
        b.putLong("subjectId", subjectId);
        if (bundle.containsKey("forumId")) {
            b.putLong("forumId", bundle.getLong("forumId"));
        }
        // Set by saveAnswers, which each caller runs just before this method.
        b.putLong("summaryId", summary);
        b.putInt("timerCounter", timerCounter);
        // substring drops the trailing comma left by the loop.
        b.putString("answers", ab.substring(0, ab.length() - 1));
        b.putString("questions", qb.substring(0, qb.length() - 1));
        b.putInt("questionRate", questionRate);
        b.putInt("totalQuestions", totalQuestions);
        b.putString("schoolName", bundle.getString("schoolName"));
        b.putString("testType", testType);
        b.putString("year", bundle.getString("year"));
        b.putString("subject", bundle.getString("subject"));
        b.putStringArrayList("summary", resultsArray);
        b.putString("post", "post");

        ((FragmentContainerActivity) getActivity()).setHomeActive(true);
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Display width in pixels minus 20, the max-width of the question image wrapper.
     */
    private int getScreenWidth() {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return point.x - 20;
    }

    /**
     * Resets the WebView, fills the placeholders from the current question and loads the page; the
     * page's controls then report the choice through the Android bridge.
     */
    private void setQuestion() {
        questionImage.clearView();
        questionImage.reload();
        // Registers the object that page JavaScript calls as Android.doSetting; it is done again
        // before every question loads.
        questionImage.addJavascriptInterface(new WebAppInterface(), "Android");
        questionImage.loadUrl("about:blank");

        Question q = questions.get(currentQuestionIndex);
        testTime.setText(Integer.toString(currentQuestionIndex + 1) + "/" + Integer.toString(totalQuestions));

        if (q.getComprehension() != null && !q.getComprehension().isEmpty()) {
            comprehensionButton.setVisibility(View.VISIBLE);
            comprehensionButton.setText(getString(R.string.question_read_passage));
            // Questions without a passage leave comprehension unchanged, since the button is
            // hidden for them.
            comprehension = q.getComprehension();
        } else {
            comprehensionButton.setVisibility(View.GONE);
        }

        if (q.getInstruction() != null && !q.getInstruction().isEmpty()) {
            instruction.setVisibility(View.VISIBLE);
            instruction.setText(q.getInstruction());
        } else {
            instruction.setVisibility(View.GONE);
        }

        String questionData;
        if (q.getImagePath() == null || q.getImagePath().isEmpty()) {
            questionData = q.getQuestion();
        } else {
            // An image question is wrapped in a div no wider than the screen width less 20 pixels;
            // any question text goes above it on its own line.
            String original = "<div style=\"max-width: " + width + "px;\">" + getImageData(q.getImagePath(), q.getImageSvg()) + "</div>";
            questionData = q.getQuestion() == null ? original : q.getQuestion() + "<br />" + original;
        }
        questionData = questionData + "</div>";

        String answer = answerMap.get(q.getId());

        replacements.put("question", questionData);
        replacements.put("optionA", q.getAhasImage() ? getImageData(q.getAimagePath(), q.getAimageSvg()) : q.getOptionA());
        replacements.put("optionB", q.getBhasImage() ? getImageData(q.getBimagePath(), q.getBimageSvg()) : q.getOptionB());
        replacements.put("optionC", q.getChasImage() ? getImageData(q.getCimagePath(), q.getCimageSvg()) : q.getOptionC());
        replacements.put("optionD", q.getDhasImage() ? getImageData(q.getDimagePath(), q.getDimageSvg()) : q.getOptionD());
        replacements.put("optionE", q.getEhasImage() ? getImageData(q.getEimagePath(), q.getEimageSvg()) : q.getOptionE());

        // Only the option matching the saved answer is marked checked, so returning to a question
        // restores its choice.
        replacements.put("aChecked", "Option A".equalsIgnoreCase(answer) ? "checked" : "");
        replacements.put("bChecked", "Option B".equalsIgnoreCase(answer) ? "checked" : "");
        replacements.put("cChecked", "Option C".equalsIgnoreCase(answer) ? "checked" : "");
        replacements.put("dChecked", "Option D".equalsIgnoreCase(answer) ? "checked" : "");
        replacements.put("eChecked", "Option E".equalsIgnoreCase(answer) ? "checked" : "");

        replacements.put("aDisplay", "visible");
        replacements.put("bDisplay", "visible");
        replacements.put("cDisplay", "visible");
        replacements.put("dDisplay", "visible");
        // Option E is hidden unless it has an image or non-empty text; options A to D are always
        // shown.
        replacements.put("eDisplay", (q.getEhasImage() || (q.getOptionE() != null && !q.getOptionE().isEmpty())) ? "visible" : "hidden");

        questionImage.loadDataWithBaseURL(null, buildQuestion(replacements), "text/html", "utf-8", null);
    }

    /**
     * Replaces each [key] in the question template with replacements.get(key); unknown keys stay.
     */
    public String buildQuestion(HashMap<String, String> replacements) {
        // Loads the template lazily when it has not been loaded yet.
        if (application.getQuestionTemplate() == null) {
            application.loadQuestionTemplate();
        }
        String template = application.getQuestionTemplate();
        // The non-greedy match makes "[a] and [b]" yield the keys a and b instead of one key
        // spanning both.
        Matcher matcher = Pattern.compile("\\[(.+?)\\]").matcher(template);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            String replacement = replacements.get(matcher.group(1));
            builder.append(template.substring(i, matcher.start()));
            // Example: the template <p>[question]</p>[x], with only question=Q supplied, gives
            // <p>Q</p>[x].
            builder.append(replacement == null ? matcher.group(0) : replacement);
            i = matcher.end();
        }
        // Copies the text after the last placeholder, or the whole template when it has no
        // placeholders.
        builder.append(template.substring(i));
        return builder.toString();
    }

    /**
     * An image file cached by InstructionFragment (svg, jpg, jpeg, png) or an inline base64 SVG.
     */
    private String getImageData(String imageUrl, String svg) {
        if (imageUrl == null) {
            return "";
        }
        if (imageUrl.endsWith(".svg") || imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg") || imageUrl.endsWith(".png")) {
            String path = "file://" + cacheFolderPath + (cacheFolderPath.endsWith("/") ? "" : "/") + imageUrl;
            return "<img class=\"max\" src=\"" + path + "\" alt=\"Loading...\" />";
        } else if (imageUrl.endsWith(".base64")) {
            // For names ending in .base64 the image comes from the svg argument, not from the file
            // name.
            return "<img class=\"max\" src=\"data:image/svg+xml;base64," + svg + "\" alt=\"Loading...\"/>";
        }
        // Any other extension gives no image.
        return "";
    }

    private void setButtonStates() {
        previous.setEnabled(currentQuestionIndex != 0);
        // On the last question the button reads Finish, and onClick then asks to end the test
        // instead of moving on.
        if (currentQuestionIndex == lastQuestionIndex) {
            next.setText(getString(R.string.question_finish));
        } else {
            next.setText(getString(R.string.question_next));
        }
    }

    /**
     * Both buttons share the listener; each listener acts only on BUTTON_POSITIVE, so No just
     * closes the dialog.
     */
    private void confirmEnd(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.question_end_test_confirm))
                .setPositiveButton(getString(R.string.question_yes), listener)
                .setNegativeButton(getString(R.string.question_no), listener)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
            // Adds the submit action that onOptionsItemSelected handles.
            inflater.inflate(R.menu.question_add_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit:
                confirmEnd(dialogClickListener);
                return true;
            // The toolbar home button follows the same confirm-and-leave path as the back key.
            case android.R.id.home:
                confirmEnd(endAndGoBackdialogClickListener);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so buildQuestion finds a template when it runs.
        application.loadQuestionTemplate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnpreviouss:
                // Previous is disabled on the first question, so this index never drops below 0.
                currentQuestionIndex--;
                setQuestion();
                setButtonStates();
                break;
            case R.id.btnNext:
                // On Finish the index stays on the last question until the user confirms.
                if (currentQuestionIndex == lastQuestionIndex) {
                    confirmEnd(dialogClickListener);
                } else {
                    currentQuestionIndex++;
                    setQuestion();
                    setButtonStates();
                }
                break;
            case R.id.buttonComprehension:
                // Shows the passage of the most recent question that had one.
                new AlertDialog.Builder(getActivity())
                        .setMessage(comprehension)
                        .setNegativeButton(getString(R.string.question_close), null)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Exposed to page JavaScript as Android; the WebView calls its methods on a background thread,
     * not the UI thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void doSetting(final String toast) {
            // Posting to the main-looper handler moves the update onto the UI thread, where
            // currentQuestionIndex and answerMap are otherwise used.
            timerHandler.post(new Runnable() {
                @Override
                public void run() {
                    setcurrentAnswer(toast);
                }
            });
        }
    }

    /**
     * Stores the answer for the question on screen, replacing an earlier choice; null is ignored.
     */
    public void setcurrentAnswer(String answer) {
        // The answer goes to whichever question is on screen when the posted runnable runs.
        if (answer != null) {
            answerMap.put(questions.get(currentQuestionIndex).getId(), answer);
        }
    }

    @Override
    public void onBackPressedCallback() {
        // While this fragment is the registered callback, the back key asks for confirmation
        // before the test is abandoned.
        confirmEnd(endAndGoBackdialogClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callback is cleared only if it still points here, so another fragment's registration
        // is kept.
        if (((FragmentContainerActivity) getActivity()).getmCallbacks() == this)
            ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the tick chain so that no tick runs after the fragment is destroyed.
        stopTimer();
    }

    /**
     * Saves off the UI thread when the user leaves without the score screen.
     */
    private class SaveAnswersAsyncTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Saves only; the score screen is not shown on this path.
            saveAnswers();
            return null;
        }
    }
}
