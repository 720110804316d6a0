/*
 * Robolectric tests for the help screen. They log in, open drawer item 6 and tap each help row by
 * its text, then check that the row either shows its page fragment or starts the expected intent.
 * After each page the test goes back and waits for the help list again, so the next row can be
 * found.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpJobsTest extends ServerTestBase {

    private Activity help() throws Exception {
        // `openLogin` and `login` from AccountJobsTest build the start intent, and `setup()` takes
        // the activity through create, start and resume.
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class,
                login(openLogin(), "08030000001", "study123")).setup().get();
        DrawerJobsTest.openDrawerItem(main, 6);
        waitFor(() -> shownFragment(main) instanceof HelpFragment);
        return main;
    }

    /** Taps the help row with this text. */
    private static void row(Activity main, int text) {
        ListView list = main.findViewById(R.id.listHelp);
        // Rows are found by text, not position, so reordering the help list does not break the
        // test. The adapter's items must be Strings equal to the resource text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (main.getString(text).equals(list.getAdapter().getItem(i))) {
                // The row's own view is passed with its position and id, as a real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails at once if no row carries the text, instead of waiting on a screen that never
        // opens.
        throw new AssertionError("no help row " + main.getString(text));
    }

    @Test
    public void eachHelpRowOpensItsPageOrIntent() throws Exception {
        Activity main = help();

        row(main, R.string.about);
        waitFor(() -> shownFragment(main) instanceof AboutFragment);
        assertEquals("Version: v0.0.159", ((TextView) main.findViewById(R.id.appVersion)).getText().toString());
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof HelpFragment);

        row(main, R.string.posting_rules);
        waitFor(() -> shownFragment(main) instanceof PostingRulesFragment);
        assertEquals("file:///android_asset/posting-rules.html",
                shadowOf((WebView) main.findViewById(R.id.postingRulesView)).getLastLoadedUrl());
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof HelpFragment);

        row(main, R.string.how_to_use_app_title);
        waitFor(() -> shownFragment(main) instanceof HowToUseAppFragment);
        assertTrue(((TextView) main.findViewById(R.id.howToUseAppText)).getText().length() > 0);
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof HelpFragment);

        row(main, R.string.credit);
        waitFor(() -> shownFragment(main) instanceof CreditFragment);
        ListView credits = main.findViewById(R.id.creditView);
        // The credits list has one entry per item of the `books` string array.
        assertEquals(main.getResources().getStringArray(R.array.books).length, credits.getAdapter().getCount());
        // The second credit entry is expected to link to the Retrofit site.
        TextView url = credits.getAdapter().getView(1, null, credits).findViewById(R.id.credit_url);
        assertEquals("https://square.github.io/retrofit/", url.getText().toString());
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof HelpFragment);

        row(main, R.string.send_us_your_feed_back);
        // Feedback is sent through a chooser, so the email intent is read from its `EXTRA_INTENT`.
        // Because getNext consumes this intent, the FAQ check below sees only the activity started
        // after it.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(main.getString(R.string.textReportIssueEmail), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row(main, R.string.Faq);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(main.getString(R.string.faq_site_url), faq.getDataString());
    }
}
