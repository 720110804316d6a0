/*
 * Robolectric tests that carry push messages through the app to the screen they open. push() sends
 * the GCM receive broadcast and checks the job the receiver enqueued. It then runs
 * GcmJobIntentService.onHandleWork by reflection on that same intent. Tests read three things
 * afterwards: the saved inbox rows through NotificationObject.list, the last posted notification
 * through the shadow NotificationManager, and the intent held by that notification's content
 * PendingIntent. Starting FragmentContainerActivity with that intent shows which fragment it leads
 * to. freshProcess clears static state in IntentServiceBase and JobIntentService before each test,
 * and most tests log in first through the AccountJobsTest helpers.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.directory.NotificationResultActivity;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.service.GcmJobIntentService;
import com.gardemex.jambite.service.IntentServiceBase;
import com.gardemex.jambite.service.MyFirebaseMessagingService;
import com.gardemex.jambite.service.RegistrationIntentService;
import com.gardemex.jambite.server.ServerStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, waitFor and texts come from ServerTestBase. server.store is the fake backend, and the
 * tests read and change it directly.
 */
public class PushJobsTest extends ServerTestBase {

    /**
     * The server keys the test account under this international form, while the login helper types
     * the local form of the same number.
     */
    private static final String PHONE = "+2348030000001";
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // Reassigned before every test, so helpers that use app always see the current run's
        // application.
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: IntentServiceBase keeps the first service and application it sees in statics.
        for (String name : new String[]{"service", "application"}) {
            Field f = IntentServiceBase.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // So does JobIntentService with the job scheduler it first enqueued to.
        Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Returns the intent the login flow ends with; tests that need the main screen start it with
     * this intent.
     */
    private Intent loggedIn() throws Exception {
        return login(openLogin(), "08030000001", "study123");
    }

    /** Delivers a GCM push as the platform does: the broadcast to the receiver, then the job it enqueues. */
    static void push(String... extras) throws Exception {
        // Limiting the broadcast to the app's package means only its own receiver for this action
        // gets it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.gardemex.jambite");
        // Extras come as key, value pairs, so the array length must be even. With ("title", "X",
        // "message") the loop reaches i = 2 and reads extras[3], which is out of range.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Context context = RuntimeEnvironment.getApplication();
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // job is checked.
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver must have enqueued a job under this id whose service is
        // GcmJobIntentService; getPendingJob returns null otherwise and the call fails.
        assertEquals(GcmJobIntentService.class.getName(), jobs.getPendingJob(91232923).getService().getClassName());
        // Requires the receiver to have set the component on this very intent object, which is
        // then handed unchanged to onHandleWork.
        assertEquals(GcmJobIntentService.class.getName(), intent.getComponent().getClassName());
        // The service is built by hand so its work runs now on this thread instead of through the
        // job scheduler.
        GcmJobIntentService service = Robolectric.buildService(GcmJobIntentService.class).create().get();
        // onHandleWork is not public, so it is looked up with getDeclaredMethod and invoked by
        // reflection.
        Method work = GcmJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
        // Runs anything the work posted to the main thread, such as notification posting, before
        // the caller inspects results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Rows belong to the phone saved in preferences under "phone". In the logged-out test the list
     * is empty.
     */
    static List<NotificationObject> inbox() {
        RestClient rs = (RestClient) RuntimeEnvironment.getApplication();
        return NotificationObject.list(rs.loadSavedPreferences(rs, "phone"), rs.getDbHelper());
    }

    /**
     * Returns the most recently posted notification, or null when nothing has been posted.
     */
    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * A second push that arrives while an earlier row is still unseen makes its notification open
     * the inbox, as the second test shows. Marking everything seen lets each push in pushOpens
     * point at its own screen.
     */
    private static void markAllSeen() {
        RestClient rs = (RestClient) RuntimeEnvironment.getApplication();
        for (NotificationObject o : inbox()) {
            o.setSeen(true);
            NotificationObject.update(o, rs.getDbHelper());
        }
    }

    /** Opens the notification as a tap does and waits for the screen. */
    static Activity open(Intent tap, Class<?> screen) throws Exception {
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, tap).setup().get();
        waitFor(() -> screen.isInstance(shownFragment(main)));
        return main;
    }

    /**
     * The key is both the expected "fragment" value and the assertion message, so a failure names
     * the push that broke.
     */
    private Activity pushOpens(String key, Class<?> screen, String... extras) throws Exception {
        markAllSeen();
        int before = inbox().size();
        push(extras);
        List<NotificationObject> rows = inbox();
        // Each push must add exactly one row.
        assertEquals(key, before + 1, rows.size());
        // Row 0 is taken as the newest, and its bundle is JSON holding the fragment key.
        assertEquals(key, new JSONObject(rows.get(0).getBundle()).getString("fragment"));
        // getSavedIntent returns the intent the PendingIntent was created with, which is what a
        // tap would deliver.
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(FragmentContainerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(key, tap.getStringExtra("fragment"));
        // A null screen checks the row and notification but starts no activity.
        return screen != null ? open(tap, screen) : null;
    }

    @Test
    public void eachGcmPushBecomesAnInboxRowAndANotificationThatOpensItsScreen() throws Exception {
        loggedIn();
        pushOpens("promo", PromoPaymentFragment.class, "title", "PROMO_CONTENT", "message", "Promo", "plan", "1",
                "amount", "500", "endDate", "31-12-2026", "description", "Explanations", "notificationType", "PROMO");
        pushOpens("profile", ProfileFragment.class, "title", "FOLLOW_USER", "message", "Chidi followed you", "id", "2",
                "userName", "Chidi", "profilePic", "", "notificationType", "FOLLOWING");
        pushOpens("load_wallet", UserViewProfileFragment.class, "title", "LOAD_WALLET", "message", "N1000 added",
                "amount", "1000", "amountConfirmed", "1000", "paymentSource", "card", "notificationType", "LOAD_WALLET");
        pushOpens("load_wallet_failed", LoadWalletFragment.class, "title", "INVALID_AIRTIME_ENTERED", "network", "MTN",
                "cardPin", "1234");
        pushOpens("courses", LearnCourseListFragment.class, "title", "COURSE_CAMPAIGN_ENROLL", "message", "Physics");
        pushOpens("quiz", QuizStartFragment.class, "title", "PERSONAL_QUIZ", "subject", "Physics", "tag", "Motion",
                "id", "3", "total", "10", "quiz", "1", "notificationType", "QUIZ");
        pushOpens("performanceReport", PerformanceReportFragment.class, "title", "PERFORMANCE_REPORT", "message", "Term 1",
                "id", "4", "notificationType", "REPORT");
        pushOpens("subscriptionHistoryView", SubscriptionHistoryFragment.class, "title", "JAMBITE_SUBSCRIPTION_CONFIRMED",
                "user", PHONE, "message", "Explanations plan", "notificationType", "SUBSCRIPTION");
        pushOpens("subscriptionHistoryView", SubscriptionHistoryFragment.class, "title", "JAMBITE_ADDITIONAL_SUBSCRIPTION",
                "user", PHONE, "message", "More explanations", "notificationType", "SUBSCRIPTION");
        pushOpens("globalView", DiscussionTopicListAndReplyListFragment.class, "title", "GLOBAL_CONTENT", "nid", "101",
                "message", "How do I prepare?", "contentType", "GLOBAL", "notificationType", "GLOBAL_TOPIC");
        pushOpens("subject_forum_topic", DiscussionTopicListAndReplyListFragment.class, "title", "GLOBAL_CONTENT", "nid", "102",
                "message", "Motion", "contentType", "SUBJECT_FORUM", "forumName", "Physics", "forumid", "5",
                "notificationType", "GLOBAL_TOPIC");
        Activity update = pushOpens("updateView", DiscussionTopicListAndReplyListFragment.class, "title", "NEW_CONTENT",
                "nid", "503", "username", PHONE, "message", "Resumption", "schoolId", "2", "schoolName", "OAU",
                "notificationType", "USER_POST");
        // The update screen fetches post 503's content from the fake server; waiting for its text
        // shows the fetch completed and rendered.
        waitFor(() -> texts(shownFragment(update).getView()).contains("Lectures resume on the first Monday of February."));
        // PrivateTopicFragment is the forums area's screen; its tabs do not build yet.
        pushOpens("private_discussion", null, "title", "PRIVATE_DISCUSSION", "nid", "108",
                "message", "Session at 4", "topic", "Revision", "notificationType", "PRIVATE");
        // The course id is also the inbox row's id (course 1 would replace the first push's row), so 203 stays.
        Activity discussion = pushOpens("course_discussion", DiscussionTopicListAndReplyListFragment.class, "title",
                "NEW_COURSE_DISCUSSION", "nid", "505", "courseId", "203", "courseTitle", "Physics 101", "message", "Week 1",
                "notificationType", "COURSE_DISCUSSION");
        // The course discussion screen has loaded its topics from the fake server once this text
        // appears.
        waitFor(() -> texts(shownFragment(discussion).getView()).contains("Inference questions"));
        pushOpens("general_discussion_topic", DiscussionTopicListAndReplyListFragment.class, "title", "NEW_COMMENT",
                "nid", "110", "cid", "1", "message", "Study plan", "topic", "Study plan", "isPrivate", "false",
                "contentType", "GENERAL_DISCUSSION", "notificationType", "COMMENT");
        // A like push on global content uses the same globalView key as the GLOBAL_CONTENT push
        // above.
        pushOpens("globalView", DiscussionTopicListAndReplyListFragment.class, "title", "LIKED_CONTENT", "nid", "111",
                "entity_id", "111", "entity_type", "node", "vid", "4", "user", "Chidi", "message", "How do I prepare?",
                "topic", "How do I prepare?", "isPrivate", "false", "contentType", "GLOBAL", "notificationType", "LIKE");
    }

    @Test
    public void aSecondUnseenPushOpensTheInboxAndTheReviewApprovedOneOpensItsResultPage() throws Exception {
        loggedIn();
        push("title", "REVIEW_APPROVED", "message", "Your review of Unilag is live", "notificationType", "REVIEW");
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(NotificationResultActivity.class.getName(), tap.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(NotificationResultActivity.class, tap).setup().get();
        assertEquals("Your review of Unilag is live", ((TextView) result.findViewById(R.id.textView1)).getText().toString());

        push("title", "PERFORMANCE_REPORT", "message", "Term 1", "id", "4", "notificationType", "REPORT");
        // Two rows, so the review-approved push also kept a row.
        assertEquals(2, inbox().size());
        tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals("notificationList", tap.getStringExtra("fragment"));
        open(tap, NotificationListFragment.class);
    }

    @Test
    public void pushesFollowTheLoginTheOptOutAndTheVerifiedNotice() throws Exception {
        // Before any login, a push leaves neither an inbox row nor a notification.
        push("title", "PROMO_CONTENT", "message", "Promo", "amount", "500", "notificationType", "PROMO");
        assertEquals(0, inbox().size());
        assertEquals(null, shown());

        // The inbox's switch turns general-discussion pushes off on the server and on the device.
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, loggedIn()).setup().get();
        // Drawer item 10 is the inbox, as the waitFor that follows confirms.
        DrawerJobsTest.openDrawerItem(main, 10);
        waitFor(() -> shownFragment(main) instanceof NotificationListFragment);
        SwitchCompat optOut = main.findViewById(R.id.generalNotificationSwitch);
        assertTrue(optOut.isChecked());
        optOut.setChecked(false);
        // The switch is applied asynchronously. Waiting on the saved preference, then checking the
        // server account's flag, covers both the device side and the server side.
        waitFor(() -> "0".equals(((RestClient) app).loadSavedPreferences(app, "general_discussion_notification_status")));
        assertEquals(0, server.store.accounts.get(PHONE).generalDiscussionNotification);
        push("title", "GLOBAL_CONTENT", "nid", "120", "message", "Exam tips", "contentType", "GENERAL_DISCUSSION",
                "notificationType", "GLOBAL_TOPIC");
        // While the flag is off, a general-discussion push is dropped without a row.
        assertEquals(0, inbox().size());
        optOut.setChecked(true);
        waitFor(() -> "1".equals(((RestClient) app).loadSavedPreferences(app, "general_discussion_notification_status")));
        // The same push with the same nid is accepted once the switch is back on.
        push("title", "GLOBAL_CONTENT", "nid", "120", "message", "Exam tips", "contentType", "GENERAL_DISCUSSION",
                "notificationType", "GLOBAL_TOPIC");
        assertEquals(1, inbox().size());

        // A verified push with only a title updates the saved verification state to "5".
        push("title", "USER_VERIFIED");
        assertEquals("5", ((RestClient) app).loadSavedPreferences(app, "current_verification_state"));
        Notification verified = null;
        // Searches every posted notification by title and keeps the last match, rather than
        // trusting shown().
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Your account has been verified".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                verified = n;
            }
        }
        Intent tap = shadowOf(verified.contentIntent).getSavedIntent();
        assertEquals("account_verified", tap.getStringExtra("fragment"));
        open(tap, UserViewProfileFragment.class);
    }

    @Test
    public void theMainScreenRegistersTheDeviceTokenWithTheServer() throws Exception {
        Robolectric.buildActivity(FragmentContainerActivity.class, loggedIn()).setup();
        // A dialog mentioning Google Play services would mean the availability check stopped
        // registration, so no shown dialog may contain that text.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(shown.getWindow().getDecorView()).toString().contains("Google Play services"));
        }
        // The platform runs the service that the main screen started.
        Intent started;
        // Other services may have been started first; this loop discards started intents until it
        // reaches RegistrationIntentService.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!new android.content.ComponentName(app, RegistrationIntentService.class).equals(started.getComponent()));
        // startCommand runs the service with the intent the main screen built, as the platform
        // would.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // The token is read through the same InstanceID call, so the server's stored deviceId must
        // equal it exactly.
        String token = com.google.android.gms.iid.InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        waitFor(() -> token.equals(server.store.accounts.get(PHONE).deviceId));
    }

    @Test
    public void theInboxOpensAnItemAsItsKeySaysAndDeletesTheSelectedOnes() throws Exception {
        Intent start = loggedIn();
        push("title", "PERFORMANCE_REPORT", "message", "Term 1", "id", "4", "notificationType", "REPORT");
        push("title", "FOLLOW_USER", "message", "Chidi followed you", "id", "2", "userName", "Chidi",
                "notificationType", "FOLLOWING");
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, start).setup().get();
        DrawerJobsTest.openDrawerItem(main, 10);
        waitFor(() -> shownFragment(main) instanceof NotificationListFragment
                && ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() == 3);
        ListView list = main.findViewById(R.id.list);
        assertEquals("New Follower", ((NotificationObject) list.getItemAtPosition(1)).getTitle());

        // performItemClick needs a real row view, so the adapter builds one for position 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> shownFragment(main) instanceof ProfileFragment);
        List<NotificationObject> rows = inbox();
        // Only the tapped row turns seen; the report row stays unseen.
        assertTrue(rows.get(0).getSeen() && !rows.get(1).getSeen());

        DrawerJobsTest.openDrawerItem(main, 10);
        waitFor(() -> shownFragment(main) instanceof NotificationListFragment
                && ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() == 3);
        ListView again = main.findViewById(R.id.list);
        // Checking an item starts the list's selection action mode. AbsListView keeps that mode
        // and its callback in private fields, so both are read by reflection.
        again.setItemChecked(2, true);
        Field modeField = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(again);
        Field callbackField = android.widget.AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callbackField.setAccessible(true);
        android.view.ActionMode.Callback callback = (android.view.ActionMode.Callback) callbackField.get(again);
        // Clicking the delete item through the callback does what a tap on the action bar's delete
        // button would.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        // Deletion removes the checked report row, leaving the follow row.
        waitFor(() -> inbox().size() == 1);
        assertEquals("New Follower", inbox().get(0).getTitle());
    }

    /** The latest system notification with the title. */
    private Notification titled(String title) {
        Notification found = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of throwing, so
            // notifications without a title are skipped.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = n;
            }
        }
        return found;
    }

    @Test
    public void contentPushesFetchTheirTopicAndTheNotificationShowsItInAPopup() throws Exception {
        loggedIn();
        // A Firebase message, as the platform starts the messaging service with it.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra("content_id", "2").putExtra("gcm.notification.body", "New in Physics");
        // The message is started like a platform delivery, carrying content id 2 and a body that
        // becomes the notification title.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        waitFor(() -> titled("New in Physics") != null);
        Intent tap = shadowOf(titled("New in Physics").contentIntent).getSavedIntent();
        assertEquals(FragmentContainerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification_content", tap.getStringExtra("fragment"));
        // Starting the screen with the tapped intent fetches the topic and shows it in a dialog.
        // Other dialogs may also be showing, so the wait searches all of them.
        Robolectric.buildActivity(FragmentContainerActivity.class, tap).setup();
        // (The first start after logging in also pops up the welcome message.)
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.topicName) != null
                && "Physics: motion formulas".equals(((TextView) d.findViewById(R.id.topicName)).getText().toString())));

        // The GCM push without a title but with a content id does the same.
        push("content_id", "1", "gcm.notification.body", "Use of English tips");
        waitFor(() -> titled("Use of English tips") != null);
        tap = shadowOf(titled("Use of English tips").contentIntent).getSavedIntent();
        assertEquals("notification_content", tap.getStringExtra("fragment"));
        // The tap intent already carries the title fetched from the server for content id 1.
        assertEquals("How do I prepare for Use of English?", tap.getStringExtra("title"));
        // Neither keeps an inbox row.
        assertEquals(0, inbox().size());
    }

    @Test
    public void aFriendsCourseEnrolmentPushOpensTheCourseWhoseEnrolmentMeetsTheHomeGoal() throws Exception {
        loggedIn();
        push("title", "FRIEND_COURSE_ENROLL", "user", "Chidi", "courseId", "1",
                "courseTitle", "Use of English: Comprehension", "notificationType", "COURSE");
        waitFor(() -> inbox().size() == 1);
        assertEquals("Chidi enrolled for Use of English: Comprehension course", inbox().get(0).getTitle());
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals("jambite_course", tap.getStringExtra("fragment"));
        Activity main = open(tap, LearnCourseDetailFragment.class);
        waitFor(() -> main.findViewById(R.id.courseTitle) != null);
        // The detail screen shows the course title in upper case.
        assertEquals("USE OF ENGLISH: COMPREHENSION", ((TextView) main.findViewById(R.id.courseTitle)).getText().toString());

        main.findViewById(R.id.enroll).performClick();
        ServerStore.Account ada = server.store.accounts.get(PHONE);
        // Enrolment goes to the server asynchronously; waiting until course 1 is active for the
        // account confirms the click took effect.
        waitFor(() -> server.store.courses.isActive(ada.id, 1));
        // Drawer item 0 is the home screen, whose checkbox must reflect the new enrolment.
        DrawerJobsTest.openDrawerItem(main, 0);
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment && main.findViewById(R.id.registeredForCourse) != null
                && ((CheckBox) main.findViewById(R.id.registeredForCourse)).isChecked());
    }
}
