// Part of the stand-in for the app's REST server: the endpoints of client/JambwebApi that the app's jobs call.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.HomePageDataRS;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubscriptionItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesRS;
import com.gardemex.jambite.messaging.RegistrationRS;
import com.gardemex.jambite.messaging.ServerVersionRS;

import java.util.List;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;

final class Endpoints {
    private Endpoints() {
    }

    static void register(JambiteServer server) {
        accounts(server);
        mainScreen(server);
        ProfileEndpoints.register(server);
        FlashcardEndpoints.register(server);
        CourseEndpoints.register(server);
        SchoolEndpoints.register(server);
        PaymentEndpoints.register(server);
        FriendsEndpoints.register(server);
        ForumEndpoints.register(server);
        ExamEndpoints.register(server);
        QuizEndpoints.register(server);
        DirectMessageEndpoints.register(server);
        LessonEndpoints.register(server);
    }

    /** What the main screen asks for when it opens. */
    private static void mainScreen(JambiteServer server) {
        ServerStore store = server.store;

        server.on("GET", "/subscription/status", call -> dto(SubscriptionItemRS.class,
                "balance", (double) call.user.walletBalance, "verified", call.user.verified, "isBan", call.user.banned,
                "subscribedToYoutube", call.user.subscribedToYoutube, "generalDicussionNotification", call.user.generalDiscussionNotification));

        server.on("GET", "/discussion/getWelcomeContent", call -> dto(TopicItemWrapperRS.class, "success", true,
                "node", dto(ForumTopicItemRS.class, "title", "Welcome, " + call.user.firstName,
                        "body", store.settings.welcomeMessage, "name", "Jambite")));

        server.on("GET", "/loginUser/coursesubscriptionmodel", call -> {
            call.user.subscriptionModel = call.param("model");
            return message(true, "Saved");
        });

        server.on("GET", "/gcm/registerGcmUser", call -> {
            call.user.deviceId = call.param("registerationId");
            return message(true, "Device registered");
        });

        server.on("GET", "/loginUser/loadHomePageData", call -> {
            List<UpdatesItemRS> first = store.forums.feed(ServerStore.page(store.updates, 0, String.valueOf(RestClient.MAX_CONTENT_TO_LOAD)), call.user);
            ServerStore.Account a = call.user;
            return dto(HomePageDataRS.class, "success", true, "nodes", first, "more", first.size() < store.updates.size(),
                    "schoolInstanceList", a.favoriteSchools, "takenTest", a.takenTest,
                    "registeredForCourse", a.registeredForCourse, "takenIntroCourse", a.takenIntroCourse,
                    "earnedFreeCredit", a.earnedFreeCredit, "takenFlashCard", a.takenFlashCard,
                    "disableShowingGoalsCompletedMesssage", a.goalsMessageDismissed);
        });

        server.on("GET", "/loginUser/dismissHomePageGoalsMessage", call -> {
            call.user.goalsMessageDismissed = true;
            return message(true, "Dismissed");
        });

        // The updates list pages by page number.
        server.on("GET", "/discussion/getAllUpdates", call -> dto(UpdatesRS.class, "success", true, "nodes", store.forums.feed(ServerStore.page(store.updates,
                ServerStore.number(call.param("offset")) * ServerStore.number(call.param("max")), call.param("max")), call.user)));
    }

    private static void accounts(JambiteServer server) {
        ServerStore store = server.store;

        server.open("POST", "/loginUser/register", call -> {
            String phone = call.param("phone");
            String password = call.param("pass");
            if (phone == null || phone.isEmpty() || password == null || password.isEmpty()) {
                return dto(RegistrationRS.class, "success", false, "errors", new String[]{"Phone number and password are required"});
            }
            if (store.accounts.containsKey(phone)) {
                return dto(RegistrationRS.class, "success", false, "errors", new String[]{"This phone number is already registered"});
            }
            ServerStore.Account a = store.register(phone, password);
            a.email = call.param("email");
            a.firstName = call.param("firstName");
            a.lastName = call.param("lastName");
            a.username = call.param("username");
            a.country = call.param("country");
            a.schoolAttended = call.param("schoolAttended");
            return dto(RegistrationRS.class, "success", true, "id", a.id);
        });

        server.open("POST", "/j_spring_security_check", call -> {
            ServerStore.Account a = store.login(call.param("j_username"), call.param("j_password"));
            if (a == null) {
                return dto(LoginRS.class, "success", false, "errors", new String[]{"Invalid phone number or password"});
            }
            return loginReply(a);
        });

        server.open("GET", "/loginUser/resetPassword.json", call -> {
            ServerStore.Account a = store.accounts.get(call.param("phone"));
            if (a == null) {
                return errors("No account has this phone number");
            }
            store.resetPassword(a);
            return message(true, "A new password has been sent to your phone");
        });

        server.on("POST", "/loginUser/updatePassword.json", call -> {
            ServerStore.Account a = call.user;
            if (!a.password.equals(call.param("currentPassword"))) {
                return errors("The current password is wrong");
            }
            String next = call.param("newPassword");
            if (next == null || next.isEmpty() || !next.equals(call.param("confirmPassword"))) {
                return errors("The new passwords do not match");
            }
            a.password = next;
            a.passwordReset = false;
            return message(true, "Password updated");
        });

        server.open("GET", "/version", call -> {
            String client = call.param("versionNumber");
            boolean supported = client != null
                    && compareVersions(client, store.settings.minimumClientVersion) >= 0;
            return dto(ServerVersionRS.class, "success", supported,
                    "clientVersionNumber", store.settings.latestClientVersion);
        });
    }

    static LoginRS loginReply(ServerStore.Account a) {
        // The schools applying to: the followed schools' names, each followed by "<br />", as the home screen joins them.
        StringBuilder applying = new StringBuilder();
        for (School s : a.favoriteSchools) {
            applying.append(s.getName()).append("<br />");
        }
        return dto(LoginRS.class, "success", true, "id", a.id, "phone", a.phone, "email", a.email,
                "firstName", a.firstName, "lastName", a.lastName, "country", a.country,
                "photo", a.photo == null || a.photo.isEmpty() ? null : a.photo,
                "schoolAttended", a.schoolAttended, "verified", a.verified, "passwordReset", a.passwordReset,
                "inviteCode", a.inviteCode, "hasFavorite", !a.favoriteSchools.isEmpty(),
                "schoolLevel", a.schoolLevel, "gender", a.gender, "state", a.state, "town", a.town,
                "birthday", a.birthday, "bio", a.bio, "schoolApplying", applying.toString(),
                "schoolId", a.schoolId, "schoolName", a.schoolName, "schoolPref", a.schoolPref,
                "schoolLocation", a.schoolLocation);
    }

    /** Compares dotted version numbers part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
