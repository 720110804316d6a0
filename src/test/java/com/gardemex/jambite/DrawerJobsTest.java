/*
 * Robolectric tests of the main activity's navigation drawer. One test selects each drawer
 * identifier and waits for the expected fragment; another checks that item 17 starts a share
 * chooser. A third test checks that a fragment extra routes to its screen both at login and
 * through onNewIntent. openDrawerItem is shared with DirectMessageJobsTest.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.directory.SchoolListFragment;
import com.gardemex.jambite.gist.DirectMessagingListFragment;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DrawerJobsTest extends ServerTestBase {

    /** Opens the drawer's groups and picks the item, as a tap on it does. */
    static void openDrawerItem(Activity main, long identifier) {
        IndexActivity index = (IndexActivity) main;
        // Expands the drawer's groups so that items inside collapsed groups can be selected; true
        // makes the selection run the item's click handling.
        index.drawer.getExpandableExtension().expand();
        index.drawer.setSelection(identifier, true);
    }

    private Activity loggedIn(Intent extras) throws Exception {
        return loggedIn("08030000001", "study123", extras);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        // A LinkedHashMap keeps insertion order, so the screens are visited in exactly this
        // sequence.
        Map<Long, Class<?>> screens = new LinkedHashMap<>();
        screens.put(1L, FilterFragment.class);
        screens.put(15L, TestSelectionFragment.class);
        screens.put(4L, LearnCourseListFragment.class);
        screens.put(16L, FlashCardSubjectListFragment.class);
        screens.put(10L, NotificationListFragment.class);
        screens.put(11L, DiscussionMenuListFragment.class);
        screens.put(14L, DirectMessagingListFragment.class);
        screens.put(13L, FriendsFragment.class);
        screens.put(2L, SchoolListFragment.class);
        screens.put(9L, CutoffMarkFragment.class);
        screens.put(7L, UserViewProfileFragment.class);
        screens.put(5L, SettingsFragment.class);
        screens.put(18L, SubscriptionMenuListFragment.class);
        screens.put(8L, EarnCreditFragment.class);
        screens.put(6L, HelpFragment.class);
        screens.put(0L, HomeLandingFragment.class);
        Activity main = loggedIn(null);
        for (Map.Entry<Long, Class<?>> item : screens.entrySet()) {
            openDrawerItem(main, item.getKey());
            // Waits for each screen before selecting the next, so every item is checked on its
            // own.
            waitFor(() -> item.getValue().isInstance(shownFragment(main)));
        }

        // Item 17 opens no fragment; it starts a chooser that wraps an ACTION_SEND intent.
        openDrawerItem(main, 17);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void fragmentExtraRoutesToItsScreen() throws Exception {
        // The fragment extra is passed with the login, so the activity routes to that screen as it
        // starts.
        Intent extras = new Intent().putExtra("fragment", "NotificationList");
        Activity main = loggedIn(extras);
        waitFor(() -> shownFragment(main) instanceof NotificationListFragment);

        // Kept so the wait below needs a new fragment instance, not just a fragment of the
        // expected class.
        Fragment before = shownFragment(main);
        ((IndexActivity) main).onNewIntent(new Intent().putExtra("fragment", "schoollist"));
        waitFor(() -> shownFragment(main) instanceof SchoolListFragment && shownFragment(main) != before);
    }
}
