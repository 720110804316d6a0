/*
 * Drives the app's payment screens end to end against the in-process server and checks both what
 * the screens show and what the server's store records. Each test logs in through `open`, which
 * keeps the activity controller so `refreshBalance` can pause and resume the main screen. `route`
 * sends later pushes or links to the same running screen. The helpers for the wallet, bank
 * transfer, recharge card and plan lists walk the same screens the user would, and several are
 * reused from other tests. Server state is read or changed directly through `server.store` between
 * steps.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.Payments;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.service.CheckExpirationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.gardemex.jambite.AccountJobsTest.dialogMessage;
import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletJobsTest extends ServerTestBase {
    /**
     * The same number that `open` logs in with as a local number, written in international form;
     * the store's accounts are looked up by this form.
     */
    private static final String PHONE = "+2348030000001";
    private ActivityController<FragmentContainerActivity> controller;

    /** Logs in and opens the main screen, with the push or link extras given (fragment key first). */
    private Activity open(String... extras) throws Exception {
        Intent intent = login(openLogin(), "08030000001", "study123");
        // Extras come as key, value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup();
        Activity main = controller.get();
        // An empty preference means the main screen has not yet stored the balance it fetched;
        // waiting here keeps later balance checks from racing that first fetch.
        waitFor(() -> !pref("wallet_balance").isEmpty());
        return main;
    }

    private ServerStore.Account account() {
        return server.store.accounts.get(PHONE);
    }

    private List<Payments.Payment> pending(String item) {
        return server.store.payments.pending(account().id, item);
    }

    /** Another push or link to the running main screen. */
    private static void route(Activity main, String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ((IndexActivity) main).onNewIntent(intent);
    }

    /**
     * Polls until the shown fragment is of the type, then returns it cast, so callers can both
     * wait for a screen and read its arguments.
     */
    static <T> T shown(Activity main, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(shownFragment(main)));
        return type.cast(shownFragment(main));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void text(Activity main, int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }

    /** The wallet screen: picks a method and presses pay. */
    private static void payBy(Activity main, int method) throws Exception {
        // Waits for the wallet screen first, because the click ids below only resolve once its
        // layout is attached.
        shown(main, LoadWalletFragment.class);
        main.findViewById(method).performClick();
        main.findViewById(R.id.actionButton).performClick();
    }

    /** Bank instructions, then the transfer form, filled in and sent. */
    static void reportBankTransfer(Activity main, String amount) throws Exception {
        shown(main, BankPaymentInfoFragment.class);
        main.findViewById(R.id.paidButton).performClick();
        shown(main, BankTransferAddFragment.class);
        Spinner banks = (Spinner) main.findViewById(R.id.bankList);
        // Two entries show that the bank list has loaded from the server; position 1 is chosen,
        // which the first test expects the server to record as bank 2.
        waitFor(() -> banks.getAdapter().getCount() == 2);
        banks.setSelection(1);
        text(main, R.id.sliptext, "Ada Obi");
        text(main, R.id.amounttext, amount);
        main.findViewById(R.id.loadWalletButton).performClick();
    }

    /** Recharge-card screen: adds one card through the dialog (the dialog stays open on a refused card). */
    static Dialog addCard(Activity main, String pin, String amount) throws Exception {
        shown(main, RecharchCardPaymentFragment.class);
        // The add button only becomes visible once the screen has loaded, so a click before then
        // would not open the dialog.
        waitFor(() -> main.findViewById(R.id.addCard).getVisibility() == android.view.View.VISIBLE);
        main.findViewById(R.id.addCard).performClick();
        // The card dialog is the latest one shown. The network at position 0 decides the pin
        // length rule, and the pin goes into both pin fields.
        Dialog card = ShadowDialog.getLatestDialog();
        ((Spinner) card.findViewById(R.id.networkList)).setSelection(0);
        ((TextView) card.findViewById(R.id.amounttext)).setText(amount);
        ((TextView) card.findViewById(R.id.pintext)).setText(pin);
        ((TextView) card.findViewById(R.id.rpinext)).setText(pin);
        card.findViewById(R.id.addnewcard).performClick();
        return card;
    }

    /**
     * What the main screen does when it comes back to the front: it fetches /subscription/status. It comes back
     * again each second until the balance is shown, as an answer to an earlier request may land last.
     */
    private void refreshBalance(String expected) throws Exception {
        // Starting at 0 makes the first poll restart the screen at once. After that it restarts at
        // most once per 1000 ms, so within the 10 s limit of `waitFor` there are about ten
        // restarts, while the condition is still checked every poll.
        long[] next = {0};
        waitFor(() -> {
            if (!expected.equals(pref("wallet_balance")) && System.currentTimeMillis() > next[0]) {
                // Pausing and resuming the main screen makes it fetch the status again, which
                // stores the balance in the preferences.
                controller.pause().resume();
                next[0] = System.currentTimeMillis() + 1000;
            }
            return expected.equals(pref("wallet_balance"));
        });
    }

    private static List<String> screenTexts(Activity main) {
        return texts(main.findViewById(R.id.frame_container));
    }

    @Test
    public void bankTransferTopUpStaysPendingUntilConfirmed() throws Exception {
        Activity main = open("fragment", "load_wallet_failed");
        shown(main, LoadWalletFragment.class);
        // The wallet screen shows the naira sign with the balance; a new account starts at 0.0.
        assertTrue(screenTexts(main).contains("\u20a60.0"));
        payBy(main, R.id.banktrans);
        reportBankTransfer(main, "2000");
        shown(main, BankPaymentPendingInfoFragment.class);

        // A bank transfer only creates a pending payment: the amount, method and bank are stored,
        // but the wallet stays at 0 until `confirm` is called.
        Payments.Payment p = pending("wallet").get(0);
        assertEquals(2000, p.amount);
        assertEquals("bank", p.method);
        assertEquals(Integer.valueOf(2), p.bank);
        assertEquals(0, account().walletBalance);
        refreshBalance("0.0");

        // Confirming on the server credits the account. The app only learns of it through the next
        // status fetch, hence the refresh before the screen is routed again.
        server.store.payments.confirm(server.store, p);
        refreshBalance("2000.0");
        route(main, "fragment", "load_wallet_failed");
        waitFor(() -> screenTexts(main).contains("\u20a62000.0"));
    }

    @Test
    public void loadWalletFailedPushShowsTheRefusedCardPin() throws Exception {
        Activity main = open("fragment", "load_wallet_failed", "invalidairtime", "yes", "network", "MTN",
                "cardPin", "12345678901234567");
        shown(main, LoadWalletFragment.class);
        AlertDialog refused = null;
        // The loop keeps the last showing alert whose message mentions a card pin, since other
        // dialogs can be shown at start as well.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().contains("card pin")) {
                refused = (AlertDialog) d;
            }
        }
        assertEquals("You entered an invalid MTN card pin .\n12345678901234567\nPlease check it and try again.",
                shadowOf(refused).getMessage().toString());
        // Not cancelable means the user has to answer the dialog; tapping outside it or pressing
        // back does not dismiss it.
        assertFalse(shadowOf(refused).isCancelable());
    }

    @Test
    public void rechargeCardTopUpChecksEachCardAndStaysPending() throws Exception {
        Activity main = open("fragment", "load_wallet_failed");
        payBy(main, R.id.rechargecard);
        Dialog refused = addCard(main, "1234", "500");
        // Network 0 needs 17 digits, so the 4-digit pin is refused in the app and the dialog stays
        // open until it is dismissed here.
        assertEquals("Invalid card pin length. 17 digits required for MTN", dialogMessage().trim());
        refused.dismiss();
        addCard(main, "12345678901234567", "500");
        addCard(main, "76543210987654321", "200");
        main.findViewById(R.id.submitCard).performClick();
        shown(main, BankPaymentPendingInfoFragment.class);

        // Both accepted cards go into one payment: 500 + 200 gives 700, and the pins are joined by
        // commas in the order they were added.
        Payments.Payment p = pending("wallet").get(0);
        assertEquals(700, p.amount);
        assertEquals("12345678901234567,76543210987654321", p.pins);
        assertEquals(3, p.paymentType);
        assertEquals(0, account().walletBalance);
    }

    @Test
    public void cardIsCheckedThenAnsweredUnpaidAndNothingIsCredited() throws Exception {
        Activity main = open("fragment", "load_wallet_failed");
        payBy(main, R.id.bankcard);
        shown(main, AtmCardPaymentFragment.class);
        text(main, R.id.amount, "1000");
        text(main, R.id.cardNumber, "4084084084084082");
        text(main, R.id.expMonth, "12");
        text(main, R.id.expYear, "40");
        text(main, R.id.cvv, "408");
        main.findViewById(R.id.actionButton).performClick();
        // The first number is refused by the app's own check, so the message is read at once
        // without waiting for a reply.
        assertEquals("Invalid card number", dialogMessage().trim());

        text(main, R.id.cardNumber, "4084084084084081");
        main.findViewById(R.id.actionButton).performClick();
        // The second number passes the local check, and the server answers that it is unpaid. The
        // screen stays on the card form and no payment is stored.
        waitFor(() -> dialogMessage().startsWith("Could not complete the transaction"));
        assertTrue(shownFragment(main) instanceof AtmCardPaymentFragment);
        assertTrue(server.store.payments.payments.isEmpty());
        assertEquals("0.0", pref("wallet_balance"));
    }

    /** Drawer → subscriptions menu → the explanations row → the plans. */
    private static ListView plans(Activity main) throws Exception {
        // Opens drawer entry 18, the subscriptions menu. Row 0 of that menu leads to the plan
        // list, which holds three plans once it has loaded.
        DrawerJobsTest.openDrawerItem(main, 18);
        shown(main, SubscriptionMenuListFragment.class);
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0));
        shown(main, PaymentFragment.class);
        ListView plans = (ListView) main.findViewById(R.id.listSubscribe);
        waitFor(() -> plans.getAdapter().getCount() == 3);
        return plans;
    }

    @Test
    public void explanationPlanIsBoughtFromTheWalletAndListedInTheHistory() throws Exception {
        Activity main = open();
        ListView plans = plans(main);
        // Plan position 1 costs 500, as the history line at the end shows. With the balance at 0,
        // the app refuses before asking and offers the wallet.
        plans.performItemClick(null, 1, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.payment_message_issuficient_balance), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(main, LoadWalletFragment.class);

        // The balance is set straight in the store, so the app only sees it after a status fetch.
        // Paying 500 out of 700 leaves the 200 checked below.
        account().walletBalance = 700;
        refreshBalance("700.0");
        plans = plans(main);
        plans.performItemClick(null, 1, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogMessage().endsWith(RuntimeEnvironment.getApplication().getString(R.string.payment_message_explanation)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(200, account().walletBalance);
        assertTrue(server.store.payments.explanationsActive(account().id));
        // The purchase reply stores the balance as "200", with no decimal part, unlike the "700.0"
        // that the status fetch stored above.
        waitFor(() -> "200".equals(pref("wallet_balance")));

        route(main, "fragment", "subscriptionHistoryView");
        shown(main, SubscriptionHistoryFragment.class);
        waitFor(() -> screenTexts(main).contains("Month plan , @ N500 for 1 Month(Active)"));
    }

    @Test
    public void anEndedPlanIsListedAsExpired() throws Exception {
        // A payment confirmed by hand before login creates the subscription. Setting its end to
        // now makes it over by the time the history screen loads, so it is listed as expired.
        Payments.Payment p = new Payments.Payment();
        p.account = account().id;
        p.item = "explanation";
        p.itemId = 1;
        p.amount = 200;
        server.store.payments.confirm(server.store, p);
        server.store.payments.subscriptions.get(0).end = System.currentTimeMillis();
        Activity main = open("fragment", "subscriptionHistoryView");
        waitFor(() -> screenTexts(main).contains("Week plan , @ N200 for 1 Week(Expired)"));
    }

    @Test
    public void paymentKeyWithAStaleBalanceLeadsToTheWalletWhenTheServerRefuses() throws Exception {
        Activity main = open();
        // Writing 1000 locally while the server holds 0 gets past the app's own balance check, so
        // the refusal shown comes from the server's reply.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wallet_balance", "1000").commit();
        route(main, "fragment", "payment");
        shown(main, PaymentFragment.class);
        ListView plans = (ListView) main.findViewById(R.id.listSubscribe);
        waitFor(() -> plans.getAdapter().getCount() == 3);
        plans.performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogMessage().equals(RuntimeEnvironment.getApplication().getString(R.string.payment_no_enough_balance)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(main, LoadWalletFragment.class);
        assertFalse(server.store.payments.explanationsActive(account().id));
    }

    @Test
    public void campaignPaidByBankTransferIsPending() throws Exception {
        Activity main = open("fragment", "branch_course", "course_title", "jamb-maths-2017");
        shown(main, PayForCourseCampaignFragment.class);
        waitFor(() -> main.findViewById(R.id.continueToPay).isShown());
        main.findViewById(R.id.continueToPay).performClick();
        // With no funds, the dialog offers a list of methods, and item 0 is bank transfer. The
        // recharge case below picks item 2.
        shadowOf(dialog()).clickOnItem(0);
        reportBankTransfer(main, "3000");
        shown(main, BankPaymentPendingInfoFragment.class);
        assertEquals(1, pending("campaign").get(0).itemId);
        assertEquals(3000, pending("campaign").get(0).amount);

        // Opening the same course again reads the pending payment, shows a processing message and
        // hides the pay button.
        route(main, "fragment", "branch_course", "course_title", "jamb-maths-2017");
        waitFor(() -> shownFragment(main) instanceof PayForCourseCampaignFragment
                && main.findViewById(R.id.message).isShown());
        assertTrue(((TextView) main.findViewById(R.id.message)).getText().toString().contains("is been processed"));
        assertFalse(main.findViewById(R.id.continueToPay).isShown());
    }

    @Test
    public void campaignPaidFromACreditedWalletEnrols() throws Exception {
        // Set before login so that the first fetch already sees 5000. Paying leaves 2000, so the
        // course costs 3000, and the dialog asks for a confirmation instead of a method.
        account().walletBalance = 5000;
        Activity main = open("fragment", "branch_course", "course_title", "jamb-maths-2017");
        shown(main, PayForCourseCampaignFragment.class);
        waitFor(() -> main.findViewById(R.id.continueToPay).isShown());
        main.findViewById(R.id.continueToPay).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogMessage().contains("has been deducted"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2000, account().walletBalance);
        waitFor(() -> "2000".equals(pref("wallet_balance")));

        route(main, "fragment", "branch_course", "course_title", "jamb-maths-2017");
        waitFor(() -> shownFragment(main) instanceof PayForCourseCampaignFragment
                && main.findViewById(R.id.message).isShown());
        assertEquals("You have already signed up for this course", ((TextView) main.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void campaignPaidByRechargeCardIsPending() throws Exception {
        Activity main = open("fragment", "branch_course", "course_title", "jamb-maths-2017");
        shown(main, PayForCourseCampaignFragment.class);
        waitFor(() -> main.findViewById(R.id.continueToPay).isShown());
        main.findViewById(R.id.continueToPay).performClick();
        shadowOf(dialog()).clickOnItem(2);
        addCard(main, "12345678901234567", "1000");
        main.findViewById(R.id.submitCard).performClick();
        shown(main, BankPaymentPendingInfoFragment.class);
        assertEquals(1000, pending("campaign").get(0).amount);
        assertEquals("recharge", pending("campaign").get(0).method);
    }

    /** LearnCoursePaymentFragment, which no screen opens, with the arguments the course screens carry. */
    private static void coursePayment(Activity main, int method) throws Exception {
        // The arguments are read by the fragment itself. Course 7 and amount 1500 reappear as the
        // item id and amount of each pending course payment.
        Bundle b = new Bundle();
        b.putString("courseTitle", "JAMB Physics");
        b.putInt("course", 7);
        b.putInt("amount", 1500);
        LearnCoursePaymentFragment fragment = new LearnCoursePaymentFragment();
        fragment.setArguments(b);
        ((IndexActivity) main).replaceFragment(fragment);
        shown(main, LearnCoursePaymentFragment.class);
        main.findViewById(method).performClick();
        main.findViewById(R.id.actionButton).performClick();
    }

    @Test
    public void courseBankOrRechargeChoiceRecordsPendingPayments() throws Exception {
        Activity main = open();
        coursePayment(main, R.id.banktrans);
        reportBankTransfer(main, "1500");
        shown(main, BankPaymentPendingInfoFragment.class);

        coursePayment(main, R.id.rechargecard);
        addCard(main, "12345678901234567", "1000");
        addCard(main, "22345678901234567", "500");
        main.findViewById(R.id.submitCard).performClick();
        waitFor(() -> pending("course").size() == 2);
        // Payments are listed in the order they were made: the bank transfer first, then the
        // recharge cards. The cards record the course price of 1500, which here equals the two
        // cards' 1000 + 500.
        assertEquals("bank", pending("course").get(0).method);
        assertEquals(1500, pending("course").get(0).amount);
        assertEquals(7, pending("course").get(1).itemId);
        assertEquals(1500, pending("course").get(1).amount);
        shown(main, BankPaymentPendingInfoFragment.class);
    }

    @Test
    public void promotionCardIsUnpaidAndItsBankPathSendsNothing() throws Exception {
        Activity main = open("fragment", "promo", "plan", "3", "amount", "100", "description", "Exam season promo",
                "endDate", "31 Dec 2026");
        shown(main, PromoPaymentFragment.class);
        // The assertion message is the screen text itself, so a mismatch shows what was there. The
        // plan, amount, description and end date all come from the push extras.
        assertTrue(screenTexts(main).toString(), screenTexts(main).toString().contains("for just N100. Promo ends on 31 Dec 2026"));
        main.findViewById(R.id.actionButton).performClick();
        shown(main, BankPaymentInfoFragment.class);
        main.findViewById(R.id.paidButton).performClick();
        shown(main, BankTransferAddFragment.class);
        Spinner banks = (Spinner) main.findViewById(R.id.bankList);
        waitFor(() -> banks.getAdapter().getCount() == 2);
        text(main, R.id.sliptext, "Ada Obi");
        text(main, R.id.amounttext, "100");
        main.findViewById(R.id.loadWalletButton).performClick();
        // Sending the transfer form from the promotion leaves no dialog showing and no payment in
        // the store.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.store.payments.payments.isEmpty());

        // Two back presses leave the transfer form and then the bank instructions, returning to
        // the promotion screen.
        main.onBackPressed();
        main.onBackPressed();
        shown(main, PromoPaymentFragment.class);
        // From the promotion, this choice leads to the card form. The server's unpaid answer must
        // not activate the explanations.
        main.findViewById(R.id.rechargecard).performClick();
        main.findViewById(R.id.actionButton).performClick();
        shown(main, AtmCardPaymentFragment.class);
        text(main, R.id.amount, "100");
        text(main, R.id.cardNumber, "4084084084084081");
        text(main, R.id.expMonth, "12");
        text(main, R.id.expYear, "40");
        text(main, R.id.cvv, "408");
        main.findViewById(R.id.actionButton).performClick();
        waitFor(() -> dialogMessage().startsWith("Could not complete the transaction"));
        assertFalse(server.store.payments.explanationsActive(account().id));
    }

    @Test
    public void walletScreenOpensTheMethodItPassesOn() throws Exception {
        Activity main = open("fragment", "load_wallet_failed");
        shown(main, LoadWalletFragment.class);
        // The shared static value is set to 3 to check that the wallet screen's own choice is what
        // gets passed on; the next screen must receive 1.
        RestClient.payType = 3;   // left by an earlier payment dialog
        main.findViewById(R.id.actionButton).performClick();
        BankPaymentInfoFragment next = shown(main, BankPaymentInfoFragment.class);
        assertEquals(1, next.getArguments().getInt("paymentType"));
        // Puts the shared static value back to 1 once the check is done.
        RestClient.payType = 1;
    }

    @Test
    public void checkExpirationServiceStoresTheServersBalance() throws Exception {
        open();
        // The balance is changed on the server after login, so only the service's own fetch can
        // bring "1200.0" into the preferences.
        account().walletBalance = 1200;
        Robolectric.buildService(CheckExpirationService.class).create().startCommand(0, 1);
        waitFor(() -> "1200.0".equals(pref("wallet_balance")));
    }
}
