/*
 * Robolectric tests for the home landing screen. They seed the ADA account's goal flags, a
 * followed school and feed updates in the server store, log in, and wait for the feed to hold
 * update rows. Feed rows are counted by their HomeListObject type, which lets the tests check
 * updates and ad slots. The tests cover the goal checkboxes and completed message, the
 * followed-school list, loading more updates on scroll, each shortcut's target screen, and liking
 * and unliking an update. Each check on the home screen comes after a wait for update rows,
 * because the screen is rebuilt whenever it is opened through the drawer.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.directory.SchoolListFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.server.ServerStore;

import org.junit.Test;
import org.robolectric.Robolectric;


import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeJobsTest extends ServerTestBase {

    /**
     * The store's accounts map is keyed by this form, not the local number used to log in.
     */
    private static final String PHONE = "+2348030000001";

    private Activity home() throws Exception {
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class,
                login(openLogin(), "08030000001", "study123")).setup().get();
        // Waiting for at least one update row means the feed has loaded, not just the fragment.
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment && rows(main, HomeListObject.UPDATE_LIST_ITEM_TYPE) > 0);
        return main;
    }

    /** The home feed's rows of one type. */
    private static int rows(Activity main, int type) {
        // Returns 0 when the feed list is absent, for example while another screen is shown, so
        // this can be used in wait conditions.
        ListView list = main.findViewById(R.id.listFavorites);
        if (list == null) {
            return 0;
        }
        int n = 0;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not HomeListObject are skipped.
            if (item instanceof HomeListObject && ((HomeListObject) item).getType() == type) {
                n++;
            }
        }
        return n;
    }

    private void follow(String name) {
        // Every call adds a school with id 7, so calling it twice would add two entries with the
        // same id.
        School school = ServerStore.dto(School.class, "id", 7L, "name", name, "favorite", true, "reviewCount", 2, "reviewRating", 4);
        server.store.accounts.get(PHONE).favoriteSchools.add(school);
    }

    @Test
    public void homeShowsGoalsFollowedSchoolsAndTheFeedWithAdSlotsThenMoreOnScroll() throws Exception {
        ServerStore.Account ada = server.store.accounts.get(PHONE);
        ada.takenTest = true;
        ada.takenFlashCard = true;
        follow("University of Lagos");
        // Adds twelve updates, ids 3 to 14. The feed later counts 14 update rows, so the store
        // already holds two.
        for (int i = 3; i <= 14; i++) {
            server.store.updates.add(ServerStore.dto(UpdatesItemRS.class, "nid", (long) i, "id", (long) i,
                    "title", "Topic " + i, "body", "Body " + i, "name", "Ada Obi", "uid", 1L));
        }
        Activity main = home();

        assertEquals(View.VISIBLE, main.findViewById(R.id.goalsSection).getVisibility());
        assertTrue(((CheckBox) main.findViewById(R.id.takenTest)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.takenFlashCard)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.registeredForCourse)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.favoriteSection).getVisibility());
        View school = ((LinearLayout) main.findViewById(R.id.favoriteList)).getChildAt(0);
        assertEquals("university of lagos",
                ((TextView) school.findViewById(R.id.textSchoolName)).getText().toString().toLowerCase());

        // The first page holds 10 updates; the list's scroll asks for the next page until all 14 are shown.
        ListView list = main.findViewById(R.id.listFavorites);
        // Selecting the last row, then measuring and laying out the list at a fixed 480 by 800,
        // makes the list lay out its children. This lets its scroll handling see that the end was
        // reached and ask for more.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        waitFor(() -> rows(main, HomeListObject.UPDATE_LIST_ITEM_TYPE) == 14);
        // An ad slot before every fifth row: at 0, 5, 10, 15.
        assertEquals(4, rows(main, HomeListObject.GOOGLE_ADS));
    }

    @Test
    public void dismissingTheGoalsMessageHidesItAndTheServerKeepsIt() throws Exception {
        ServerStore.Account ada = server.store.accounts.get(PHONE);
        // All five goal flags are set, so the completed-goals message shows instead of the goals
        // list.
        ada.takenTest = ada.registeredForCourse = ada.takenIntroCourse = ada.earnedFreeCredit = ada.takenFlashCard = true;
        Activity main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.goalsCompletedSection).getVisibility());

        main.findViewById(R.id.dismissMessage).performClick();
        // The section hides as soon as it is tapped, before the server replies. The wait then
        // checks the server has stored the dismissal.
        assertEquals(View.GONE, main.findViewById(R.id.goalsCompletedSection).getVisibility());
        waitFor(() -> ada.goalsMessageDismissed);

        // Drawer item 0 reloads home, and the message stays hidden there too.
        DrawerJobsTest.openDrawerItem(main, 0);
        waitFor(() -> rows(main, HomeListObject.UPDATE_LIST_ITEM_TYPE) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.goalsCompletedSection).getVisibility());
    }

    /** Clicks the view, waits for the screen, then goes back home through the drawer. */
    private void opens(Activity main, Runnable click, Class<?> screen) throws Exception {
        click.run();
        waitFor(() -> screen.isInstance(shownFragment(main)));
        DrawerJobsTest.openDrawerItem(main, 0);
        // Waiting for update rows again makes sure the next click finds the views of the reloaded
        // home screen.
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment && rows(main, HomeListObject.UPDATE_LIST_ITEM_TYPE) > 0);
    }

    private static Runnable click(Activity main, int id) {
        // findViewById runs only when the Runnable runs. This matters because every return home
        // makes new views, and a view looked up earlier would belong to the old screen.
        return () -> main.findViewById(id).performClick();
    }

    @Test
    public void eachShortcutAndItemOpensItsScreen() throws Exception {
        follow("University of Lagos");
        Activity main = home();

        opens(main, click(main, R.id.courses), LearnCourseListFragment.class);
        opens(main, click(main, R.id.pastQuestion), TestSelectionFragment.class);
        opens(main, click(main, R.id.flashCard), FlashCardSubjectListFragment.class);
        opens(main, click(main, R.id.viewSchools), SchoolListFragment.class);
        opens(main, () -> ((LinearLayout) main.findViewById(R.id.favoriteList)).getChildAt(0).performClick(),
                SchoolDetailFragment.class);
        // Clicks the first update row of the feed, which opens that topic's discussion.
        opens(main, () -> {
            ListView list = main.findViewById(R.id.listFavorites);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof HomeListObject && ((HomeListObject) item).getType() == HomeListObject.UPDATE_LIST_ITEM_TYPE) {
                    list.getAdapter().getView(i, null, list).performClick();
                    return;
                }
            }
        }, DiscussionTopicListAndReplyListFragment.class);
        opens(main, () -> {
            TextView search = main.findViewById(R.id.autoCompleteTextView1);
            search.setText("physics");
            // The search runs on the keyboard's search action, not on a button.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }, SearchResultFragment.class);
    }

    /** The like count of the feed's row for the topic. */
    private static TextView likeOf(Activity main, int nid) {
        ListView list = main.findViewById(R.id.listFavorites);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HomeListObject && ((HomeListObject) item).getType() == HomeListObject.UPDATE_LIST_ITEM_TYPE
                    && ((HomeListObject) item).getUpdateItem().getNid() == nid) {
                // A newly rendered view of the row is returned, so its click listener is the
                // adapter's current one. Returns null if no update row has that nid.
                return list.getAdapter().getView(i, null, list).findViewById(R.id.totalLike);
            }
        }
        return null;
    }

    @Test
    public void likingAnUpdateCountsItAndTheFeedShowsItAsLikedUntilUnliked() throws Exception {
        Activity main = home();
        TextView like = likeOf(main, 1);
        assertEquals("0", like.getText().toString());
        like.performClick();
        // The like view is expected to be re-enabled once the like request has been answered, so
        // this wait waits for the reply.
        waitFor(like::isEnabled);
        assertEquals("1", like.getText().toString());
        // The store keeps the liking account's id on topic 1.
        assertEquals(java.util.Collections.singletonList(server.store.accounts.get(PHONE).id),
                server.store.forums.topic(1).likes);

        // Home again: the feed counts the like and knows it is the user's, so a tap takes it back.
        android.app.Fragment before = shownFragment(main);
        DrawerJobsTest.openDrawerItem(main, 0);
        waitFor(() -> shownFragment(main) != before && rows(main, HomeListObject.UPDATE_LIST_ITEM_TYPE) > 0);
        TextView again = likeOf(main, 1);
        // The reloaded feed shows the count from the server and treats the like as the user's own,
        // so the next tap removes it.
        assertEquals("1", again.getText().toString());
        again.performClick();
        waitFor(again::isEnabled);
        assertEquals("0", again.getText().toString());
        assertTrue(server.store.forums.topic(1).likes.isEmpty());
    }
}
