/*
 * Robolectric tests of the account screens, run against the test server that ServerTestBase
 * supplies. Each test builds an activity, types into its views and clicks, then follows the intent
 * that screen started by building the next activity from it. At the end it checks what is visible,
 * what the latest dialog says, or what server.store now holds. The static helpers openLogin,
 * login, dialogMessage and shownFragment are reused by other test classes. openLogin and signUp
 * must write the tour preference before they build the launcher; otherwise the launcher sends the
 * user to the tour instead.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends ServerTestBase {

    @Test
    public void newUserTakesTheTourThenSeesLoginAndSignUp() throws Exception {
        // With no preference set and no extras, the launcher finishes itself and starts the tour,
        // which is why isFinishing must be true before the started intent is read.
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), tour.getComponent().getClassName());

        // The tour is built from the exact intent the launcher fired, so it gets the same
        // component and extras a real start would give it.
        Activity intro = Robolectric.buildActivity(IntroActivity.class, tour).setup().get();
        intro.findViewById(R.id.intro_skip).performClick();
        Intent back = shadowOf(intro).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), back.getComponent().getClassName());

        // Built from the intent the tour fired, the launcher now stays open, and both entry
        // buttons must be visible.
        Activity again = Robolectric.buildActivity(FragmentContainerActivity.class, back).setup().get();
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.signUpbutton).getVisibility());
    }

    /** The launcher after the tour: Login opens LoginActivity. */
    static Activity openLogin() {
        // commit writes synchronously, so the launcher built on the next line already reads the
        // tour as shown and does not redirect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("shown_tour_key", "true").commit();
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        main.findViewById(R.id.buttonLogin).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** Types the phone (local form, Nigeria) and password and submits; returns the next screen's intent. */
    static Intent login(Activity login, String phone, String password) throws Exception {
        ((TextView) login.findViewById(R.id.phone)).setText(phone);
        ((TextView) login.findViewById(R.id.j_password)).setText(password);
        // The click is asynchronous: a good password leads to a started activity, while a refusal,
        // from the app or from the server, shows a dialog.
        login.findViewById(R.id.buttonSubmit).performClick();
        // The test waits for either outcome, so one helper serves both the success tests and the
        // refusal tests.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        // This consumes the started intent. It is null when only a dialog appeared, and the
        // refusal tests assert exactly that.
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * The latest dialog is taken to be an AlertDialog, and its text is read from the standard
     * message view; callers trim it before they compare.
     */
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns whatever sits in the activity's frame container, or null when nothing has been
     * placed there yet.
     */
    static Fragment shownFragment(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void loginWithTheRightPasswordOpensTheMainScreen() throws Exception {
        // The phone number is typed in local form. The server store keys accounts in international
        // form, so "08030000001" is the seeded "+2348030000001".
        Intent next = login(openLogin(), "08030000001", "study123");

        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
        // The main screen is built from the intent the login returned. Home appears only after the
        // screen's own work finishes, hence the wait.
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        Intent next = login(openLogin(), "08030000001", "wrong");

        // No activity was started, so the user is still on the login screen.
        assertEquals(null, next);
        assertEquals("Invalid phone number or password", dialogMessage().trim());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        // The password is empty and the phone number is valid, so the only refusal expected is the
        // missing-passcode message below.
        Intent next = login(openLogin(), "08030000001", "");

        assertEquals(null, next);
        assertEquals("Passcode is required", dialogMessage().trim());
    }

    /** The launcher after the tour: Sign-up, filled in and sent. */
    private static Activity signUp(String phone, String password) {
        // Same tour preference as in openLogin, for the same reason.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("shown_tour_key", "true").commit();
        Activity index = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        index.findViewById(R.id.signUpbutton).performClick();
        // The registration screen is built from the intent the Sign-up button fired.
        Activity signUp = Robolectric.buildActivity(UserRegistrationActivity.class,
                shadowOf(index).getNextStartedActivity()).setup().get();
        ((TextView) signUp.findViewById(R.id.firstName)).setText("Chidi");
        ((TextView) signUp.findViewById(R.id.lastName)).setText("Eze");
        ((TextView) signUp.findViewById(R.id.email)).setText("chidi@example.com");
        ((TextView) signUp.findViewById(R.id.phone)).setText(phone);
        ((TextView) signUp.findViewById(R.id.j_password)).setText(password);
        // Returns right after the click without waiting, so each caller waits for its own outcome:
        // a started activity on success, a dialog on refusal.
        signUp.findViewById(R.id.buttonRegister).performClick();
        return signUp;
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        Activity signUp = signUp("08051112222", "secret1");
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);

        // The account is looked up in international form: the typed "08051112222" becomes
        // "+2348051112222" on the server.
        assertTrue(server.store.login("+2348051112222", "secret1") != null);
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class,
                shadowOf(signUp).getNextStartedActivity()).setup().get();
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment);
        // The drawer must have been built for the newly signed-up user.
        assertTrue(((IndexActivity) main).drawer != null);
    }

    @Test
    public void signingUpATakenPhoneShowsTheServersErrorAndStays() throws Exception {
        // This number belongs to the seeded account, so the server must refuse it.
        Activity signUp = signUp("08030000001", "another");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("This phone number is already registered", dialogMessage().trim());
        assertEquals(null, shadowOf(signUp).getNextStartedActivity());
        // The old password still works, which shows the refused sign-up left the existing account
        // unchanged.
        assertTrue(server.store.login("+2348030000001", "study123") != null);
    }

    @Test
    public void resetPasswordThenLoginLeadsToChangingIt() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.resetPWbuttonlabel).performClick();
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((TextView) reset.findViewById(R.id.phone)).setText("08030000001");
        reset.findViewById(R.id.buttonResetPassword).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        // Reads the second element of the first SMS the store recorded, which holds the message
        // text.
        String sms = server.store.sentSms.get(0)[1];
        // The temporary password is taken as everything after the last space. If the text has no
        // space, lastIndexOf gives -1 and the whole text is used.
        String temporary = sms.substring(sms.lastIndexOf(' ') + 1);

        // The login screen is built from the intent that the reset screen fired after the request
        // succeeded.
        Intent next = login(Robolectric.buildActivity(LoginActivity.class,
                shadowOf(reset).getNextStartedActivity()).setup().get(), "08030000001", temporary);
        // A login with the temporary password carries this extra, so the main screen opens on the
        // change-password form instead of home.
        assertEquals("changepassword", next.getStringExtra("fragment"));
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
        waitFor(() -> shownFragment(main) instanceof ChangePasswordFragment);
        ((TextView) main.findViewById(R.id.currentPassword)).setText(temporary);
        ((TextView) main.findViewById(R.id.newPassword)).setText("newpass9");
        ((TextView) main.findViewById(R.id.enterConfirmPassword)).setText("newpass9");
        // The current password field must hold the temporary one, or the server would refuse the
        // change.
        main.findViewById(R.id.buttonChangePassword).performClick();
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment);

        // After the change, the temporary password must fail and the new one must work.
        assertEquals(null, server.store.login("+2348030000001", temporary));
        assertTrue(server.store.login("+2348030000001", "newpass9") != null);
    }

    @Test
    public void helpPageStartsTheEmailAndWhatsAppIntents() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.buttonHelpPassword).performClick();
        Activity help = Robolectric.buildActivity(UserHelpPageActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((TextView) help.findViewById(R.id.editHelpPhone)).setText("08030000001");
        ((android.widget.RadioButton) help.findViewById(R.id.radio_forgetPW)).setChecked(true);
        help.findViewById(R.id.HelpButton).performClick();
        // The help button starts a chooser, and the actual send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The body must carry the typed local number in international form.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("+2348030000001"));

        help.findViewById(R.id.invitetowhatsapp).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void unsupportedClientVersionLocksTheApp() throws Exception {
        // The server now demands a minimum client version. The test expects a lock, so it relies
        // on this minimum being higher than the build's own version.
        server.store.settings.minimumClientVersion = "0.0.160";
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        // Other starts may happen first, so the test waits until the next started activity is the
        // lock screen itself.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && AppLockActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void logoutFromTheProfileReturnsToLoginAndSignUp() throws Exception {
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class,
                login(openLogin(), "08030000001", "study123")).setup().get();
        // Drawer item 7 is the one that opens the profile, as the next wait checks.
        DrawerJobsTest.openDrawerItem(main, 7);
        waitFor(() -> shownFragment(main) instanceof UserViewProfileFragment);
        shadowOf(main).clickMenuItem(R.id.logout_menu);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logout asks for confirmation first; only the positive button goes on.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // The intent that logout started leads back to the launcher, which must again offer login
        // and sign-up.
        Activity after = Robolectric.buildActivity(FragmentContainerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(android.view.View.VISIBLE, after.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(android.view.View.VISIBLE, after.findViewById(R.id.signUpbutton).getVisibility());
    }
}
