// Part of the stand-in for the app's REST server: the direct-message endpoints (inbox, conversations, sending,
// leaving a group, link previews) and the search of users by name.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.messaging.ContentItem;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.gardemex.jambite.messaging.DirectMessageThreadRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;
import static com.gardemex.jambite.server.ServerStore.number;

final class DirectMessageEndpoints {
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    private DirectMessageEndpoints() {
    }

    static void register(JambiteServer server) {
        ServerStore store = server.store;
        DirectMessageStore dm = store.directMessages;

        // The user's conversations, latest activity first, 20 a page from the item offset.
        server.on("GET", "/discussion/loadDirectMessages", call -> {
            List<DirectMessageRS> inbox = new ArrayList<>();
            for (int i = dm.threads.size() - 1; i >= 0; i--) {
                DirectMessageStore.Thread t = dm.threads.get(i);
                if (t.members.contains(call.user.id) && !t.messages.isEmpty()) {
                    inbox.add(entry(store, t, call.user));
                }
            }
            return ServerStore.page(inbox, number(call.param("offset")), "20");
        });

        server.on("GET", "/discussion/loadDirectMessage", call ->
                thread(store, member(dm, call), call.user, number(call.param("offset"))));
        server.on("GET", "/discussion/loadDirectMessageWithUserInfo", call ->
                thread(store, member(dm, call), call.user, 0));
        server.on("GET", "/discussion/loadDirectMessageItem", call -> {
            DirectMessageStore.Thread t = member(dm, call);
            return dto(DirectMessageThreadRS.class, "type", t.type, "me", (int) call.user.id,
                    "uids", others(t, call.user), "usernames", names(store, others(t, call.user)),
                    "messageResponse", entry(store, t, call.user));
        });

        // The conversation with one user; before the first message there is none and the thread is empty.
        server.on("GET", "/discussion/loadDirectMessageForUser", call -> {
            ServerStore.Account other = store.account(call.longParam("uid"));
            if (other == null || other == call.user) {
                throw new JambiteServer.Failure(404, "No such user");
            }
            DirectMessageStore.Thread t = dm.between(call.user.id, other.id);
            if (t != null) {
                return thread(store, t, call.user, number(call.param("offset")));
            }
            return dto(DirectMessageThreadRS.class, "type", 0, "me", (int) call.user.id, "uid", (int) other.id,
                    "uids", Collections.singletonList(other.id), "usernames", names(store, Collections.singletonList(other.id)),
                    "isFriend", call.user.following.contains(other.id), "blockedDiscussion", call.user.blocked.contains(other.id));
        });

        server.on("POST", "/discussion/sendDirectMessage", call ->
                send(store, member(dm, call), call));

        server.on("POST", "/discussion/sendDirectMessageToUser", call -> {
            ServerStore.Account other = store.account(call.longParam("userId"));
            if (other == null || other == call.user) {
                return dto(SaveTopicReplyRS.class, "success", false, "message", "No such user");
            }
            DirectMessageStore.Thread t = dm.between(call.user.id, other.id);
            if (t == null) {
                t = newThread(dm, 0, call.user, Collections.singletonList(other.id));
            }
            return send(store, t, call);
        });

        // A new group of the user and the listed users ("4,7,9").
        server.on("POST", "/discussion/startGroupMessage", call -> {
            List<Long> ids = new ArrayList<>();
            for (String id : call.param("userIds").split(",")) {
                ServerStore.Account a = store.account(Long.parseLong(id.trim()));
                if (a == null || a == call.user) {
                    return dto(SaveTopicReplyRS.class, "success", false, "message", "No such user");
                }
                ids.add(a.id);
            }
            return send(store, newThread(dm, 1, call.user, ids), call);
        });

        server.on("GET", "/discussion/leaveGroupChat", call -> {
            DirectMessageStore.Thread t = member(dm, call);
            if (t.type == 0) {
                return errors("Only a group can be left");
            }
            t.members.remove(call.user.id);
            return message(true, "You left the group");
        });

        // Previews of the shared links the server knows; others are left out.
        server.on("POST", "/discussion/getSharedContent", call -> {
            List<ContentItem> out = new ArrayList<>();
            for (String url : call.lists("url")) {
                for (ContentItem link : dm.links) {
                    if (link.getUrl().equals(url)) {
                        out.add(link);
                    }
                }
            }
            return out;
        });
    }

    /** The conversation named by the id parameter, which the user must be in. */
    private static DirectMessageStore.Thread member(DirectMessageStore dm, JambiteServer.Call call) throws JambiteServer.Failure {
        String id = call.param("id") != null ? call.param("id") : call.param("nid");
        DirectMessageStore.Thread t = dm.thread(Integer.parseInt(id));
        if (t == null || !t.members.contains(call.user.id)) {
            throw new JambiteServer.Failure(404, "No such conversation");
        }
        return t;
    }

    private static DirectMessageStore.Thread newThread(DirectMessageStore dm, int type, ServerStore.Account author, List<Long> others) {
        DirectMessageStore.Thread t = new DirectMessageStore.Thread();
        t.id = dm.nextThreadId();
        t.type = type;
        t.author = author.id;
        t.members.add(author.id);
        t.members.addAll(others);
        dm.threads.add(t);
        return t;
    }

    /** Adds the user's message; a one-to-one message is refused while either user blocks the other. */
    private static SaveTopicReplyRS send(ServerStore store, DirectMessageStore.Thread t, JambiteServer.Call call) {
        String body = call.param("body") == null ? "" : call.param("body");
        String file = call.param("file");
        if (body.trim().isEmpty() && (file == null || file.isEmpty())) {
            return dto(SaveTopicReplyRS.class, "success", false, "message", "Add a comment or image to send");
        }
        if (t.type == 0) {
            ServerStore.Account other = store.account(others(t, call.user).get(0));
            if (other.blocked.contains(call.user.id) || call.user.blocked.contains(other.id)) {
                return dto(SaveTopicReplyRS.class, "success", false, "message", "You cannot send messages to this user");
            }
        }
        DirectMessageStore dm = store.directMessages;
        DirectMessageStore.Message m = new DirectMessageStore.Message();
        m.id = dm.nextMessageId();
        m.uid = call.user.id;
        m.body = body;
        m.created = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z").format(new Date());
        Matcher urls = URL.matcher(body);
        while (urls.find()) {
            m.urls.add(urls.group());
        }
        if (file != null && !file.isEmpty()) {
            m.image = UUID.randomUUID() + ".jpg";
            dm.files.put(m.image, Base64.getDecoder().decode(file));
        }
        t.messages.add(m);
        dm.threads.remove(t);
        dm.threads.add(t);
        return dto(SaveTopicReplyRS.class, "success", true, "nid", t.id, "me", (int) call.user.id,
                "comment", item(store, m), "messageResponse", entry(store, t, call.user));
    }

    /** A page of the conversation as the user sees it: page 0 holds the latest 10 messages, oldest first. */
    private static DirectMessageThreadRS thread(ServerStore store, DirectMessageStore.Thread t, ServerStore.Account me, int page) {
        List<Long> others = others(t, me);
        int end = Math.max(0, t.messages.size() - 10 * page);
        List<TopicReplyItemRS> comments = new ArrayList<>();
        for (DirectMessageStore.Message m : t.messages.subList(Math.max(0, end - 10), end)) {
            comments.add(item(store, m));
        }
        Long other = t.type == 0 ? others.get(0) : null;
        return dto(DirectMessageThreadRS.class, "comments", comments, "uids", others, "usernames", names(store, others),
                "uid", other == null ? null : other.intValue(), "isFriend", other != null && me.following.contains(other),
                "blockedDiscussion", other != null && me.blocked.contains(other), "isAuthor", t.author == me.id,
                "me", (int) me.id, "messageResponse", t.messages.isEmpty() ? null : entry(store, t, me), "type", t.type);
    }

    /** The conversation as a line of the user's inbox: its latest message and the other users. */
    private static DirectMessageRS entry(ServerStore store, DirectMessageStore.Thread t, ServerStore.Account me) {
        List<Long> others = others(t, me);
        ServerStore.Account other = t.type == 0 ? store.account(others.get(0)) : null;
        return dto(DirectMessageRS.class, "id", t.id, "topicId", t.id, "type", t.type,
                "comment", item(store, t.messages.get(t.messages.size() - 1)),
                "user", other == null ? null : dto(UserContactRS.class, "uid", other.id, "jid", (int) other.id,
                        "firstName", other.firstName, "lastName", other.lastName, "photo", other.photo),
                "uids", others, "usernames", names(store, others),
                "blockedDiscussion", other != null && me.blocked.contains(other.id));
    }

    /** A message of one of the user's conversations, or null. */
    static TopicReplyItemRS comment(ServerStore store, ServerStore.Account me, long id) {
        for (DirectMessageStore.Thread t : store.directMessages.threads) {
            for (DirectMessageStore.Message m : t.messages) {
                if (m.id == id && t.members.contains(me.id)) {
                    return item(store, m);
                }
            }
        }
        return null;
    }

    private static TopicReplyItemRS item(ServerStore store, DirectMessageStore.Message m) {
        ServerStore.Account a = store.account(m.uid);
        return dto(TopicReplyItemRS.class, "id", m.id, "uid", (int) m.uid, "body", m.body, "image", m.image,
                "created", m.created, "urls", m.urls, "name", a.firstName + " " + a.lastName, "picture", a.photo,
                "userVerified", a.verified);
    }

    private static List<Long> others(DirectMessageStore.Thread t, ServerStore.Account me) {
        List<Long> out = new ArrayList<>(t.members);
        out.remove(me.id);
        return out;
    }

    private static List<String> names(ServerStore store, List<Long> ids) {
        List<String> out = new ArrayList<>();
        for (Long id : ids) {
            ServerStore.Account a = store.account(id);
            out.add(a.firstName + " " + a.lastName);
        }
        return out;
    }
}
