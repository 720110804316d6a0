// Part of the stand-in for the app's REST server: the profile endpoints (follow counts, profiles, follow and
// block, profile edits, the JAMB registration number, the notification setting and the SMS code check).
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.FollowCountRs;
import com.gardemex.jambite.messaging.JambScoreRS;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.UserRS;

import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;

final class ProfileEndpoints {
    private static final Random RANDOM = new Random();

    private ProfileEndpoints() {
    }

    static void register(JambiteServer server) {
        ServerStore store = server.store;

        // totalFollowing counts the user's followers, totalFollowed the users they follow (as both screens read them).
        server.on("GET", "/loginUser/followCount", call -> dto(FollowCountRs.class,
                "totalFollowing", followers(store, call.user.id), "totalFollowed", call.user.following.size()));

        server.on("GET", "/loginUser/loadProfile", call -> {
            ServerStore.Account a = store.account(call.longParam("uid"));
            if (a == null) {
                throw new JambiteServer.Failure(404, "No such user");
            }
            return dto(UserRS.class, "id", a.id, "me", a == call.user, "following", call.user.following.contains(a.id),
                    "blocked", call.user.blocked.contains(a.id), "totalFollowing", followers(store, a.id),
                    "totalFollowed", a.following.size(), "gender", a.gender, "state", a.state, "bio", a.bio);
        });

        server.on("GET", "/loginUser/follow", call -> {
            ServerStore.Account a = store.account(call.longParam("uid"));
            if (a == null || a == call.user) {
                return errors("You cannot follow this user");
            }
            if (a.blocked.contains(call.user.id)) {
                return errors("This user has blocked you");
            }
            if (!call.user.following.contains(a.id)) {
                call.user.following.add(a.id);
            }
            return message(true, "You are now following " + a.firstName);
        });

        server.on("GET", "/loginUser/unfollow", call -> {
            call.user.following.remove(Long.valueOf(call.longParam("uid")));
            return message(true, "Unfollowed");
        });

        // A blocked user stops following the one who blocked them.
        server.on("GET", "/loginUser/block", call -> {
            ServerStore.Account a = store.account(call.longParam("uid"));
            if (a == null || a == call.user) {
                return errors("You cannot block this user");
            }
            if (!call.user.blocked.contains(a.id)) {
                call.user.blocked.add(a.id);
            }
            a.following.remove(Long.valueOf(call.user.id));
            return message(true, "Blocked");
        });

        server.on("GET", "/loginUser/unblock", call -> {
            call.user.blocked.remove(Long.valueOf(call.longParam("uid")));
            return message(true, "Unblocked");
        });

        server.on("POST", "/loginUser/updateProfile.json", call -> {
            ServerStore.Account a = call.user;
            if (empty(call.param("firstName")) || empty(call.param("lastName"))) {
                return errors("First and last name are required");
            }
            a.country = call.param("country");
            a.schoolLevel = call.param("schoolLevel");
            a.email = call.param("email");
            a.firstName = call.param("firstName");
            a.lastName = call.param("lastName");
            a.schoolAttended = call.param("schoolAttended");
            a.gender = call.param("gender");
            a.state = call.param("state");
            a.town = call.param("town");
            a.birthday = empty(call.param("birthday")) ? null : Long.valueOf(call.param("birthday"));
            a.bio = call.param("bio");
            a.isPrivate = "1".equals(call.param("isPrivate"));
            if (!empty(call.param("photo"))) {
                a.photo = UUID.randomUUID() + ".jpg";
                store.profilePhotos.put(a.photo, Base64.getDecoder().decode(call.param("photo")));
            }
            return message(true, "Your profile has been updated");
        });

        server.open("GET", "/loginUser/loadProfilePhoto", call -> {
            byte[] photo = store.profilePhotos.get(call.param("image"));
            if (photo == null) {
                throw new JambiteServer.Failure(404, "No such photo");
            }
            return photo;
        });

        server.on("GET", "/exam/saveJambRegNumber", call -> {
            if (empty(call.param("regNumber"))) {
                return errors("Enter your registration number");
            }
            call.user.jambRegNumber = call.param("regNumber");
            call.user.jambExamDate = call.param("examDate");
            return message(true, "Saved");
        });

        server.on("GET", "/exam/getJambScore", call -> dto(JambScoreRS.class, "regNumber", call.user.jambRegNumber));

        server.on("GET", "/discussion/toggleGeneralDiscussionNotification", call -> {
            call.user.generalDiscussionNotification = call.longParam("status") == 1 ? 1 : 0;
            return message(true, "Saved");
        });

        // The code texted to the phone is the passcode the app then logs in with.
        server.open("GET", "/loginUser/resendVerificationCode.json", call -> {
            ServerStore.Account a = store.accounts.get(call.param("phone"));
            if (a == null) {
                return errors("No account has this phone number");
            }
            a.verificationCode = String.format("%05d", RANDOM.nextInt(100000));
            store.sentSms.add(new String[]{a.phone, "Your Jambite verification code is " + a.verificationCode});
            return message(true, "Code sent");
        });

        server.open("POST", "/loginUser/confirmRegistration", call -> {
            ServerStore.Account a = store.accounts.get(call.param("phone"));
            if (a == null || a.verificationCode == null || !a.verificationCode.equals(call.param("code"))) {
                return dto(LoginRS.class, "success", false, "errors", new String[]{"Wrong verification code"});
            }
            a.verified = true;
            a.password = a.verificationCode;
            a.verificationCode = null;
            return Endpoints.loginReply(a);
        });
    }

    private static int followers(ServerStore store, long id) {
        int n = 0;
        for (ServerStore.Account a : store.accounts.values()) {
            n += a.following.contains(id) ? 1 : 0;
        }
        return n;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
