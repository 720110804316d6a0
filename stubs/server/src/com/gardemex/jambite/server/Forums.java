// Part of the stand-in for the app's REST server: the forums' state (subject and school forums, topics with their
// replies, likes, flags and mutes, private sessions), loaded from forums.json.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.gardemex.jambite.server.ServerStore.dto;

public class Forums {
    private static final Gson GSON = new Gson();

    /** A subject's forum; followers are user ids. */
    public static class SubjectForum {
        public long id;
        public long forumid;
        public String subjectName;
        public List<Long> followers = new ArrayList<>();
    }

    /** A forum of a school (the school itself is the directory's; its id and name are kept here). */
    public static class SchoolForum {
        public int id;
        public long schoolId;
        public String schoolName;
        public String name;
        public String description;
    }

    public static class Reply {
        public int id;
        public long uid;
        public String name;
        public String picture;
        public String body;
        public String image;
        public String created;
        public List<Long> likes = new ArrayList<>();
        public List<Long> flags = new ArrayList<>();
    }

    /** A topic; forumId 0 is the general discussions. A private session is listed nowhere and has a start time. */
    public static class Topic {
        public int nid;
        public long forumId;
        public boolean privateSession;
        public String startTime;
        public String title;
        public String body;
        public String image;
        public long uid;
        public String name;
        public String picture;
        public String created;
        /** A school update's or a course discussion's tag: such a topic is in no forum and is listed on its page only. */
        public String forumName;
        public List<Long> likes = new ArrayList<>();
        public List<Long> flags = new ArrayList<>();
        /** Users who get its reply pushes; everybody else has it muted. */
        public List<Long> unmuted = new ArrayList<>();
        public List<Reply> replies = new ArrayList<>();
    }

    public List<SubjectForum> subjectForums = new ArrayList<>();
    public List<SchoolForum> schoolForums = new ArrayList<>();
    /** Forum topics newest first, then the school updates and course discussions (one id space). */
    public List<Topic> topics = new ArrayList<>();
    /** Uploaded images by name, as /school/getFile serves them. */
    public transient Map<String, byte[]> files = new HashMap<>();

    public Topic topic(long nid) throws JambiteServer.Failure {
        for (Topic t : topics) {
            if (t.nid == nid) {
                return t;
            }
        }
        throw new JambiteServer.Failure(404, "This topic no longer exists");
    }

    public Reply reply(long id) throws JambiteServer.Failure {
        for (Topic t : topics) {
            for (Reply r : t.replies) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        throw new JambiteServer.Failure(404, "This comment no longer exists");
    }

    public SubjectForum subjectForum(long forumid) throws JambiteServer.Failure {
        for (SubjectForum f : subjectForums) {
            if (f.forumid == forumid) {
                return f;
            }
        }
        throw new JambiteServer.Failure(404, "No such forum");
    }

    /** The name a topic in this forum is tagged with. */
    public String forumName(long forumId) {
        if (forumId == 0) {
            return "General Discussion";
        }
        for (SubjectForum f : subjectForums) {
            if (f.forumid == forumId) {
                return f.subjectName;
            }
        }
        for (SchoolForum f : schoolForums) {
            if (f.id == forumId) {
                return f.schoolName + " - " + f.name;
            }
        }
        return null;
    }

    /**
     * Keeps each school update and course discussion as a topic too, so that they are read, replied to, liked and
     * flagged by id as forum topics are; an id used twice stops the server.
     */
    public void adopt(ServerStore store) {
        for (List<UpdatesItemRS> page : pages(store)) {
            for (UpdatesItemRS u : page) {
                Topic t = GSON.fromJson(GSON.toJson(u), Topic.class);
                if (topics.stream().anyMatch(o -> o.nid == t.nid)) {
                    throw new IllegalStateException("Topic id " + t.nid + " is used twice");
                }
                topics.add(t);
            }
        }
    }

    /** Each school's updates and each course's discussions. */
    private static List<List<UpdatesItemRS>> pages(ServerStore store) {
        List<List<UpdatesItemRS>> out = new ArrayList<>(store.schools.updates.values());
        for (CourseData.Course c : store.courses.courses) {
            out.add(c.discussions);
        }
        return out;
    }

    /**
     * Starts a topic by the user, newest first, unmuted for nobody, and puts it at the top of the feed: the home
     * feed, or a course's discussions (then forumName is the course's title).
     */
    public Topic add(List<UpdatesItemRS> feed, ServerStore.Account by, long forumId, String forumName, String title,
                     String body, String file) {
        Topic t = new Topic();
        for (Topic o : topics) {
            t.nid = Math.max(t.nid, o.nid);
        }
        t.nid++;
        t.forumId = forumId;
        t.forumName = forumName;
        t.title = title;
        t.body = body;
        t.image = save(file);
        t.uid = by.id;
        t.name = by.firstName + " " + by.lastName;
        t.picture = by.photo;
        t.created = now();
        topics.add(0, t);
        feed.add(0, feedItem(t));
        return t;
    }

    public Reply addReply(Topic t, ServerStore.Account by, String body, String file) {
        Reply r = new Reply();
        for (Topic o : topics) {
            for (Reply p : o.replies) {
                r.id = Math.max(r.id, p.id);
            }
        }
        r.id++;
        r.uid = by.id;
        r.name = by.firstName + " " + by.lastName;
        r.picture = by.photo;
        r.body = body == null ? "" : body;
        r.image = save(file);
        r.created = now();
        t.replies.add(r);
        return r;
    }

    /**
     * Replaces the copies of the topic in the home feed, the school updates and the course discussions, so that they
     * show the topic's likes and replies.
     */
    public void syncFeed(ServerStore store, Topic t) {
        List<List<UpdatesItemRS>> feeds = pages(store);
        feeds.add(store.updates);
        for (List<UpdatesItemRS> feed : feeds) {
            for (int i = 0; i < feed.size(); i++) {
                Integer nid = feed.get(i).getNid();
                if (nid != null && nid == t.nid) {
                    feed.set(i, feedItem(t));
                }
            }
        }
    }

    /** Copies of feed items as the user sees them: a topic's says whether the user likes it. */
    public List<UpdatesItemRS> feed(List<UpdatesItemRS> items, ServerStore.Account me) {
        List<UpdatesItemRS> out = new ArrayList<>();
        for (UpdatesItemRS u : items) {
            UpdatesItemRS copy = GSON.fromJson(GSON.toJson(u), UpdatesItemRS.class);
            for (Topic t : topics) {
                if (u.getNid() != null && u.getNid() == t.nid) {
                    copy.setVoteStatus(t.likes.contains(me.id) ? 1 : 0);
                }
            }
            out.add(copy);
        }
        return out;
    }

    private String forumName(Topic t) {
        return t.forumName != null ? t.forumName : forumName(t.forumId);
    }

    private UpdatesItemRS feedItem(Topic t) {
        return dto(UpdatesItemRS.class, "nid", t.nid, "id", t.nid, "title", t.title, "forumName", forumName(t),
                "body", t.body, "image", t.image, "name", t.name, "uid", t.uid, "picture", t.picture,
                "created", t.created, "comment", t.replies.size(), "voteCount", t.likes.size());
    }

    /** The topic as the user sees it. */
    public ForumTopicItemRS item(Topic t, ServerStore store, ServerStore.Account me) {
        return dto(ForumTopicItemRS.class, "nid", t.nid, "id", t.nid, "title", t.title, "forumName", forumName(t),
                "body", t.body, "image", t.image, "name", t.name, "uid", t.uid, "picture", t.picture,
                "created", t.created, "comment", t.replies.size(), "voteCount", t.likes.size(),
                "voteStatus", t.likes.contains(me.id) ? 1 : 0, "flagStatus", t.flags.contains(me.id) ? 1 : 0,
                "userVerified", verified(store, t.uid));
    }

    public TopicReplyItemRS item(Reply r, ServerStore store, ServerStore.Account me) {
        return dto(TopicReplyItemRS.class, "id", r.id, "body", r.body, "image", r.image, "name", r.name, "uid", r.uid,
                "picture", r.picture, "created", r.created, "voteCount", r.likes.size(),
                "voteStatus", r.likes.contains(me.id) ? 1 : 0, "flagStatus", r.flags.contains(me.id) ? 1 : 0,
                "userVerified", verified(store, r.uid));
    }

    private static boolean verified(ServerStore store, long uid) {
        ServerStore.Account a = store.account(uid);
        return a != null && a.verified;
    }

    /** Keeps a Base64 image and gives its name, or null when there is none. */
    private String save(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        String name = UUID.randomUUID() + ".jpg";
        files.put(name, Base64.getMimeDecoder().decode(base64));
        return name;
    }

    private static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z").format(new Date());
    }
}
