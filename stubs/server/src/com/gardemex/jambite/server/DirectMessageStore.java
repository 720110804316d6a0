// Part of the stand-in for the app's REST server: the direct-message conversations, their messages and the link previews.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectMessageStore {
    /** A conversation: type 0 between two users, type 1 a group started by its author. */
    public static class Thread {
        public int id;
        public int type;
        public long author;
        /** The users in the conversation; one who leaves a group is taken out. */
        public List<Long> members = new ArrayList<>();
        /** Oldest first. */
        public List<Message> messages = new ArrayList<>();
    }

    public static class Message {
        public int id;
        public long uid;
        public String body;
        /** The name of an attached image in files, or null. */
        public String image;
        /** "dd-MM-yyyy HH:mm:ss Z", as the app parses it. */
        public String created;
        public List<String> urls = new ArrayList<>();
    }

    /** Newest activity last. */
    public List<Thread> threads = new ArrayList<>();
    /** What a shared link shows, by its url. */
    public List<ContentItem> links = new ArrayList<>();
    /** Images sent in messages, by name. */
    public final transient Map<String, byte[]> files = new HashMap<>();

    public Thread thread(int id) {
        for (Thread t : threads) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** The one-to-one conversation of two users, or null. */
    public Thread between(long a, long b) {
        for (Thread t : threads) {
            if (t.type == 0 && t.members.contains(a) && t.members.contains(b)) {
                return t;
            }
        }
        return null;
    }

    /** A message of any conversation by its id, or null. */
    public Message message(int id) {
        for (Thread t : threads) {
            for (Message m : t.messages) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }

    public int nextThreadId() {
        int id = 0;
        for (Thread t : threads) {
            id = Math.max(id, t.id);
        }
        return id + 1;
    }

    public int nextMessageId() {
        int id = 0;
        for (Thread t : threads) {
            for (Message m : t.messages) {
                id = Math.max(id, m.id);
            }
        }
        return id + 1;
    }
}
