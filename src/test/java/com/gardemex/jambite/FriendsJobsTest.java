/*
 * Robolectric tests that drive the friends, invite and tell-a-friend screens from start to finish
 * against an in-process server, whose `server.store` the tests both seed and inspect. A fake
 * contacts provider is registered under the ContactsContract authority and serves the phone
 * contacts these screens read. Helpers open screens through the drawer and wait until the expected
 * fragment is shown and has a view. They then render adapter rows into fresh views so their texts
 * and buttons can be read. Assertions check the screen (row content, button visibility, toasts)
 * and the server side (sent SMS, invited phones, followed ids). Tests that need contacts or
 * account data seed them before logging in, because the screens load their data as they open.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.ServerStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static com.gardemex.jambite.DrawerJobsTest.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * `server`, `loggedIn`, `waitFor`, `texts` and `settled` are used unqualified and are not declared
 * here, so they come from ServerTestBase.
 */
public class FriendsJobsTest extends ServerTestBase {
    /**
     * The store's accounts are keyed by these international forms, while the tests log in and list
     * contacts with local forms such as "08030000001".
     */
    private static final String ADA = "+2348030000001";
    private static final String BOLA = "+2348030000002";
    private static final String CHIDI = "+2348051112222";

    /** The phone's contacts as ContactsContract serves them: one row a number, sorted as asked. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Kept in insertion order. A row's position plus one is both the id that insert returns
         * and the `_ID` that query reports, so ids stay the same after sorting.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Ids start at 1. For example, the third insert returns the URI with 3 appended.
         */
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Only the requested columns are built. `sortOrder` is read as the name of the column to
         * sort by, not as an SQL clause, and `selection` and its arguments are ignored, so every
         * row is returned.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> sorted = new ArrayList<>(rows);
            // The sort works on a copy, so `rows` keeps insertion order for the `_ID` lookup
            // below.
            sorted.sort(Comparator.comparing(v -> v.getAsString(sortOrder)));
            for (ContentValues v : sorted) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // `_ID` comes from the row's insertion position, not its sorted position.
                    // `HAS_PHONE_NUMBER` is 1 for every row because every row carries a number.
                    // Any other column is copied, or is null when the row lacks it.
                    row[i] = Phone._ID.equals(projection[i]) ? rows.indexOf(v) + 1
                            : Phone.HAS_PHONE_NUMBER.equals(projection[i]) ? 1 : v.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Saves name and number pairs in the phone's contacts. */
    private static void phoneContacts(String... namesAndNumbers) {
        // A new provider is registered on every call, so the rows start empty each time this
        // helper runs.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContacts());
        // Arguments come in pairs: an even index holds a name and the next index holds its number.
        // For example, six arguments make three contacts. An odd count would read past the end of
        // the array.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put(Phone.DISPLAY_NAME, namesAndNumbers[i]);
            v.put(Phone.NUMBER, namesAndNumbers[i + 1]);
            // Goes through the application's content resolver so the insert reaches the provider
            // registered just above.
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
        }
    }

    /**
     * Walks drawer item 8 to the earn-credit screen, then through tell-a-friend to the contact
     * list. Each wait also needs the fragment's view, so the following findViewById finds the next
     * button.
     */
    private static UserContactFragment phoneInvite(Activity main) throws Exception {
        openDrawerItem(main, 8);
        waitFor(() -> shownFragment(main) instanceof EarnCreditFragment);
        main.findViewById(R.id.earnCreditInvite).performClick();
        waitFor(() -> shownFragment(main) instanceof TellAFriendFragment && shownFragment(main).getView() != null);
        main.findViewById(R.id.phoneInvite).performClick();
        waitFor(() -> shownFragment(main) instanceof UserContactFragment && shownFragment(main).getView() != null);
        return (UserContactFragment) shownFragment(main);
    }


    private static FriendsFragment friends(Activity main) throws Exception {
        // Remembers the shown fragment so that a second call waits for a new FriendsFragment
        // instead of returning the one already on screen.
        android.app.Fragment before = shownFragment(main);
        openDrawerItem(main, 13);
        waitFor(() -> shownFragment(main) instanceof FriendsFragment && shownFragment(main) != before
                && shownFragment(main).getView() != null);
        return (FriendsFragment) shownFragment(main);
    }

    private static View row(ArrayAdapter<?> adapter, int position) {
        // No convertView is passed, so every call inflates a new row from the adapter's current
        // data. The list does not need to be laid out for this.
        return adapter.getView(position, null, new ListView(RuntimeEnvironment.getApplication()));
    }

    private ServerStore.Account account(String phone) {
        // Returns null for a phone the store does not know.
        return server.store.accounts.get(phone);
    }

    private String lastSmsTo(String phone) {
        String text = null;
        // Each entry holds the recipient in slot 0 and the text in slot 1. The loop keeps the text
        // of the last matching entry, or null if none matches.
        for (String[] sms : server.store.sentSms) {
            text = sms[0].equals(phone) ? sms[1] : text;
        }
        return text;
    }

    @Test
    public void friendsContactsShowUsersOnTheAppFirstAndInviteTheOthersBySms() throws Exception {
        // Three contacts: one whose number belongs to the BOLA account, one with no account
        // (CHIDI), and one with a foreign number.
        phoneContacts("Chidi Eze", "0805 111 2222", "Bola Ade", "0803 000 0002", "Tom Abroad", "+44 7700 900123");
        FriendsFragment friends = friends(loggedIn("08030000001", "study123", null));
        // Waiting for the loading view to go as well makes sure the rows are final, not an early
        // partial list.
        waitFor(() -> friends.contactsAdapter.getCount() == 3 && friends.loading.getVisibility() == View.GONE);
        assertEquals("Tom Abroad", texts(row(friends.contactsAdapter, 2)).get(0));

        View bola = row(friends.contactsAdapter, 0);
        // A user already on the app shows the name and bio from the server account and has no
        // invite button.
        assertEquals(Arrays.asList("Bola Ade", "Preparing for medicine"), texts(bola));
        assertEquals(View.GONE, bola.findViewById(R.id.invite).getVisibility());
        View chidi = row(friends.contactsAdapter, 1);
        // A contact who is not a user shows the number, as written in the contacts, in the bio
        // field.
        assertEquals("0805 111 2222", ((TextView) chidi.findViewById(R.id.bio)).getText().toString());

        chidi.findViewById(R.id.invite).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your friend Chidi Eze has been invited successfully.", ShadowToast.getTextOfLatestToast());
        // The SMS goes to the international form of the contact's local number and carries ADA's
        // invite code, the same code the earn-credit screen shows.
        assertTrue(lastSmsTo(CHIDI).contains("ADA001"));
        assertEquals(Arrays.asList(CHIDI), account(ADA).invitedPhones);
        // The row is rendered again, so these checks prove the adapter's data changed, not just
        // the clicked view.
        View invited = row(friends.contactsAdapter, 1);
        assertEquals(View.VISIBLE, invited.findViewById(R.id.inviteSent).getVisibility());
        assertEquals(View.GONE, invited.findViewById(R.id.invite).getVisibility());
    }

    @Test
    public void friendsTabsListTheUsersOfMySchoolsAndMyFollowers() throws Exception {
        // Both accounts follow the same school (id 7), which is what puts BOLA in the
        // favorite-users tab.
        School unilag = ServerStore.dto(School.class, "id", 7L, "name", "University of Lagos");
        account(ADA).favoriteSchools.add(unilag);
        account(BOLA).favoriteSchools.add(unilag);
        FriendsFragment friends = friends(loggedIn("08030000001", "study123", null));

        // The wait also needs the following tab's progress view gone, so the empty following list
        // below is a loaded result, not a list still loading. No follower is added here, so the
        // followers row comes from the store as it starts.
        waitFor(() -> friends.favoriteUsersAdapter.getCount() == 1 && friends.followersUsersAdapter.getCount() == 1
                && friends.followingProgress.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Bola Ade", "Preparing for medicine", "Following University of Lagos"),
                texts(row(friends.favoriteUsersAdapter, 0)));
        assertEquals(Arrays.asList("Bola Ade", "Preparing for medicine"), texts(row(friends.followersUsersAdapter, 0)));
        assertEquals(0, friends.followingUsersAdapter.getCount());
    }

    /** Search finds a user; following them from the profile puts them in the following list, unfollowing takes them out. */
    @Test
    public void searchAUserFollowFromTheProfileAndTheFollowingListKeepsUp() throws Exception {
        Activity main = loggedIn("08030000001", "study123", null);
        FriendsFragment friends = friends(main);
        // Text that matches no user shows the empty-search message instead of rows.
        friends.searchText.setText("zzz");
        waitFor(() -> friends.emptySearchMessage.getVisibility() == View.VISIBLE);
        assertEquals("No one matches your search.", friends.emptySearchMessage.getText().toString());

        friends.searchText.setText("bola");
        waitFor(() -> friends.searchUsersAdapter.getCount() == 1);
        // Opening the profile waits for its fields to be visible, so the follow button acts on a
        // loaded profile.
        friends.searchUserList.performItemClick(row(friends.searchUsersAdapter, 0), 0, 0);
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.followButton).performClick();
        // The friends fragment stays alive behind the profile, and its following list updates
        // before the user goes back.
        waitFor(() -> friends.followingUsers.size() == 1);
        // The store records the followed user by id, here 2.
        assertEquals(Arrays.asList(2L), account(ADA).following);

        main.onBackPressed();
        // Back returns to the very same friends instance, not a new one.
        waitFor(() -> shownFragment(main) == friends && friends.getView() != null);
        assertEquals("Bola Ade", texts(row(friends.followingUsersAdapter, 0)).get(0));
        ListView following = friends.followingUserList;
        // List position 1 is passed with the view of adapter row 0, and the profile of that row is
        // expected to open.
        following.performItemClick(row(friends.followingUsersAdapter, 0), 1, 0);
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.followButton).performClick();
        waitFor(() -> friends.followingUsers.isEmpty());
        assertTrue(account(ADA).following.isEmpty());
    }

    @Test
    public void earnCreditTellAFriendInvitesByGoogleAndFromThePhoneContacts() throws Exception {
        phoneContacts("Chidi Eze", "0805 111 2222", "Bola Ade", "0803 000 0002", "Tom Abroad", "+44 7700 900123");
        Activity main = loggedIn("08030000001", "study123", null);
        openDrawerItem(main, 8);
        waitFor(() -> shownFragment(main) instanceof EarnCreditFragment);
        // The code shown matches the one the invite SMS carries in the first test.
        assertEquals("ADA001", ((TextView) main.findViewById(R.id.earnCreditCode)).getText().toString());
        main.findViewById(R.id.earnCreditInvite).performClick();
        waitFor(() -> shownFragment(main) instanceof TellAFriendFragment && shownFragment(main).getView() != null);

        main.findViewById(R.id.googleInvite).performClick();
        // peek only checks that an activity was started. getNext then takes its intent, so the
        // same intent is not seen again.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The Google invite carries a deep link whose `code` query parameter is the user's invite
        // code.
        Uri link = shadowOf(main).getNextStartedActivity().getParcelableExtra("com.google.android.gms.appinvite.DEEP_LINK");
        assertEquals("ADA001", link.getQueryParameter("code"));
        main.findViewById(R.id.facebookInvite).performClick();

        main.findViewById(R.id.phoneInvite).performClick();
        waitFor(() -> shownFragment(main) instanceof UserContactFragment && shownFragment(main).getView() != null);
        UserContactFragment contacts = (UserContactFragment) shownFragment(main);
        // This contact list loads the same three contacts as the friends screen.
        waitFor(() -> contacts.adapter.getCount() == 3 && contacts.loading.getVisibility() == View.GONE);
        assertEquals("Tom Abroad", texts(row(contacts.adapter, 2)).get(0));
        View chidi = row(contacts.adapter, 1);
        assertEquals("Chidi Eze", texts(chidi).get(0));
        chidi.findViewById(R.id.invite).performClick();
        waitFor(() -> lastSmsTo(CHIDI) != null);
        // Only CHIDI is recorded. The number is stored in international form, as in the first
        // test.
        assertEquals(Arrays.asList(CHIDI), account(ADA).invitedPhones);

        assertEquals(Arrays.asList("Bola Ade", "Preparing for medicine"), texts(row(contacts.adapter, 0)));
        // Tapping the row of a user on the app opens that user's profile.
        contacts.list.performItemClick(row(contacts.adapter, 0), 1, 0);
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        assertEquals("0 Follower", ((TextView) main.findViewById(R.id.followerCount)).getText().toString());
    }

    @Test
    public void leavingTellAFriendBeforeTheInviteCodeArrivesOpensNothing() throws Exception {
        Activity main = loggedIn("08030000001", "study123", null);
        openDrawerItem(main, 8);
        waitFor(() -> shownFragment(main) instanceof EarnCreditFragment);
        main.findViewById(R.id.earnCreditInvite).performClick();
        waitFor(() -> shownFragment(main) instanceof TellAFriendFragment && shownFragment(main).getView() != null);
        // The click and the goBack run while this thread holds the store's lock, so a server that
        // synchronizes on the store cannot answer in between. The code request is still pending
        // when the screen is left.
        synchronized (server.store) {
            main.findViewById(R.id.googleInvite).performClick();
            ((FragmentContainerActivity) main).goBack();
        }
        // Lets the pending work finish before checking that the late reply opened nothing.
        settled();
        assertTrue(shownFragment(main) instanceof EarnCreditFragment);
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }

    /** Bola opens the app from Ada's Facebook invitation link: the server learns who invited Bola. */
    @Test
    public void openingTheAppFromAnInvitationLinkTellsTheServer() throws Exception {
        Bundle appLink = new Bundle();
        // Facebook hands app-link data as an `al_applink_data` bundle. Its `target_url` carries
        // the inviter's code and the invite time as query parameters.
        appLink.putString("target_url", "https://fb.me/YOUR_APP_LINK_ID?code=ADA001&timeGottenInvite=1765900000000");
        Activity main = loggedIn("08030000002", "learn456", new Intent().putExtra("al_applink_data", appLink));
        RestClient rs = (RestClient) main.getApplication();
        // The app saves the code it read from the link under `facebook_invite_code`.
        waitFor(() -> "ADA001".equals(rs.loadSavedPreferences(rs, "facebook_invite_code")));
        // The server records BOLA as invited by account id 1, the owner of that code.
        assertEquals(Long.valueOf(1), account(BOLA).invitedBy);
    }

    /** Contacts whose numbers are all known users from an earlier visit need no look-up and are still shown. */
    @Test
    public void contactsAllKnownFromAnEarlierVisitAreShownWithoutALookUp() throws Exception {
        phoneContacts("Bola Ade", "0803 000 0002");
        Activity main = loggedIn("08030000001", "study123", null);
        // The first visit looks the number up and finds the BOLA account.
        FriendsFragment first = friends(main);
        waitFor(() -> first.contactsAdapter.getCount() == 1);

        // A second, new friends fragment must still list the contact, now with every number
        // already known.
        FriendsFragment again = friends(main);
        waitFor(() -> again.contactsAdapter.getCount() == 1 && again.loading.getVisibility() == View.GONE);
        assertEquals("Bola Ade", texts(row(again.contactsAdapter, 0)).get(0));

        // The phone-invite contact list shares the same known contacts and also shows the row.
        UserContactFragment contacts = phoneInvite(main);
        waitFor(() -> contacts.adapter.getCount() == 1 && contacts.loading.getVisibility() == View.GONE);
        assertEquals("Bola Ade", texts(row(contacts.adapter, 0)).get(0));
    }

    /** A friend who signed up meanwhile cannot be invited: the row keeps its invite button. */
    @Test
    public void inviteRefusedForAFriendWhoJoinedMeanwhile() throws Exception {
        phoneContacts("Chidi Eze", "0805 111 2222");
        FriendsFragment friends = friends(loggedIn("08030000001", "study123", null));
        waitFor(() -> friends.contactsAdapter.getCount() == 1 && friends.loading.getVisibility() == View.GONE);
        // The contact registers after the list has loaded, so the row still offers the invite
        // button.
        server.store.register(CHIDI, "chidi1");

        row(friends.contactsAdapter, 0).findViewById(R.id.invite).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses the invite, and the app shows the failure toast instead of the
        // success text.
        assertEquals("The invite could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        // On failure the row keeps its invite button and the account records no invited phone.
        assertEquals(View.VISIBLE, row(friends.contactsAdapter, 0).findViewById(R.id.invite).getVisibility());
        assertTrue(account(ADA).invitedPhones.isEmpty());
    }
}
