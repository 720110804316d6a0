package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.ExamStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamJobsTest extends ServerTestBase {

    static RestClient app() {
        return (RestClient) RuntimeEnvironment.getApplication();
    }

    private Activity loggedIn() throws Exception {
        Intent intent = login(openLogin(), "08030000001", "study123");
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    private ExamStore.UserExams user() {
        return server.store.exams.of(server.store.accounts.get("+2348030000001"));
    }

    /** Drawer → test selection, with the subjects of the first type and year listed. */
    private Activity openTestSelection() throws Exception {
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 15);
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        return main;
    }

    /** Start on the test selection, then Start on the instructions: the questions load and the test opens. */
    private static void startTest(Activity main) throws Exception {
        main.findViewById(R.id.buttonStart).performClick();
        waitFor(() -> shownFragment(main) instanceof InstructionFragment && main.findViewById(R.id.btnStart) != null);
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> shownFragment(main) instanceof QuestionFragment);
    }

    /** The page's radio button for the option, through the "Android" bridge it calls. */
    private static void answer(Activity main, String option) {
        ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.questionImage));
        ((QuestionFragment.WebAppInterface) page.getJavascriptInterface("Android")).doSetting(option);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseTakeAndScoreATest() throws Exception {
        Activity main = openTestSelection();
        assertEquals("JAMB", ((Spinner) main.findViewById(R.id.selectTestType)).getSelectedItem().toString());
        assertEquals("2014", ((Spinner) main.findViewById(R.id.selectYear)).getSelectedItem().toString());
        assertEquals("Mathematics", ((Spinner) main.findViewById(R.id.selectSubject)).getSelectedItem().toString());

        startTest(main);
        assertEquals("1/4", text(main, R.id.testTime));
        answer(main, "Option C");
        main.findViewById(R.id.btnNext).performClick();
        answer(main, "Option B");
        main.findViewById(R.id.btnNext).performClick();
        answer(main, "Option A");
        main.findViewById(R.id.btnpreviouss).performClick();
        assertEquals("2/4", text(main, R.id.testTime));
        main.findViewById(R.id.btnNext).performClick();
        main.findViewById(R.id.btnNext).performClick();
        assertEquals("Finish", text(main, R.id.btnNext));
        main.findViewById(R.id.btnNext).performClick();
        confirm();
        waitFor(() -> shownFragment(main) instanceof TestSummaryFragment && !user().scores.isEmpty());

        assertEquals("2/4     (50%)", text(main, R.id.totalScore));
        ExamStore.Score kept = user().scores.get(0);
        assertEquals(2, kept.summary.getScore().intValue());
        assertEquals("[Option C, Option B, Option A, ]", kept.answers.toString());
        // The questions and their tags were saved for offline use.
        assertEquals(4, Question.getQuestionsCountByExam(11L, app().getDbHelper()));
        assertEquals("Geometry", QuestionTag.getTagByQuestion(102L, app().getDbHelper()).get(0).getName());
    }
}
