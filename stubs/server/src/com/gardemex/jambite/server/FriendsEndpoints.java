// Part of the stand-in for the app's REST server: the friends endpoints (contacts on the app, SMS invitations,
// users who follow my schools, following, followers, user search, invite codes and accepted invitations).
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.InviteCodeRS;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;

final class FriendsEndpoints {
    private FriendsEndpoints() {
    }

    static void register(JambiteServer server) {
        ServerStore store = server.store;

        // The phones come as repeated form fields; the users who have one of them are sent back.
        server.on("POST", "/loginUser/loadProfilesByNumber", call -> {
            List<String> phones = formValues(call, "phones");
            List<UserContactRS> found = new ArrayList<>();
            for (ServerStore.Account a : store.accounts.values()) {
                if (a != call.user && phones.contains(a.phone)) {
                    found.add(contact(call.user, a, null));
                }
            }
            return found;
        });

        // contacts[i].name / contacts[i].phoneNumber; each number not on the app gets an invitation by SMS.
        server.on("GET", "/loginUser/saveInviteList", call -> {
            int sent = 0;
            for (int i = 0; call.param("contacts[" + i + "].phoneNumber") != null; i++) {
                String phone = call.param("contacts[" + i + "].phoneNumber");
                if (store.accounts.containsKey(phone)) {
                    continue;
                }
                store.sentSms.add(new String[]{phone, call.user.firstName + " invites you to study with Jambite. "
                        + "Sign up with the invite code " + call.user.inviteCode});
                if (!call.user.invitedPhones.contains(phone)) {
                    call.user.invitedPhones.add(phone);
                }
                sent++;
            }
            return sent > 0 ? message(true, "Invitation sent") : errors("Your friend already uses Jambite");
        });

        // Users who follow one of the schools the user follows, 10 a page.
        server.on("GET", "/loginUser/loadUsersFollowingMyFavoriteSchools", call -> {
            List<UserContactRS> found = new ArrayList<>();
            for (ServerStore.Account a : store.accounts.values()) {
                List<String> shared = new ArrayList<>();
                for (School s : a.favoriteSchools) {
                    for (School mine : call.user.favoriteSchools) {
                        if (mine.getId() == s.getId()) {
                            shared.add(s.getName());
                        }
                    }
                }
                if (a != call.user && !shared.isEmpty()) {
                    found.add(contact(call.user, a, shared));
                }
            }
            return ServerStore.page(found, ServerStore.number(call.param("offset")), "10");
        });

        server.on("GET", "/loginUser/following", call -> {
            List<UserContactRS> found = new ArrayList<>();
            for (ServerStore.Account a : store.accounts.values()) {
                if (call.user.following.contains(a.id)) {
                    found.add(contact(call.user, a, null));
                }
            }
            return ServerStore.page(found, ServerStore.number(call.param("offset")), "20");
        });

        server.on("GET", "/loginUser/followers", call -> {
            List<UserContactRS> found = new ArrayList<>();
            for (ServerStore.Account a : store.accounts.values()) {
                if (a.following.contains(call.user.id)) {
                    found.add(contact(call.user, a, null));
                }
            }
            return ServerStore.page(found, ServerStore.number(call.param("offset")), "20");
        });

        // Other users whose name holds the keyword (any case), 10 a page.
        server.on("GET", "/loginUser/searchUsersByName", call -> {
            String keyword = call.param("keyword") == null ? "" : call.param("keyword").trim().toLowerCase();
            List<UserContactRS> found = new ArrayList<>();
            for (ServerStore.Account a : store.accounts.values()) {
                String name = (a.firstName + " " + a.lastName).toLowerCase();
                if (a != call.user && !keyword.isEmpty() && name.contains(keyword)) {
                    found.add(contact(call.user, a, null));
                }
            }
            return ServerStore.page(found, ServerStore.number(call.param("offset")), "10");
        });

        server.on("GET", "/loginUser/inviteCode", call -> dto(InviteCodeRS.class,
                "code", call.user.inviteCode, "timeGottenInvite", System.currentTimeMillis()));

        // The user opened the app from the invitation of the code's owner; a user is invited once.
        server.on("GET", "/loginUser/inviteaccepted", call -> {
            ServerStore.Account inviter = null;
            for (ServerStore.Account a : store.accounts.values()) {
                if (a.inviteCode != null && a.inviteCode.equalsIgnoreCase(call.param("code"))) {
                    inviter = a;
                }
            }
            if (inviter == null || inviter == call.user) {
                return errors("This invite code is not valid");
            }
            if (call.user.invitedBy != null) {
                return errors("You have already accepted an invitation");
            }
            call.user.invitedBy = inviter.id;
            inviter.earnedFreeCredit = true;
            return message(true, "Invitation accepted");
        });
    }

    /** Another user as the lists show them to me. */
    private static UserContactRS contact(ServerStore.Account me, ServerStore.Account a, List<String> schools) {
        return dto(UserContactRS.class, "uid", a.id, "jid", (int) a.id, "firstName", a.firstName, "lastName", a.lastName,
                "phone", a.phone, "photo", a.photo, "bio", a.bio, "verified", a.verified,
                "isFollowing", me.following.contains(a.id), "follower", a.following.contains(me.id),
                "isBlocked", me.blocked.contains(a.id), "schools", schools == null ? new ArrayList<String>() : schools);
    }

    /** All values of a form field that is repeated in the body. */
    private static List<String> formValues(JambiteServer.Call call, String name) throws UnsupportedEncodingException {
        List<String> values = new ArrayList<>();
        for (String pair : new String(call.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
