/*
 * Robolectric tests that drive the logged-in app through its forum screens against the test server
 * from ServerTestBase, then check both the shown views and the server's store. Each test starts an
 * activity with loggedIn, reaches a screen through the drawer's forum hub, a launch intent, a push
 * broadcast or onNewIntent, and acts on views. After each step it polls with waitFor until the
 * shown fragment, a row or a store field reflects the result. The list helpers find the first
 * ListView under a view, locate a row by its text through the adapter, and tap it. The store's
 * forums, accounts and updates are seeded by the server and read back after UI actions.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.gist.CreateTopicFragment;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.gist.GeneralDiscussionListFragment;
import com.gardemex.jambite.gist.MyDiscussionListFragment;
import com.gardemex.jambite.gist.PrivateTopicFragment;
import com.gardemex.jambite.gist.SchoolForumCategoryListFragment;
import com.gardemex.jambite.gist.SchoolForumListFragment;
import com.gardemex.jambite.gist.ShareContentForumListFragment;
import com.gardemex.jambite.gist.TopicListFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.Forums;
import com.gardemex.jambite.server.ServerStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import static com.gardemex.jambite.AccountJobsTest.login;
import static com.gardemex.jambite.AccountJobsTest.openLogin;
import static com.gardemex.jambite.AccountJobsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test shares the inherited server field, changing account flags or adding replies directly
 * in server.store before or during the UI steps.
 */
public class ForumJobsTest extends ServerTestBase {
    /**
     * Key in server.store.accounts whose banned and verified flags the ban test changes before
     * logging in with the default credentials.
     */
    private static final String ADA = "+2348030000001";

    /**
     * Fixed default credentials; extras are handed on as the launch intent's extras, and null
     * gives a plain launch.
     */
    private Activity loggedIn(Intent extras) throws Exception {
        return loggedIn("08030000001", "study123", extras);
    }

    /** Opens the forum hub from the drawer and picks one of its rows. */
    private static Fragment openForum(Activity main, String row) throws Exception {
        // Opens a drawer entry by index; the wait below confirms that the forum hub is the
        // fragment shown.
        DrawerJobsTest.openDrawerItem(main, 11);
        waitFor(() -> shownFragment(main) instanceof DiscussionMenuListFragment);
        Fragment menu = shownFragment(main);
        clickRow(list(menu.getView()), row);
        // Compares instances so the wait ends only when a different fragment replaces the menu;
        // reading shownFragment right after the click could still return the menu.
        waitFor(() -> shownFragment(main) != menu);
        return shownFragment(main);
    }

    /** The first list under a view. */
    static ListView list(View view) {
        // Depth-first, children in index order, so the first ListView in that order wins; null
        // comes back when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list position of the first row that shows the text, or -1. */
    static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        // A missing adapter counts as no rows, so -1 is returned and callers such as row keep
        // waiting until the list has data.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is freshly bound through getView with no convertView, so its text comes
            // from the adapter's current data, not from what is on screen.
            if (texts(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The row that shows the text, once it is listed. */
    static View row(ListView list, String text) throws Exception {
        // Doubles as the assertion in many tests: the caller proceeds only once the text is
        // listed.
        waitFor(() -> position(list, text) >= 0);
        // The returned view is built anew by the adapter rather than taken from the list, so
        // clicks on its children reach the listeners the adapter set while binding it.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Taps the row that shows the text: its own click listener, else the list's item click. */
    static void clickRow(ListView list, String text) throws Exception {
        View row = row(list, text);
        int at = position(list, text);
        // Rows whose adapter sets a listener get it called directly; otherwise performItemClick
        // with the adapter's item id drives the list's OnItemClickListener, as a tap would.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, at, list.getAdapter().getItemId(at));
        }
    }

    @Test
    public void generalDiscussionsAndMyDiscussionsListTheirTopics() throws Exception {
        Activity main = loggedIn(null);

        // openForum both navigates and returns the new fragment, so its type can be checked right
        // away.
        Fragment general = openForum(main, "General Discussion");
        assertTrue(general instanceof GeneralDiscussionListFragment);
        // The row lookup is the check: it waits until this seeded topic appears.
        row(list(general.getView()), "Study group this weekend?");

        Fragment mine = openForum(main, "My discussions");
        assertTrue(mine instanceof MyDiscussionListFragment);
        row(list(mine.getView()), "How do I prepare for Use of English?");
    }

    @Test
    public void subjectForumsFollowAndListTopics() throws Exception {
        Activity main = loggedIn(null);
        Fragment subjects = openForum(main, "Subject Forums");
        assertTrue(subjects instanceof SubjectForumFragment);

        View physics = row(list(subjects.getView()), "Physics");
        // imageView1 in the row is the follow control; clicking it must reach the server.
        physics.findViewById(R.id.imageView1).performClick();
        Forums.SubjectForum forum = server.store.forums.subjectForum(102);
        // Waits until user id 1 is among forum 102's followers in the store.
        waitFor(() -> forum.followers.contains(1L));

        // The same row, clicked as a whole rather than on its follow control, opens that forum's
        // topic list.
        clickRow(list(subjects.getView()), "Physics");
        waitFor(() -> shownFragment(main) instanceof SubjectForumListFragment);
        row(list(shownFragment(main).getView()), "Physics: motion formulas");
    }

    @Test
    public void schoolForumsLeadToTheTopicsOfAForum() throws Exception {
        Activity main = loggedIn(null);
        Fragment schools = openForum(main, "School Forums");
        assertTrue(schools instanceof SchoolForumListFragment);

        clickRow(list(schools.getView()), "University Of Lagos");
        waitFor(() -> shownFragment(main) instanceof SchoolForumCategoryListFragment);
        clickRow(list(shownFragment(main).getView()), "Admissions");
        waitFor(() -> shownFragment(main) instanceof TopicListFragment);
        Fragment topics = shownFragment(main);
        row(list(topics.getView()), "When is the post-UTME screening?");

        // A topic started here goes to this school's forum, under the school's name.
        topics.getView().findViewById(R.id.addButton).performClick();
        waitFor(() -> shownFragment(main) instanceof CreateTopicFragment);
        // The create form's title bar must combine the school name and the category name with a
        // hyphen.
        assertEquals("University of Lagos-Admissions", ((TextView) main.findViewById(R.id.title)).getText().toString());
        post(main, "Hostel fees", "How much are the hostel fees this year?");
        // The new topic, read from index 0 of the store's topic list, must carry the school
        // forum's id rather than a general one.
        assertEquals(201, server.store.forums.topics.get(0).forumId);
    }

    /** Types a topic into CreateTopicFragment and sends it; the new topic opens. */
    private static void post(Activity main, String title, String body) throws Exception {
        ((TextView) main.findViewById(R.id.forumBodytext)).setText(title);
        ((TextView) main.findViewById(R.id.forumBody)).setText(body);
        // Sending goes through the options menu; the wait below treats the topic screen opening as
        // proof that the post went through.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);
    }

    /** A small picture in a file, as the gallery hands it over. */
    private static Intent picture() throws IOException {
        // Writes the fixed base64 bytes to a temp .png and passes its file Uri as the intent data,
        // the shape of a picker result.
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        return new Intent().setData(Uri.fromFile(file));
    }

    @Test
    public void startAGeneralTopicWithAnImage() throws Exception {
        Activity main = loggedIn(null);
        Fragment general = openForum(main, "General Discussion");
        general.getView().findViewById(R.id.addButton).performClick();
        waitFor(() -> shownFragment(main) instanceof CreateTopicFragment);
        // Delivers the picture straight to the form as a successful result with request code 1,
        // skipping the real picker.
        shownFragment(main).onActivityResult(1, Activity.RESULT_OK, picture());
        post(main, "Novel summary?", "Where can I find a summary of the set novel?");

        Forums.Topic topic = server.store.forums.topics.get(0);
        assertEquals("Novel summary?", topic.title);
        // A topic started from General Discussion is stored with forum id 0.
        assertEquals(0, topic.forumId);
        // The uploaded picture must be stored under the key the topic references.
        assertTrue(server.store.forums.files.containsKey(topic.image));
        // The author is subscribed to the new topic, so their id ends up in unmuted.
        waitFor(() -> topic.unmuted.contains(1L));
        // The first entry of the store's updates must point at the new topic's nid.
        assertEquals(topic.nid, (int) server.store.updates.get(0).getNid());
        waitFor(() -> texts(shownFragment(main).getView()).contains("Where can I find a summary of the set novel?"));
    }

    @Test
    public void bannedAndUnverifiedUsersAreStoppedBeforeTheForm() throws Exception {
        // The ban is set before login so the login response carries it.
        server.store.accounts.get(ADA).banned = true;
        Activity main = loggedIn(null);
        // Waits until the app has saved the banned flag as "true" under user_banned, since the add
        // button's check happens at tap time.
        waitFor(() -> "true".equals(((RestClient) main.getApplication()).loadSavedPreferences(main, "user_banned")));
        openForum(main, "General Discussion").getView().findViewById(R.id.addButton).performClick();
        // A dialog with the banned message shows and the list stays in place, so the form never
        // opens.
        assertEquals(main.getString(R.string.user_banned_post), AccountJobsTest.dialogMessage());
        assertTrue(shownFragment(main) instanceof GeneralDiscussionListFragment);

        server.store.accounts.get(ADA).banned = false;
        server.store.accounts.get(ADA).verified = false;
        ((RestClient) main.getApplication()).logout();
        // Clears the recorded dialogs so dialogMessage reads the new dialog rather than the ban
        // dialog.
        ShadowDialog.reset();
        Activity again = loggedIn(null);
        openForum(again, "General Discussion").getView().findViewById(R.id.addButton).performClick();
        assertEquals("Please verify your phone number before you post.", AccountJobsTest.dialogMessage());
        assertTrue(shownFragment(again) instanceof GeneralDiscussionListFragment);
    }

    /** Types a reply into the form under the topic (the header has a field of the same id) and sends it. */
    private static void reply(Fragment topic, String text) {
        // Searching from submit's parent finds the comment field beside it first, not the field of
        // the same id in the header.
        View submit = topic.getView().findViewById(R.id.submit);
        ((TextView) ((View) submit.getParent()).findViewById(R.id.comment)).setText(text);
        submit.performClick();
    }

    /** Clicks the mute item of the topic's menu once the mute status has come. */
    private static void toggleMute(Activity main) throws Exception {
        // The mute item becomes visible only once the topic's mute status has loaded, so clicking
        // earlier would miss it.
        waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.toggleservice).isVisible());
        shadowOf(main).clickMenuItem(R.id.toggleservice);
    }

    @Test
    public void readATopicReplyWithAnImageLikeFlagAndMute() throws Exception {
        // Opens a topic straight from launch extras, as a notification would, with the nid passed
        // as a string.
        Activity main = loggedIn(new Intent().putExtra("fragment", "globalView").putExtra("nid", "5")
                .putExtra("title", "Study group this weekend?"));
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);
        Fragment topic = shownFragment(main);
        ListView replies = list(topic.getView());
        // Waits for the header to show the title before checking replies.
        waitFor(() -> texts(topic.getView()).contains("Study group this weekend?"));
        View first = row(replies, "We can meet at the library at 10.");

        // Attaches a picture before replying so the reply is sent with an image.
        topic.onActivityResult(1, Activity.RESULT_OK, picture());
        reply(topic, "I will bring past questions.");
        row(replies, "I will bring past questions.");
        Forums.Topic kept = server.store.forums.topic(5);
        // The topic already holds one seeded reply at index 0, so the new one is at index 1.
        assertEquals("I will bring past questions.", kept.replies.get(1).body);
        assertTrue(server.store.forums.files.containsKey(kept.replies.get(1).image));

        // totalLike in the header likes the topic; the same id in the first reply row likes that
        // reply.
        topic.getView().findViewById(R.id.totalLike).performClick();
        waitFor(() -> kept.likes.contains(1L));
        first.findViewById(R.id.totalLike).performClick();
        waitFor(() -> kept.replies.get(0).likes.contains(1L));
        // Flagging asks for confirmation, and only the positive button sends it.
        first.findViewById(R.id.flag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> kept.replies.get(0).flags.contains(1L));

        // Muting the topic removes user 1 from unmuted, and the menu item then offers to unmute.
        toggleMute(main);
        waitFor(() -> !kept.unmuted.contains(1L));
        waitFor(() -> main.getString(R.string.unmuteTopiclabel).equals(
                shadowOf(main).getOptionsMenu().findItem(R.id.toggleservice).getTitle().toString()));
    }

    @Test
    public void aNewReplyPushedWhileReadingIsAdded() throws Exception {
        // The same topic opened through a different fragment key, so the reply screen must also
        // work from this entry point.
        Activity main = loggedIn(new Intent().putExtra("fragment", "general_discussion_topic").putExtra("nid", "5")
                .putExtra("title", "Study group this weekend?"));
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);
        ListView replies = list(shownFragment(main).getView());
        row(replies, "We can meet at the library at 10.");

        // A second account, with the names the pushed row must show, is created directly in the
        // store.
        ServerStore.Account other = server.store.register("+2348030000002", "other12");
        other.firstName = "Bola";
        other.lastName = "Ade";
        // The reply exists only on the server; the app learns of it only through the broadcast
        // below.
        Forums.Reply pushed = server.store.forums.addReply(server.store.forums.topic(5), other, "Count me in!", null);
        // Mimics a GCM delivery: NEW_COMMENT with the topic's nid and the new comment's cid must
        // make the open screen fetch and add that reply.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.gardemex.jambite")
                .putExtra("message_type", "gcm").putExtra("title", "NEW_COMMENT").putExtra("nid", "5")
                .putExtra("cid", String.valueOf(pushed.id)));
        View added = row(replies, "Count me in!");
        // The added row must show the author's first and last name joined by a space.
        assertTrue(texts(added).contains("Bola Ade"));
    }

    @Test
    public void eachTopicPushKeyOpensTheTopic() throws Exception {
        Activity main = loggedIn(null);
        String[] keys = {"subject_forum_topic", "normal_topic_view", "course_discussion", "updateView", "discussionView"};
        for (String key : keys) {
            // Capturing the current fragment forces each key to open a new instance, not just
            // leave the previous topic on screen.
            Fragment before = shownFragment(main);
            ((IndexActivity) main).onNewIntent(new Intent().putExtra("fragment", key).putExtra("nid", "3")
                    .putExtra("schoolId", "1").putExtra("course", "7"));
            waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment
                    && shownFragment(main) != before
                    && texts(shownFragment(main).getView()).contains("When is the post-UTME screening?"));
        }

        // A discussionView push brings no title; replying still works.
        reply(shownFragment(main), "Not yet.");
        row(list(shownFragment(main).getView()), "Not yet.");
    }

    @Test
    public void backFromASchoolUpdateShowsTheSchoolsTelephone() throws Exception {
        // A school update push carries the school's name and telephone so going back can rebuild
        // the school page.
        Activity main = loggedIn(new Intent().putExtra("fragment", "updateView").putExtra("nid", "3")
                .putExtra("schoolId", "1").putExtra("schoolName", "University of Lagos")
                .putExtra("schoolTelephone", "08012345678"));
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);
        main.onBackPressed();
        waitFor(() -> shownFragment(main) instanceof SchoolDetailFragment);
        // The phone field on the rebuilt school page must show the telephone from the push extras.
        assertEquals("08012345678", ((TextView) shownFragment(main).getView().findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void likesAndFlagsOnATopicList() throws Exception {
        Activity main = loggedIn(null);
        // Opens a subject forum's topics through the hub and the subject list.
        clickRow(list(openForum(main, "Subject Forums").getView()), "Use Of English");
        waitFor(() -> shownFragment(main) instanceof SubjectForumListFragment);
        View row = row(list(shownFragment(main).getView()), "How do I prepare for Use of English?");
        Forums.Topic topic = server.store.forums.topic(1);

        TextView like = (TextView) row.findViewById(R.id.totalLike);
        like.performClick();
        // Waits for the button to be enabled again as well, so the next click is not dropped while
        // the request is in flight.
        waitFor(() -> topic.likes.contains(1L) && like.isEnabled());
        assertEquals("1", like.getText().toString());
        // The second-to-last entry of the store's updates must record one vote.
        assertEquals(1, server.store.updates.get(server.store.updates.size() - 2).getVoteCount());
        // A second click unlikes: the store's likes empty and the count goes back to 0.
        like.performClick();
        waitFor(() -> topic.likes.isEmpty() && like.isEnabled());
        assertEquals("0", like.getText().toString());

        row.findViewById(R.id.flag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> topic.flags.contains(1L) && row.findViewById(R.id.flag).isEnabled());
        // Clicking flag on an already flagged topic asks to remove the flag, and confirming clears
        // it from the store.
        row.findViewById(R.id.flag).performClick();
        assertEquals("Remove your flag from this post?", AccountJobsTest.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> topic.flags.isEmpty());
    }

    /** Robolectric's TabHost and TabSpec keep tabs aside and find no TabWidget outside a TabActivity: the real ones run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Same for TabSpec: with no shadow methods, its real code runs too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void aPrivateSessionShowsItsNotesTakesRepliesAndMutes() throws Exception {
        Activity main = loggedIn(new Intent().putExtra("fragment", "private_discussion").putExtra("nid", "4")
                .putExtra("title", "Physics revision session"));
        waitFor(() -> shownFragment(main) instanceof PrivateTopicFragment);
        Fragment session = shownFragment(main);
        // The session's notes load into the description field once the server answers.
        waitFor(() -> ((TextView) session.getView().findViewById(R.id.description)).getText().toString()
                .contains("bring your formula sheet"));

        ((TextView) session.getView().findViewById(R.id.comment)).setText("Ready when you are.");
        session.getView().findViewById(R.id.submit).performClick();
        Forums.Topic kept = server.store.forums.topic(4);
        row(list(session.getView()), "Ready when you are.");
        // The session had no replies before, so the sent note is at index 0.
        assertEquals("Ready when you are.", kept.replies.get(0).body);

        toggleMute(main);
        waitFor(() -> !kept.unmuted.contains(1L));
    }

    @Test
    public void textSharedFromAnotherAppIsPostedToAChosenForum() throws Exception {
        Activity main = loggedIn(null);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Past question tips").putExtra(Intent.EXTRA_TEXT, "Start with the 2015 paper.");
        // ShareActivity receives the share and forwards it as a new activity intent with fragment
        // share_content.
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Intent opened = shadowOf(share).getNextStartedActivity();
        assertEquals("share_content", opened.getStringExtra("fragment"));

        ((IndexActivity) main).onNewIntent(opened);
        waitFor(() -> shownFragment(main) instanceof ShareContentForumListFragment);
        clickRow(list(shownFragment(main).getView()), "Use of English");
        waitFor(() -> shownFragment(main) instanceof CreateTopicFragment);
        // The shared subject fills the title field, and the shared text becomes the topic body.
        assertEquals("Past question tips", ((TextView) main.findViewById(R.id.forumBodytext)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_submit);
        waitFor(() -> shownFragment(main) instanceof DiscussionTopicListAndReplyListFragment);

        Forums.Topic topic = server.store.forums.topics.get(0);
        // The topic must land in the forum picked from the list.
        assertEquals(101, topic.forumId);
        assertEquals("Start with the 2015 paper.", topic.body);

        // A share with a subject but no text must still open the forum list.
        Intent subjectOnly = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Tips");
        Activity again = Robolectric.buildActivity(ShareActivity.class, subjectOnly).setup().get();
        ((IndexActivity) main).onNewIntent(shadowOf(again).getNextStartedActivity());
        waitFor(() -> shownFragment(main) instanceof ShareContentForumListFragment);
        ListView forums = list(shownFragment(main).getView());
        row(forums, "Use of English");
        // Lets pending loads finish so a late second fill of the list would be counted.
        settled();
        int listed = 0;
        for (int i = 0; i < forums.getAdapter().getCount(); i++) {
            listed += texts(forums.getAdapter().getView(i, null, forums)).contains("Use of English") ? 1 : 0;
        }
        // The forum must be listed exactly once, so repeated loads must not add duplicate rows.
        assertEquals(1, listed);
    }

    @Test
    public void myDiscussionsOfANewUserSayThereAreNone() throws Exception {
        // A fresh, verified account with no topics, logged in through the login screen helpers
        // rather than loggedIn.
        server.store.register("+2348030000009", "fresh99").verified = true;
        Intent intent = login(openLogin(), "08030000009", "fresh99");
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();

        Fragment mine = openForum(main, "My discussions");
        // The empty view must show the no-discussions text once the empty result arrives.
        waitFor(() -> main.getString(R.string.emptyMyDiscussionList).equals(
                ((TextView) mine.getView().findViewById(R.id.empty)).getText().toString()));
    }
}
