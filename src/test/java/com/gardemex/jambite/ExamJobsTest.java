/*
 * Drives the past-question flows of the app under Robolectric against the test server of
 * ServerTestBase: choosing a paper, taking and scoring it, reviewing, rating explanations,
 * history, tag performance, buying offline papers and opening course past papers. Static helpers
 * open the test selection, start a test and answer through the question page's JavaScript bridge.
 * Each test checks the screen and also the server-side record read through user(), which belongs
 * to the same account the login helper signs into. Steps that depend on a server reply are gated
 * by waitFor conditions on the shown fragment or its data.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.gist.TopicListFragment;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.OfflineExamData;
import com.gardemex.jambite.server.ExamStore;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.service.OfflineDownloadService;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamJobsTest extends ServerTestBase {
    /** Robolectric's own spinner calls its listener at once, even for an empty list; a real spinner does not. */
    @Before
    public void realSpinners() {
        // Runs before each test, ahead of any activity the test builds.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinners() {
        // A system property outlives a test in the same JVM, so clearing it returns later tests to
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static RestClient app() {
        // The application object is the app's RestClient subclass; tests use it for its database
        // helper.
        return (RestClient) RuntimeEnvironment.getApplication();
    }

    private static Activity loggedIn() throws Exception {
        // Every test here signs in with this number in local form; the server holds the same
        // account under the +234 form used by user().
        return loggedIn("08030000001", "study123", null);
    }

    private ExamStore.UserExams user() {
        // Looks up, on each call, the server-side exam record of the logged-in account: scores,
        // answers, reports, ratings, seen explanations and offline papers.
        return server.store.exams.of(server.store.accounts.get("+2348030000001"));
    }

    /** Drawer → test selection, with the subjects of the first type and year listed. */
    static Activity openTestSelection() throws Exception {
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 15);
        // A non-empty subject spinner shows that the subjects of the default type and year have
        // arrived.
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        settled(); // every load of the form has landed, and the spinners are enabled again
        assertTrue(main.findViewById(R.id.selectYear).isEnabled());
        return main;
    }

    /** Start on the test selection, then Start on the instructions: the questions load and the test opens. */
    static void startTest(Activity main) throws Exception {
        main.findViewById(R.id.buttonStart).performClick();
        // The instructions screen's Start button has a different id from the selection screen's,
        // and its view may not exist yet when the fragment first shows, hence the second
        // condition.
        waitFor(() -> shownFragment(main) instanceof InstructionFragment && main.findViewById(R.id.btnStart) != null);
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> shownFragment(main) instanceof QuestionFragment);
    }

    /** The page's radio button for the option, through the "Android" bridge it calls. */
    private static void answer(Activity main, String option) throws Exception {
        ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.questionImage));
        // Calls doSetting on the object registered as "Android" on the question WebView, the same
        // path a tap on the page takes, so the answer is recorded as it would be from the page.
        fromPage(() -> ((QuestionFragment.WebAppInterface) page.getJavascriptInterface("Android")).doSetting(option));
    }

    private static void confirm() {
        // Presses the positive button of the newest alert, which in these flows is the finish,
        // leave or report confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseTakeAndScoreATest() throws Exception {
        // Opening the form selects the first type, year and subject: JAMB, 2014, Mathematics, the
        // four-question paper most tests here take.
        Activity main = openTestSelection();
        assertEquals("JAMB", ((Spinner) main.findViewById(R.id.selectTestType)).getSelectedItem().toString());
        assertEquals("2014", ((Spinner) main.findViewById(R.id.selectYear)).getSelectedItem().toString());
        assertEquals("Mathematics", ((Spinner) main.findViewById(R.id.selectSubject)).getSelectedItem().toString());

        startTest(main);
        // testTime shows the position as current/total, so 1/4 is the first of four questions.
        assertEquals("1/4", text(main, R.id.testTime));
        answer(main, "Option C");
        main.findViewById(R.id.btnNext).performClick();
        answer(main, "Option B");
        main.findViewById(R.id.btnNext).performClick();
        answer(main, "Option A");
        // After question three is answered, Previous goes back to question two; two Next presses
        // then reach question four, which is left unanswered.
        main.findViewById(R.id.btnpreviouss).performClick();
        assertEquals("2/4", text(main, R.id.testTime));
        main.findViewById(R.id.btnNext).performClick();
        main.findViewById(R.id.btnNext).performClick();
        // On the last question Next reads Finish, and pressing it asks for confirmation before
        // submitting.
        assertEquals("Finish", text(main, R.id.btnNext));
        main.findViewById(R.id.btnNext).performClick();
        confirm();
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment && !user().scores.isEmpty());

        // C and A are right, B is wrong and the fourth is blank, so 2 of 4 gives 50%.
        assertEquals("2/4     (50%)", text(main, R.id.totalScore));
        ExamStore.Score kept = user().scores.get(0);
        assertEquals(2, kept.summary.getScore().intValue());
        // Answers are kept in question order, the unanswered fourth as an empty entry, which gives
        // the trailing comma.
        assertEquals("[Option C, Option B, Option A, ]", kept.answers.toString());
        // The questions and their tags were saved for offline use.
        assertEquals(4, Question.getQuestionsCountByExam(11L, app().getDbHelper()));
        assertEquals("Geometry", QuestionTag.getTagByQuestion(102L, app().getDbHelper()).get(0).getName());

        // The paper's discussion, in its forum.
        main.findViewById(R.id.testDiscussion).performClick();
        waitFor(() -> shownFragment(main) instanceof TopicListFragment);
        // The forum is chosen by the paper: the topic list receives forumId 501 in its arguments.
        assertEquals(501, shownFragment(main).getArguments().getInt("forumId"));
    }

    /** The past-question onboarding popups shown so far. */
    private static List<Dialog> onboardings() {
        // Keeps only dialogs that contain the media widget, so alerts and progress dialogs from
        // the same flow are not counted.
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.mediaWidget) != null) {
                out.add(d);
            }
        }
        return out;
    }

    @Test
    public void theFirstTestSelectionAfterAStartPlaysTheOnboardingOnce() throws Exception {
        // Robolectric's MediaPlayer plays no file: every source is two seconds long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity main = loggedIn();
        // The start saved the onboarding lesson with its audio.
        waitFor(() -> !pref("onboarding_pastquestion_video_path").isEmpty());
        DrawerJobsTest.openDrawerItem(main, 15);
        // The onboarding audio is announced as a notification; the NotificationManager named
        // player is only used to read it.
        NotificationManager player = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both the popup and notification 1111 must exist before that notification's remote view
        // is inflated to read its text.
        waitFor(() -> onboardings().size() == 1 && shadowOf(player).getNotification(1111) != null);
        assertTrue(texts(shadowOf(player).getNotification(1111).contentView.apply(app(), new FrameLayout(app())))
                .contains("About Past question"));
        Dialog popup = onboardings().get(0);
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.cancel).performClick();
        assertTrue(!popup.isShowing());

        // Remembers the first selection fragment so the wait below can tell that a new one has
        // been shown.
        Fragment first = shownFragment(main);
        DrawerJobsTest.openDrawerItem(main, 15);
        waitFor(() -> shownFragment(main) != first && shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        // Still one popup after the second opening: the onboarding is not shown again.
        assertEquals(1, onboardings().size());
    }

    /** Answers the four Mathematics 2014 questions C (right), B (wrong), A (right) and none, and finishes. */
    private void takeMathematics(Activity main) throws Exception {
        // The score count before this take lets the wait below detect exactly one new score, so
        // the helper can run twice in one test.
        int before = user().scores.size();
        startTest(main);
        // A null entry skips answering but still presses Next; on the fourth question that press
        // is Finish, which the confirm below accepts, giving 2 of 4 with C and A right.
        for (String option : new String[]{"Option C", "Option B", "Option A", null}) {
            if (option != null) {
                answer(main, option);
            }
            main.findViewById(R.id.btnNext).performClick();
        }
        confirm();
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment && user().scores.size() == before + 1);
    }

    private static Object page(Activity main) throws Exception {
        ShadowWebView review = shadowOf((WebView) main.findViewById(R.id.questionImage));
        // Waits until the summary's WebView has loaded its review HTML, then returns the object
        // registered as "Android"; callers cast it to the summary's bridge type.
        waitFor(() -> review.getLastLoadDataWithBaseURL() != null);
        return review.getJavascriptInterface("Android");
    }

    @Test
    public void postUtmeAsksForTheSchool() throws Exception {
        Activity main = openTestSelection();
        ((Spinner) main.findViewById(R.id.selectTestType)).setSelection(2);
        // Selecting the third test type reloads the form; the wait holds until the subject list
        // has been replaced and Biology is selected.
        Spinner subject = (Spinner) main.findViewById(R.id.selectSubject);
        waitFor(() -> subject.getCount() > 0 && "Biology".equals(subject.getSelectedItem().toString()));
        // For this type the school spinner is visible, and the year list starts at 2015.
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectSchool).getVisibility());
        assertEquals("University of Lagos", ((Spinner) main.findViewById(R.id.selectSchool)).getSelectedItem().toString());
        assertEquals("2015", ((Spinner) main.findViewById(R.id.selectYear)).getSelectedItem().toString());

        startTest(main);
        // The question screen's title shows the chosen school, and this paper has two questions.
        assertEquals("University of Lagos", text(main, R.id.testTitle1));
        assertEquals("1/2", text(main, R.id.testTime));
    }

    @Test
    public void aQuestionShowsItsInstructionAndPassage() throws Exception {
        Activity main = openTestSelection();
        ((Spinner) main.findViewById(R.id.selectYear)).setSelection(1);
        // Year index 1 reloads the subjects; the wait holds until Use of English is selected.
        Spinner subject = (Spinner) main.findViewById(R.id.selectSubject);
        waitFor(() -> subject.getCount() > 0 && "Use of English".equals(subject.getSelectedItem().toString()));
        startTest(main);

        assertEquals("Read the passage and answer the questions that follow.", text(main, R.id.textInstructions));
        // The first question belongs to a passage, which the comprehension button shows in a
        // dialog.
        main.findViewById(R.id.buttonComprehension).performClick();
        assertTrue(AccountJobsTest.dialogMessage().startsWith("Every day at dawn"));
        main.findViewById(R.id.btnNext).performClick();
        main.findViewById(R.id.btnNext).performClick();
        // By the third question the passage button is gone and the instruction has changed, so
        // each question carries its own instruction and passage.
        assertEquals(View.GONE, main.findViewById(R.id.buttonComprehension).getVisibility());
        assertEquals("Choose the option nearest in meaning to the word in italics.", text(main, R.id.textInstructions));
    }

    @Test
    public void timeRunningOutEndsAJambPaper() throws Exception {
        Activity main = openTestSelection();
        startTest(main);
        answer(main, "Option C");
        // One minute a question: four minutes for this paper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4 * 60 - 10));
        // After 230 s, ten seconds short of the 240 s limit, the test is still open and the
        // counter reads 00:03:.., that is 3 min 50 s elapsed.
        assertTrue(shownFragment(main) instanceof QuestionFragment);
        assertTrue(text(main, R.id.counter).startsWith("00:03:"));
        // Twenty more seconds pass the limit, so the test ends and is scored with no confirm
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment && !user().scores.isEmpty());

        // Only the first answer, C, was given and it is right: 1 of 4 is 25%.
        assertEquals("1/4     (25%)", text(main, R.id.totalScore));
    }

    @Test
    public void anUpdatedPaperReplacesTheStoredQuestionsOnce() throws Exception {
        Activity main = openTestSelection();
        takeMathematics(main);
        // Raising the paper's updateTime and editing question 104 on the server makes the locally
        // stored copy out of date.
        server.store.exams.paper(11).updateTime = 2000;
        server.store.exams.question(104).item.setQuestion("How many sides has a regular hexagon?");

        DrawerJobsTest.openDrawerItem(main, 15);
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        // The second take must fetch the paper again and overwrite question 104 in the local
        // database.
        takeMathematics(main);
        assertEquals("How many sides has a regular hexagon?", Question.getQuestion(104L, app().getDbHelper()).getQuestion());
        // Each tag counts the paper's questions once: Algebra 2 of 2.
        main.findViewById(R.id.btnPerformance).performClick();
        waitFor(() -> shownFragment(main) instanceof PerformanceFragment && table(main).getChildCount() == 2);
        // These are the same values as after one take in performanceByTagFromTheSummary, so the
        // replaced questions were not stored a second time.
        assertEquals("[2.0, 0.0]", pieValues(table(main), 0));
    }

    private static TableLayout table(Activity main) {
        // Returns an empty, detached table while the layout isn't shown, so waits can call
        // getChildCount without a null check; the count stays 0 until the performance rows exist.
        TableLayout table = (TableLayout) main.findViewById(R.id.tableLayout);
        return table != null ? table : new TableLayout(main);
    }

    @Test
    public void leavingATestAndStartingAgainCountsEachQuestionOnce() throws Exception {
        Activity main = openTestSelection();
        startTest(main);
        // Back during a test asks to leave; confirming returns to the instructions, not to a
        // summary.
        main.onBackPressed();
        confirm();
        waitFor(() -> shownFragment(main) instanceof InstructionFragment && main.findViewById(R.id.btnStart) != null);

        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> shownFragment(main) instanceof QuestionFragment);
        answer(main, "Option C");
        // This time the test is submitted from the menu with only the first question answered.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        confirm();
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment && main.findViewById(R.id.btnPerformance) != null);
        main.findViewById(R.id.btnPerformance).performClick();
        waitFor(() -> shownFragment(main) instanceof PerformanceFragment && table(main).getChildCount() == 2);
        // The first tag row shows 1.0 and 1.0, values from the one submitted attempt; the
        // abandoned start adds nothing.
        assertEquals("[1.0, 1.0]", pieValues(table(main), 0));
    }

    private static String pieValues(TableLayout table, int row) {
        // Reads the y values of the first dataset in the row's pie chart, in entry order, as a
        // list string such as [2.0, 0.0].
        PieChart chart = (PieChart) table.getChildAt(row).findViewById(R.id.chart1);
        List<Float> values = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(0).getYVals()) {
            values.add(e.getVal());
        }
        return values.toString();
    }

    @Test
    public void reviewFlagAndRateAnExplanation() throws Exception {
        Activity main = openTestSelection();
        takeMathematics(main);
        TestSummaryFragment.WebAppInterface page = (TestSummaryFragment.WebAppInterface) page(main);
        String review = shadowOf((WebView) main.findViewById(R.id.questionImage)).getLastLoadDataWithBaseURL().data;
        // The review HTML shows the second question answered B, which is wrong, beside the correct
        // A.
        assertTrue(review.contains("Your answer: <b>B</b> 7 cm&sup2;"));
        assertTrue(review.contains("Correct answer: <b>A</b> 6 cm&sup2;"));

        // Reporting the answer of question 2 asks for confirmation; the server then lists question
        // id 102 as reported.
        fromPage(() -> page.reportAnswer("2"));
        confirm();
        waitFor(() -> user().reported.contains(102L));

        // The explanation of question 1, id 101, opens in its own fragment; its left value reads
        // 2.
        fromPage(() -> page.loadExplanation("1"));
        waitFor(() -> shownFragment(main) instanceof ExplanationFragment);
        assertTrue(shadowOf((WebView) main.findViewById(R.id.explanation)).getLastLoadDataWithBaseURL().data.contains("x = 4"));
        assertEquals("2", text(main, R.id.explanationLeftValue));
        // An up vote stores a rating of 1 for question 101.
        main.findViewById(R.id.voteUp).performClick();
        waitFor(() -> AccountJobsTest.dialogMessage().equals("Thank you for your feedback"));
        assertEquals(1, user().ratings.get(101L).intValue());
        // A second up vote clears the rating instead of adding to it, and a down vote then stores
        // -1.
        main.findViewById(R.id.voteUp).performClick();
        waitFor(() -> AccountJobsTest.dialogMessage().equals("Your feedback was cleared"));
        assertTrue(!user().ratings.containsKey(101L));
        main.findViewById(R.id.voteDown).performClick();
        waitFor(() -> AccountJobsTest.dialogMessage().equals("Thank you for your feedback"));
        assertEquals(-1, user().ratings.get(101L).intValue());

        // Turned while a rating is on its way, the screen leaves no dialog on the old window.
        synchronized (server.store) {
            main.findViewById(R.id.voteDown).performClick();
            // Keeps the dialog the vote just showed so its state can be checked after the activity
            // is recreated and the main looper has run.
            Dialog sending = ShadowDialog.getLatestDialog();
            main.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!sending.isShowing());
        }
    }

    @Test
    public void explanationsPastTheFreeCountOpenPayment() throws Exception {
        Activity main = openTestSelection();
        takeMathematics(main);
        // Three explanation ids are marked as already seen on the server before another one is
        // asked for.
        user().explanationsSeen.addAll(Arrays.asList(121L, 123L, 131L));

        ((TestSummaryFragment.WebAppInterface) page(main)).loadExplanation("1");
        // Payment opens instead of the explanation, and the seen list stays at three, so nothing
        // was added for the refused request.
        waitFor(() -> shownFragment(main) instanceof PaymentFragment);
        assertEquals(3, user().explanationsSeen.size());
    }

    @Test
    public void historyReopensAPastTestsReview() throws Exception {
        Activity main = openTestSelection();
        takeMathematics(main);
        // Back on the fresh summary leads to the test selection, not to the finished test; the score is kept once.
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment && main.findViewById(R.id.buttonHistory) != null);
        // Still one score: going back did not submit the test again.
        assertEquals(1, user().scores.size());
        main.findViewById(R.id.buttonHistory).performClick();
        waitFor(() -> shownFragment(main) instanceof HistoryFragment && main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getCount() == 2);
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals("[2014 - JAMB, Mathematics, 50%]", texts(list.getAdapter().getView(1, null, list)).toString());

        // Opens the same history entry twice, checking its summary each time and returning with
        // Back.
        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(1);
            waitFor(() -> shownFragment(main) instanceof TestSummaryFragment);
            assertEquals("2/4     (50%)", text(main, R.id.totalScore));
            main.onBackPressed();
            waitFor(() -> shownFragment(main) instanceof HistoryFragment);
        }
        // The answer given on this device is not stored a second time.
        Cursor c = app().getDbHelper().getReadableDatabase()
                .rawQuery("select count(*) from answertbl where questionId = ?", new String[]{"101"});
        // A count of 1 for question 101 after both reopenings.
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void buyAndDownloadAPaperThenTakeItOffline() throws Exception {
        Activity main = openTestSelection();
        main.findViewById(R.id.buttonDownload).performClick();
        // The offline list has two subject groups; their order isn't assumed, so the Mathematics
        // group is found by name.
        waitFor(() -> shownFragment(main) instanceof OfflineExamFragment && main.findViewById(R.id.mainList) != null
                && ((ExpandableListView) main.findViewById(R.id.mainList)).getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.mainList);
        assertTrue(text(main, R.id.message).contains("Each test cost \u20a6200"));
        int maths = ((OfflineExamData) list.getExpandableListAdapter().getGroup(0)).getName().equals("Mathematics") ? 0 : 1;
        // The first child of that group is the 2014 paper; its checkbox shows year and size, and
        // checking it sets the cost to ₦200.
        View row = list.getExpandableListAdapter().getChildView(maths, 0, true, null, list);
        assertEquals("2014 (2 KB)", ((CheckBox) row.findViewById(R.id.checkBox)).getText().toString());
        row.findViewById(R.id.checkBox).performClick();
        assertEquals("Cost\n\u20a6200", text(main, R.id.amount));

        // The wallet starts empty.
        main.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && AccountJobsTest.dialogMessage().contains("not have enough money"));
        // The refused purchase leaves no offline paper on the account.
        assertTrue(user().offlinePapers.isEmpty());

        ServerStore.Account account = server.store.accounts.get("+2348030000001");
        // With 500 in the wallet the ₦200 paper can be paid, leaving 300.
        account.walletBalance = 500;
        main.findViewById(R.id.submit).performClick();
        Intent[] download = new Intent[1];
        // Drains the started services until the download service's intent appears; intents for
        // other services are skipped.
        waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(OfflineDownloadService.class.getName())) {
                download[0] = next;
            }
            return download[0] != null;
        });
        assertEquals(300, account.walletBalance);
        OfflineDownloadService service = Robolectric.buildService(OfflineDownloadService.class).create().get();
        // onHandleIntent is not public, so it is reached through reflection with setAccessible and
        // runs the download on the test thread.
        Method handle = OfflineDownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, download[0]);
        waitFor(() -> AccountJobsTest.dialogMessage().contains("Your download was successful"));
        // The four downloaded questions of paper 11 are now stored locally.
        assertEquals(4, Question.getQuestionsCountByExam(11L, app().getDbHelper()));

        // Without a network the test selection lists what is in the database: the downloaded paper only.
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection for the app.
        shadowOf(network).setActiveNetworkInfo(null);
        DrawerJobsTest.openDrawerItem(main, 15);
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        Spinner subjects = (Spinner) main.findViewById(R.id.selectSubject);
        assertEquals(1, subjects.getCount());
        // Only the downloaded paper is listed, its subject name suffixed to mark it available
        // offline.
        assertEquals("Mathematics(Available offline)", subjects.getSelectedItem().toString());
        startTest(main);
        assertEquals("1/4", text(main, R.id.testTime));
    }

    @Test
    public void performanceByTagFromTheSummary() throws Exception {
        Activity main = openTestSelection();
        takeMathematics(main);
        main.findViewById(R.id.btnPerformance).performClick();
        waitFor(() -> shownFragment(main) instanceof PerformanceFragment && table(main).getChildCount() == 2);
        TableLayout table = table(main);
        // Two tag rows after the take: row 0 shows 2.0 and 0.0, row 1 shows 0.0 and 2.0.
        assertEquals("[2.0, 0.0]", pieValues(table, 0));
        assertEquals("[0.0, 2.0]", pieValues(table, 1));

        // Opens the second tag's detail; its bar chart is added as the last child of
        // linearLayout5, which the wait checks for.
        table.getChildAt(1).findViewById(R.id.btnView).performClick();
        waitFor(() -> shownFragment(main) instanceof TagPerformanceFragment);
        waitFor(() -> main.findViewById(R.id.linearLayout5) != null && ((ViewGroup) main.findViewById(R.id.linearLayout5))
                .getChildAt(((ViewGroup) main.findViewById(R.id.linearLayout5)).getChildCount() - 1) instanceof HorizontalBarChart);
        ViewGroup layout = (ViewGroup) main.findViewById(R.id.linearLayout5);
        BarData bars = ((HorizontalBarChart) layout.getChildAt(layout.getChildCount() - 1)).getData();
        assertEquals("[Year : 2014\nTotal : 2]", bars.getXVals().toString());
        // One bar, labelled 2014 with the tag's 2 questions; its value is 0.
        assertEquals(0f, bars.getDataSets().get(0).getYVals().get(0).getVal(), 0f);

        // Leaving before the reply has landed is quiet.
        ((FragmentContainerActivity) main).goBack();
        waitFor(() -> shownFragment(main) instanceof PerformanceFragment && table(main).getChildCount() == 2);
        synchronized (server.store) {
            // Opens the tag detail again and goes back while its progress dialog is still showing,
            // before the reply is handled.
            table(main).getChildAt(1).findViewById(R.id.btnView).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            ((FragmentContainerActivity) main).goBack();
        }
        // Once everything has settled the performance screen is still shown, so the late reply did
        // not change the fragment.
        settled();
        assertTrue(shownFragment(main) instanceof PerformanceFragment);
    }

    /** The courses that teach a tag scored under half are recommended on the summary and open their page. */
    @Test
    public void aWeakTagOfATakenTestRecommendsItsCourse() throws Exception {
        Activity main = openTestSelection();
        ((Spinner) main.findViewById(R.id.selectYear)).setSelection(1);
        Spinner subject = (Spinner) main.findViewById(R.id.selectSubject);
        waitFor(() -> subject.getCount() > 0 && "Use of English".equals(subject.getSelectedItem().toString()));
        startTest(main);
        // Answers D to each of the three questions; the third Next is Finish, confirmed below.
        for (int i = 0; i < 3; i++) {
            answer(main, "Option D");
            main.findViewById(R.id.btnNext).performClick();
        }
        confirm();
        // Waits for the recommended-course views, which are filled after the summary is shown.
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment
                && ((ViewGroup) main.findViewById(R.id.recommendedCourses)).getChildCount() > 0);
        // The server has marked the account as having taken a test.
        assertTrue(server.store.accounts.get("+2348030000001").takenTest);
        ViewGroup courses = (ViewGroup) main.findViewById(R.id.recommendedCourses);
        assertEquals(1, courses.getChildCount());
        // The weak tag's course is listed once, and its detail page shows the title in capitals.
        assertEquals("Use of English: Comprehension", text(courses.getChildAt(0), R.id.title));

        courses.getChildAt(0).performClick();
        waitFor(() -> shownFragment(main) instanceof LearnCourseDetailFragment);
        assertEquals("USE OF ENGLISH: COMPREHENSION", text(main, R.id.courseTitle));
    }

    @Test
    public void aCoursesPastPapersOpenFromTheCourseListAsPages() throws Exception {
        // cachedFor is static and outlives a test; clearing it makes the course list load again
        // from this test's server.
        LearnCourseListFragment.cachedFor = null;
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 4);
        // Waits for the All tab's data to be marked loaded before reading its list.
        waitFor(() -> shownFragment(main) instanceof LearnCourseListFragment
                && LearnCourseListFragment.tabData[LearnCourseListFragment.TAB_ALL].loaded);
        ListView courses = ((LearnCourseListFragment) shownFragment(main)).lists[LearnCourseListFragment.TAB_ALL];
        // Row 3 of the All tab is Mathematics: Calculus; its hasExams view opens the course's past
        // papers.
        View calculus = courses.getAdapter().getView(3, null, courses);
        assertEquals("Mathematics: Calculus", text(calculus, R.id.title));
        calculus.findViewById(R.id.hasExams).performClick();
        waitFor(() -> shownFragment(main) instanceof CoursePQListFragment && main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getCount() == 2);
        ListView list = (ListView) main.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        // The past-paper list has two rows; row 1 is MTH 101 from 2016, and tapping its text opens
        // the paper's pages.
        assertEquals("MTH 101 (2016)", text(row, R.id.textview));
        row.findViewById(R.id.textview).performClick();
        waitFor(() -> shownFragment(main) instanceof CoursePQViewFragment && main.findViewById(R.id.gridView) != null
                && ((GridView) main.findViewById(R.id.gridView)).getCount() == 1);
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        // One grid cell, which shows Image 1.
        assertTrue(texts(grid.getAdapter().getView(0, null, grid)).contains("Image 1"));
    }
}
