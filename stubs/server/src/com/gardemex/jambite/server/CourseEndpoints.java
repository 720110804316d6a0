// Part of the stand-in for the app's REST server: the course endpoints (catalogue, search, enrolment from the wallet, series, reviews, course discussions).
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.CourseAndDiscussionRS;
import com.gardemex.jambite.messaging.CourseSubscriptionRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCoursePlanItemRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesItemRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesWrapper;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.gist.SaveTopicRS;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.message;

/**
 * Registers the course, series, review, enrolment and course-discussion routes on the server, each
 * reading or changing the one CourseData kept in the server store, so changes last across calls.
 * Course lists pass through views, which copies each matching course with view and merges in the
 * caller's enrolment and review, and then usually through ServerStore.page for one page. Wallet
 * enrolments check availability, existing access and balance before any money is taken, so a
 * refused call leaves the wallet as it was. The helper course turns an unknown id into a 404
 * Failure, and subscription builds the status reply.
 */
final class CourseEndpoints {
    /** Courses come ten to a page. */
    private static final String PAGE = "10";
    private static final Gson GSON = new Gson();

    private CourseEndpoints() {
    }

    static void register(JambiteServer server) {
        CourseData data = server.store.courses;

        // Succeeds only when the catalogue holds a course, with the count as text, for example "3
        // courses".
        server.on("GET", "/jambiteCourse/courseAvailable", call -> message(!data.courses.isEmpty(),
                data.courses.size() + " courses"));

        server.on("GET", "/jambiteCourse/listCourses", call -> courses(data, call, c -> true));

        // isActive leaves out a Registered pre-registration and a time-based enrolment that has
        // expired.
        server.on("GET", "/jambiteCourse/myCourses", call -> courses(data, call,
                c -> data.isActive(call.user.id, c.course.getId())));

        // Courses open to the user that the user has not taken, best rated first.
        server.on("GET", "/jambiteCourse/loadUserRecommendedCourses", call -> {
            // Keeps courses that are available and not already active for the caller.
            List<JambiteCourseItemRS> open = views(data, call.user,
                    c -> !c.course.getNotAvailable() && !data.isActive(call.user.id, c.course.getId()));
            // ratingOriginal is written by view with Locale.ROOT, so it has a dot and parses;
            // reversed puts 4.5 ahead of 3.0, and List.sort is stable, so equal ratings keep
            // catalogue order.
            open.sort(Comparator.comparing((JambiteCourseItemRS c) -> Float.parseFloat(c.getRatingOriginal())).reversed());
            return dto(JambiteCourseRS.class, "success", true,
                    "courses", ServerStore.page(open, ServerStore.number(call.param("offset")), PAGE));
        });

        // After a test: the courses that teach one of the tags the user scored low on.
        server.on("GET", "/jambiteCourse/getRecommendedCourses", call -> {
            // The tags come comma separated, for example "3,7"; a missing or empty parameter gives
            // an empty list, so no course matches. Tag ids are compared as strings, so " 7" with a
            // space does not match 7.
            List<String> tags = call.param("tags") == null || call.param("tags").isEmpty()
                    ? new ArrayList<>() : Arrays.asList(call.param("tags").split(","));
            // The result is the whole list, not a page.
            return views(data, call.user, c -> !c.course.getNotAvailable()
                    && c.tags.stream().anyMatch(t -> tags.contains(String.valueOf(t))));
        });

        server.on("GET", "/jambiteCourse/search", call -> {
            String keyword = call.param("keyword");
            // A keyword takes precedence over the other filters and matches any case-insensitive
            // substring of the title or description.
            if (keyword != null) {
                String k = keyword.toLowerCase(Locale.ROOT);
                return courses(data, call, c -> c.course.getTitle().toLowerCase(Locale.ROOT).contains(k)
                        || c.course.getDescription().toLowerCase(Locale.ROOT).contains(k));
            }
            // An empty payments or sources list does not filter. payments is matched against
            // "true" for a paid course and "false" for a free one. rating is a minimum average,
            // and a course with no reviews averages 0.
            List<String> payments = call.lists("payments");
            List<String> sources = call.lists("sources");
            int rating = ServerStore.number(call.param("rating"));
            return courses(data, call, c -> (payments.isEmpty() || payments.contains(String.valueOf(!c.course.getIsFree())))
                    && (sources.isEmpty() || sources.contains(c.course.getSource()))
                    && average(c) >= rating);
        });

        server.on("GET", "/jambiteCourse/getAllCourseSeries", call -> {
            ArrayList<JambiteCourseSeriesItemRS> list = new ArrayList<>();
            for (CourseData.Series s : data.series) {
                // The series goes through a JSON tree so that subscriptionStatus and courses can
                // be added before it is read back as an item.
                JsonObject json = GSON.toJsonTree(s.series).getAsJsonObject();
                CourseData.Enrolment e = data.enrolment(call.user.id, s.series.getId(), true);
                json.addProperty("subscriptionStatus", e != null && e.isActive() ? "Active" : "");
                // The member courses appear in catalogue order, not in the order of courseIds.
                json.add("courses", GSON.toJsonTree(views(data, call.user, c -> s.courseIds.contains(c.course.getId()))));
                list.add(GSON.fromJson(json, JambiteCourseSeriesItemRS.class));
            }
            return dto(JambiteCourseSeriesWrapper.class, "success", true, "courses", list);
        });

        // The reviews come newest first, because saveReview inserts at the front.
        server.on("GET", "/jambiteCourse/loadCourseReviews", call -> dto(JambiteCourseReviewRS.class,
                "success", true, "reviews", course(data, (int) call.longParam("id")).reviews));

        // One review a user and course: a second one replaces the first.
        server.on("POST", "/jambiteCourse/saveReview", call -> {
            CourseData.Course c = course(data, (int) call.longParam("course_id"));
            // Removes any earlier review by the same user before the new one goes in at index 0.
            c.reviews.removeIf(r -> r.getUid() == call.user.id);
            c.reviews.add(0, dto(JambiteCourseReviewItemRS.class, "uid", call.user.id,
                    "username", call.user.firstName + " " + call.user.lastName, "picture", call.user.photo,
                    "rating", ServerStore.number(call.param("rating")), "reviewBody", call.param("reviewBody")));
            return message(true, "Your review has been saved");
        });

        server.on("GET", "/jambiteCourse/registerForComingSoonCourse", call -> {
            CourseData.Course c = course(data, (int) call.longParam("id"));
            // Pre-registration is only for a course that is not available yet.
            if (!c.course.getNotAvailable()) {
                return dto(MessageRS.class, "success", false, "status", 0, "error", "This course is already available");
            }
            // A Registered enrolment gives no access, because isActive rejects that type.
            data.enrol(call.user.id, c.course.getId(), false, "Registered");
            return dto(MessageRS.class, "success", true, "status", 1, "message", "We will notify you when this course becomes available");
        });

        // Enrolment paid from the wallet: free, one-time (the course's amount) or a time-based plan.
        server.on("POST", "/subscription/coursesubscribe", call -> {
            // Status 1 means enrolled, 0 means the balance is too low, and 2 means the call was
            // refused.
            CourseData.Course c = course(data, ServerStore.number(call.param("course")));
            JambiteCourseItemRS course = c.course;
            if (course.getNotAvailable()) {
                return subscription(2, "This course is not available yet", 0);
            }
            // An active enrolment answers 1 without charging again.
            if (data.isActive(call.user.id, course.getId())) {
                return subscription(1, "You are already enrolled for this course", 0);
            }
            // A free course enrols the user without touching the wallet.
            if (course.getIsFree()) {
                data.enrol(call.user.id, course.getId(), false, "Free");
                call.user.registeredForCourse = true;
                return subscription(1, "Enrolled", 0);
            }
            JambiteCoursePlanItemRS plan = null;
            // Without a plan the one-time price course.getAmount applies. With one, an id that is
            // not among the course's plans gives status 2.
            if (call.param("plan") != null) {
                for (JambiteCoursePlanItemRS p : course.getPlans()) {
                    if (p.getId() == call.longParam("plan")) {
                        plan = p;
                    }
                }
                if (plan == null) {
                    return subscription(2, "No such plan for this course", 0);
                }
            }
            int price = plan == null ? course.getAmount() : plan.getRate();
            // Checked before the deduction: a balance of 500 against a price of 800 gives status 0
            // and leaves the balance at 500.
            if (call.user.walletBalance < price) {
                return subscription(0, "Your wallet balance is not enough", 0);
            }
            call.user.walletBalance -= price;
            // enrol resets expires to 0, so a one-time enrolment has no end until the lines below
            // set one.
            CourseData.Enrolment e = data.enrol(call.user.id, course.getId(), false, plan == null ? "Onetime" : "Timebased");
            call.user.registeredForCourse = true;
            if (plan == null) {
                return subscription(1, "Enrolled", 0);
            }
            // planDays is keyed by the plan id as a string. 30 days give 30 × 24 × 3600 × 1000 =
            // 2,592,000,000 ms; the 24L keeps the product in long, which is past the int range.
            long timeLeft = c.planDays.get(String.valueOf(plan.getId())) * 24L * 3600 * 1000;
            e.expires = System.currentTimeMillis() + timeLeft;
            return subscription(1, "Enrolled", timeLeft);
        });

        server.on("POST", "/subscription/courseseriessubscribe", call -> {
            CourseData.Series s = data.series(ServerStore.number(call.param("course")));
            if (s == null) {
                // An unknown series gives a 404 rather than status 2.
                throw new JambiteServer.Failure(404, "No such course series");
            }
            int price = s.series.getAmount();
            if (call.user.walletBalance < price) {
                return subscription(0, "Your wallet balance is not enough", 0);
            }
            call.user.walletBalance -= price;
            data.enrol(call.user.id, s.series.getId(), true, "Series");
            call.user.registeredForCourse = true;
            // Each member course that is not already active gets a Series enrolment with no end.
            // An active time-based enrolment is left as it is, expiry included.
            for (int id : s.courseIds) {
                if (!data.isActive(call.user.id, id)) {
                    data.enrol(call.user.id, id, false, "Series");
                }
            }
            return subscription(1, "Enrolled", 0);
        });

        server.on("GET", "/subscription/disableautorenewcoursesubscription", call -> autoRenew(data, call, true));
        server.on("GET", "/subscription/enableautorenewcoursesubscription", call -> autoRenew(data, call, false));

        server.on("GET", "/discussion/loadCourseDiscussions", call -> {
            CourseData.Course c = course(data, (int) call.longParam("id"));
            // Pages the discussions by offset and max and hands the page to forums.feed for this
            // user.
            return dto(CourseAndDiscussionRS.class, "success", true, "course", view(data, c, call.user),
                    "nodes", server.store.forums.feed(ServerStore.page(c.discussions, ServerStore.number(call.param("offset")),
                            call.param("max")), call.user));
        });

        // A course as a push about it loads it.
        server.on("GET", "/jambiteCourse/getCourseContent", call -> {
            CourseData.Course c = course(data, (int) call.longParam("cid"));
            // Returns all of the course's discussions, unpaged.
            return dto(CourseAndDiscussionRS.class, "success", true, "course", view(data, c, call.user),
                    "nodes", c.discussions);
        });

        server.on("POST", "/discussion/saveCourseDiscussion", call -> {
            CourseData.Course c = course(data, (int) call.longParam("id"));
            // A banned or unverified user is refused with success false, and no topic is added.
            if (call.user.banned || !call.user.verified) {
                return dto(SaveTopicRS.class, "success", false, "message", "You cannot post in this discussion");
            }
            // The new topic is stored in this course's own discussion list.
            Forums.Topic t = server.store.forums.add(c.discussions, call.user, 0, c.course.getTitle(),
                    call.param("title"), call.param("body"), call.param("file"));
            return dto(SaveTopicRS.class, "success", true, "nid", t.nid);
        });
    }

    private static CourseData.Course course(CourseData data, int id) throws JambiteServer.Failure {
        CourseData.Course c = data.course(id);
        if (c == null) {
            throw new JambiteServer.Failure(404, "No such course");
        }
        return c;
    }

    /** A page of the courses that pass the filter, as the user sees them. */
    private static JambiteCourseRS courses(CourseData data, JambiteServer.Call call, Predicate<CourseData.Course> filter) {
        return dto(JambiteCourseRS.class, "success", true, "courses",
                ServerStore.page(views(data, call.user, filter), ServerStore.number(call.param("offset")), PAGE));
    }

    /**
     * Keeps catalogue order and builds each entry with view.
     */
    private static List<JambiteCourseItemRS> views(CourseData data, ServerStore.Account user, Predicate<CourseData.Course> filter) {
        List<JambiteCourseItemRS> out = new ArrayList<>();
        for (CourseData.Course c : data.courses) {
            if (filter.test(c)) {
                out.add(view(data, c, user));
            }
        }
        return out;
    }

    private static float average(CourseData.Course c) {
        float sum = 0;
        for (JambiteCourseReviewItemRS r : c.reviews) {
            sum += r.getRating();
        }
        // A course with no reviews averages 0, which avoids dividing by zero.
        return c.reviews.isEmpty() ? 0 : sum / c.reviews.size();
    }

    /** A copy of the course with the user's subscription, pre-registration and review, and its rating. */
    static JambiteCourseItemRS view(CourseData data, CourseData.Course c, ServerStore.Account user) {
        // The JSON round trip makes a separate copy, so the per-user fields set below never reach
        // the stored course.
        JambiteCourseItemRS v = GSON.fromJson(GSON.toJson(c.course), JambiteCourseItemRS.class);
        CourseData.Enrolment e = data.enrolment(user.id, v.getId(), false);
        boolean active = e != null && e.isActive();
        v.setSubscriptionStatus(active ? "Active" : "");
        if (active) {
            v.setSubscriptionType(e.type);
            // 0 means no end; otherwise it holds the milliseconds left at the time of the call.
            v.setSubscriptionTimeLeft(e.expires == 0 ? 0 : e.expires - System.currentTimeMillis());
            v.setDisableAutoRenewSubscription(e.autoRenewDisabled);
        }
        // Set from the raw enrolment, because a Registered one is never active.
        v.setRegisteredForNotAvailableCourse(e != null && "Registered".equals(e.type));
        float average = average(c);
        // Math.round turns 3.5 into 4, while ratingOriginal keeps "3.5".
        v.setRating(Math.round(average));
        v.setRatingOriginal(String.format(Locale.ROOT, "%.1f", average));
        v.setTotalUserRatings(c.reviews.size());
        // Fills the caller's own rating and text when the caller has a review.
        for (JambiteCourseReviewItemRS r : c.reviews) {
            if (r.getUid() == user.id) {
                v.setYourRating(r.getRating());
                v.setYourRatingText(r.getReviewBody());
            }
        }
        return v;
    }

    private static CourseSubscriptionRS subscription(int status, String text, long timeLeft) {
        // success is true only for status 1; error is null then and repeats the text otherwise.
        return dto(CourseSubscriptionRS.class, "success", status == 1, "status", status, "message", text,
                "error", status == 1 ? null : text, "timeLeft", timeLeft);
    }

    private static Object autoRenew(CourseData data, JambiteServer.Call call, boolean disable) {
        CourseData.Enrolment e = data.enrolment(call.user.id, (int) call.longParam("course"), false);
        // Only a Timebased enrolment has a renewal flag to change, and view shows that flag only
        // while the enrolment is active.
        if (e == null || !"Timebased".equals(e.type)) {
            return ServerStore.errors("You have no time-based subscription to this course");
        }
        e.autoRenewDisabled = disable;
        return message(true, disable ? "Auto-renewal disabled" : "Auto-renewal enabled");
    }
}
