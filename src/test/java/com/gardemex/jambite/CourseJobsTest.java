/*
 * Robolectric tests of the course screens: the catalogue and its tabs, search and filter,
 * recommendations, free, paid, time-based and series enrolment, coming-soon registration, reviews
 * and discussions. Each test drives the app against the test server and then checks both the
 * screen and the server's own state. Setup reads the seeded account and the course data from
 * server.store, and tests change those same objects (balance, ban, course availability) to shape
 * what the server answers. The helpers wait on visible state before asserting, because screens
 * load their data asynchronously: waitForScreen waits for a fragment with its view, waitForDialog
 * waits for a titled dialog, and catalogue waits for all three tab flags.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardemex.jambite.gist.CourseDiscussionListFragment;
import com.gardemex.jambite.gist.CourseReviewListFragment;
import com.gardemex.jambite.gist.CreateCourseDiscussionFragment;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.CourseListWrapper;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.server.CourseData;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseJobsTest extends ServerTestBase {
    /**
     * The seeded account's key in international form; the app itself is logged in with the local
     * form "08030000001".
     */
    private static final String PHONE = "+2348030000001";

    /**
     * These are the store's live objects, not copies, so changes a test makes here reach the
     * server at once, and the test can read back what the server recorded.
     */
    private ServerStore.Account ada;
    private CourseData courses;

    @Before
    public void freshCatalogue() {
        // The catalogue keeps its lists in static fields, which a new app process starts without.
        LearnCourseListFragment.cachedFor = null;
        // Looked up again before every test, so each test gets the store's objects as that test
        // starts.
        ada = server.store.accounts.get(PHONE);
        courses = server.store.courses;
    }

    private Activity loggedIn(Intent extras) throws Exception {
        // Delegates to ServerTestBase's login with the seeded account's number and password,
        // passing on any extras for the main screen.
        Activity main = loggedIn("08030000001", "study123", extras);
        // The main screen has asked the server for the wallet balance and the user's state.
        waitFor(() -> !pref("current_verification_state").isEmpty() && !pref("wallet_balance").isEmpty());
        return main;
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void click(Activity main, int id) {
        main.findViewById(id).performClick();
    }

    /** Waits for the screen of the type and returns it. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForScreen(Activity main, Class<T> type) throws Exception {
        // The check requires the view as well as the type, because callers read widgets right
        // after it returns; before onCreateView, getView would be null.
        waitFor(() -> type.isInstance(shownFragment(main)) && shownFragment(main).getView() != null);
        // The cast matches the requested type because the wait has just checked isInstance on this
        // same fragment.
        return (T) shownFragment(main);
    }

    /** Titles of the rows a list holds (header rows left out). */
    private static List<String> titles(ListView list) {
        // Each row's title goes in, in adapter order. Rows of any other type, such as headers, are
        // skipped.
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof JambiteCourseItemRS) {
                out.add(((JambiteCourseItemRS) item).getTitle());
            } else if (item instanceof UpdatesItemRS) {
                out.add(((UpdatesItemRS) item).getTitle());
            } else if (item instanceof JambiteCourseReviewItemRS) {
                // A review row has no title, so its body text stands in for it; this lets the
                // review tests count and order reviews with the same helper.
                out.add(((JambiteCourseReviewItemRS) item).getReviewBody());
            }
        }
        return out;
    }

    /** Taps the row that holds the title. */
    private static void tapRow(ListView list, String title) {
        // Only course and discussion rows can match. A review row is never tapped by this helper.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if ((item instanceof JambiteCourseItemRS && title.equals(((JambiteCourseItemRS) item).getTitle()))
                    || (item instanceof UpdatesItemRS && title.equals(((UpdatesItemRS) item).getTitle()))) {
                // The click is performed on the first matching row, with a freshly made view, its
                // position and the adapter's id, as a real tap would deliver them.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // The error lists the titles that are present, to show what the list held at the time.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static AlertDialog waitForDialog(String title) throws Exception {
        // Only the latest dialog is checked. An earlier dialog with the same title does not count,
        // and the dialog must also be showing, not merely created.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The catalogue from the drawer, with all its tabs loaded. */
    private LearnCourseListFragment catalogue(Activity main) throws Exception {
        DrawerJobsTest.openDrawerItem(main, 4);
        LearnCourseListFragment list = waitForScreen(main, LearnCourseListFragment.class);
        // The three tabs load separately, so the helper waits until each tab's static loaded flag
        // is set before any list is read.
        waitFor(() -> LearnCourseListFragment.tabData[LearnCourseListFragment.TAB_ALL].loaded
                && LearnCourseListFragment.tabData[LearnCourseListFragment.TAB_MINE].loaded
                && LearnCourseListFragment.tabData[LearnCourseListFragment.TAB_SERIES].loaded);
        return list;
    }

    /** Opens the course's page from the catalogue's list of all courses. */
    private LearnCourseDetailFragment openCourse(Activity main, String title) throws Exception {
        LearnCourseListFragment list = catalogue(main);
        // The course is tapped in the All tab, which lists every course the server has.
        tapRow(list.lists[LearnCourseListFragment.TAB_ALL], title);
        LearnCourseDetailFragment detail = waitForScreen(main, LearnCourseDetailFragment.class);
        // The detail page shows the title in upper case, for example "Physics: Motion and Forces"
        // becomes "PHYSICS: MOTION AND FORCES".
        assertEquals(title.toUpperCase(), text(main, R.id.courseTitle));
        return detail;
    }

    @Test
    public void catalogueListsCoursesMyCoursesAndSeries() throws Exception {
        // Course 1 is enrolled before login, so the My courses tab already holds it when the
        // catalogue loads.
        courses.enrol(ada.id, 1, false, "Free");
        Activity main = loggedIn(null);

        LearnCourseListFragment list = catalogue(main);
        // The expected order is the server's order of courses 1 to 4; the other tests use 2 for
        // Physics, 3 for Chemistry and 4 for Calculus.
        assertEquals(Arrays.asList("Use of English: Comprehension", "Physics: Motion and Forces",
                "Chemistry: Atoms and Bonds", "Mathematics: Calculus"), titles(list.lists[LearnCourseListFragment.TAB_ALL]));
        assertEquals(Arrays.asList("Use of English: Comprehension"), titles(list.lists[LearnCourseListFragment.TAB_MINE]));
        assertEquals(Arrays.asList("Science Series"), titles(list.lists[LearnCourseListFragment.TAB_SERIES]));
        ListView all = list.lists[LearnCourseListFragment.TAB_ALL];
        // Row 0 is course 1, which the user is enrolled in, so its price label shows the enrolled
        // text instead of a price.
        View enrolled = all.getAdapter().getView(0, null, all);
        assertEquals(main.getString(R.string.enrolled), ((TextView) enrolled.findViewById(R.id.rate)).getText().toString());
        // Row 3 is Calculus, the course the server marks as not yet available.
        View comingSoon = all.getAdapter().getView(3, null, all);
        assertEquals(View.VISIBLE, comingSoon.findViewById(R.id.comingsoon).getVisibility());

        // Subscriptions in the drawer: its Courses row loads the catalogue afresh.
        courses.enrol(ada.id, 2, false, "Onetime");
        DrawerJobsTest.openDrawerItem(main, 18);
        SubscriptionMenuListFragment menu = waitForScreen(main, SubscriptionMenuListFragment.class);
        ListView rows = (ListView) menu.getView().findViewById(R.id.listMenu);
        clickMenuRow(rows, main.getString(R.string.courses));
        LearnCourseListFragment again = waitForScreen(main, LearnCourseListFragment.class);
        waitFor(() -> titles(again.lists[LearnCourseListFragment.TAB_MINE]).size() == 2);
    }

    private static void clickMenuRow(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The menu's adapter holds plain strings, so a row is found by equality with the text;
            // its position is passed as its id as well.
            if (title.equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void learningMenuOffersCoursesOnlyWhenTheServerHasSome() throws Exception {
        Activity main = loggedIn(null);
        // FragmentContainerActivity's case 3 opens the learning menu (no drawer item carries it).
        ((FragmentContainerActivity) main).selectFragmentFromSelectedMenu(3);
        LearningMenuListFragment menu = waitForScreen(main, LearningMenuListFragment.class);
        ListView rows = (ListView) menu.getView().findViewById(R.id.listMenu);
        // With courses on the server, the learning menu has three rows, and one of them is
        // Courses.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        clickMenuRow(rows, main.getString(R.string.courses));
        waitForScreen(main, LearnCourseListFragment.class);

        // This empties the server's course list, so the menu's next request finds none.
        courses.courses.clear();
        ((FragmentContainerActivity) main).selectFragmentFromSelectedMenu(3);
        LearningMenuListFragment empty = waitForScreen(main, LearningMenuListFragment.class);
        ListView none = (ListView) empty.getView().findViewById(R.id.listMenu);
        // An absent row cannot be waited for, so the test sleeps for a fixed time and then drains
        // the main looper to deliver the reply before it counts. Two rows means the Courses row
        // was dropped.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, none.getAdapter().getCount());
    }

    @Test
    public void searchByKeywordAndByTheFilterForm() throws Exception {
        Activity main = loggedIn(null);
        catalogue(main);
        EditText keyword = (EditText) main.findViewById(R.id.courseKeyword);
        keyword.setText("motion");
        // The search key on the keyboard starts the search; "motion" matches only the Physics
        // course.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchCourseListFragment found = waitForScreen(main, SearchCourseListFragment.class);
        ListView results = (ListView) found.getView().findViewById(R.id.list);
        waitFor(() -> titles(results).size() > 0);
        assertEquals(Arrays.asList("Physics: Motion and Forces"), titles(results));

        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, LearnCourseListFragment.class);
        click(main, R.id.courseFilter);
        waitForScreen(main, CourseFilterFragment.class);
        ((android.widget.CheckBox) main.findViewById(R.id.paid)).setChecked(true);
        ((android.widget.CheckBox) main.findViewById(R.id.examday)).setChecked(true);
        // The filter form is submitted from the menu; these two boxes together leave only
        // Chemistry.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        SearchCourseListFragment filtered = waitForScreen(main, SearchCourseListFragment.class);
        ListView paid = (ListView) filtered.getView().findViewById(R.id.list);
        waitFor(() -> titles(paid).size() > 0);
        assertEquals(Arrays.asList("Chemistry: Atoms and Bonds"), titles(paid));

        // A search result opens the same detail page as a catalogue row does.
        tapRow(paid, "Chemistry: Atoms and Bonds");
        waitForScreen(main, LearnCourseDetailFragment.class);
        assertEquals("CHEMISTRY: ATOMS AND BONDS", text(main, R.id.courseTitle));
    }

    @Test
    public void recommendedCoursesAfterATestOpenTheirPage() throws Exception {
        Activity main = loggedIn(null);
        RestClient rs = (RestClient) main.getApplication();
        // What the test summary asks for: the courses that teach the tags the user scored low on.
        AtomicReference<List<JambiteCourseItemRS>> reply = new AtomicReference<>();
        // The request is sent with the stored credentials and the tags "3,6"; into, from
        // ServerTestBase, fills reply when the callback succeeds.
        rs.apiService.loadRecommendedCourses("Basic " + Utils.loadCredentials(rs), "3,6", null, into(reply));
        waitFor(() -> reply.get() != null);

        // The summary's "all courses" link opens the list with the courses it holds.
        CourseListWrapper wrapper = new CourseListWrapper();
        wrapper.setCourses(new ArrayList<>(reply.get()));
        Bundle b = new Bundle();
        // The fragment reads its courses from this argument, as a JSON string of the wrapper, so
        // the list shows the courses in the order the server returned them.
        b.putString("courses", new Gson().toJson(wrapper));
        RecommendedCoursesFragment recommended = new RecommendedCoursesFragment();
        recommended.setArguments(b);
        ((FragmentContainerActivity) main).replaceFragment(recommended);
        waitForScreen(main, RecommendedCoursesFragment.class);
        ListView list = (ListView) recommended.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Use of English: Comprehension", "Physics: Motion and Forces"), titles(list));

        tapRow(list, "Physics: Motion and Forces");
        waitForScreen(main, LearnCourseDetailFragment.class);
        assertEquals("PHYSICS: MOTION AND FORCES", text(main, R.id.courseTitle));
    }

    @Test
    public void freeCourseFromItsPushEnrolsAndOpensItsModules() throws Exception {
        // The push carries the course as JSON, in the form courseAsListed builds.
        String course = new Gson().toJson(courseAsListed(1));
        // These two extras make the main screen open the course page directly, without going
        // through the catalogue.
        Activity main = loggedIn(new Intent().putExtra("fragment", "jambite_course").putExtra("courseString", course));
        waitForScreen(main, LearnCourseDetailFragment.class);
        assertEquals("USE OF ENGLISH: COMPREHENSION", text(main, R.id.courseTitle));
        assertEquals("This is a free course", text(main, R.id.cost));
        // Five review rows are expected, matching the total of 5 ratings that courseAsListed set;
        // the total label shows that same count.
        waitFor(() -> ((android.view.ViewGroup) main.findViewById(R.id.courseReviewList)).getChildCount() == 5);
        assertEquals("5", text(main, R.id.totalRating));

        click(main, R.id.enroll);
        AlertDialog done = waitForDialog("Enrollment Successful");
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(main, LearnCourseListModuleFragment.class);
        assertTrue(courses.isActive(ada.id, 1));
        // The course is free, so enrolling leaves the balance at 0.
        assertEquals(0, ada.walletBalance);
    }

    /** The course as the server lists it, with its rating. */
    private JambiteCourseItemRS courseAsListed(int id) {
        Gson gson = new Gson();
        JambiteCourseItemRS course = gson.fromJson(gson.toJson(courses.course(id).course), JambiteCourseItemRS.class);
        course.setRatingOriginal("4.2");
        course.setTotalUserRatings(5);
        course.setSubscriptionStatus("");
        return course;
    }

    @Test
    public void paidCourseIsPaidFromTheWallet() throws Exception {
        // This balance is set on the server before login, so the main screen fetches it.
        ada.walletBalance = 5000;
        Activity main = loggedIn(null);
        openCourse(main, "Physics: Motion and Forces");
        assertTrue(text(main, R.id.cost).endsWith("1500"));

        click(main, R.id.enroll);
        waitForScreen(main, EnrollCourseDetailFragment.class);
        assertTrue(text(main, R.id.walletBalance).endsWith("5000"));
        click(main, R.id.continueToPay);
        AlertDialog paid = waitForDialog("Subscription Successful");
        paid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForScreen(main, LearnCourseDetailFragment.class);
        assertEquals(main.getString(R.string.goto_course), text(main, R.id.enroll));
        // 5000 minus the 1500 price leaves 3500. The same value must also be stored on the device
        // under wallet_balance.
        assertEquals(3500, ada.walletBalance);
        assertEquals("Onetime", courses.enrolment(ada.id, 2, false).type);
        assertEquals("3500", pref("wallet_balance"));
    }

    @Test
    public void shortWalletOpensLoadWallet() throws Exception {
        Activity main = loggedIn(null);
        openCourse(main, "Physics: Motion and Forces");
        click(main, R.id.enroll);
        waitForScreen(main, EnrollCourseDetailFragment.class);
        click(main, R.id.continueToPay);
        // The default balance of 0 is below the price, so continuing opens the wallet top-up
        // screen and no request is made.
        waitForScreen(main, LoadWalletFragment.class);
        assertEquals(null, courses.enrolment(ada.id, 2, false));

        // The balance the app last heard of is enough, but the server's is not: its refusal leads to the wallet.
        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, EnrollCourseDetailFragment.class);
        ((EnrollCourseDetailFragment) shownFragment(main)).enrollForCourseOneTime();
        AlertDialog refused = waitForDialog("Subscription Not Successful");
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(main, LoadWalletFragment.class);
        assertEquals(null, courses.enrolment(ada.id, 2, false));
        // The refusal must leave both the enrolment and the balance as they were.
        assertEquals(0, ada.walletBalance);
    }

    @Test
    public void timeBasedPricingChargesThePlanAndSwitchesAutoRenewal() throws Exception {
        // Remote Config's defaults, as sign-up sets them on the device: course pricing is time-based.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        ada.walletBalance = 5000;
        Activity main = loggedIn(null);
        // The device must hold the time-based pricing mode before the course page reads it.
        assertEquals("Timebased", pref(main.getString(R.string.COURSE_PRICING_CONFIG_KEY)));
        openCourse(main, "Chemistry: Atoms and Bonds");
        assertTrue(text(main, R.id.cost).contains("Three months"));

        click(main, R.id.enroll);
        waitForScreen(main, EnrollCourseDetailFragment.class);
        RadioGroup plans = (RadioGroup) main.findViewById(R.id.subscriptionPlanLayout);
        assertEquals(2, plans.getChildCount());
        // The second of the two plans is chosen; it costs 1200.
        plans.getChildAt(1).performClick();
        click(main, R.id.continueToPay);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sheet.findViewById(R.id.price)).getText().toString().endsWith("1200"));
        // The price sheet is a plain dialog. Starting the subscription from it sends the request.
        sheet.findViewById(R.id.startSub).performClick();
        waitForDialog("Subscription Successful").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForScreen(main, LearnCourseDetailFragment.class);
        CourseData.Enrolment e = courses.enrolment(ada.id, 3, false);
        assertEquals("Timebased", e.type);
        // Integer division truncates, so a 90-day expiry read a few seconds after it was set gives
        // 89, and both values are accepted.
        long days = (e.expires - System.currentTimeMillis()) / (24L * 3600 * 1000);
        assertTrue(days >= 89 && days <= 90);
        // 5000 minus the 1200 plan leaves 3800.
        assertEquals(3800, ada.walletBalance);
        android.support.v7.widget.SwitchCompat autoRenew =
                (android.support.v7.widget.SwitchCompat) main.findViewById(R.id.autoRenewalSwitch);
        assertEquals(View.VISIBLE, autoRenew.getVisibility());
        // The sleep and the idle let the page finish setting up the switch. The next check then
        // shows that simply showing it checked did not turn auto-renewal off on the server.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(e.autoRenewDisabled);
        assertTrue(autoRenew.isChecked());
        // Each tap must flip the server's flag, first to disabled and then back to enabled.
        autoRenew.performClick();
        waitFor(() -> e.autoRenewDisabled);
        autoRenew.performClick();
        waitFor(() -> !e.autoRenewDisabled);
    }

    @Test
    public void comingSoonRegistersAndPreviewOpensTheModules() throws Exception {
        Activity main = loggedIn(null);
        openCourse(main, "Mathematics: Calculus");
        assertEquals(View.VISIBLE, main.findViewById(R.id.comingSoon).getVisibility());
        click(main, R.id.enroll);
        // For a course not yet available, the enrol button registers interest, and the dialog uses
        // the same title as a real enrolment.
        waitForDialog("Enrollment Successful").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.enrolled).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.enroll).getVisibility());
        assertEquals("Registered", courses.enrolment(ada.id, 4, false).type);
        // Registration is recorded with type Registered, but it does not make the course active.
        assertFalse(courses.isActive(ada.id, 4));

        ((FragmentContainerActivity) main).goBack();
        LearnCourseDetailFragment physics = openCourse(main, "Physics: Motion and Forces");
        assertEquals(View.VISIBLE, physics.getView().findViewById(R.id.preview).getVisibility());
        // Preview opens the modules without enrolling, so Physics stays inactive.
        click(main, R.id.preview);
        waitForScreen(main, LearnCourseListModuleFragment.class);
        assertFalse(courses.isActive(ada.id, 2));
    }

    @Test
    public void aComingSoonCourseThatOpenedMeanwhileIsNotRegistered() throws Exception {
        Activity main = loggedIn(null);
        openCourse(main, "Mathematics: Calculus");
        // The course is opened on the server after its page loaded, so the page still offers
        // registration, and the server must refuse it with the message below.
        courses.course(4).course.setNotAvailable(false);
        click(main, R.id.enroll);
        waitFor(() -> AccountJobsTest.dialogMessage().equals("This course is already available"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.enroll).getVisibility());
    }

    @Test
    public void seriesIsBoughtFromTheWalletAndItsCoursesOpen() throws Exception {
        ada.walletBalance = 5000;
        Activity main = loggedIn(null);
        LearnCourseListFragment list = catalogue(main);
        ListView series = list.lists[LearnCourseListFragment.TAB_SERIES];
        // The Series tab has a single row, at position 0, which opens the series page.
        series.performItemClick(series.getAdapter().getView(0, null, series), 0, 0);
        LearnCourseSeriesDetailFragment detail = waitForScreen(main, LearnCourseSeriesDetailFragment.class);
        ListView seriesCourses = (ListView) detail.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Physics: Motion and Forces", "Chemistry: Atoms and Bonds"), titles(seriesCourses));

        click(main, R.id.enroll);
        waitForScreen(main, EnrollCourseSeriesDetailFragment.class);
        click(main, R.id.continueToPay);
        waitForDialog("Subscription Successful").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LearnCourseSeriesDetailFragment after = waitForScreen(main, LearnCourseSeriesDetailFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.enroll).getVisibility());
        // 5000 minus the series price leaves 2000, so the series costs 3000 here.
        assertEquals(2000, ada.walletBalance);
        // Buying the series activates both of its courses.
        assertTrue(courses.isActive(ada.id, 2) && courses.isActive(ada.id, 3));

        tapRow((ListView) after.getView().findViewById(R.id.list), "Chemistry: Atoms and Bonds");
        waitForScreen(main, LearnCourseDetailFragment.class);
        assertEquals("CHEMISTRY: ATOMS AND BONDS", text(main, R.id.courseTitle));
        // The course's own page now offers to go to the course, because the series enrolled it.
        assertEquals(main.getString(R.string.goto_course), text(main, R.id.enroll));
    }

    @Test
    public void reviewIsSavedAndTheAddButtonHides() throws Exception {
        Activity main = loggedIn(null);
        openCourse(main, "Use of English: Comprehension");
        // The "all reviews" link appears only once the page's reviews have loaded.
        waitFor(() -> main.findViewById(R.id.allReviewText).getVisibility() == View.VISIBLE);
        click(main, R.id.viewAllReviews);
        CourseReviewListFragment reviews = waitForScreen(main, CourseReviewListFragment.class);
        ListView rows = (ListView) reviews.getView().findViewById(R.id.listForum);
        waitFor(() -> titles(rows).size() == 5);

        click(main, R.id.addButton);
        waitForScreen(main, ReviewCourseFragment.class);
        ((RatingBar) main.findViewById(R.id.rating)).setRating(4);
        ((TextView) main.findViewById(R.id.reviewBody)).setText("Short and useful.");
        click(main, R.id.rateCourse);

        CourseReviewListFragment back = waitForScreen(main, CourseReviewListFragment.class);
        ListView after = (ListView) back.getView().findViewById(R.id.listForum);
        // The new review is added to the five already there, and the list shows it first.
        waitFor(() -> titles(after).size() == 6);
        assertEquals("Short and useful.", titles(after).get(0));
        // After the user has reviewed the course, the add button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.addButton).getVisibility());
        // The store keeps the newest review at index 0, with the rating given and the account's
        // display name.
        JambiteCourseReviewItemRS kept = courses.course(1).reviews.get(0);
        assertEquals(4, kept.getRating());
        assertEquals("Ada Obi", kept.getUsername());
    }

    /** The course's discussions, as its module screen opens them. */
    private CourseDiscussionListFragment discussions(Activity main) throws Exception {
        // The list is opened with the course id and title that the module screen would pass.
        Bundle b = new Bundle();
        b.putInt("courseId", 1);
        b.putString("courseTitle", "Use of English: Comprehension");
        CourseDiscussionListFragment list = new CourseDiscussionListFragment();
        list.setArguments(b);
        ((FragmentContainerActivity) main).replaceFragment(list);
        waitForScreen(main, CourseDiscussionListFragment.class);
        ListView rows = (ListView) list.getView().findViewById(R.id.listForum);
        // The helper waits until the list holds as many rows as the store has discussions for
        // course 1, so it also works after a new discussion is added.
        waitFor(() -> titles(rows).size() == courses.course(1).discussions.size());
        return list;
    }

    @Test
    public void courseDiscussionsAreListedReadAndStarted() throws Exception {
        Activity main = loggedIn(null);
        CourseDiscussionListFragment list = discussions(main);
        ListView rows = (ListView) list.getView().findViewById(R.id.listForum);
        assertEquals(Arrays.asList("How long should a passage take?", "Inference questions"), titles(rows));
        tapRow(rows, "Inference questions");
        waitForScreen(main, DiscussionTopicListAndReplyListFragment.class);
        // The topic screen gets the tapped discussion's id from the seeded store as its topicID
        // argument.
        assertEquals(505, shownFragment(main).getArguments().getLong("topicID"));

        ((FragmentContainerActivity) main).goBack();
        waitForScreen(main, CourseDiscussionListFragment.class);
        click(main, R.id.addButton);
        waitForScreen(main, CreateCourseDiscussionFragment.class);
        ((TextView) main.findViewById(R.id.forumBodytext)).setText("Summary writing");
        ((TextView) main.findViewById(R.id.forumBody)).setText("How many words should a summary have?");
        // The new discussion is sent from the menu, and the app then opens it.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        DiscussionTopicListAndReplyListFragment topic = waitForScreen(main, DiscussionTopicListAndReplyListFragment.class);
        UpdatesItemRS kept = courses.course(1).discussions.get(0);
        assertEquals("Summary writing", kept.getTitle());
        assertEquals("Ada Obi", kept.getName());
        // The topic opened is the new discussion itself: its id is the nid the server assigned.
        assertEquals((long) kept.getNid(), topic.getArguments().getLong("topicID"));

        // Reopening the list shows the new discussion first, in the same order the store keeps.
        CourseDiscussionListFragment again = discussions(main);
        assertEquals("Summary writing", titles((ListView) again.getView().findViewById(R.id.listForum)).get(0));
    }

    @Test
    public void bannedOrUnverifiedUsersCannotStartADiscussion() throws Exception {
        // The ban is set on the server before login, so the app learns of it when it logs in.
        ada.banned = true;
        Activity main = loggedIn(null);
        discussions(main);
        click(main, R.id.addButton);
        assertEquals(main.getString(R.string.user_banned_post), AccountJobsTest.dialogMessage().trim());
        assertTrue(shownFragment(main) instanceof CourseDiscussionListFragment);

        ada.banned = false;
        ada.verified = false;
        // A launcher built without login extras still finds the session, and it fetches the user's
        // state again.
        Activity unverified = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        // The test waits until the new state has reached the device: verification state "1" and no
        // ban.
        waitFor(() -> "1".equals(pref("current_verification_state")) && "false".equals(pref("user_banned")));
        discussions(unverified);
        click(unverified, R.id.addButton);
        // The unverified user gets a dialog with this title, and no new screen is opened.
        assertEquals("Verify your account", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(shownFragment(unverified) instanceof CourseDiscussionListFragment);
    }
}
