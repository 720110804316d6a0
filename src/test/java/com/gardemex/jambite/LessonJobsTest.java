/*
 * Robolectric tests for course modules and lessons. A module list opened from intent extras is
 * paged and cached in the local database. Audio and slide lessons play through a MediaController
 * that is also driven from its notification. The tests also cover notes, a lesson quiz,
 * downloading a lesson through LessonFileDownloadService and playing it offline, finishing a
 * course, and the access rules of a paid course. Each test opens the module list first, then opens
 * lessons from their rows, and checks the server's course and lesson data for what was seen,
 * scored, downloaded or completed.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.CourseLesson;
import com.gardemex.jambite.domain.CourseModule;
import com.gardemex.jambite.service.LessonFileDownloadService;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.CourseData;
import com.gardemex.jambite.server.LessonData;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

public class LessonJobsTest extends ServerTestBase {
    private static final String PHONE = "+2348030000001";

    /**
     * Set before every test from the shared server store, so tests can inspect and change the
     * account, course and lesson data directly.
     */
    private ServerStore.Account ada;
    private CourseData courses;
    private LessonData lessons;

    @Before
    public void freshState() {
        ada = server.store.accounts.get(PHONE);
        courses = server.store.courses;
        lessons = server.store.lessons;
        // Robolectric's MediaPlayer plays no file: every source is two seconds long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Logs in with fixed credentials, then waits until the saved `wallet_balance` preference is
     * non-empty, so the app's work after login has finished before the test goes on.
     */
    private Activity loggedIn(Intent extras) throws Exception {
        Activity main = loggedIn("08030000001", "study123", extras);
        waitFor(() -> !pref("wallet_balance").isEmpty());
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForScreen(Activity main, Class<T> type) throws Exception {
        // The cast below is guarded by the isInstance check. The view must also exist, so
        // findViewById calls that follow find the screen's widgets.
        waitFor(() -> type.isInstance(shownFragment(main)) && shownFragment(main).getView() != null);
        return (T) shownFragment(main);
    }

    /** The course's modules through the `jambite_course_module` key, as the course page hands them over. */
    private Activity modules(int course, String title, String status, boolean free) throws Exception {
        Activity main = loggedIn(new Intent().putExtra("fragment", "jambite_course_module").putExtra("course", course)
                .putExtra("courseTitle", title).putExtra("subStatus", status).putExtra("isFree", free));
        waitForScreen(main, LearnCourseListModuleFragment.class);
        // `moduleList` is static, so it is shared by all instances of the module fragment. The
        // wait needs it filled by the screen just opened.
        waitFor(() -> !LearnCourseListModuleFragment.moduleList.isEmpty());
        return main;
    }

    /** The lesson's row in the module list (the view that holds its name). */
    private static View lessonRow(Activity main, String title) throws Exception {
        // The lesson's title view is found by its text, then the loop climbs to the ancestor whose
        // parent is `moduleContentHolder`. The row therefore has to sit inside that holder.
        ListView list = (ListView) main.findViewById(R.id.lvExp);
        waitFor(() -> FlashcardJobsTest.withText(list, title) != null);
        View row = FlashcardJobsTest.withText(list, title);
        while (((View) row.getParent()).getId() != R.id.moduleContentHolder) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void modulesArePagedAndCachedAndFreeLessonsOpen() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        // The first page holds 10 modules, and scrolling to the end loads the 11th.
        assertEquals(10, LearnCourseListModuleFragment.moduleList.size());
        ListView list = (ListView) main.findViewById(R.id.lvExp);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> LearnCourseListModuleFragment.moduleList.size() == 11);
        RestClient app = (RestClient) main.getApplication();
        // All 11 modules are stored in the local database for course 1 and the saved credentials,
        // which the offline test relies on.
        assertEquals(11, CourseModule.getModulesForCourse(app.getDbHelper(), 1, Utils.loadCredentials(app)).size());

        // Scrolls back to the top before looking up the first lesson's row.
        list.setSelection(0);
        lessonRow(main, "Read the questions first").performClick();
        waitForScreen(main, LearningCourseMainFragment.class);
        // Opening a free lesson marks it as seen on the server.
        waitFor(() -> lessons.seenBy(ada.id).contains(1001));
    }

    /** Opens the lesson from its course's module list. */
    private LearningCourseMainFragment lesson(Activity main, String title) throws Exception {
        lessonRow(main, title).performClick();
        return waitForScreen(main, LearningCourseMainFragment.class);
    }

    @Test
    public void audioLessonPlaysAndTheNotificationPausesIt() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        LearningCourseMainFragment lesson = lesson(main, "Read the questions first");
        waitFor(() -> lesson.controller != null);
        View widget = main.findViewById(R.id.mediaWidget);
        // Before playing, the widget shows zero as the final time.
        assertEquals("00:00", ((TextView) widget.findViewById(R.id.finalTime)).getText().toString());
        widget.findViewById(R.id.play).performClick();
        waitFor(() -> lesson.controller.getState() == MediaController.PLAYING_STATE);
        assertTrue(lesson.controller.getMediaPlayer().isPlaying());
        assertEquals("Read the questions first", lesson.controller.getContent().getTitle());

        // The notification's pause button, tapped as the system would: its PendingIntent is sent.
        clickInNotification(main, R.id.play);
        // The same `play` button in the notification toggles between pause and play.
        assertEquals(MediaController.PAUSE_STATE, lesson.controller.getState());
        assertFalse(lesson.controller.getMediaPlayer().isPlaying());
        clickInNotification(main, R.id.play);
        assertEquals(MediaController.PLAYING_STATE, lesson.controller.getState());
        assertTrue(lesson.controller.getMediaPlayer().isPlaying());
        clickInNotification(main, R.id.closePlayer);
        // Closing from the notification removes the player notification.
        assertNull(notification(main));

        // Leaving the lesson stops its player.
        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, LearnCourseListModuleFragment.class);
        // Leaving the lesson releases its controller.
        assertNull(lesson.controller);
    }

    private static Notification notification(Activity main) {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player posts its notification with id 1111. This returns null when that notification
        // is not posted.
        return shadowOf(manager).getNotification(1111);
    }

    /** Taps a button of the player notification: its views are made as the system would and the button clicked. */
    private static void clickInNotification(Activity main, int id) throws Exception {
        Context system = main.getApplicationContext();
        // The RemoteViews are built on the application context inside a new parent, as the system
        // would build them.
        View views = notification(main).contentView.apply(system, new FrameLayout(system));
        views.findViewById(id).performClick();
        // Idling the main looper delivers the broadcast sent by the button's PendingIntent before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Activity main, int id) {
        View v = main.findViewById(id);
        // Returns null for a hidden view, so a check can tell a hidden view apart from an empty
        // one. The view must be a TextView.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void slideLessonShowsItsSlidesIsMarkedSeenAndLeadsOn() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        LearningCourseMainFragment lesson = lesson(main, "Finding the main idea");
        waitFor(() -> lesson.controller != null);
        assertEquals("Reading a passage", shown(main, R.id.lessonModule));
        WebView slides = (WebView) main.findViewById(R.id.slideContent);
        // The slides are loaded into the WebView as data with a base URL, not from a URL.
        assertTrue(shadowOf(slides).getLastLoadDataWithBaseURL().data.contains("Every passage has one main idea."));
        main.findViewById(R.id.play).performClick();
        waitFor(() -> lesson.controller.getState() == MediaController.PLAYING_STATE);
        // A slide lesson is marked as seen once playback starts.
        assertTrue(lessons.seenBy(ada.id).contains(1002));
        assertEquals(1002, lesson.lesson.getId());

        main.findViewById(R.id.nextLesson).performClick();
        LearningCourseMainFragment next = waitForScreen(main, LearningCourseMainFragment.class);
        // "Next lesson" opens a new lesson fragment. The wait needs that new instance and lesson
        // 1003 marked as seen.
        waitFor(() -> next != lesson && lessons.seenBy(ada.id).contains(1003));
        assertEquals("The main idea in short", shown(main, R.id.lessonTitle));
        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, LearnCourseListModuleFragment.class);
        // Back in the module list, the row of the lesson just viewed shows the downloaded marker.
        assertEquals(View.VISIBLE, lessonRow(main, "Finding the main idea").findViewById(R.id.downloaded).getVisibility());
    }

    @Test
    public void noteIsDownloadedAndShown() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        lesson(main, "The main idea in short");
        // A note lesson offers a read-note action in place of playing.
        assertEquals(main.getString(R.string.learning_course_main_read_note), shown(main, R.id.lessonAction));
        main.findViewById(R.id.lessonAction).performClick();
        waitForScreen(main, LearningCourseNoteFragment.class);
        WebView body = (WebView) main.findViewById(R.id.noteBody);
        waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertEquals("The main idea in short", shown(main, R.id.title));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Details support it."));
    }

    @Test
    public void lessonIsDownloadedAndThenOpensOffline() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        RestClient app = (RestClient) main.getApplication();
        View row = lessonRow(main, "Read the questions first");
        // Before downloading, the row shows the file's size and the module summary counts no
        // downloads.
        assertEquals("16 KB", ((TextView) row.findViewById(R.id.downloadSize)).getText().toString());
        assertEquals("0/12 lessons downloaded", shown(main, R.id.lessSum));
        row.findViewById(R.id.downloadButton).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        // Several services may be started, so the loop skips them until it reaches the download
        // service.
        while (download.getComponent() == null
                || !LessonFileDownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        // Robolectric records started services but does not run them, so the download service is
        // built and its command started here by hand.
        Robolectric.buildService(LessonFileDownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> CourseLesson.find(1001, Utils.loadCredentials(app), app.getDbHelper()).getDownloadStatus() == 2);
        CourseLesson saved = CourseLesson.find(1001, Utils.loadCredentials(app), app.getDbHelper());
        assertTrue(saved.isDownloaded());
        // The saved file holds exactly the audio bytes the server serves for lesson 1001.
        assertArrayEquals(LessonData.audio(lessons.lesson(1001)), Files.readAllBytes(new File(saved.getFolderPath()).toPath()));
        waitFor(() -> "1/12 lessons downloaded".equals(shown(main, R.id.lessSum)));

        // Offline: the modules come from the database and the lesson plays its saved file.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the app take the offline path.
        shadowOf(network).setActiveNetworkInfo(null);
        ((FragmentContainerActivity) main).goBack();
        // A new activity reopens the module list, which must now come from the local database.
        Activity offline = Robolectric.buildActivity(FragmentContainerActivity.class, new Intent()
                .putExtra("fragment", "jambite_course_module").putExtra("course", 1)
                .putExtra("courseTitle", "Use of English: Comprehension").putExtra("subStatus", "").putExtra("isFree", true))
                .setup().get();
        waitForScreen(offline, LearnCourseListModuleFragment.class);
        LearningCourseMainFragment lesson = lesson(offline, "Read the questions first");
        waitFor(() -> lesson.controller != null);
        // Offline, the lesson plays the saved file instead of a server source.
        assertEquals(saved.getFolderPath(), lesson.controller.getContent().getAudioFile());
        offline.findViewById(R.id.play).performClick();
        waitFor(() -> lesson.controller.getState() == MediaController.PLAYING_STATE);
    }

    @Test
    public void lessonQuizScoreIsUploadedAndTheCourseCompleted() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        lesson(main, "Main idea quiz");
        main.findViewById(R.id.lessonAction).performClick();
        QuizFragment quiz = waitForScreen(main, QuizFragment.class);
        WebView page = (WebView) main.findViewById(R.id.questionImage);
        // The quiz page's JavaScript interface is registered as `Android`. The test calls it
        // through `fromPage` to pick each answer.
        QuizFragment.WebAppInterface answers = (QuizFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        fromPage(() -> answers.doSetting("Option A"));
        main.findViewById(R.id.btnNext).performClick();
        fromPage(() -> answers.doSetting("Option C"));
        main.findViewById(R.id.btnNext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(main, QuizSummaryFragment.class);
        waitFor(() -> !lessons.scores.isEmpty());
        assertEquals(1004, lessons.scores.get(0).lesson);
        // One of the two answers scores. The answers are uploaded joined by commas in the order
        // given.
        assertEquals(1, lessons.scores.get(0).score);
        assertEquals("Option A,Option C", lessons.scores.get(0).answers);
    }

    @Test
    public void courseIsCompletedFromItsLastLessonOnceAllAreSeen() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        ListView list = (ListView) main.findViewById(R.id.lvExp);
        // The first scroll loads the second page. Once it has arrived, the second scroll reaches
        // the new last row, the course's final lesson.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> LearnCourseListModuleFragment.moduleList.size() == 11);
        list.setSelection(list.getAdapter().getCount() - 1);
        lesson(main, "Putting it together");
        waitFor(() -> lessons.seenBy(ada.id).contains(1014));
        assertEquals(main.getString(R.string.learning_course_main_finish_course), shown(main, R.id.nextLesson));
        main.findViewById(R.id.nextLesson).performClick();
        // Waits until the progress dialog is replaced by the server's reply dialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("You still have 12 lessons to go through", AccountJobsTest.dialogMessage());
        // Too few lessons seen, so the course is not completed.
        assertTrue(lessons.completed.isEmpty());

        // Marks lessons 1001 to 1013 as seen directly in the store. Together with 1014, seen
        // above, this lets the next press complete the course.
        for (int id = 1001; id <= 1013; id++) {
            lessons.seenBy(ada.id).add(id);
        }
        main.findViewById(R.id.nextLesson).performClick();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Congratulations! You have completed Use of English: Comprehension", AccountJobsTest.dialogMessage());
        assertTrue(lessons.completed.get(ada.id).contains(1));
    }

    @Test
    public void lessonsOfAPaidCourseOpenOnlyWhenPreviewedOrActive() throws Exception {
        Activity main = modules(2, "Physics: Motion and Forces", "", false);
        // For a paid course the pay button shows, and only preview lessons get a click listener.
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionButton).getVisibility());
        assertFalse(lessonRow(main, "Acceleration").hasOnClickListeners());
        assertFalse(lessonRow(main, "The three laws").hasOnClickListeners());
        // The download summary is hidden for a course the user has not paid for.
        assertEquals(View.GONE, main.findViewById(R.id.downloadSum).getVisibility());
        LearningCourseMainFragment preview = lesson(main, "Speed and velocity");
        waitFor(() -> preview.controller != null);
        // A preview lesson does not lead on to the next lesson.
        assertEquals(View.GONE, main.findViewById(R.id.nextLesson).getVisibility());
        assertTrue(lessons.seenBy(ada.id).contains(2001));

        // A pending payment hides the pay button; so does a course sold only in its series.
        Intent pending = new Intent().putExtra("fragment", "jambite_course_module").putExtra("course", 2)
                .putExtra("courseTitle", "Physics: Motion and Forces").putExtra("isFree", false);
        // Each activity gets a copy of the base intent with its own status extras, so changes to
        // one do not reach the others.
        Activity waiting = Robolectric.buildActivity(FragmentContainerActivity.class,
                new Intent(pending).putExtra("subStatus", "Pending")).setup().get();
        waitForScreen(waiting, LearnCourseListModuleFragment.class);
        waitFor(() -> main.getString(R.string.course_subscription_pending_message).equals(shown(waiting, R.id.description)));
        assertEquals(View.GONE, waiting.findViewById(R.id.actionButton).getVisibility());
        // `disablePayment` set to "yes" means the course is sold only in its series. The subscribe
        // message replaces the pay button.
        Activity series = Robolectric.buildActivity(FragmentContainerActivity.class,
                new Intent(pending).putExtra("subStatus", "").putExtra("disablePayment", "yes")).setup().get();
        waitForScreen(series, LearnCourseListModuleFragment.class);
        waitFor(() -> main.getString(R.string.need_to_subscribe_message).equals(shown(series, R.id.description)));
        assertEquals(View.GONE, series.findViewById(R.id.actionButton).getVisibility());

        // Once enrolled, every lesson opens and the next one follows.
        courses.enrol(ada.id, 2, false, "Onetime");
        // After enrolment an Active status hides the pay button and opens any lesson.
        Activity active = Robolectric.buildActivity(FragmentContainerActivity.class,
                new Intent(pending).putExtra("subStatus", "Active")).setup().get();
        waitForScreen(active, LearnCourseListModuleFragment.class);
        assertEquals(View.GONE, active.findViewById(R.id.actionButton).getVisibility());
        lesson(active, "Speed and velocity");
        active.findViewById(R.id.nextLesson).performClick();
        // From an enrolled lesson, "Next lesson" opens lesson 2002 and marks it as seen.
        waitFor(() -> lessons.seenBy(ada.id).contains(2002));
        assertEquals("Acceleration", shown(active, R.id.lessonTitle));
    }
}
