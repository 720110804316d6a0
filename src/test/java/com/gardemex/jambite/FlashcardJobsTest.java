/*
 * Drives the flashcard flows against the test server: the paged subject list, card sets with their
 * progress and wallet purchase, studying cards by tap and swipe, uploading progress, queuing it
 * while the server is down, and saved words. Helpers find views by visible text, tap the nearest
 * clickable ancestor, scroll a list until a row appears and send synthetic touch sequences.
 * Robolectric doesn't run the upload service a screen starts, so tests call runStartedService and
 * then read the server-side result through progress(). Account setup goes through loggedIn, which
 * reuses a stored login when there is one.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SavedFlashCardRS;
import com.gardemex.jambite.server.FlashcardStore;
import com.gardemex.jambite.server.JambiteServer;
import com.gardemex.jambite.service.FlashcardService;
import com.gardemex.jambite.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashcardJobsTest extends ServerTestBase {
    /**
     * Server key of the test account; the login screen gets the same number in local form.
     */
    private static final String PHONE = "+2348030000001";

    private FlashcardStore.Progress progress() {
        // The per-account flashcard record on the server, with its seen, saved, known, learnt and
        // bought ids.
        return server.store.flashcards.of(server.store.accounts.get(PHONE));
    }

    /** Logs in through the screens (or starts the app again once logged in); the main screen stores the wallet balance. */
    private Activity loggedIn() throws Exception {
        // With a login already stored the activity starts without an intent; otherwise the login
        // screens produce the intent that opens the main screen.
        Intent start = "true".equals(pref("loggedin")) ? null : login(openLogin(), "08030000001", "study123");
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, start).setup().get();
        // The balance is widened to double and compared as its text; the wait ends once the main
        // screen has stored the server's balance.
        double balance = server.store.accounts.get(PHONE).walletBalance;
        waitFor(() -> String.valueOf(balance).equals(pref("wallet_balance")));
        return main;
    }

    /** The first visible view under root whose text is text. */
    static View withText(View root, String text) {
        // Invisible and gone subtrees are skipped, so text on hidden views never matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first with children in index order, and the first exact match wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the nearest clickable view holding text. */
    static void tap(Activity main, String text) throws Exception {
        waitFor(() -> withText(main.getWindow().getDecorView(), text) != null);
        View v = withText(main.getWindow().getDecorView(), text);
        // Climbs from the text view until a view has a click listener, so a label inside a
        // clickable row taps the row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The list row that shows text, scrolled to. */
    static View row(Activity main, String text) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.list);
        int[] next = {0};
        waitFor(() -> {
            if (withText(list, text) != null) {
                return true;
            }
            // Each miss scrolls to the next position, wrapping by the item count; Math.max keeps
            // the modulus at least 1 for an empty list. With 5 items the selections go 0, 1, 2, 3,
            // 4, 0.
            list.setSelection(next[0]++ % Math.max(1, list.getCount()));
            return false;
        });
        View v = withText(list, text);
        // Climbs to the list's direct child, which is the row view itself.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Touches v along the x positions, 10 ms apart: one position is a tap, several a fling. */
    static void touch(View v, float... xs) {
        // Example: xs 400, 300, 200, 100 sends DOWN at 400, MOVEs at 300, 200 and 100 at +10, +20
        // and +30 ms, and UP at 100 at +40 ms; a single x sends DOWN and UP at that x 10 ms apart.
        // y stays at 200.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 200, 0));
        for (int i = 1; i <= xs.length; i++) {
            // On the final step i equals xs.length, so the index is clamped to the last x for the
            // UP event.
            float x = xs[Math.min(i, xs.length - 1)];
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
                    i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 200, 0));
        }
    }

    static View card(Activity main) {
        return ((ViewFlipper) main.findViewById(R.id.viewpager)).getCurrentView();
    }

    static String word(Activity main) {
        return ((TextView) card(main).findViewById(R.id.wordText)).getText().toString();
    }

    static void swipeLeft(Activity main) {
        // A leftward fling from x 400 to 100 on the card's inner flipper.
        touch(card(main).findViewById(R.id.viewFlipper), 400, 300, 200, 100);
    }

    /** Runs the upload service the screen started, as the platform would. */
    static void runStartedService() {
        Intent intent;
        // Skips started intents for other services; the assertion fails if the queue runs out
        // before the flashcard service appears.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no upload was started", intent);
        } while (intent.getComponent() == null || !FlashcardService.class.getName().equals(intent.getComponent().getClassName()));
        // Builds the service with that intent and delivers one start command with flags 0 and
        // start id 1.
        Robolectric.buildService(FlashcardService.class, intent).create().startCommand(0, 1);
    }

    /** Drawer, then a subject, then its card sets. */
    private Activity openSubject(String subject) throws Exception {
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 16);
        // The subject is tapped by its label, and the wait holds until its card-set list shows.
        tap(main, subject);
        waitFor(() -> shownFragment(main) instanceof FlashCardSubjectCategoryFragment);
        return main;
    }

    @Test
    public void subjectsListPagesAsTheListScrolls() throws Exception {
        // Adds ten exams, ids 3 to 12, so the list needs more than one page.
        for (int i = 3; i <= 12; i++) {
            FlashcardStore.Exam exam = new FlashcardStore.Exam();
            exam.id = i;
            exam.name = "Exam " + i;
            server.store.flashcards.exams.add(exam);
        }
        Activity main = loggedIn();
        DrawerJobsTest.openDrawerItem(main, 16);
        waitFor(() -> shownFragment(main) instanceof FlashCardSubjectListFragment);
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertTrue(withText(list, "English Language") != null && withText(list, "Biology") != null);
        // Set counts are written in singular and plural: 1 set, 2 sets.
        assertTrue(withText(list, "1 set") != null && withText(list, "2 sets") != null);

        // Scrolling to the last row asks for the next page; the adapter then holds 13 rows.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() == 13);
        list.setSelection(12);
        waitFor(() -> withText(list, "Exam 12") != null);
    }

    @Test
    public void cardSetsShowProgressAndALockedSetIsBoughtFromTheWallet() throws Exception {
        // A server balance of 400 covers the N300 set.
        server.store.accounts.get(PHONE).walletBalance = 400;
        FlashcardStore.Progress p = progress();
        // Seeds three seen words in the free set, one of them saved and two known.
        p.seen.addAll(Arrays.asList(101L, 102L, 103L));
        p.saved.add(102L);
        p.known.addAll(Arrays.asList(101L, 103L));
        Activity main = openSubject("English Language");

        View free = row(main, "Common Words");
        // The summary counts the three seen words out of six, and savedWord shows the one saved.
        assertEquals("Reviewed 3 out of 6 words", ((TextView) free.findViewById(R.id.summary)).getText().toString());
        ProgressBar bar = (ProgressBar) free.findViewById(R.id.stackedhorizontalprogressbar);
        assertEquals(Arrays.asList(6, 1, 3), Arrays.asList(bar.getMax(), bar.getProgress(), bar.getSecondaryProgress()));
        assertEquals("1", ((TextView) main.findViewById(R.id.savedWord)).getText().toString());
        assertEquals("STUDY CARDS", ((TextView) free.findViewById(R.id.loadCard)).getText().toString());
        View locked = row(main, "Exam Words");
        assertEquals("PAY TO STUDY CARDS", ((TextView) locked.findViewById(R.id.loadCard)).getText().toString());
        assertEquals("N300", ((TextView) locked.findViewById(R.id.amount)).getText().toString());

        // Paying deducts the price on the server and shows a confirmation; after OK the stored
        // balance is 100 (400 less 300) and set 12 is bought.
        locked.findViewById(R.id.loadCard).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AccountJobsTest.dialogMessage().startsWith("N300 has been deducted"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "100".equals(pref("wallet_balance")));
        assertEquals(100, server.store.accounts.get(PHONE).walletBalance);
        assertTrue(progress().bought.contains(12L));

        // The same row now opens the cards, and the first word of the bought set is ambiguous.
        row(main, "Exam Words").findViewById(R.id.loadCard).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardFragment);
        waitFor(() -> main.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        assertEquals("ambiguous", word(main));
    }

    @Test
    public void shortBalanceOpensLoadWallet() throws Exception {
        // The stored balance is short: the app asks to refill without calling the server.
        Activity main = openSubject("English Language");
        // The dialog is asserted right after the click, with no wait, because the check uses only
        // the stored balance.
        row(main, "Exam Words").findViewById(R.id.loadCard).performClick();
        assertEquals("Sorry you don't have enough in your Jambite wallet to pay for this flashcard set.",
                AccountJobsTest.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownFragment(main) instanceof LoadWalletFragment);

        // The stored balance covers the set but the server's wallet no longer does: the server refuses.
        server.store.accounts.get(PHONE).walletBalance = 300;
        // Opening again stores a balance of 300, enough for the set; the server's balance is then
        // lowered to 200 before buying.
        Activity again = openSubject("English Language");
        server.store.accounts.get(PHONE).walletBalance = 200;
        row(again, "Exam Words").findViewById(R.id.loadCard).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && AccountJobsTest.dialogMessage().startsWith("Sorry you don't have enough in your jambite wallet"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownFragment(again) instanceof LoadWalletFragment);
        // The refusal leaves the server balance at 200 and set 12 unbought.
        assertEquals(200, server.store.accounts.get(PHONE).walletBalance);
        assertFalse(progress().bought.contains(12L));
    }

    @Test
    public void studyASetFlipMarkUploadThenTheNextBatch() throws Exception {
        Activity main = openSubject("English Language");
        row(main, "Common Words").findViewById(R.id.loadCard).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardFragment
                && main.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        assertEquals("abate", word(main));
        ViewFlipper flipper = (ViewFlipper) card(main).findViewById(R.id.viewFlipper);
        // A one-point touch is a tap, and it flips the card to its definition side, child 1.
        touch(flipper, 100);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("to become less strong", ((TextView) card(main).findViewById(R.id.textDef)).getText().toString());

        // A left swipe moves to the next word, and so does Don't know.
        swipeLeft(main);
        assertEquals("candid", word(main));
        card(main).findViewById(R.id.dontKnowText).performClick();
        assertEquals("diligent", word(main));
        swipeLeft(main);
        assertEquals("frugal", word(main));
        // progressText shows the position: the fourth word of six.
        assertEquals("4/6", ((TextView) main.findViewById(R.id.progressText)).getText().toString());
        swipeLeft(main);
        // Swiping past the fourth card ends the batch and shows the report; this also starts the
        // upload service that runs next.
        assertEquals(View.VISIBLE, main.findViewById(R.id.reportLayout).getVisibility());
        runStartedService();
        // After the upload four words are seen; candid, marked Don't know, gives the only saved
        // id, 102, and the swiped 101 and 103 are known.
        waitFor(() -> progress().seen.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList(102L)), progress().saved);
        assertTrue(progress().known.containsAll(Arrays.asList(101L, 103L)));

        // The next word list returns to the sets; the summary now counts four seen, and the next
        // batch starts at lucid.
        main.findViewById(R.id.nextWordList).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardSubjectCategoryFragment);
        assertEquals("Reviewed 4 out of 6 words",
                ((TextView) row(main, "Common Words").findViewById(R.id.summary)).getText().toString());
        row(main, "Common Words").findViewById(R.id.loadCard).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardFragment
                && main.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        assertEquals("lucid", word(main));
    }

    /** A set opened as free or active (e.g. from a stale list) whose server answer is unpaid shows the pay layout. */
    @Test
    public void unpaidSetShowsThePayLayout() throws Exception {
        Activity main = openSubject("English Language");
        // The arguments claim set 12 is free although it isn't bought, as a stale list might.
        Bundle args = new Bundle();
        args.putLong("id", 12);
        args.putString("name", "Exam Words");
        args.putLong("totalWords", 3);
        args.putBoolean("isFree", true);
        Fragment cards = new FlashCardFragment();
        cards.setArguments(args);
        ((FragmentContainerActivity) main).replaceFragment(cards);
        waitFor(() -> main.findViewById(R.id.payLayout) != null
                && main.findViewById(R.id.payLayout).getVisibility() == View.VISIBLE);
        // The card pager stays hidden while the pay layout shows.
        assertEquals(View.GONE, main.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void progressIsQueuedWhileTheServerIsDownAndSentLater() throws Exception {
        Activity main = openSubject("English Language");
        row(main, "Common Words").findViewById(R.id.loadCard).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardFragment
                && main.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        // With the server stopped the upload fails.
        server.stop();

        // One card seen, then back: its status is uploaded, fails, and is kept.
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof FlashCardSubjectCategoryFragment);
        runStartedService();
        // The failed request stays in the flash_card_request_objects preference, holding id 101.
        waitFor(() -> pref("flash_card_request_objects").contains("101"));

        server.start(JambiteServer.PORT);
        // Creating the service without a start command is enough to send the queued request once
        // the server is back; the preference then empties to [].
        Robolectric.buildService(FlashcardService.class).create();
        waitFor(() -> progress().seen.contains(101L));
        waitFor(() -> "[]".equals(pref("flash_card_request_objects")));
    }

    @Test
    public void savedWordsAreListedAndStudiedUntilLearnt() throws Exception {
        FlashcardStore.Progress p = progress();
        p.seen.addAll(Arrays.asList(102L, 201L));
        p.saved.addAll(Arrays.asList(102L, 201L));
        Activity main = openSubject("English Language");
        // Only one saved word counts for this subject: the button reads Saved 1, and mitosis, 201,
        // is not listed.
        waitFor(() -> "Saved 1".equals(((TextView) main.findViewById(R.id.loadSavedList)).getText().toString()));
        main.findViewById(R.id.loadSavedList).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardSavedWordsListFragment);
        waitFor(() -> withText(main.findViewById(R.id.frame_container), "candid") != null);
        assertNull(withText(main.findViewById(R.id.frame_container), "mitosis"));

        // Studying saved words starts at candid, and Don't know on the only saved word ends the
        // list.
        main.findViewById(R.id.startSavedList).performClick();
        waitFor(() -> shownFragment(main) instanceof FlashCardFragment);
        assertEquals("candid", word(main));
        card(main).findViewById(R.id.dontKnowText).performClick();
        assertEquals("You have gone through all your saved words.",
                ((TextView) main.findViewById(R.id.reportText)).getText().toString());
        runStartedService();
        // After the upload 102 is marked learnt and removed from saved, while 201 is untouched.
        waitFor(() -> p.learnt.contains(102L));
        assertFalse(p.saved.contains(102L));
        assertTrue(p.saved.contains(201L));
    }

    @Test
    public void savedWordsOfAnUnboughtSetAnswerUnsubscribed() throws Exception {
        // 121 is the id of ambiguous, in the priced Exam Words set that this account has not
        // bought.
        progress().saved.add(121L);
        RestClient rs = (RestClient) loggedIn().getApplication();
        // What the saved-words list asks for English Language (UTME); Exam Words is priced and not bought.
        AtomicReference<SavedFlashCardRS> reply = new AtomicReference<>();
        // Calls the API directly with the stored credentials in a Basic header, and the test waits
        // until the AtomicReference holds the reply.
        rs.apiService.getAllSavedFlashSubjectWords("Basic " + Utils.loadCredentials(rs), 1, 1, into(reply));
        waitFor(() -> reply.get() != null);
        // The reply still lists the saved word but reports the set as unsubscribed.
        assertEquals("ambiguous", reply.get().getWords().get(0).getWord());
        assertFalse(reply.get().getSubscribed());
    }
}
