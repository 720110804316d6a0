/*
 * Exercises the profile screens against the in-process server from ServerTestBase. The tests cover
 * viewing and editing one's own profile, the phone verification paths, actions on another user's
 * profile, the notification setting, and the confirmation screen with SMS verification. Most tests
 * log in, act on a view, then waitFor a background request to change the shown fragment or a text.
 * They then assert both the screen and the matching server.store account. ADA and BOLA are keys
 * into server.store.accounts. The tests treat ADA (password "study123") as verified and BOLA
 * ("learn456") as unverified. gsm7 and sms build raw SMS PDUs, so that a broadcast reaches the
 * app's SMS handling as network traffic would.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.gist.DirectMessagingMessagesFragment;
import com.gardemex.jambite.gist.GeneralDiscussionListFragment;
import com.gardemex.jambite.gist.MyDiscussionListFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.ServerStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.dialogMessage;
import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static com.gardemex.jambite.DrawerJobsTest.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends ServerTestBase {
    /**
     * Accounts are keyed by the international form, while the login form takes the local form
     * "08030000001" and still reaches this account.
     */
    private static final String ADA = "+2348030000001";
    private static final String BOLA = "+2348030000002";


    /**
     * Logs in with no extra intent, opens drawer item 7 and blocks until UserViewProfileFragment
     * shows; callers get the main activity back.
     */
    private Activity myProfile(String localPhone, String password) throws Exception {
        Activity main = loggedIn(localPhone, password, null);
        openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        return main;
    }

    /**
     * Casts without checking, so an id that is not a TextView throws ClassCastException instead of
     * failing an assertion.
     */
    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the live server-side object, so a test can change it before a request and read what
     * a request stored in it afterwards.
     */
    private ServerStore.Account account(String phone) {
        return server.store.accounts.get(phone);
    }

    @Test
    public void myProfileShowsDetailsBalanceFollowCountsAndSavesTheJambNumber() throws Exception {
        // Set before logging in, so the profile fetch that follows reports this balance.
        account(ADA).walletBalance = 2500;
        Activity main = myProfile("08030000001", "study123");

        // All three values come from separate responses, so the test waits for them together
        // rather than asserting any one too early.
        waitFor(() -> text(main, R.id.followersCount).equals("1") && text(main, R.id.profileBal).contains("2500")
                && main.findViewById(R.id.enterjambScore).getVisibility() == View.VISIBLE);
        assertEquals("0", text(main, R.id.followingCount));
        // Expected exactly as shown, with two spaces between the first and last name.
        assertEquals("Ada  Obi", text(main, R.id.profileName));
        assertEquals("ada@example.com", text(main, R.id.profileEmail));
        assertEquals(View.GONE, main.findViewById(R.id.verify).getVisibility());

        main.findViewById(R.id.buttonEnterNumber).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.regId)).setText("12345678AB");
        form.findViewById(R.id.sendButton).performClick();
        // The screen updates only after the server accepts the number; the test then checks the
        // stored field and that the entry row is hidden.
        waitFor(() -> text(main, R.id.jambReg).contains("12345678AB"));
        assertEquals("12345678AB", account(ADA).jambRegNumber);
        assertEquals(View.GONE, main.findViewById(R.id.enterjambScore).getVisibility());
    }

    @Test
    public void profileButtonsOpenTheirScreens() throws Exception {
        Activity main = myProfile("08030000001", "study123");
        main.findViewById(R.id.loadWalletButton).performClick();
        waitFor(() -> shownFragment(main) instanceof LoadWalletFragment);

        // Drawer item 7 brings back the profile between checks, because each button replaces it
        // with another fragment.
        openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        main.findViewById(R.id.editProfileButton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserEditProfileFragment);

        openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        shadowOf(main).clickMenuItem(R.id.change_password_menu);
        waitFor(() -> shownFragment(main) instanceof ChangePasswordFragment);

        openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        shadowOf(main).clickMenuItem(R.id.myDiscussion_menu);
        waitFor(() -> shownFragment(main) instanceof MyDiscussionListFragment);
    }

    /** The Firebase stand-in never sends a code: the screen comes back to code entry and the server keeps the user unverified. */
    @Test
    public void verifyingThePhoneStopsWhereNoCodeArrives() throws Exception {
        Activity main = myProfile("08030000002", "learn456");
        // The verify control is visible only for an unverified account, which is why BOLA is used
        // here.
        assertEquals(View.VISIBLE, main.findViewById(R.id.verify).getVisibility());

        main.findViewById(R.id.verify).performClick();
        waitFor(() -> shownFragment(main) instanceof FirebaseVerificationFragment);
        // The saved state "1" marks the screen's return to code entry after no code arrived.
        waitFor(() -> "1".equals(((RestClient) main.getApplication()).loadSavedPreferences(main, "current_verification_state")));
        assertTrue(main.findViewById(R.id.verify).isEnabled());
        // No progress dialog may still be showing once the screen has given up waiting.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        ((TextView) main.findViewById(R.id.verificationCode)).setText("12345");
        main.findViewById(R.id.verify).performClick();
        // A code typed without a live verification session is rejected on the device; neither the
        // server nor the app's saved flag becomes verified.
        assertTrue(dialogMessage().contains("verification session has expired"));
        assertFalse(account(BOLA).verified);
        assertFalse(((RestClient) main.getApplication()).isVerified());
    }

    /** Posting in the general discussion is stopped for an unverified user, who is offered the verification screen. */
    @Test
    public void unverifiedUserIsStoppedAtTheVerifyDialog() throws Exception {
        Activity main = loggedIn("08030000002", "learn456", null);
        // Drawer item 11 opens the discussion menu; its entries are then matched by label, not by
        // position.
        openDrawerItem(main, 11);
        waitFor(() -> shownFragment(main) instanceof DiscussionMenuListFragment);
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        // If no entry reads "General Discussion", nothing is clicked and the waitFor below fails
        // on its timeout.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("General Discussion".equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        waitFor(() -> shownFragment(main) instanceof GeneralDiscussionListFragment);
        main.findViewById(R.id.addButton).performClick();

        // For an unverified user the add button shows this dialog instead of a post form; its
        // positive button leads to verification.
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownFragment(main) instanceof FirebaseVerificationFragment);
    }

    @Test
    public void editMyProfileWithAGalleryPhoto() throws Exception {
        Activity main = myProfile("08030000001", "study123");
        main.findViewById(R.id.editProfileButton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserEditProfileFragment);
        UserEditProfileFragment edit = (UserEditProfileFragment) shownFragment(main);

        ((TextView) main.findViewById(R.id.editFirstName)).setText("Adaeze");
        ((TextView) main.findViewById(R.id.editState)).setText("Enugu");
        ((TextView) main.findViewById(R.id.editBio)).setText("Aiming for law");
        main.findViewById(R.id.genderFemale).performClick();
        Spinner country = (Spinner) main.findViewById(R.id.country);
        for (int i = 0; i < country.getCount(); i++) {
            if ("Ghana".equals(((Country) country.getItemAtPosition(i)).getName())) {
                country.setSelection(i);
            }
        }
        // Runs the queued main-thread work, so the spinner's selection has been applied before its
        // texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ServerTestBase.texts(country).contains("Ghana"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        // A real 40×40 JPEG in the cache directory, so the fragment has readable image bytes to
        // upload.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Calls the fragment's result handler directly, as if the gallery pick had returned this
        // file's URI.
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(main).clickMenuItem(R.id.action_submit);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);

        ServerStore.Account ada = account(ADA);
        assertEquals("Adaeze", ada.firstName);
        assertEquals("Ghana", ada.country);
        assertEquals("Female", ada.gender);
        assertEquals("Enugu", ada.state);
        // The account's photo field is the key of the uploaded bytes in the server's photo store.
        assertTrue(server.store.profilePhotos.get(ada.photo).length > 0);
        // The refreshed profile joins the new first name and the old last name with the same two
        // spaces.
        assertEquals("Adaeze  Obi", text(main, R.id.profileName));
        assertEquals("Ghana", text(main, R.id.profileCountry));
        assertEquals("Aiming for law", text(main, R.id.bio));
    }

    /** The next login brings back what the account holds: the profile, the followed and chosen schools and the JAMB number. */
    @Test
    public void profileSchoolAndJambNumberComeBackAfterLoggingOutAndIn() throws Exception {
        // Taps the favourite control on the Ahmadu Bello row; the server list grows to one entry.
        Activity main = SchoolJobsTest.openSchools(myProfile("08030000001", "study123"));
        SchoolJobsTest.row(main, "Ahmadu Bello University").findViewById(R.id.imageView1).performClick();
        waitFor(() -> account(ADA).favoriteSchools.size() == 1);
        openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        main.findViewById(R.id.editProfileButton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserEditProfileFragment);
        main.findViewById(R.id.genderFemale).performClick();
        ((TextView) main.findViewById(R.id.editState)).setText("Enugu");
        ((TextView) main.findViewById(R.id.town)).setText("Nsukka");
        ((TextView) main.findViewById(R.id.birthday)).setText("05 Mar, 2001");
        ((TextView) main.findViewById(R.id.editBio)).setText("Aiming for law");
        ((Spinner) main.findViewById(R.id.schoolLevel)).setSelection(2);
        ((TextView) main.findViewById(R.id.editSchoolAttended)).setText("Queen's College");
        shadowOf(main).clickMenuItem(R.id.action_submit);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);

        // Choosing location index 2 loads that location's schools; the spinner counts two of them
        // before Continue saves the choice.
        SchoolJobsTest.openSchoolChoice(main);
        ((Spinner) main.findViewById(R.id.location)).setSelection(2);
        waitFor(() -> ((Spinner) main.findViewById(R.id.schoolname)).getCount() == 2);
        main.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment
                && main.findViewById(R.id.enterjambScore).getVisibility() == View.VISIBLE);
        assertEquals("Queen's College", text(main, R.id.profileSchool));
        main.findViewById(R.id.buttonEnterNumber).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.regId)).setText("12345678AB");
        form.findViewById(R.id.sendButton).performClick();
        waitFor(() -> text(main, R.id.jambReg).contains("12345678AB"));
        shadowOf(main).clickMenuItem(R.id.logout_menu);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        ShadowDialog.reset(); // the login helper stops at the first dialog

        Activity again = myProfile("08030000001", "study123");
        waitFor(() -> text(again, R.id.jambReg).contains("12345678AB"));
        // texts gathers every text under the container; "SS3" is how the school level chosen at
        // index 2 shows after the reload.
        assertTrue(texts(again.findViewById(R.id.frame_container)).containsAll(java.util.Arrays.asList("Female",
                "Enugu", "Nsukka", "05 Mar, 2001", "Aiming for law", "SS3", "Queen's College")));
        // The favourite school comes first and the chosen school second, each ending in a newline.
        assertEquals("Ahmadu Bello University\nUniversity of Lagos\n", text(again, R.id.schoolApplying));
        // No photo was uploaded, so the saved picture preference stays empty after the new login.
        assertEquals("", pref("profile_pic"));
        assertEquals("University of Lagos", pref("myschool_name"));
        SchoolJobsTest.openSchoolChoice(again);
        // The location picked at index 2 before logging out is selected again, showing as "LAGOS".
        assertEquals("LAGOS", ((Spinner) again.findViewById(R.id.location)).getSelectedItem().toString());
    }

    @Test
    public void editWithoutAFirstNameIsRefusedBeforeAnyRequest() throws Exception {
        Activity main = myProfile("08030000001", "study123");
        main.findViewById(R.id.editProfileButton).performClick();
        waitFor(() -> shownFragment(main) instanceof UserEditProfileFragment);
        ((TextView) main.findViewById(R.id.editFirstName)).setText(" ");
        shadowOf(main).clickMenuItem(R.id.action_submit);

        // A dialog shows, the edit screen stays and the server still holds "Ada", so no update
        // request went out.
        assertTrue(dialogMessage().length() > 0);
        assertTrue(shownFragment(main) instanceof UserEditProfileFragment);
        assertEquals("Ada", account(ADA).firstName);
    }

    /**
     * Builds the intent a profile notification delivers: the target fragment, the user id as a
     * string and the display name.
     */
    private static Intent profilePush(String id, String name) {
        return new Intent().putExtra("fragment", "profile").putExtra("id", id).putExtra("userName", name);
    }

    @Test
    public void anotherUsersProfileFollowUnfollowBlockUnblockAndMessage() throws Exception {
        // Passing the notification intent makes the main screen open ProfileFragment for user 2
        // right after login.
        Activity main = loggedIn("08030000001", "study123", profilePush("2", "Bola Ade"));
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        // Singular labels: "0 Follower" and "1 Following" are the exact texts, not pluralised.
        assertEquals("0 Follower", text(main, R.id.followerCount));
        assertEquals("1 Following", text(main, R.id.followedCount));
        assertEquals("Female", text(main, R.id.gender));
        Button follow = (Button) main.findViewById(R.id.followButton);
        Button block = (Button) main.findViewById(R.id.blockButton);

        follow.performClick();
        // Button labels start with two spaces, and the label flips only after the server answers.
        waitFor(() -> follow.getText().toString().equals("  Unfollow"));
        assertEquals("1 Follower", text(main, R.id.followerCount));
        assertTrue(account(ADA).following.contains(2L));
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("  Follow"));
        assertFalse(account(ADA).following.contains(2L));

        // Blocking asks for confirmation first; the positive button sends the request.
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> block.getText().toString().equals("  Unblock"));
        assertEquals(java.util.Arrays.asList(2L), account(ADA).blocked);
        // Blocking also removes BOLA's follow of ADA (id 1), not only ADA's follow of BOLA.
        assertFalse(account(BOLA).following.contains(1L));
        block.performClick();
        waitFor(() -> block.getText().toString().equals("  Block"));
        assertTrue(account(ADA).blocked.isEmpty());

        main.findViewById(R.id.messageButton).performClick();
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment);
    }

    @Test
    public void followIsRefusedByAUserWhoBlockedMeAndAnUnknownProfileShowsTheMessage() throws Exception {
        // BOLA blocks ADA's id before ADA logs in, so the follow request is refused on the server.
        account(BOLA).blocked.add(1L);
        Activity main = loggedIn("08030000001", "study123", profilePush("2", "Bola Ade"));
        waitFor(() -> main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        Button follow = (Button) main.findViewById(R.id.followButton);
        follow.performClick();
        // The start may have shown another dialog already: wait for the server's answer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogMessage().contains("blocked"));
        assertEquals("This user has blocked you", dialogMessage().trim());
        assertEquals("  Follow", follow.getText().toString());
        assertTrue(account(ADA).following.isEmpty());

        // The current fragment is kept so the wait can tell when the new intent has replaced it.
        Fragment first = shownFragment(main);
        ((IndexActivity) main).onNewIntent(profilePush("99", "Nobody"));
        waitFor(() -> shownFragment(main) != first && shownFragment(main).getView() != null
                && shownFragment(main).getView().findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shownFragment(main).getView().findViewById(R.id.fields).getVisibility());
    }

    /** A list that opens a profile through RestClient.openProfile hears of the follow and unfollow made there. */
    @Test
    public void openProfileReportsFollowingToTheListThatOpenedIt() throws Exception {
        Activity main = loggedIn("08030000001", "study123", null);
        List<String> events = new ArrayList<>();
        RestClient rs = (RestClient) main.getApplication();
        // Opens user 2's profile with a callback, while the later arguments stay null; the profile
        // screen reports follow and unfollow back through it.
        rs.openProfile(new RestClient.ProfileDialogEventCallback() {
            public void onProfileDialogDismiss() {
            }

            public void followUser(UserContactRS user) {
                // Records the uid and the following flag as the callback sees them, which shows
                // whether the user object was updated before the call.
                events.add("follow " + user.getUid() + " " + user.isFollowing());
            }

            public void unFollowUser(UserContactRS user) {
                events.add("unfollow " + user.getUid() + " " + user.isFollowing());
            }
        }, "Bola Ade", 2, main, null, null);
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        Button follow = (Button) main.findViewById(R.id.followButton);
        follow.performClick();
        waitFor(() -> events.size() == 1);
        follow.performClick();
        waitFor(() -> events.size() == 2);
        // Follow reports true and unfollow false, so each callback gets the state after the
        // change.
        assertEquals(java.util.Arrays.asList("follow 2 true", "unfollow 2 false"), events);
    }

    @Test
    public void settingsSwitchTurnsGeneralDiscussionNotificationsOffAndItStaysOff() throws Exception {
        Activity main = loggedIn("08030000001", "study123", null);
        // Drawer item 5 opens settings, where the general discussion switch starts checked.
        openDrawerItem(main, 5);
        waitFor(() -> shownFragment(main) instanceof SettingsFragment);
        SwitchCompat toggle = (SwitchCompat) main.findViewById(R.id.generalNotificationSwitch);
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        RestClient rs = (RestClient) main.getApplication();
        // Unchecking it saves "0" locally and 0 on the account once the request completes.
        waitFor(() -> "0".equals(rs.loadSavedPreferences(main, "general_discussion_notification_status")));
        assertEquals(0, account(ADA).generalDiscussionNotification);

        // A fresh container with no intent reuses the saved session, so it lands on the home
        // screen and the switch is read back from saved state.
        Activity again = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        waitFor(() -> shownFragment(again) instanceof HomeLandingFragment);
        openDrawerItem(again, 5);
        waitFor(() -> shownFragment(again) instanceof SettingsFragment);
        assertFalse(((SwitchCompat) again.findViewById(R.id.generalNotificationSwitch)).isChecked());
    }

    /** The legacy code-entry screen (FbUserEditProfileActivity starts it; nothing starts that) after Resend. */
    private Activity confirmationWithACodeSent() throws Exception {
        // Logs BOLA in so that a session exists before the confirmation screen is built directly.
        Intent main = login(openLogin(), "08030000002", "learn456");
        Activity confirm = Robolectric.buildActivity(ConfirmationActivity.class,
                new Intent().putExtra("fragment", "userviewprofile")).setup().get();
        confirm.findViewById(R.id.buttonResend).performClick();
        // Resend makes the server generate a code; the helper waits for the code and for the
        // result dialog.
        waitFor(() -> account(BOLA).verificationCode != null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return confirm;
    }

    private static byte[] gsm7(String text) {
        // Seven bits per character rounded up to whole bytes: "Jambite" gives (49 + 7) / 8 = 7
        // bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit i × 7; for i = 1 that is bit 7 of byte 0.
            int bit = i * 7, c = text.charAt(i);
            // Places the low bits of the character at its bit offset; the cast drops whatever does
            // not fit in this byte.
            out[bit / 8] |= (byte) (c << (bit % 8));
            // When the offset is 0 or 1 all seven bits fit in one byte; otherwise the rest spill
            // over. At offset 7, byte 0 gets one bit and byte 1 gets c >> 1.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }

    /** An SMS as the platform delivers it: a GSM SMS-DELIVER PDU from an alphanumeric sender. */
    private static Intent sms(String sender, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        byte[] address = gsm7(sender);
        // SMSC length 0, then the first octet of an SMS-DELIVER.
        pdu.write(0);
        pdu.write(4);
        // Address length in semi-octets of the packed sender, rounded up: "Jambite" gives 49 / 4 =
        // 12 remainder 1, so 13.
        pdu.write(sender.length() * 7 / 4 + (sender.length() * 7 % 4 > 0 ? 1 : 0));
        // Type of address marking an alphanumeric sender encoded in the GSM 7-bit alphabet.
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        // Protocol identifier 0 and data coding scheme 0, meaning the GSM 7-bit default alphabet.
        pdu.write(0);
        pdu.write(0);
        // The seven-octet service-centre timestamp field.
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x50, 0, 0, 0}, 0, 7);
        // For 7-bit data the user-data length counts characters, not bytes.
        pdu.write(text.length());
        byte[] body = gsm7(text);
        pdu.write(body, 0, body.length);
        // Wraps the PDU as the "pdus" extra of the SMS_RECEIVED broadcast the platform sends.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }

    @Test
    public void smsFromTheAppsSenderVerifiesThePhoneAndLogsInWithTheCode() throws Exception {
        confirmationWithACodeSent();
        // The last SMS the server sent; element 1 of each entry is the message text.
        String text = server.store.sentSms.get(server.store.sentSms.size() - 1)[1];
        String code = account(BOLA).verificationCode;
        RestClient rs = (RestClient) RuntimeEnvironment.getApplication();

        rs.sendBroadcast(sms("Friend", text));
        // The message from "Friend" is given time to be handled and must leave the account
        // unverified.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(account(BOLA).verified);

        // Drains services started earlier, so the next service seen can only come from the second
        // SMS.
        while (shadowOf(rs).getNextStartedService() != null) {
            // services the main screen started
        }
        rs.sendBroadcast(sms("Jambite", text));
        // The "Jambite" sender is accepted; it starts SmsNotificationService, verifies the phone
        // and saves a login.
        waitFor(() -> shadowOf(rs).peekNextStartedService() != null);
        assertEquals(com.gardemex.jambite.service.SmsNotificationService.class.getName(),
                shadowOf(rs).getNextStartedService().getComponent().getClassName());
        assertTrue(account(BOLA).verified);
        assertEquals("true", rs.loadSavedPreferences(rs, "loggedin"));
        // Saved credentials are the phone and the code joined by a colon, Base64-encoded without
        // line wrapping.
        assertEquals(BOLA + ":" + code, new String(android.util.Base64.decode(
                rs.loadSavedPreferences(rs, "credentials"), android.util.Base64.NO_WRAP)));
    }

    @Test
    public void confirmationScreenRefusesAWrongCodeAndOpensTheMainScreenVerifiedWithTheRightOne() throws Exception {
        Activity confirm = confirmationWithACodeSent();
        String code = account(BOLA).verificationCode;
        ((TextView) confirm.findViewById(R.id.verificationCode)).setText("00000".equals(code) ? "11111" : "00000");
        confirm.findViewById(R.id.buttonSubmit).performClick();
        // The submit button is re-enabled only after the server's refusal, so waiting on it avoids
        // reading an older dialog.
        waitFor(() -> confirm.findViewById(R.id.buttonSubmit).isEnabled() && dialogMessage().contains("wrong verification code"));
        assertFalse(account(BOLA).verified);

        ((TextView) confirm.findViewById(R.id.verificationCode)).setText(code);
        confirm.findViewById(R.id.buttonSubmit).performClick();
        // The right code verifies BOLA on the server and in the app, then opens the main
        // container.
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(FragmentContainerActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account(BOLA).verified);
        assertTrue(((RestClient) confirm.getApplication()).isVerified());
    }
}
