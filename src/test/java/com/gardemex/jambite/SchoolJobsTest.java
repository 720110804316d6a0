/*
 * Robolectric tests that drive the app's school directory, search, review, cut-off mark and school
 * choice screens against a server whose store the tests seed and read directly. Each test signs
 * in, moves through drawer items, tabs, menu items and list rows, then uses waitFor to poll until
 * the expected fragment and rows are on screen. After that it asserts on screen texts or on the
 * server store. The helpers find ListViews by walking the view tree, pick a row by one of its
 * texts and click it through its ListView so the app's item-click listener runs.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.directory.AddReviewHelpFragment;
import com.gardemex.jambite.directory.CourseDetailFragment;
import com.gardemex.jambite.directory.CourseListFragment;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.directory.MyReviewListFragment;
import com.gardemex.jambite.directory.ReviewListFragment;
import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.directory.SchoolListFragment;
import com.gardemex.jambite.directory.ThankYouPageFragment;
import com.gardemex.jambite.directory.UserAddReviewFragment;
import com.gardemex.jambite.directory.UserEditReviewFragment;
import com.gardemex.jambite.directory.UserViewReviewFragment;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.server.SchoolData;
import com.gardemex.jambite.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server field and the waitFor, texts, settled and three-argument loggedIn helpers come from
 * ServerTestBase.
 */
public class SchoolJobsTest extends ServerTestBase {

    /** Ids of the schools the test user follows, on the server. */
    private List<Long> followed() {
        // A new list is built on every call, so a waitFor condition that calls followed() reads
        // the store afresh on each poll. The key is the international form of 08030000001, the
        // number loggedIn signs in with.
        List<Long> ids = new ArrayList<>();
        for (School s : server.store.accounts.get("+2348030000001").favoriteSchools) {
            ids.add(s.getId());
        }
        return ids;
    }

    private Activity loggedIn() throws Exception {
        // Returns the activity that the rest of each test drives. The null third argument is
        // passed through unchanged.
        return loggedIn("08030000001", "study123", null);
    }

    static Activity openSchools(Activity main) throws Exception {
        // Index 2 is the drawer entry that leads to the school list.
        DrawerJobsTest.openDrawerItem(main, 2);
        // Waiting for a University Of Lagos row as well as the fragment means callers can look
        // rows up straight away. The method returns the same activity, which allows
        // openSchools(loggedIn()).
        waitFor(() -> shownFragment(main) instanceof SchoolListFragment && row(main, "University Of Lagos") != null);
        return main;
    }

    /** The ListViews under a view, in layout order. */
    static List<ListView> lists(View view) {
        // The walk is depth-first and keeps layout order, which callers rely on when they index
        // with get(0), get(1) or get(2) to pick pager pages. A ListView's own children are not
        // searched, so a list nested in a list is skipped. A view that is neither a ListView nor a
        // ViewGroup yields an empty list.
        List<ListView> out = new ArrayList<>();
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first shown list row whose texts hold the text, or null. */
    static View row(Activity main, String text) {
        // Only lists under frame_container are searched, and only child views that are laid out,
        // so rows scrolled off screen are not found; some tests use a tall screen for this reason.
        // texts returns a List<String>, so contains needs an exact, case-sensitive match of a
        // whole text, not a substring.
        for (ListView list : lists(main.findViewById(R.id.frame_container))) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Taps the first shown row whose texts hold the text. */
    static void clickRow(Activity main, String text) {
        // If no row matches, row is null and getParent throws a NullPointerException, so callers
        // wait for the row before clicking it.
        View row = row(main, text);
        ListView list = (ListView) row.getParent();
        // The child index and the adapter position differ once the list has scrolled, so the
        // position is read from the view itself.
        int position = list.getPositionForView(row);
        // performItemClick calls the list's OnItemClickListener with the same arguments a tap
        // would pass.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static List<String> screenTexts(Activity main) {
        return texts(main.findViewById(R.id.frame_container));
    }

    private static void selectTab(Activity main, int position) {
        // getTabAt returns null for a position past the last tab, and select() would then throw.
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        tabs.getTabAt(position).select();
        // Idling the main looper runs the page switch and any work it posted before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void schoolsByNameAndStateAndFollowingWithFollowAndUnfollow() throws Exception {
        Activity main = openSchools(loggedIn());
        // The pager holds three list pages: index 0 sorts by name, 1 sorts by state, and 2 holds
        // the followed schools.
        List<ListView> pages = lists(main.findViewById(R.id.viewpager));
        // Four schools are seeded, so in name order the first is Ahmadu Bello and the fourth
        // (position 3) is Yaba.
        assertEquals("Ahmadu Bello University", ((School) pages.get(0).getItemAtPosition(0)).getName());
        assertEquals("Yaba College of Technology", ((School) pages.get(0).getItemAtPosition(3)).getName());
        // by state: Kaduna, Lagos, Lagos, Osun
        assertEquals("Obafemi Awolowo University", ((School) pages.get(1).getItemAtPosition(3)).getName());
        assertTrue(texts(row(main, "University Of Lagos")).contains("1 Review"));

        // imageView1 inside the row is the follow toggle.
        row(main, "University Of Lagos").findViewById(R.id.imageView1).performClick();
        // School id 1 is University of Lagos. The test waits on the server store rather than the
        // screen, because the request completes asynchronously.
        waitFor(() -> followed().contains(1L));
        // The toast text has a leading space and a lower-case "of", unlike the row text
        // "University Of Lagos".
        assertEquals(" You are now following University of Lagos", ShadowToast.getTextOfLatestToast());
        selectTab(main, 2);
        // The list is looked up after tab 2 is selected, and the same ListView instance is checked
        // again further down.
        ListView following = lists(main.findViewById(R.id.viewpager)).get(2);
        assertEquals(1, following.getCount());

        // A second click on the same toggle unfollows the school.
        row(main, "University Of Lagos").findViewById(R.id.imageView1).performClick();
        waitFor(() -> followed().isEmpty());
        // The count falls to 0 on the ListView fetched earlier, so the page updates in place
        // rather than being replaced.
        assertEquals(0, following.getCount());
    }

    @Test
    public void searchLinkListsTheSchoolsFound() throws Exception {
        Activity main = loggedIn();
        // LinkParserActivity turns the search URL into an intent for the main screen instead of
        // showing anything itself.
        Activity link = Robolectric.buildActivity(LinkParserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/search?name=lagos"))).setup().get();
        // The started intent is taken from the shadow; it is not launched. It is handed to the
        // already running main activity below.
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals("schoollist", next.getStringExtra("fragment"));
        ((IndexActivity) main).onNewIntent(next);
        waitFor(() -> shownFragment(main) instanceof SchoolListFragment && row(main, "University Of Lagos") != null);
        // This is a separate wait, because the Yaba row can be laid out after the Lagos row.
        waitFor(() -> row(main, "Yaba College Of Technology") != null);
        // The query "lagos" yields exactly these two schools on the by-name page.
        assertEquals(2, lists(main.findViewById(R.id.viewpager)).get(0).getCount());
    }

    @Test
    public void aSearchLinkThatFindsNoSchoolSaysSoAfterEachRefresh() throws Exception {
        Activity main = loggedIn();
        Activity link = Robolectric.buildActivity(LinkParserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/search?name=zzzz"))).setup().get();
        ((IndexActivity) main).onNewIntent(shadowOf(link).getNextStartedActivity());
        waitFor(() -> shownFragment(main) instanceof SchoolListFragment);
        // The settled helper is called before the tab switch and after each refresh, so the checks
        // run after the refresh's work.
        settled();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Two rounds check that the empty-result message is still shown after a second refresh,
        // not only after the first.
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.action_menu_refresh);
            settled();
            assertTrue(texts(shownFragment(main).getView()).contains("No schools match your search."));
        }
    }

    @Test
    public void theSchoolListPagesTenAtATime() throws Exception {
        // Twelve extra schools are added before the list is opened. Ids 1000 to 1011 keep clear of
        // the seeded ids.
        for (int i = 0; i < 12; i++) {
            School s = new School();
            s.setId(1000 + i);
            s.setName("Zamfara College " + i);
            server.store.schools.schools.add(s);
        }
        Activity main = openSchools(loggedIn());
        ListView byName = lists(main.findViewById(R.id.viewpager)).get(0);
        // Four seeded schools plus twelve added make 16. Reaching that count shows the list loaded
        // more than a first page of ten.
        waitFor(() -> byName.getCount() == 16);
    }

    @Test
    public void aSchoolWithItsFacultiesProgrammesUpdatesForumsFollowAndContact() throws Exception {
        Activity main = openSchools(loggedIn());
        clickRow(main, "University Of Lagos");
        waitFor(() -> shownFragment(main) instanceof SchoolDetailFragment && row(main, "Engineering") != null);
        // The University of Lagos detail screen lists three faculties.
        assertEquals(3, ((ListView) main.findViewById(R.id.facultylist)).getCount());
        selectTab(main, 1);
        waitFor(() -> row(main, "Post-UTME screening dates") != null);
        // Page 1 of the detail pager holds the school's two updates.
        assertEquals(2, lists(main.findViewById(R.id.viewpager)).get(1).getCount());
        selectTab(main, 2);
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());

        // Here imageView1 is the follow button of the detail screen itself, not of a list row.
        main.findViewById(R.id.imageView1).performClick();
        waitFor(() -> followed().contains(1L));

        shadowOf(main).clickMenuItem(R.id.action_contact_school);
        // The contact menu item opens an AlertDialog whose list items are the ways to reach the
        // school.
        AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Visit website", contact.getListView().getItemAtPosition(0));
        // Item 0 starts an ACTION_VIEW intent carrying the school website.
        shadowOf(contact).clickOnItem(0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.unilag.edu.ng", web.getDataString());
        // The dialog is opened again for the second item.
        shadowOf(main).clickMenuItem(R.id.action_contact_school);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent call = shadowOf(main).getNextStartedActivity();
        // The phone item starts ACTION_CALL, not ACTION_DIAL, with a tel: URI built from the
        // school number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+2348001110001", call.getDataString());

        selectTab(main, 0);
        // Tab 0 holds the faculty list, and a faculty opens its course list.
        clickRow(main, "Engineering");
        waitFor(() -> shownFragment(main) instanceof CourseListFragment && row(main, "Civil Engineering") != null);
        clickRow(main, "Computer Engineering");
        waitFor(() -> shownFragment(main) instanceof CourseDetailFragment);
        assertTrue(screenTexts(main).containsAll(java.util.Arrays.asList("English", "Mathematics", "Physics", "Chemistry")));

        // Two backs go from course detail to course list, then to school detail.
        main.onBackPressed();
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof SchoolDetailFragment);
        selectTab(main, 1);
        waitFor(() -> row(main, "Post-UTME screening dates") != null);
        // An update row opens its discussion thread, which shows both the topic and its body.
        clickRow(main, "Post-UTME screening dates");
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment && screenTexts(main)
                .contains("Screening for the new session starts on the second Monday of January."));
        assertTrue(screenTexts(main).contains("Post-UTME screening dates"));
    }

    @Test
    public void readASchoolsReviewsRecommendOneAndWriteOne() throws Exception {
        Activity main = openSchools(loggedIn());
        clickRow(main, "University Of Lagos");
        waitFor(() -> shownFragment(main) instanceof SchoolDetailFragment);
        shadowOf(main).clickMenuItem(R.id.action_view_reviews);
        waitFor(() -> shownFragment(main) instanceof ReviewListFragment && row(main, "Great lecturers, crowded hostels") != null);
        // The school has a review that is waiting for approval, and the list must not show it.
        assertEquals(null, row(main, "Waiting for approval"));

        clickRow(main, "Great lecturers, crowded hostels");
        waitFor(() -> shownFragment(main) instanceof UserViewReviewFragment);
        assertTrue(screenTexts(main).contains("Apply for a hostel space early."));
        ((android.widget.CheckBox) main.findViewById(R.id.reviewCheckbox)).setChecked(true);
        waitFor(() -> Boolean.TRUE.equals(server.store.schools.review(1).opinions.get(1L)));

        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof ReviewListFragment);
        shadowOf(main).clickMenuItem(R.id.action_add_review);
        waitFor(() -> shownFragment(main) instanceof UserAddReviewFragment);
        main.findViewById(R.id.addReviewHelp).performClick();
        waitFor(() -> shownFragment(main) instanceof AddReviewHelpFragment);
        // The form is waited for again after Back, because its views are looked up by id once the
        // fragment is back on screen.
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof UserAddReviewFragment && main.findViewById(R.id.reviewsFormTitle) != null);
        ((TextView) main.findViewById(R.id.reviewsFormTitle)).setText("Good engineering school");
        ((TextView) main.findViewById(R.id.expectionsMet)).setText("Strong lecturers.");
        ((TextView) main.findViewById(R.id.expectionsNotMet)).setText("Power cuts.");
        ((TextView) main.findViewById(R.id.advice)).setText("Buy a rechargeable lamp.");
        ((RatingBar) main.findViewById(R.id.getRatingTeachingStaff)).setRating(5);
        ((RatingBar) main.findViewById(R.id.getRatingSchoolFees)).setRating(3);
        // Submit is a menu item on the add form, while the edit form below uses a button.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        waitFor(() -> shownFragment(main) instanceof ThankYouPageFragment);

        // The new review is stored under id 4, after the seeded reviews.
        SchoolData.Review saved = server.store.schools.review(4);
        assertEquals(1L, saved.userId);
        assertEquals(1L, saved.review.getSchoolId());
        assertEquals("Buy a rechargeable lamp.", saved.review.getAdvice());
        assertEquals(Integer.valueOf(5), saved.review.getTeachingStaff());
        // A newly submitted review is stored unapproved, which is why unapproved reviews are
        // hidden in the list.
        assertFalse(saved.review.getApproved());
    }

    @Test
    public void myReviewsFromTheProfileAndEditingOne() throws Exception {
        Activity main = loggedIn();
        // Drawer index 7 opens the user's profile, where the my-reviews menu item lives.
        DrawerJobsTest.openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        shadowOf(main).clickMenuItem(R.id.myReviews_menu);
        waitFor(() -> shownFragment(main) instanceof MyReviewListFragment && row(main, "A beautiful campus") != null);
        assertTrue(screenTexts(main).contains("Obafemi Awolowo University"));

        clickRow(main, "A beautiful campus");
        waitFor(() -> shownFragment(main) instanceof UserViewReviewFragment);
        main.findViewById(R.id.editReviewButton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserEditReviewFragment);
        TextView body = (TextView) main.findViewById(R.id.advice);
        // The edit form opens filled with the stored advice.
        assertEquals("Bring a bicycle.", body.getText().toString());
        ((TextView) main.findViewById(R.id.reviewsFormTitle)).setText("A green campus");
        body.setText("Bring a bicycle and a raincoat.");
        main.findViewById(R.id.reviewSubmitbutton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserViewReviewFragment);

        SchoolReview review = server.store.schools.review(3).review;
        assertEquals("A green campus", review.getReviewTitle());
        assertEquals("Bring a bicycle and a raincoat.", review.getAdvice());
        // The teaching staff rating was not touched and keeps its stored value of 4 after the
        // edit.
        assertEquals(Integer.valueOf(4), review.getTeachingStaff());
        assertTrue(screenTexts(main).contains("Bring a bicycle and a raincoat."));
    }

    @Test
    public void myReviewsOpenFromTheMyreviewsKeyAndARefreshShowsNewRecommendations() throws Exception {
        // login, from AccountJobsTest, returns an intent. The "myreviews" fragment extra makes the
        // container activity open straight on the user's review list.
        Intent intent = login(openLogin(), "08030000001", "study123").putExtra("fragment", "myreviews");
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        waitFor(() -> shownFragment(main) instanceof MyReviewListFragment && row(main, "A beautiful campus") != null);
        assertTrue(screenTexts(main).contains("Nobody recommended this review"));

        // An opinion from user 100 is written straight into the store, so only a refresh can bring
        // it onto the screen.
        server.store.schools.review(3).opinions.put(100L, true);
        shadowOf(main).clickMenuItem(R.id.action_menu_refresh);
        // The double space is part of the expected text, because row compares whole strings
        // exactly.
        waitFor(() -> row(main, "1 out of 1 people  recommended this review") != null);
    }

    @Test
    public void searchFindsSchoolsAndDiscussionsThatOpenTheirScreens() throws Exception {
        Activity main = loggedIn();
        // Drawer index 1 opens the search filter screen. The category checkboxes choose what kinds
        // of result are searched.
        DrawerJobsTest.openDrawerItem(main, 1);
        waitFor(() -> shownFragment(main) instanceof FilterFragment);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).setText("lagos");
        ((android.widget.CheckBox) main.findViewById(R.id.school)).setChecked(true);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shownFragment(main) instanceof SearchResultFragment && row(main, "University Of Lagos") != null);
        assertTrue(row(main, "Yaba College Of Technology") != null);
        // Obafemi Awolowo University does not match "lagos", so it is absent from the results.
        assertEquals(null, row(main, "Obafemi Awolowo University"));
        clickRow(main, "University Of Lagos");
        waitFor(() -> shownFragment(main) instanceof SchoolDetailFragment && row(main, "Engineering") != null);

        DrawerJobsTest.openDrawerItem(main, 1);
        waitFor(() -> shownFragment(main) instanceof FilterFragment);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).setText("motion");
        ((android.widget.CheckBox) main.findViewById(R.id.discussion)).setChecked(true);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shownFragment(main) instanceof SearchResultFragment && row(main, "Physics: motion formulas") != null);
        assertEquals(null, row(main, "How do I prepare for Use of English?"));
        // A row with a separate text exactly "Physics" must also appear; a substring of the title
        // would not satisfy row.
        waitFor(() -> row(main, "Physics") != null);
        clickRow(main, "Physics: motion formulas");
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);
    }

    /** A tall screen, so that every result row is laid out. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void searchFindsPastQuestionsCoursesAndFlashCardsThatOpenTheirScreens() throws Exception {
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 1);
        waitFor(() -> shownFragment(main) instanceof FilterFragment);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).setText("english");
        ((android.widget.CheckBox) main.findViewById(R.id.pastquestion)).setChecked(true);
        ((android.widget.CheckBox) main.findViewById(R.id.courses)).setChecked(true);
        ((android.widget.CheckBox) main.findViewById(R.id.flashcard)).setChecked(true);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shownFragment(main) instanceof SearchResultFragment && row(main, "Use of English") != null
                && row(main, "Use of English: Comprehension") != null && row(main, "English Language") != null);
        // Past-question rows carry the exam and year as a separate text.
        assertTrue(texts(row(main, "Use of English")).contains("JAMB 2015"));
        assertTrue(texts(row(main, "Literature in English")).contains("WAEC · 1 card set"));
        // No Mathematics row appears, since it does not match "english".
        assertEquals(null, row(main, "Mathematics"));

        // The paper is chosen in the test selection.
        clickRow(main, "Use of English");
        waitFor(() -> shownFragment(main) instanceof TestSelectionFragment
                && ((Spinner) main.findViewById(R.id.selectSubject)).getCount() > 0);
        // Opening a past question preselects its year and subject in the test selection spinners.
        assertEquals("2015", ((Spinner) main.findViewById(R.id.selectYear)).getSelectedItem().toString());
        assertEquals("Use of English", ((Spinner) main.findViewById(R.id.selectSubject)).getSelectedItem().toString());

        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof SearchResultFragment && row(main, "English Language") != null);
        clickRow(main, "English Language");
        // A flash card subject opens its category list.
        waitFor(() -> shownFragment(main) instanceof FlashCardSubjectCategoryFragment && row(main, "Common Words") != null);

        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof SearchResultFragment && row(main, "Use of English: Comprehension") != null);
        clickRow(main, "Use of English: Comprehension");
        waitFor(() -> shownFragment(main) instanceof LearnCourseDetailFragment);
        // The course detail title is shown in upper case.
        assertEquals("USE OF ENGLISH: COMPREHENSION", ((TextView) main.findViewById(R.id.courseTitle)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void cutoffMarksOfASchoolsCoursesFromTheDrawer() throws Exception {
        Activity main = loggedIn();
        // Drawer index 9 opens the cut-off mark screen, which first lists the schools.
        DrawerJobsTest.openDrawerItem(main, 9);
        waitFor(() -> shownFragment(main) instanceof CutoffMarkFragment && row(main, "Yaba College Of Technology") != null);
        TextView search = (TextView) main.findViewById(R.id.cutoffMarkSearch);
        // The query "zaria" leaves only Ahmadu Bello University in the list.
        search.setText("zaria");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> row(main, "Yaba College Of Technology") == null && row(main, "Ahmadu Bello University") != null);
        assertEquals(1, ((ListView) main.findViewById(R.id.cutoffMarkList)).getCount());
        // Searching with empty text brings back the full school list.
        search.setText("");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);

        waitFor(() -> row(main, "University Of Lagos") != null);
        // Clicking a school stays in the same CutoffMarkFragment and swaps the list to that
        // school's courses.
        clickRow(main, "University Of Lagos");
        waitFor(() -> shownFragment(main) instanceof CutoffMarkFragment && row(main, "Computer Engineering") != null
                && row(main, "Law") != null);
        assertEquals("UTME: Cut-off mark 260. Five O'Level credits including English Language, Mathematics, Physics and Chemistry"
                + "\nDirect entry: Two A'Level passes in Mathematics and Physics", texts(row(main, "Computer Engineering")).get(1));
        clickRow(main, "Computer Engineering");
        waitFor(() -> shownFragment(main) instanceof CourseDetailFragment);
        assertTrue(screenTexts(main).containsAll(java.util.Arrays.asList("Engineering", "English", "Chemistry")));

        main.onBackPressed();
        // Two backs go from course detail to the course list, then back to the school list.
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof CutoffMarkFragment && row(main, "Yaba College Of Technology") != null);
        clickRow(main, "Yaba College Of Technology");
        // Yaba has no courses, so the empty view is shown with its message instead of rows.
        waitFor(() -> main.findViewById(R.id.cutoffMarkEmpty).getVisibility() == View.VISIBLE
                && "No courses are listed for this school yet.".equals(
                ((TextView) main.findViewById(R.id.cutoffMarkEmpty)).getText().toString()));
    }

    static Activity openSchoolChoice(Activity main) throws Exception {
        // The profile's edit-university button opens the school choice screen.
        DrawerJobsTest.openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        main.findViewById(R.id.editUniversityButton).performClick();
        waitFor(() -> shownFragment(main) instanceof SchoolSelectionFragment
                && ((Spinner) main.findViewById(R.id.location)).getCount() == 4);
        return main;
    }

    @Test
    public void chooseMySchoolFromTheListByState() throws Exception {
        Activity main = openSchoolChoice(loggedIn());
        Spinner location = (Spinner) main.findViewById(R.id.location);
        // States are shown in upper case, and LAGOS is at position 2.
        assertEquals("LAGOS", location.getItemAtPosition(2).toString());
        location.setSelection(2);
        Spinner school = (Spinner) main.findViewById(R.id.schoolname);
        // Choosing LAGOS reloads the school spinner with the two Lagos schools.
        waitFor(() -> school.getCount() == 2);
        // Position 0 of the Lagos schools is University of Lagos, id 1.
        school.setSelection(0);
        main.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);

        // Choosing a school sets the account's school name, makes it the only followed school and
        // saves its id, location and preference locally.
        assertEquals("University of Lagos", server.store.accounts.get("+2348030000001").schoolName);
        assertEquals(java.util.Collections.singletonList(1L), followed());
        assertEquals("1", Utils.loadSavedPreferences(main, "myschool_id"));
        assertEquals("LAGOS", Utils.loadSavedPreferences(main, "my_location"));
        assertEquals("1", Utils.loadSavedPreferences(main, "university_pref"));
    }

    @Test
    public void aSchoolNotInTheListIsSentWithItsLocationAndBothAreRequired() throws Exception {
        Activity main = openSchoolChoice(loggedIn());
        // noschool switches the form to entering a school that is not in the list.
        main.findViewById(R.id.noschool).performClick();
        main.findViewById(R.id.buttonContinue).performClick();
        // Continuing with empty name and location shows the required-field dialog and sends
        // nothing to the server.
        assertTrue(AccountJobsTest.dialogMessage().contains(main.getString(R.string.school_location_required)));
        assertTrue(server.store.schools.missingSchools.isEmpty());

        ((TextView) main.findViewById(R.id.newschool)).setText("Lagos State University");
        ((TextView) main.findViewById(R.id.schoolLocation)).setText("Ojo, Lagos");
        main.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        // Each missing-school entry is an array with the name at index 0 and the location at index
        // 1.
        assertEquals("Lagos State University", server.store.schools.missingSchools.get(0)[0]);
        assertEquals("Ojo, Lagos", server.store.schools.missingSchools.get(0)[1]);
        // A school that is not in the list is saved with university_pref "0" and its typed name.
        assertEquals("0", Utils.loadSavedPreferences(main, "university_pref"));
        assertEquals("Lagos State University", Utils.loadSavedPreferences(main, "myschool_name"));
    }
}
