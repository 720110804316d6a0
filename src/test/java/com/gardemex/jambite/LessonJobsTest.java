package com.gardemex.jambite;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.CourseModule;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.CourseData;
import com.gardemex.jambite.server.LessonData;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

public class LessonJobsTest extends ServerTestBase {
    private static final String PHONE = "+2348030000001";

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

    private Activity loggedIn(Intent extras) throws Exception {
        Intent intent = login(openLogin(), "08030000001", "study123");
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        waitFor(() -> !pref("wallet_balance").isEmpty());
        return main;
    }

    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForScreen(Activity main, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(shownFragment(main)) && shownFragment(main).getView() != null);
        return (T) shownFragment(main);
    }

    /** The course's modules through the `jambite_course_module` key, as the course page hands them over. */
    private Activity modules(int course, String title, String status, boolean free) throws Exception {
        Activity main = loggedIn(new Intent().putExtra("fragment", "jambite_course_module").putExtra("course", course)
                .putExtra("courseTitle", title).putExtra("subStatus", status).putExtra("isFree", free));
        waitForScreen(main, LearnCourseListModuleFragment.class);
        waitFor(() -> !LearnCourseListModuleFragment.moduleList.isEmpty());
        return main;
    }

    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The lesson's row in the module list (the view that holds its name). */
    private static View lessonRow(Activity main, String title) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.lvExp);
        waitFor(() -> findText(list, title) != null);
        View row = findText(list, title);
        while (row.getId() != R.id.moduleContentHolder && !(row.getParent() instanceof ListView)
                && ((View) row.getParent()).getId() != R.id.moduleContentHolder) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void modulesArePagedAndCachedAndFreeLessonsOpen() throws Exception {
        Activity main = modules(1, "Use of English: Comprehension", "", true);
        assertEquals(10, LearnCourseListModuleFragment.moduleList.size());
        ListView list = (ListView) main.findViewById(R.id.lvExp);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> LearnCourseListModuleFragment.moduleList.size() == 11);
        RestClient app = (RestClient) main.getApplication();
        assertEquals(11, CourseModule.getModulesForCourse(app.getDbHelper(), 1, Utils.loadCredentials(app)).size());

        list.setSelection(0);
        lessonRow(main, "Read the questions first").performClick();
        waitForScreen(main, LearningCourseMainFragment.class);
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
        assertEquals("00:00", ((TextView) widget.findViewById(R.id.finalTime)).getText().toString());
        widget.findViewById(R.id.play).performClick();
        waitFor(() -> lesson.controller.getState() == MediaController.PLAYING_STATE);
        assertTrue(lesson.controller.getMediaPlayer().isPlaying());
        assertEquals("Read the questions first", lesson.controller.getContent().getTitle());

        // The notification's pause button, tapped as the system would: its PendingIntent is sent.
        clickInNotification(main, R.id.play);
        assertEquals(MediaController.PAUSE_STATE, lesson.controller.getState());
        assertFalse(lesson.controller.getMediaPlayer().isPlaying());
        clickInNotification(main, R.id.play);
        assertEquals(MediaController.PLAYING_STATE, lesson.controller.getState());
        assertTrue(lesson.controller.getMediaPlayer().isPlaying());
        clickInNotification(main, R.id.closePlayer);
        assertNull(notification(main));


        // Leaving the lesson stops its player.
        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, LearnCourseListModuleFragment.class);
        assertFalse(lesson.controller != null);
    }

    private static Notification notification(Activity main) {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1111);
    }

    /** Taps a button of the player notification: its views are made as the system would and the button clicked. */
    private static void clickInNotification(Activity main, int id) throws Exception {
        Context system = main.getApplicationContext();
        View views = notification(main).contentView.apply(system, new FrameLayout(system));
        views.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
