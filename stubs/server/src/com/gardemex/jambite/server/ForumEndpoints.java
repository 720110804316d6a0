// Part of the stand-in for the app's REST server: the forum endpoints (subject, school and general forums, topics,
// replies, likes, flags, mutes, private sessions).
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.FlagRS;
import com.gardemex.jambite.messaging.LikeRS;
import com.gardemex.jambite.messaging.SubjectForumRS;
import com.gardemex.jambite.messaging.UserForumRS;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicRS;
import com.gardemex.jambite.messaging.gist.SaveTopicRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.SchoolForumItemRS;
import com.gardemex.jambite.messaging.gist.SchoolForumRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.messaging.gist.TopicRepliesRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.message;
import static com.gardemex.jambite.server.ServerStore.number;
import static com.gardemex.jambite.server.ServerStore.page;

final class ForumEndpoints {
    private ForumEndpoints() {
    }

    /** What a forum list pages through: the app sends the page number as offset. */
    private interface Filter {
        boolean keep(Forums.Topic t);
    }

    static void register(JambiteServer server) {
        ServerStore store = server.store;
        Forums forums = store.forums;

        server.on("GET", "/subject/forums", call -> {
            List<SubjectForumRS> out = new ArrayList<>();
            for (Forums.SubjectForum f : forums.subjectForums) {
                out.add(dto(SubjectForumRS.class, "id", f.id, "forumid", f.forumid, "subjectName", f.subjectName,
                        "followed", f.followers.contains(call.user.id)));
            }
            return out;
        });
        server.on("GET", "/discussion/follow", call -> {
            Forums.SubjectForum f = forums.subjectForum(call.longParam("id"));
            if (!f.followers.contains(call.user.id)) {
                f.followers.add(call.user.id);
            }
            return message(true, "You now follow " + f.subjectName);
        });
        server.on("GET", "/discussion/unfollow", call -> {
            Forums.SubjectForum f = forums.subjectForum(call.longParam("id"));
            f.followers.remove(call.user.id);
            return message(true, "You no longer follow " + f.subjectName);
        });

        // Schools that have forums, 20 at a time from the item offset; following is the favourite schools.
        server.on("GET", "/discussion/getSchoolForums", call -> {
            Map<Long, String> schools = new LinkedHashMap<>();
            for (Forums.SchoolForum f : forums.schoolForums) {
                schools.put(f.schoolId, f.schoolName);
            }
            List<SchoolForumItemRS> out = new ArrayList<>();
            for (Map.Entry<Long, String> s : schools.entrySet()) {
                out.add(dto(SchoolForumItemRS.class, "id", s.getKey(), "name", s.getValue(),
                        "isFollowing", follows(call.user, s.getKey())));
            }
            return dto(SchoolForumRS.class, "success", true, "forums", page(out, number(call.param("offset")), "20"));
        });
        server.on("GET", "/school/getForums", call -> {
            List<ForumItemRS> out = new ArrayList<>();
            for (Forums.SchoolForum f : forums.schoolForums) {
                if (f.schoolId == call.longParam("id")) {
                    out.add(dto(ForumItemRS.class, "id", f.id, "name", f.name, "description", f.description));
                }
            }
            return dto(ForumRS.class, "success", true, "forums", out);
        });
        // Where the user may post shared content: the subject forums and the forums of the schools the user follows.
        server.on("GET", "/discussion/myForums", call -> {
            List<UserForumRS> out = new ArrayList<>();
            for (Forums.SubjectForum f : forums.subjectForums) {
                if (f.followers.contains(call.user.id)) {
                    out.add(dto(UserForumRS.class, "forumId", f.forumid, "title", f.subjectName,
                            "description", "Subject forum"));
                }
            }
            for (Forums.SchoolForum f : forums.schoolForums) {
                if (follows(call.user, f.schoolId)) {
                    out.add(dto(UserForumRS.class, "forumId", f.id, "title", f.schoolName + " - " + f.name,
                            "description", f.description));
                }
            }
            return out;
        });

        server.on("GET", "/school/getTopics", call -> topics(store, call, t -> t.forumId == call.longParam("id")));
        server.on("GET", "/discussion/getGeneralDiscussusions", call -> topics(store, call, t -> t.forumId == 0));
        // The topics the user started or replied to.
        server.on("GET", "/discussion/myDiscussions", call -> topics(store, call, t -> t.uid == call.user.id
                || t.replies.stream().anyMatch(r -> r.uid == call.user.id)));

        server.on("POST", "/school/saveTopic", call -> saveTopic(store, call, call.longParam("id")));
        server.on("POST", "/discussion/saveGeneralTopic", call -> saveTopic(store, call, 0));

        // A topic, or a private session (the same content under another DTO when asked with a time).
        server.on("GET", "/discussion/getContent", call -> dto(TopicItemWrapperRS.class, "success", true,
                "node", forums.item(forums.topic(call.longParam("id")), store, call.user)));
        server.on("GET", "/discussion/getTopicReplies", call -> {
            List<TopicReplyItemRS> out = new ArrayList<>();
            for (Forums.Reply r : forums.topic(call.longParam("id")).replies) {
                out.add(forums.item(r, store, call.user));
            }
            int max = number(call.param("max"));
            return dto(TopicRepliesRS.class, "success", true,
                    "replies", page(out, number(call.param("offset")) * max, call.param("max")));
        });
        // Direct messages are comments too (their ids start above the forums'): an open chat fetches a pushed one here.
        server.on("GET", "/school/getTopicReply.json", call -> {
            TopicReplyItemRS message = DirectMessageEndpoints.comment(store, call.user, call.longParam("id"));
            return dto(TopicReplyRS.class, "success", true,
                    "comment", message != null ? message : forums.item(forums.reply(call.longParam("id")), store, call.user));
        });
        server.on("POST", "/discussion/saveTopicReply", call -> {
            String refused = refusal(call.user);
            if (refused != null) {
                return dto(SaveTopicReplyRS.class, "success", false, "message", refused);
            }
            Forums.Topic t = forums.topic(call.longParam("nid"));
            Forums.Reply r = forums.addReply(t, call.user, call.param("body"), call.param("file"));
            forums.syncFeed(store, t);
            return dto(SaveTopicReplyRS.class, "success", true, "nid", t.nid, "me", (int) call.user.id,
                    "comment", forums.item(r, store, call.user));
        });

        server.on("GET", "/discussion/likeTopic", call -> {
            Forums.Topic t = forums.topic(call.longParam("id"));
            LikeRS out = like(t.likes, call.user.id, true);
            forums.syncFeed(store, t);
            return out;
        });
        server.on("GET", "/discussion/dislikeTopic", call -> {
            Forums.Topic t = forums.topic(call.longParam("id"));
            LikeRS out = like(t.likes, call.user.id, false);
            forums.syncFeed(store, t);
            return out;
        });
        server.on("GET", "/discussion/likeComment", call -> like(forums.reply(call.longParam("id")).likes,
                call.user.id, true));
        server.on("GET", "/discussion/dislikeComment", call -> like(forums.reply(call.longParam("id")).likes,
                call.user.id, false));
        server.on("GET", "/discussion/flagNode", call -> flag(forums.topic(call.longParam("id")).flags,
                call.user.id, true));
        server.on("GET", "/discussion/unflagNode", call -> flag(forums.topic(call.longParam("id")).flags,
                call.user.id, false));
        server.on("GET", "/discussion/flagComment", call -> flag(forums.reply(call.longParam("id")).flags,
                call.user.id, true));
        server.on("GET", "/discussion/unflagComment", call -> flag(forums.reply(call.longParam("id")).flags,
                call.user.id, false));

        // success tells whether the user has the topic muted.
        server.on("GET", "/discussion/mutestatus", call -> message(
                !forums.topic(call.longParam("id")).unmuted.contains(call.user.id), "Mute status"));
        server.on("GET", "/discussion/mute", call -> {
            forums.topic(call.longParam("id")).unmuted.remove(call.user.id);
            return message(true, "Muted");
        });
        server.on("GET", "/discussion/unmute", call -> {
            List<Long> unmuted = forums.topic(call.longParam("id")).unmuted;
            if (!unmuted.contains(call.user.id)) {
                unmuted.add(call.user.id);
            }
            return message(true, "Unmuted");
        });

        // Images of topics and replies (the app's image loader sends no credentials).
        server.open("GET", "/school/getFile", call -> {
            byte[] file = forums.files.containsKey(call.param("url")) ? forums.files.get(call.param("url"))
                    : store.directMessages.files.get(call.param("url"));
            if (file == null) {
                throw new JambiteServer.Failure(404, "No such file");
            }
            return file;
        });
    }

    private static boolean follows(ServerStore.Account user, long schoolId) {
        for (School s : user.favoriteSchools) {
            if (s.getId() == schoolId) {
                return true;
            }
        }
        return false;
    }

    /** A page of the listed topics (in a forum, not private) the filter keeps, newest first. */
    private static ForumTopicRS topics(ServerStore store, JambiteServer.Call call, Filter filter) {
        List<ForumTopicItemRS> out = new ArrayList<>();
        for (Forums.Topic t : store.forums.topics) {
            if (!t.privateSession && t.forumName == null && filter.keep(t)) {
                out.add(store.forums.item(t, store, call.user));
            }
        }
        int max = number(call.param("max"));
        return dto(ForumTopicRS.class, "success", true,
                "nodes", page(out, number(call.param("offset")) * max, call.param("max")));
    }

    /** Why the user may not post, or null. */
    private static String refusal(ServerStore.Account user) {
        if (user.banned) {
            return "You have been banned from posting";
        }
        if (!user.verified) {
            return "Please verify your phone number before you post";
        }
        return null;
    }

    private static SaveTopicRS saveTopic(ServerStore store, JambiteServer.Call call, long forumId) {
        String refused = refusal(call.user);
        if (refused != null) {
            return dto(SaveTopicRS.class, "success", false, "message", refused);
        }
        String title = call.param("title"), body = call.param("body");
        if (title == null || title.trim().isEmpty() || body == null || body.trim().isEmpty()) {
            return dto(SaveTopicRS.class, "success", false, "message", "The title and the body are required");
        }
        if (forumId != 0 && store.forums.forumName(forumId) == null) {
            return dto(SaveTopicRS.class, "success", false, "message", "No such forum");
        }
        Forums.Topic t = store.forums.add(store.updates, call.user, forumId, null, title, body, call.param("file"));
        return dto(SaveTopicRS.class, "success", true, "nid", t.nid, "message", "Topic saved");
    }

    /** Adds or removes the user's like; status 1 when that changed something. */
    private static LikeRS like(List<Long> likes, long user, boolean like) {
        boolean changed = like ? !likes.contains(user) && likes.add(user) : likes.remove(user);
        return dto(LikeRS.class, "success", true, "status", changed ? 1 : 0);
    }

    private static FlagRS flag(List<Long> flags, long user, boolean flag) {
        if (flag && !flags.contains(user)) {
            flags.add(user);
        } else if (!flag) {
            flags.remove(user);
        }
        return dto(FlagRS.class, "success", true, "message", flag ? "Flagged" : "Flag removed");
    }
}
