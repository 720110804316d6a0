// Part of the stand-in for the app's REST server: the courses, series, reviews, course discussions and enrolments it keeps.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewItemRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseData {

    /** A course as the catalogue lists it, with what only the server knows about it. */
    public static class Course {
        public JambiteCourseItemRS course;
        /** Ids of the question tags the course teaches, for recommending it after a test. */
        public List<Long> tags = new ArrayList<>();
        /** Days of access each time-based plan buys, by plan id. */
        public Map<String, Integer> planDays = new HashMap<>();
        public List<JambiteCourseReviewItemRS> reviews = new ArrayList<>();
        /** The course's discussion topics, newest first. */
        public List<UpdatesItemRS> discussions = new ArrayList<>();
    }

    public static class Series {
        public JambiteCourseSeriesItemRS series;
        public List<Integer> courseIds = new ArrayList<>();
    }

    /** A user's access to a course (or, with series set, to a series), or a pre-registration for a coming course. */
    public static class Enrolment {
        public long user;
        public int course;
        public boolean series;
        /** Free, Onetime, Timebased, Series, or Registered for a course that is coming soon. */
        public String type;
        /** End of a time-based access in milliseconds since the epoch; 0 for no end. */
        public long expires;
        public boolean autoRenewDisabled;

        public boolean isActive() {
            return !"Registered".equals(type) && (expires == 0 || expires > System.currentTimeMillis());
        }
    }

    public List<Course> courses = new ArrayList<>();
    public List<Series> series = new ArrayList<>();
    public List<Enrolment> enrolments = new ArrayList<>();

    public Course course(int id) {
        for (Course c : courses) {
            if (c.course.getId() == id) {
                return c;
            }
        }
        return null;
    }

    public Series series(int id) {
        for (Series s : series) {
            if (s.series.getId() == id) {
                return s;
            }
        }
        return null;
    }

    /** The user's enrolment in the course or series, or null. */
    public Enrolment enrolment(long user, int id, boolean ofSeries) {
        for (Enrolment e : enrolments) {
            if (e.user == user && e.course == id && e.series == ofSeries) {
                return e;
            }
        }
        return null;
    }

    public Enrolment enrol(long user, int id, boolean ofSeries, String type) {
        Enrolment e = enrolment(user, id, ofSeries);
        if (e == null) {
            e = new Enrolment();
            e.user = user;
            e.course = id;
            e.series = ofSeries;
            enrolments.add(e);
        }
        e.type = type;
        e.expires = 0;
        return e;
    }

    public boolean isActive(long user, int course) {
        Enrolment e = enrolment(user, course, false);
        return e != null && e.isActive();
    }
}
