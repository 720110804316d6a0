/*
 * Robolectric tests of performance reports, quiz payments and quizzes. Each test starts the main
 * screen with push-style extras and checks results against the fake server. Helpers seed server
 * state directly: tookMathematics appends a scored test and paid adds a payment and confirms it.
 * open logs in only when needed and passes key, value extras to FragmentContainerActivity. Screens
 * are driven in three ways: view clicks, calls on the WebView's "Android" JavaScript interface
 * objects made through fromPage, and the positive button of the latest alert dialog. Results are
 * read from the views, from local question counts and from server.store.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.server.ExamStore;
import com.gardemex.jambite.server.Payments;
import com.gardemex.jambite.server.ServerStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.dialogMessage;
import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static com.gardemex.jambite.ExamJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuizJobsTest extends ServerTestBase {
    /**
     * Quiz section ids on the server: they are passed to quizzes.section, stored as a payment's
     * itemId and counted as local exam ids.
     */
    private static final long ALGEBRA = 31, GEOMETRY = 32, COMPREHENSION = 33;

    /** Logs in (unless logged in already) and opens the main screen with the push's extras (fragment key first). */
    private static Activity open(String... extras) throws Exception {
        // A plain intent suffices once logged in. Extras must come in even-length key, value
        // pairs.
        Intent intent = app().isLoggedIn() ? new Intent() : login(openLogin(), "08030000001", "study123");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    private ServerStore.Account account() {
        // The account that the login helper's number maps to on the server.
        return server.store.accounts.get("+2348030000001");
    }

    private ExamStore.UserExams user() {
        return server.store.exams.of(account());
    }

    /** A Mathematics 2014 test the user took, as saveScore keeps it; returns its id (the report's). */
    private long tookMathematics(String... answers) {
        // Question ids run from 101 in answer order, so answers[i] belongs to question 101 + i.
        // Scores are appended, so call order is the order they sit in.
        ExamStore.Score s = new ExamStore.Score();
        s.summary = new TestSummary();
        s.summary.setId(server.store.exams.nextId());
        for (int i = 0; i < answers.length; i++) {
            s.questions.add(101L + i);
            s.answers.add(answers[i]);
        }
        // The id comes from server.store.exams.nextId and is the id the report is opened with.
        user().scores.add(s);
        return s.summary.getId();
    }

    /** A payment for the section that the bank or the airtime check has confirmed. */
    private void paid(long section) {
        // Builds a quiz payment for the section at the section's price.
        Payments.Payment p = new Payments.Payment();
        p.account = account().id;
        p.item = "quiz";
        p.itemId = section;
        p.amount = server.store.quizzes.section(section).amount;
        server.store.payments.payments.add(p);
        // The payment is stored first and then confirmed through the same confirm call a later
        // test uses on a payment the app left pending.
        server.store.payments.confirm(server.store, p);
    }

    private List<Payments.Payment> pending() {
        // Only this account's unconfirmed "quiz" payments; tests read them by index in the order
        // they were made.
        return server.store.payments.pending(account().id, "quiz");
    }

    /** The performance push for the report of the test. */
    private static Activity openReport(long id) throws Exception {
        // The report loads asynchronously, so the wait also requires its list to have rows.
        Activity main = open("fragment", "performanceReport", "id", String.valueOf(id), "title", "Mathematics 2014");
        waitFor(() -> shownFragment(main) instanceof PerformanceReportFragment
                && ((ListView) main.findViewById(R.id.listData)).getAdapter().getCount() > 0);
        return main;
    }

    /** The performance push again, to the running main screen. */
    private static void reopenReport(Activity main, long id) throws Exception {
        // The fragment shown now is kept so the wait can require a new one. Otherwise the old
        // report, built before the payment, could satisfy it.
        Fragment before = shownFragment(main);
        Intent intent = new Intent().putExtra("fragment", "performanceReport").putExtra("id", String.valueOf(id))
                .putExtra("title", "Mathematics 2014");
        ((IndexActivity) main).onNewIntent(intent);
        waitFor(() -> shownFragment(main) != before && shownFragment(main) instanceof PerformanceReportFragment
                && ((ListView) main.findViewById(R.id.listData)).getAdapter().getCount() > 0);
    }

    /** The report's row of the tag (or title row of the subject), as the list draws it. */
    private static View row(Activity main, String tag) {
        // Each row is built through the adapter and matched on its tag name text. If no row has
        // that text, an AssertionError names the missing tag.
        ListView list = (ListView) main.findViewById(R.id.listData);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (tag.equals(text(v, R.id.tagName))) {
                return v;
            }
        }
        throw new AssertionError("no row " + tag);
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void shown(Activity main, Class<?> screen) throws Exception {
        waitFor(() -> screen.isInstance(shownFragment(main)));
    }

    /** The quiz push for a section (the server's personal quiz), with its questions counted. */
    private static Activity openQuiz(long section, String subject, String tag, int total) throws Exception {
        // The quiz key with section id, subject, tag and question total opens QuizStartFragment.
        Activity main = open("fragment", "quiz", "subject", subject, "tag", tag, "id", String.valueOf(section),
                "total", String.valueOf(total), "quiz", "5");
        shown(main, QuizStartFragment.class);
        return main;
    }

    /** The page's radio button for the option, through the "Android" bridge it calls. */
    private static void answer(Activity main, String option) throws Exception {
        // The WebView registers an object named "Android"; calling its doSetting does what the
        // page's radio button would.
        ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.questionImage));
        fromPage(() -> ((QuizFragment.WebAppInterface) page.getJavascriptInterface("Android")).doSetting(option));
    }

    private static void confirm() {
        // Accepts the latest alert dialog, the finish prompt after the last question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Starts the Geometry quiz, answers A (right) and C (wrong, B is), finishes; the summary is uploaded. */
    private Activity takeGeometry() throws Exception {
        // A quiz with two questions, so two answers and two Next clicks reach the finish prompt.
        Activity main = openQuiz(GEOMETRY, "Mathematics", "Geometry", 2);
        main.findViewById(R.id.btnStart).performClick();
        shown(main, QuizFragment.class);
        answer(main, "Option A");
        main.findViewById(R.id.btnNext).performClick();
        answer(main, "Option C");
        main.findViewById(R.id.btnNext).performClick();
        confirm();
        shown(main, QuizSummaryFragment.class);
        // Waiting for the server's score list to fill shows the summary was uploaded before the
        // caller reads it.
        waitFor(() -> !user().scores.isEmpty());
        return main;
    }

    private static String review(Activity main) throws Exception {
        ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.questionImage));
        // The review HTML is loaded asynchronously; the loaded data string is returned once
        // present.
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        return page.getLastLoadDataWithBaseURL().data;
    }

    private static QuizSummaryFragment.WebAppInterface summaryPage(Activity main) {
        return (QuizSummaryFragment.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.questionImage))
                .getJavascriptInterface("Android");
    }

    @Test
    public void performanceReportRatesEachTagAndAWeakTagLeadsToItsQuiz() throws Exception {
        // With these answers the report rates Algebra 100% with the doing-well message. Geometry
        // is rated 0%, and with no Geometry payment its button asks for payment.
        long id = tookMathematics("Option C", "Option B", "Option A", "");
        Activity main = openReport(id);
        assertEquals("Your performance summary: Mathematics 2014", text(main, R.id.summaryTitle));
        assertEquals("MATHEMATICS", text(row(main, "MATHEMATICS"), R.id.tagName));
        View algebra = row(main, "Algebra");
        assertEquals("100.0%", text(algebra, R.id.score));
        assertEquals(app().getString(R.string.doing_well_message), text(algebra, R.id.message));
        View geometry = row(main, "Geometry");
        assertEquals("0.0%", text(geometry, R.id.score));
        assertEquals(app().getString(R.string.pay_to_take_quiz_in_this_section), text(geometry, R.id.actionButton));

        // The pay button opens QuizPaymentFragment naming the subject and tag.
        geometry.findViewById(R.id.actionButton).performClick();
        shown(main, QuizPaymentFragment.class);
        assertEquals("subscribe to access Mathematics - Geometry", text(main, R.id.textView16));

        // After a confirmed payment the reopened report offers the quiz instead of payment.
        paid(GEOMETRY);
        reopenReport(main, id);
        geometry = row(main, "Geometry");
        assertEquals(app().getString(R.string.take_quiz_in_this_section), text(geometry, R.id.actionButton));
        geometry.findViewById(R.id.actionButton).performClick();
        // The take button leads to the quiz start screen with the section's two questions.
        shown(main, QuizStartFragment.class);
        assertEquals("Mathematics (Geometry)", text(main, R.id.testTitle2));
        assertEquals("This test has 2 questions.", text(main, R.id.testInstruction1));
    }

    @Test
    public void reportRatesMiddlingTagsForReviewAndCountsEveryTestUpToIt() throws Exception {
        tookMathematics("Option C", "", "", "");
        long id = tookMathematics("Option C", "Option A", "Option B", "Option B");
        tookMathematics("", "", "", "");
        Activity main = openReport(id);
        // Algebra and Geometry 2 of 4 right each; the third test came after the report.
        assertEquals("50.0%", text(row(main, "Algebra"), R.id.score));
        // A middling rate gets the review message and no action button.
        assertEquals(app().getString(R.string.review_wrong_question), text(row(main, "Geometry"), R.id.message));
        assertEquals(View.GONE, row(main, "Geometry").findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void payForAQuizByBankTransferOrRechargeCardStaysPendingUntilConfirmed() throws Exception {
        long id = tookMathematics("Option C", "Option B", "Option A", "");
        Activity main = openReport(id);
        row(main, "Geometry").findViewById(R.id.actionButton).performClick();
        shown(main, QuizPaymentFragment.class);
        main.findViewById(R.id.banktrans).performClick();
        main.findViewById(R.id.actionButton).performClick();
        shown(main, BankPaymentInfoFragment.class);
        // The order shows the section's price, N500, taken from the server's section amount.
        assertEquals("Mathematics - Geometry subscription \nAmount : N500", text(main, R.id.orderDetails));
        WalletJobsTest.reportBankTransfer(main, "500");
        shown(main, BankPaymentPendingInfoFragment.class);
        assertEquals(1, pending().size());
        assertEquals("bank", pending().get(0).method);
        // The pending row records method, section and amount as the app sent them.
        assertEquals(GEOMETRY, pending().get(0).itemId);
        assertEquals(500, pending().get(0).amount);

        reopenReport(main, id);
        row(main, "Geometry").findViewById(R.id.actionButton).performClick();
        shown(main, QuizPaymentFragment.class);
        main.findViewById(R.id.rechargecard).performClick();
        main.findViewById(R.id.actionButton).performClick();
        WalletJobsTest.addCard(main, "12345678901234567", "500");
        main.findViewById(R.id.submitCard).performClick();
        shown(main, BankPaymentPendingInfoFragment.class);
        assertEquals("recharge", pending().get(1).method);
        assertEquals(GEOMETRY, pending().get(1).itemId);
        // Quiz payments are stored under the "quiz" item only, so none appear as course payments.
        assertTrue(server.store.payments.pending(account().id, "course").isEmpty());

        // Still unpaid until the money arrives.
        reopenReport(main, id);
        assertEquals(app().getString(R.string.pay_to_take_quiz_in_this_section),
                text(row(main, "Geometry"), R.id.actionButton));
        server.store.payments.confirm(server.store, pending().get(0));
        reopenReport(main, id);
        assertEquals(app().getString(R.string.take_quiz_in_this_section), text(row(main, "Geometry"), R.id.actionButton));
    }

    @Test
    public void aConfirmedQuizPaymentStaysInTheHistory() throws Exception {
        paid(GEOMETRY);
        Activity main = open("fragment", "subscriptionHistoryView");
        // Once a quiz payment is confirmed, the subscription history lists it as active.
        waitFor(() -> texts(main.findViewById(R.id.frame_container)).contains("Quiz plan , @ N500 for 1 Quiz(Active)"));
    }

    @Test
    public void startTakeAndScoreAQuiz() throws Exception {
        paid(GEOMETRY);
        // The Mathematics paper, whose questions include Geometry ones, was started on the phone first.
        ExamJobsTest.startTest(ExamJobsTest.openTestSelection());
        Activity main = takeGeometry();
        // Its questions were stored under the section; the paper keeps all of its own.
        assertEquals(2, Question.getQuestionsCountByExam(GEOMETRY, app().getDbHelper()));
        assertEquals(4, Question.getQuestionsCountByExam(11L, app().getDbHelper()));
        // One of two answers right, as takeGeometry answers A right and C wrong.
        assertEquals("1/2     (50%)", text(main, R.id.totalScore));
        ExamStore.Score kept = user().scores.get(0);
        assertEquals(1, kept.summary.getScore().intValue());
        // The uploaded score keeps the question ids and answers in the order they were answered.
        assertEquals(Arrays.asList(321L, 322L), kept.questions);
        assertEquals(Arrays.asList("Option A", "Option C"), kept.answers);
        assertEquals("quiz", kept.summary.getType());
        assertEquals("Mathematics", kept.summary.getExamName());
        // The review shows each question.
        String page = review(main);
        assertTrue(page.contains("How many sides has a pentagon?"));
        // The review template must have every question placeholder filled in.
        assertFalse(page.contains("[question]"));

        // Back on the fresh summary leads home, not to the finished quiz; the score is kept once.
        main.onBackPressed();
        shown(main, HomeLandingFragment.class);
        // Leaving the summary does not upload the score a second time.
        assertEquals(1, user().scores.size());
    }

    @Test
    public void quizMovesBackAndForthAndReadsThePassage() throws Exception {
        paid(COMPREHENSION);
        Activity main = openQuiz(COMPREHENSION, "Use of English", "Comprehension", 2);
        main.findViewById(R.id.btnStart).performClick();
        shown(main, QuizFragment.class);
        // The counter reads position over total. On the first question the previous button is
        // disabled.
        assertEquals("1/2", text(main, R.id.testTime));
        assertFalse(main.findViewById(R.id.btnpreviouss).isEnabled());
        assertEquals("Read the passage and answer the questions that follow.", text(main, R.id.textInstructions));
        main.findViewById(R.id.buttonComprehension).performClick();
        // The comprehension button shows the passage in a dialog.
        assertTrue(dialogMessage().startsWith("Every day at dawn"));
        answer(main, "Option A");
        main.findViewById(R.id.btnNext).performClick();
        // On the last question the next button reads Finish.
        assertEquals("Finish", text(main, R.id.btnNext));
        main.findViewById(R.id.btnpreviouss).performClick();
        assertEquals("1/2", text(main, R.id.testTime));
        // The earlier choice is shown again.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.questionImage)).getLastLoadDataWithBaseURL().data
                .contains("checked"));
        // After going back to question 1, one click moves to question 2 and the next finishes.
        // Question 2 is left unanswered, hence 1/2 again.
        main.findViewById(R.id.btnNext).performClick();
        main.findViewById(R.id.btnNext).performClick();
        confirm();
        shown(main, QuizSummaryFragment.class);
        assertEquals("1/2     (50%)", text(main, R.id.totalScore));
    }

    @Test
    public void anUnpaidQuizDoesNotDownload() throws Exception {
        Activity main = openQuiz(ALGEBRA, "Mathematics", "Algebra", 2);
        main.findViewById(R.id.btnStart).performClick();
        // Starting without payment shows an alert and stays on the start screen, with no questions
        // stored locally.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shownFragment(main) instanceof QuizStartFragment);
        assertEquals(0, Question.getQuestionsCountByExam(ALGEBRA, app().getDbHelper()));
    }

    @Test
    public void quizExplanationsAreFreeUpToTheAllowanceThenLeadToPayment() throws Exception {
        paid(GEOMETRY);
        Activity main = takeGeometry();
        review(main);
        fromPage(() -> summaryPage(main).loadExplanation("2"));
        shown(main, ExplanationFragment.class);
        assertTrue(shadowOf((WebView) main.findViewById(R.id.explanation)).getLastLoadDataWithBaseURL().data.contains("Penta- means five"));
        assertEquals("2", text(main, R.id.explanationLeftValue));

        main.onBackPressed();
        shown(main, QuizSummaryFragment.class);
        user().explanationsSeen.addAll(Arrays.asList(101L, 103L));
        review(main);
        fromPage(() -> summaryPage(main).loadExplanation("1"));
        shown(main, PaymentFragment.class);
        assertEquals(3, user().explanationsSeen.size());
    }
}
