// Part of the stand-in for the app's REST server: the school directory's state (schools with their locations,
// faculties, programmes, updates and reviews, and the schools users asked to have added), from data/schools.json.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.directory.Course;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.domain.directory.SchoolFaculty;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchoolData {
    /** A review with who wrote it and each user's opinion of it (true: recommended). */
    public static class Review {
        public long userId;
        public SchoolReview review;
        public Map<Long, Boolean> opinions = new LinkedHashMap<>();
    }

    public List<School> schools = new ArrayList<>();
    /** A faculty's school is the id in its "school". */
    public List<SchoolFaculty> faculties = new ArrayList<>();
    /** A programme's faculty is the id in its "schoolFaculty". */
    public List<Course> programmes = new ArrayList<>();
    /** Each school's updates by school id, newest first. */
    public Map<Long, List<UpdatesItemRS>> updates = new LinkedHashMap<>();
    public List<Review> reviews = new ArrayList<>();
    /** Schools not in the list that users named (name, location). */
    public List<String[]> missingSchools = new ArrayList<>();

    public School school(long id) {
        for (School s : schools) {
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }

    public Review review(long id) {
        for (Review r : reviews) {
            if (r.review.getId() == id) {
                return r;
            }
        }
        return null;
    }
}
