/*
 * Drives Branch deep links and a custom-scheme link through the app's launch activities.
 * ShadowBranch replaces Branch's session start, so the real service is never contacted; it keeps
 * the callback, and the test later feeds that callback the link parameters itself. branchLink
 * builds DeepLinkActivity, answers its pending callback and returns the activity it started. A
 * logged-out user is sent to login, with the target parked in the "deepFrag" preference; login
 * later turns that preference into the course campaign screen. A logged-in user goes straight to
 * the fragment container.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.ServerStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.branch.referral.Branch;

import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = LinksJobsTest.ShadowBranch.class)
public class LinksJobsTest extends ServerTestBase {

    /** Branch's service cannot be reached: the test answers for it with the link's data. */
    @Implements(Branch.class)
    public static class ShadowBranch {
        /**
         * Static because Robolectric creates the shadow itself; it holds the callback from the
         * latest initSession, so the activity must be built before this field is used.
         */
        static Branch.BranchReferralInitListener listener;

        /**
         * Returning true without calling back leaves the session pending until the test answers
         * through listener.
         */
        @Implementation
        protected boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
            listener = callback;
            return true;
        }
    }

    private static Intent branchLink(JSONObject params) {
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jambite://open?title=Physics"))).setup().get();
        // Completes the session as Branch would: the first argument carries the link's referring
        // parameters and the second, the error, is null, so the success path runs.
        ShadowBranch.listener.onInitFinished(params, null);
        // DeepLinkActivity must close itself once it has forwarded the link, otherwise it would
        // stay on the back stack.
        assertTrue(link.isFinishing());
        return shadowOf(link).getNextStartedActivity();
    }

    @Test
    public void aBranchCourseLinkOpensTheCampaignDirectlyOrAfterLogin() throws Exception {
        // The account is logged out here, so the link can only lead to login; the course target
        // survives as a saved preference.
        Intent loginScreen = branchLink(new JSONObject().put("title", "Physics Crash Course"));
        assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
        RestClient rs = (RestClient) RuntimeEnvironment.getApplication();
        assertEquals("branch_course", rs.loadSavedPreferences(rs, "deepFrag"));

        server.store.accounts.get("+2348030000001").favoriteSchools.add(ServerStore.dto(School.class, "id", 7L, "name", "Unilag"));
        Activity login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        ((android.widget.TextView) login.findViewById(R.id.phone)).setText("08030000001");
        ((android.widget.TextView) login.findViewById(R.id.j_password)).setText("study123");
        login.findViewById(R.id.buttonSubmit).performClick();
        // Login answers from a background request, so the test polls until the next activity has
        // been started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The preference saved before login reappears as the "fragment" extra, together with the
        // title from the first link.
        assertEquals("branch_course", next.getStringExtra("fragment"));
        assertEquals("Physics Crash Course", next.getStringExtra("course_title"));
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
        waitFor(() -> shownFragment(main) instanceof PayForCourseCampaignFragment);

        // The session from the login above is still saved, so this second link skips login and
        // opens the container with its own title.
        Intent direct = branchLink(new JSONObject().put("title", "Chemistry"));
        assertEquals(FragmentContainerActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals("branch_course", direct.getStringExtra("fragment"));
        assertEquals("Chemistry", direct.getStringExtra("course_title"));
    }

    @Test
    public void theSearchLinkOfALoggedOutUserOpensTheLogin() throws Exception {
        // A view intent for a search URL with query parameters, as a browser would send it, handed
        // to the link parser with no session saved.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/search?name=Lagos&type=Federal"));
        Activity parser = Robolectric.buildActivity(LinkParserActivity.class, view).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(parser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(parser.isFinishing());
    }
}
