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

    private Activity loggedIn(String localPhone, String password) throws Exception {
        return Robolectric.buildActivity(FragmentContainerActivity.class, login(openLogin(), localPhone, password)).setup().get();
    }

    /** Ada's inbox from the drawer, once its rows are in. */
    private Activity inbox() throws Exception {
        Activity main = loggedIn("08030000001", "study123");
        openDrawerItem(main, 14);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingListFragment
                && list(main, R.id.messagingList).getAdapter().getCount() > 0);
        return main;
    }

    /** Opens the inbox row that shows the text, and waits for the conversation's messages. */
    private static DirectMessagingMessagesFragment open(Activity main, String text) throws Exception {
        ListView inbox = list(main, R.id.messagingList);
        int position = rows(inbox).indexOf(row(inbox, text));
        inbox.performItemClick(null, position, position);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingMessagesFragment);
        DirectMessagingMessagesFragment chat = (DirectMessagingMessagesFragment) shownFragment(main);
        waitFor(() -> chat.getView() != null && rows(list(main, R.id.listViewReply)).size() > 0);
        return chat;
    }

    static ListView list(Activity main, int id) {
        return (ListView) shownFragment(main).getView().findViewById(id);
    }

    /** The texts of each row, as the list's adapter draws them (a notice row draws nothing). */
    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            out.add(row == null ? new ArrayList<>() : texts(row));
        }
        return out;
    }

    /** Waits for a row that shows the text and gives its texts. */
    static List<String> row(ListView list, String text) throws Exception {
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

    private static void send(Activity main, String text) {
        ((TextView) main.findViewById(R.id.comment)).setText(text);
        main.findViewById(R.id.submit).performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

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
        DirectMessageStore.Message m = new DirectMessageStore.Message();
        m.id = server.store.directMessages.nextMessageId();
        m.uid = account(phone).id;
        m.body = body;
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
        assertEquals(Arrays.asList("Bola Ade,Chidi Eze", "Dec 14, 2026", "Thanks Bola. Who has the 2019 paper?"),
                rows(inbox).get(1));
        assertEquals(2, kept().size());

        server.stop();
        openDrawerItem(main, 13);
        openDrawerItem(main, 14);
        waitFor(() -> shownFragment(main) instanceof DirectMessagingListFragment
                && list(main, R.id.messagingList).getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bola  Ade", "Dec 15, 2026", "This helped me: https://jambite.example/tips/physics"),
                rows(list(main, R.id.messagingList)).get(0));
        server.start(JambiteServer.PORT);
    }
}
