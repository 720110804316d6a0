/*
 * Robolectric tests that drive the direct-messaging screens against the test server from
 * ServerTestBase. Each test checks what the lists draw, what the server's store holds, and what
 * the app keeps in its local database. The helpers log Ada in, open the inbox from the drawer, tap
 * rows by their text and poll with waitFor until the asynchronous loads have landed. postedBy
 * writes straight into the server store, as another user's app would, and the push tests then
 * point broadcasts at those stored message ids.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.DirectMessaging;
import com.gardemex.jambite.gist.DirectMessagingListFragment;
import com.gardemex.jambite.gist.DirectMessagingMessagesFragment;
import com.gardemex.jambite.gist.DirectMessagingSearchFragment;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.server.DirectMessageStore;
import com.gardemex.jambite.server.JambiteServer;
import com.gardemex.jambite.server.ServerStore;
import com.gardemex.jambite.service.GcmJobIntentService;
import com.gardemex.jambite.service.IntentServiceBase;
import com.gardemex.jambite.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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

public class DirectMessageJobsTest extends ServerTestBase {
    private static final String ADA = "+2348030000001";
    private static final String BOLA = "+2348030000002";

    /**
     * Logs in with no extra intent extras.
     */
    private Activity loggedIn(String localPhone, String password) throws Exception {
        return loggedIn(localPhone, password, null);
    }

    /** Ada's inbox from the drawer, once its rows are in. */
    private Activity inbox() throws Exception {
        Activity main = loggedIn("08030000001", "study123");
        // Drawer identifier 14 opens DirectMessagingListFragment, as DrawerJobsTest's table maps
        // it.
        openDrawerItem(main, 14);
        // Rows load asynchronously, so this waits for at least one row as well as the fragment;
        // otherwise callers would read an empty adapter.
        waitFor(() -> shownFragment(main) instanceof DirectMessagingListFragment
                && list(main, R.id.messagingList).getAdapter().getCount() > 0);
        return main;
    }

    /** Opens the inbox row that shows the text, and waits for the conversation's messages. */
    private static DirectMessagingMessagesFragment open(Activity main, String text) throws Exception {
        ListView inbox = list(main, R.id.messagingList);
        // position waits until the row exists, so the click below never lands on a row that has
        // not loaded yet.
        int position = position(inbox, text);
        inbox.performItemClick(null, position, position);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment);
        DirectMessagingMessagesFragment chat = (DirectMessagingMessagesFragment) shownFragment(main);
        // getView() is null until the fragment's view is created, so it is checked before the list
        // is looked up inside it.
        waitFor(() -> chat.getView() != null && rows(list(main, R.id.listViewReply)).size() > 0);
        return chat;
    }

    /**
     * Looks the view up inside whichever fragment is shown now, so callers wait for that fragment
     * and its view first.
     */
    static ListView list(Activity main, int id) {
        return (ListView) shownFragment(main).getView().findViewById(id);
    }

    /** The texts of each row, as the list's adapter draws them (a notice row draws nothing). */
    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row on each call, so the texts
            // reflect the current data.
            View row = adapter.getView(i, null, list);
            // A row with no view still adds an empty list, so the indexes of the result match the
            // adapter positions.
            out.add(row == null ? new ArrayList<>() : texts(row));
        }
        return out;
    }

    /** Waits for a row that shows the text and gives its texts. */
    static List<String> row(ListView list, String text) throws Exception {
        // The lambda cannot assign a local variable, so the matching row is handed out through
        // this list; only the first match is recorded.
        List<List<String>> found = new ArrayList<>();
        waitFor(() -> {
            for (List<String> r : rows(list)) {
                if (r.contains(text)) {
                    found.add(r);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Waits for a row that shows the text and gives its position. */
    static int position(ListView list, String text) throws Exception {
        // One-element array as a holder the lambda can write to; it keeps -1 only if no row was
        // ever matched.
        int[] found = {-1};
        waitFor(() -> {
            List<List<String>> rows = rows(list);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).contains(text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Fills the comment box, then taps submit; later tests pass empty or blank text to check the
     * refusal path.
     */
    private static void send(Activity main, String text) {
        ((TextView) main.findViewById(R.id.comment)).setText(text);
        main.findViewById(R.id.submit).performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the conversations kept in the app's local database for the current login, independent
     * of the server.
     */
    private static List<DirectMessageRS> kept() {
        RestClient app = (RestClient) RuntimeEnvironment.getApplication();
        return DirectMessaging.list(app.getDbHelper(), Utils.loadCredentials(app));
    }

    private ServerStore.Account account(String phone) {
        return server.store.accounts.get(phone);
    }

    private DirectMessageStore.Thread thread(int id) {
        return server.store.directMessages.thread(id);
    }

    private static List<String> bodies(DirectMessageStore.Thread t) {
        List<String> out = new ArrayList<>();
        for (DirectMessageStore.Message m : t.messages) {
            out.add(m.body);
        }
        return out;
    }

    /** What another user's app sends, kept by the server as their message. */
    private DirectMessageStore.Message postedBy(String phone, int threadId, String body) {
        // The id comes from the store's own counter, so a push can name this message through its
        // cid extra.
        DirectMessageStore.Message m = new DirectMessageStore.Message();
        m.id = server.store.directMessages.nextMessageId();
        m.uid = account(phone).id;
        m.body = body;
        // A fixed timestamp string, so the message sorts the same way on each run.
        m.created = "17-12-2026 08:00:00 +0000";
        thread(threadId).messages.add(m);
        return m;
    }

    @Test
    public void theInboxListsMyConversationsKeepsThemAndShowsThemOffline() throws Exception {
        Activity main = inbox();
        ListView inbox = list(main, R.id.messagingList);
        assertEquals(Arrays.asList("Bola  Ade", "Dec 15, 2026", "This helped me: https://jambite.example/tips/physics"),
                rows(inbox).get(0));
        assertEquals(Arrays.asList("Bola Ade,Tunde Bello", "Dec 14, 2026", "Thanks Bola. Who has the 2019 paper?"),
                rows(inbox).get(1));
        // Both seeded conversations are stored locally as well as shown.
        assertEquals(2, kept().size());

        // With the server stopped, leaving for drawer item 13 and coming back to 14 makes the list
        // load again; its two rows must then come from the local store.
        server.stop();
        openDrawerItem(main, 13);
        openDrawerItem(main, 14);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingListFragment
                && list(main, R.id.messagingList).getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bola  Ade", "Dec 15, 2026", "This helped me: https://jambite.example/tips/physics"),
                rows(list(main, R.id.messagingList)).get(0));
        // Restarts the server on its standard port.
        server.start(JambiteServer.PORT);
    }

    @Test
    public void theInboxPagesByTwentyAndRefreshBringsTheLatestMessages() throws Exception {
        // Inserts 25 extra threads at the front of the store's list, each started by user 2 with
        // user 1 as a member and holding one message; with the two seeded conversations that makes
        // 27.
        for (int i = 0; i < 25; i++) {
            DirectMessageStore.Thread t = new DirectMessageStore.Thread();
            t.id = 100 + i;
            t.author = 2;
            t.members.addAll(Arrays.asList(2L, 1L));
            server.store.directMessages.threads.add(0, t);
            postedBy(BOLA, t.id, "Old note " + i);
        }
        Activity main = inbox();
        waitFor(() -> list(main, R.id.messagingList).getAdapter().getCount() == 27);
        assertEquals(27, kept().size());

        // A new message in thread 2, then a refresh: the count stays at 27, so the refresh updates
        // the existing conversation rather than adding a duplicate, and that conversation now
        // comes first.
        postedBy(BOLA, 2, "Did you get the tips?");
        shadowOf(main).clickMenuItem(R.id.action_menu_refresh);
        row(list(main, R.id.messagingList), "Did you get the tips?");
        assertEquals(27, kept().size());
        assertEquals("Did you get the tips?", kept().get(0).getComment().getBody());
    }

    @Test
    public void aConversationShowsItsMessagesAndLinkAndSendsTextAndAnImage() throws Exception {
        Activity main = inbox();
        DirectMessagingMessagesFragment chat = open(main, "Bola  Ade");
        ListView thread = list(main, R.id.listViewReply);
        row(thread, "Yes! Physics is my worry.");
        // The shared-link row shows its title, its URL and its description.
        List<String> shared = row(thread, "Ten physics tips for UTME");
        assertTrue(shared.contains("https://jambite.example/tips/physics"));
        assertTrue(shared.contains("Short notes on motion, waves and electricity."));

        // Bola's reply is pushed while the chat is open: the chat fetches it as a comment.
        DirectMessageStore.Message pushed = postedBy(BOLA, 2, "Page 3 is the best.");
        // Mimics a push: nid names the thread and cid the pushed message, so the open chat fetches
        // exactly that message.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.gardemex.jambite")
                .putExtra("title", "NEW_DIRECT_MESSAGE").putExtra("nid", "2").putExtra("cid", String.valueOf(pushed.id)));
        row(thread, "Page 3 is the best.");

        send(main, "Thanks, reading it now.");
        row(thread, "Thanks, reading it now.");
        // Thread 2 starts with 3 messages; the pushed one makes 4, so the sent text is the fifth,
        // at index 4.
        assertEquals("Thanks, reading it now.", bodies(thread(2)).get(4));
        assertEquals("Thanks, reading it now.", kept().get(0).getComment().getBody());

        // Writes a real 40 by 40 JPEG into the cache directory, so the picker result below points
        // at a readable file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the image as if the picker returned it for request code 1.
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Empty text is accepted here because an image is attached.
        send(main, "");
        // Five messages from above plus the image message make six, on the server and in the list.
        waitFor(() -> thread(2).messages.size() == 6 && thread.getAdapter().getCount() == 6);
        String image = thread(2).messages.get(5).image;
        // The message's image field keys the server's files map, and non-empty bytes show the
        // upload arrived.
        assertTrue(server.store.directMessages.files.get(image).length > 0);
    }

    @Test
    public void followBlockAndUnblockTheOtherUserFromTheConversation() throws Exception {
        Activity main = inbox();
        open(main, "Bola  Ade");
        shadowOf(main).clickMenuItem(R.id.follow);
        // Waits for the progress dialog to close before reading the server's follow list.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(account(ADA).following.contains(2L));

        shadowOf(main).clickMenuItem(R.id.blockMenu);
        confirm();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(2L), account(ADA).blocked);
        // Sending while the other user is blocked brings up a confirm dialog; confirming unblocks,
        // but the text is not sent (still 3), so a second send is needed to reach 4.
        send(main, "Are you there?");
        confirm();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(account(ADA).blocked.isEmpty());
        assertEquals(3, thread(2).messages.size());
        send(main, "Are you there?");
        waitFor(() -> thread(2).messages.size() == 4);
    }

    @Test
    public void aMessageToAUserWhoBlockedMeIsRefusedAndAnEmptyOneIsNotSent() throws Exception {
        // Bola's account blocks user 1 on the server, so the server refuses Ada's message.
        account(BOLA).blocked.add(1L);
        Activity main = inbox();
        open(main, "Bola  Ade");
        ListView thread = list(main, R.id.listViewReply);
        int shown = thread.getAdapter().getCount();
        send(main, "Hello?");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialogMessage().contains("You cannot send messages to this user"));
        // The refused message adds no row to the chat.
        assertEquals(shown, thread.getAdapter().getCount());
        assertEquals(3, thread(2).messages.size());

        ShadowDialog.getLatestDialog().dismiss();
        // Blank text with no image is refused on the device, so the dialog is checked at once,
        // with no wait.
        send(main, " ");
        assertTrue(dialogMessage().contains("Add a comment or image to send"));
        assertEquals(shown, thread.getAdapter().getCount());
    }

    @Test
    public void leaveAGroupChat() throws Exception {
        Activity main = inbox();
        open(main, "Bola Ade,Tunde Bello");
        row(list(main, R.id.listViewReply), "Thanks Bola. Who has the 2019 paper?");
        settled(); // the conversation's loads, which store the thread again, have landed
        shadowOf(main).clickMenuItem(R.id.leaveChatGroup);
        // Leaving removes user 1 from the thread, drops the conversation from the local store (2
        // to 1) and shows the left-group notice.
        waitFor(() -> !thread(1).members.contains(1L) && kept().size() == 1
                && main.findViewById(R.id.leftChatgroupMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.sendLayout).getVisibility());
        assertEquals(Arrays.asList(2L, 3L), thread(1).members);
    }

    /** Types in the search and picks the user's row. */
    private static void pick(Activity main, String keyword, String name) throws Exception {
        ((TextView) main.findViewById(R.id.search)).setText(keyword);
        ListView users = list(main, R.id.list);
        int position = position(users, name);
        users.performItemClick(null, position, position);
    }

    /** The New message action of the recipients' action mode. */
    private static void newMessage(Activity main) throws Exception {
        // Walks the delegate's class hierarchy for the first field of type ActionMode and fires
        // the New message item on its menu; if no such field exists, it returns without doing
        // anything.
        Object delegate = ((AppCompatActivity) main).getDelegate();
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == ActionMode.class) {
                    f.setAccessible(true);
                    ((ActionMode) f.get(delegate)).getMenu().performIdentifierAction(R.id.action_newMessage, 0);
                    return;
                }
            }
        }
    }

    @Test
    public void findPeopleAndStartAChatThenAGroup() throws Exception {
        Activity main = inbox();
        main.findViewById(R.id.sendMessageButton).performClick();
        waitFor(() -> shownFragment(main) instanceof DirectMessagingSearchFragment);
        // Each pick types a keyword and then taps the matching user, who is added to the
        // recipients grid.
        pick(main, "tun", "Tunde Bello");
        assertEquals(Arrays.asList("Tunde Bello"), texts(main.findViewById(R.id.gridview)));
        newMessage(main);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment);
        send(main, "Hello Tunde");
        row(list(main, R.id.listViewReply), "Hello Tunde");
        // The one-to-one thread between users 1 and 3 holds only the sent text; type 0 is expected
        // for it here.
        DirectMessageStore.Thread chat = server.store.directMessages.between(1, 3);
        assertEquals(Arrays.asList("Hello Tunde"), bodies(chat));
        assertEquals(0, chat.type);

        openDrawerItem(main, 14);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingListFragment);
        row(list(main, R.id.messagingList), "Hello Tunde");
        main.findViewById(R.id.sendMessageButton).performClick();
        waitFor(() -> shownFragment(main) instanceof DirectMessagingSearchFragment);
        pick(main, "bol", "Bola Ade");
        pick(main, "bel", "Tunde Bello");
        assertEquals(Arrays.asList("Bola Ade", "Tunde Bello"), texts(main.findViewById(R.id.gridview)));
        newMessage(main);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment);
        send(main, "Hi both, shall we study together?");
        row(list(main, R.id.listViewReply), "Hi both, shall we study together?");
        // The new group is taken as the last thread in the store's list; type 1 and all three
        // members are expected.
        DirectMessageStore.Thread group = server.store.directMessages.threads.get(server.store.directMessages.threads.size() - 1);
        assertEquals(1, group.type);
        assertEquals(Arrays.asList(1L, 2L, 3L), group.members);
        assertEquals(Arrays.asList("Hi both, shall we study together?"), bodies(group));
    }

    /** Opens the drawer and gives the badge of its Messages item. */
    private static String badge(IndexActivity index) {
        // Closing and then reopening without animation makes the drawer draw its items again, so
        // the badge reflects the current count.
        index.drawer.getDrawerLayout().closeDrawer(index.drawer.getSlider(), false);
        index.drawer.getDrawerLayout().openDrawer(index.drawer.getSlider(), false);
        CharSequence text = index.messagesDrawerItem.getBadge() == null ? null : index.messagesDrawerItem.getBadge().getText();
        return text == null ? null : text.toString();
    }

    @Test
    public void aPushedMessageIsKeptCountedOnTheDrawerAndOpensItsConversation() throws Exception {
        // A new process: no conversation is on screen and the push handler has kept no service yet.
        FragmentContainerActivity.currentFragment = null;
        // Clears IntentServiceBase's static service and application fields, together with
        // currentFragment, so no state kept by an earlier test reaches the push path.
        for (String name : new String[]{"service", "application"}) {
            Field f = IntentServiceBase.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Activity main = loggedIn("08030000001", "study123");
        waitFor(() -> shownFragment(main) instanceof HomeLandingFragment);
        DirectMessageStore.Message m = postedBy(BOLA, 2, "Did you get the tips?");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.gardemex.jambite")
                .putExtra("title", "NEW_DIRECT_MESSAGE").putExtra("nid", "2").putExtra("cid", String.valueOf(m.id))
                .putExtra("message", "Did you get the tips?").putExtra("topic", "Bola Ade").putExtra("user", "Bola Ade")
                .putExtra("userId", "2").putExtra("userPhoto", "").putExtra("notificationType", "DIRECT_MESSAGE");
        main.sendBroadcast(push);
        // The receiver enqueued the push for GcmJobIntentService; run it as the job scheduler would.
        IntentServiceBase.handleIntent(push, Robolectric.setupService(GcmJobIntentService.class));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Did you get the tips?", kept().get(0).getComment().getBody());

        IndexActivity index = (IndexActivity) main;
        // One unread pushed message shows as badge 1; after the conversation is opened, the badge
        // is gone.
        assertEquals("1", badge(index));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Hands the notification's saved intent to onNewIntent, as a tap on the notification
        // would.
        index.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment && shownFragment(main).getView() != null);
        row(list(main, R.id.listViewReply), "Did you get the tips?");
        assertNull(badge(index));
    }

    @Test
    public void aChatOpenedFromAProfilePagesBackAndBlocksThatUser() throws Exception {
        // Ten more messages make 13 in thread 2, so the chat opened from the profile first shows
        // the newest ones, ending at Note 10.
        for (int i = 1; i <= 10; i++) {
            postedBy(BOLA, 2, "Note " + i);
        }
        Intent intent = login(openLogin(), "08030000001", "study123")
                .putExtra("fragment", "profile").putExtra("id", "2").putExtra("userName", "Bola Ade");
        Activity main = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        waitFor(() -> shownFragment(main) instanceof ProfileFragment
                && main.findViewById(R.id.fields).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.messageButton).performClick();
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment && shownFragment(main).getView() != null);
        row(list(main, R.id.listViewReply), "Note 10");
        // Scrolled to the top, the chat brings its older messages.
        ((DirectMessagingMessagesFragment) shownFragment(main)).onScroll(list(main, R.id.listViewReply), 0, 1, 11);
        row(list(main, R.id.listViewReply), "Yes! Physics is my worry.");

        shadowOf(main).clickMenuItem(R.id.blockMenu);
        confirm();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(2L), account(ADA).blocked);
    }
}
