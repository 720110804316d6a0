// Part of the stand-in for the app's REST server: the school directory endpoints (schools, favourites, my school,
// faculties, programmes, school updates, reviews) and the keyword search over the data this server holds.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.SaveMissingSchoolsRS;
import com.gardemex.jambite.domain.SaveUserSchoolRS;
import com.gardemex.jambite.domain.SchoolName;
import com.gardemex.jambite.domain.directory.Course;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.domain.directory.SchoolFaculty;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.messaging.SearchDTO;
import com.gardemex.jambite.messaging.SearchTagDTO;
import com.gardemex.jambite.messaging.directory.ReviewMessageRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesRS;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.message;
import static com.gardemex.jambite.server.ServerStore.number;
import static com.gardemex.jambite.server.ServerStore.page;

final class SchoolEndpoints {
    private static final Gson GSON = new Gson();
    /** The ten ratings of a review form, in the form's field names. */
    private static final String[] RATINGS = {"faculties", "coursesOffered", "teachingStaff", "corruption",
            "educationalStandard", "schoolFees", "extraCurricular", "dormsAndhostel", "offCampusHousing", "surroundingAreas"};

    private SchoolEndpoints() {
    }

    static void register(JambiteServer server) {
        schools(server);
        reviews(server);
        search(server);
    }

    private static void schools(JambiteServer server) {
        SchoolData data = server.store.schools;

        server.on("GET", "/school/list.json", call -> page(views(data, call.user, sorted(data.schools, call.param("sortCriteria"))),
                number(call.param("offset")), call.param("max")));

        server.on("GET", "/school/search.json", call -> {
            List<School> found = new ArrayList<>();
            for (School s : data.schools) {
                if (matches(s, call.param("name")) && (empty(call.param("type")) || call.param("type").equalsIgnoreCase(s.getType()))) {
                    found.add(s);
                }
            }
            return page(views(data, call.user, sorted(found, call.param("sortCriteria"))), number(call.param("offset")), call.param("max"));
        });

        server.on("GET", "/school/favorite.json", call -> page(views(data, call.user, call.user.favoriteSchools),
                number(call.param("offset")), call.param("max")));

        server.on("GET", "/school/addToFavorite/{id}", call -> {
            School s = known(data, call.longParam("id"));
            if (!isFavorite(call.user, s.getId())) {
                call.user.favoriteSchools.add(s);
            }
            return message(true, "You are now following " + s.getName());
        });

        server.on("GET", "/school/removeFromFavorite/{id}", call -> {
            School s = known(data, call.longParam("id"));
            call.user.favoriteSchools.removeIf(f -> f.getId() == s.getId());
            return message(true, "You unfollowed " + s.getName());
        });

        server.on("GET", "/school/schoolList", call -> {
            List<SchoolName> names = new ArrayList<>();
            for (School s : sorted(data.schools, "name")) {
                names.add(dto(SchoolName.class, "id", s.getId(), "name", s.getName(), "state", state(s)));
            }
            return names;
        });

        // The school the user chooses: kept as the account's chosen school, and one the user follows.
        server.on("POST", "/loginUser/registerCollege", call -> {
            School s = data.school(call.longParam("id"));
            if (s == null) {
                return dto(SaveUserSchoolRS.class, "success", false);
            }
            call.user.schoolId = s.getId();
            call.user.schoolName = s.getName();
            call.user.schoolPref = "1";
            // The location as the school choice names the states.
            call.user.schoolLocation = state(s).toUpperCase().trim();
            if (!isFavorite(call.user, s.getId())) {
                call.user.favoriteSchools.add(s);
            }
            return dto(SaveUserSchoolRS.class, "success", true);
        });

        server.on("POST", "/school/registerNotFoundSchool", call -> {
            if (empty(call.param("name")) || empty(call.param("location"))) {
                return dto(SaveMissingSchoolsRS.class, "success", false);
            }
            data.missingSchools.add(new String[]{call.param("name"), call.param("location")});
            call.user.schoolId = 0L;
            call.user.schoolName = call.param("name");
            call.user.schoolPref = "0";
            call.user.schoolLocation = call.param("location");
            return dto(SaveMissingSchoolsRS.class, "success", true);
        });

        server.on("GET", "/faculty/listBySchool.json", call -> {
            List<SchoolFaculty> list = new ArrayList<>();
            for (SchoolFaculty f : data.faculties) {
                if (f.getSchool().getId() == call.longParam("id")) {
                    list.add(f);
                }
            }
            return page(list, number(call.param("offset")), call.param("max"));
        });

        server.on("GET", "/course/listBySchoolFaculty.json", call -> {
            List<Course> list = new ArrayList<>();
            for (Course c : data.programmes) {
                if (c.getSchoolFaculty().getId() == call.longParam("id")) {
                    list.add(c);
                }
            }
            return page(list, number(call.param("offset")), call.param("max"));
        });

        // A school's updates page by page number, ten a page.
        server.on("GET", "/discussion/getUpdates", call -> {
            List<UpdatesItemRS> all = data.updates.getOrDefault(call.longParam("school"), new ArrayList<>());
            return dto(UpdatesRS.class, "success", true, "nodes",
                    server.store.forums.feed(page(all, number(call.param("offset")) * 10, "10"), call.user));
        });
    }

    private static void reviews(JambiteServer server) {
        SchoolData data = server.store.schools;

        // Others see a school's reviews once they are approved.
        server.on("GET", "/schoolReview/list.json", call -> {
            List<SchoolReview> list = new ArrayList<>();
            for (SchoolData.Review r : data.reviews) {
                if (r.review.getSchoolId() == call.longParam("school") && r.review.getApproved()) {
                    list.add(view(data, r));
                }
            }
            return list;
        });

        server.on("GET", "/schoolReview/myReviews.json", call -> {
            List<SchoolReview> list = new ArrayList<>();
            for (SchoolData.Review r : data.reviews) {
                if (r.userId == call.user.id) {
                    list.add(view(data, r));
                }
            }
            return list;
        });

        // A new review waits for approval.
        server.on("POST", "/schoolReview/save", call -> {
            School s = data.school(number(call.param("school.id")));
            if (s == null) {
                return errors("No such school");
            }
            if (empty(call.param("reviewTitle")) || empty(call.param("advice"))) {
                return errors("The title and the review are required");
            }
            SchoolData.Review r = new SchoolData.Review();
            r.userId = call.user.id;
            r.review = new SchoolReview();
            long id = 1;
            for (SchoolData.Review other : data.reviews) {
                id = Math.max(id, other.review.getId() + 1);
            }
            r.review.setId(id);
            r.review.setSchoolId(s.getId());
            r.review.setUsername(call.user.firstName + " " + call.user.lastName);
            r.review.setPicture(empty(call.user.photo) ? null : call.user.photo);
            r.review.setExpectionsMet(call.param("expectionsMet"));
            r.review.setExpectionsNotMet(call.param("expectionsNotMet"));
            r.review.setAdvice(call.param("advice"));
            r.review.setDateCreated(new Date());
            write(r.review, call);
            data.reviews.add(r);
            return dto(ReviewMessageRS.class, "success", true, "id", id, "message", "Your review will show once it is approved");
        });

        // The edit form sends one body, which replaces the advice.
        server.on("POST", "/schoolReview/updateReview", call -> {
            SchoolData.Review r = data.review(call.longParam("id"));
            if (r == null || r.userId != call.user.id) {
                return errors("You can only edit your own review");
            }
            if (empty(call.param("reviewTitle"))) {
                return errors("The Title is required");
            }
            r.review.setAdvice(call.param("reviewBody"));
            write(r.review, call);
            return dto(ReviewMessageRS.class, "success", true, "id", r.review.getId(), "message", "Review updated");
        });

        server.on("GET", "/schoolReview/recommend.json", call -> {
            SchoolData.Review r = data.review(call.longParam("id"));
            if (r == null) {
                return errors("No such review");
            }
            r.opinions.put(call.user.id, Boolean.parseBoolean(call.param("recommend")));
            return message(true, "Thank you for your opinion");
        });
    }

    /**
     * /search/index: discussions are searched in the forum topics this server holds, and the related topics are
     * the forums of the topics found. searchaction "learning" finds past-question papers (itemTypes 2) by subject,
     * exam type or school, and flash card subjects (itemTypes 5) by their name or a card set's name.
     */
    private static void search(JambiteServer server) {
        ServerStore store = server.store;

        server.on("GET", "/search/index", call -> {
            String action = call.param("searchaction");
            List<UpdatesItemRS> found = new ArrayList<>();
            for (UpdatesItemRS u : store.updates) {
                if (contains(u.getTitle(), call.param("query")) || contains(u.getBody(), call.param("query"))
                        || contains(u.getForumName(), call.param("query"))) {
                    found.add(u);
                }
            }
            if ("discussion".equals(action)) {
                return page(found, number(call.param("offset")), call.param("max"));
            }
            if ("tag".equals(action)) {
                Set<String> names = new LinkedHashSet<>();
                for (UpdatesItemRS u : found) {
                    names.add(u.getForumName());
                }
                List<SearchTagDTO> tags = new ArrayList<>();
                for (String name : names) {
                    tags.add(dto(SearchTagDTO.class, "name", name));
                }
                return page(tags, number(call.param("offset")), call.param("max"));
            }
            if ("learning".equals(action)) {
                List<String> types = call.param("itemTypes") == null ? new ArrayList<>()
                        : Arrays.asList(call.param("itemTypes").split(","));
                List<SearchDTO> learning = new ArrayList<>();
                if (types.contains("2")) {
                    learning.addAll(papers(store.exams, call.param("query")));
                }
                if (types.contains("5")) {
                    learning.addAll(cardSubjects(store.flashcards, call.param("query")));
                }
                return page(learning, number(call.param("offset")), call.param("max"));
            }
            throw new JambiteServer.Failure(404, "No endpoint for the " + action + " search");
        });
    }

    /** The papers as the test selection places them: type, school for post-UTME types, year, and the paper's id. */
    private static List<SearchDTO> papers(ExamStore exams, String query) {
        List<SearchDTO> out = new ArrayList<>();
        for (ExamStore.Paper p : exams.papers) {
            School school = exams.school(p.school);
            String type = exams.type(p.type).getName();
            if (contains(p.subject, query) || contains(type, query) || (school != null && contains(school.getName(), query))) {
                out.add(dto(SearchDTO.class, "id", p.id, "title", p.subject, "examTypeId", p.type, "examType", type,
                        "schoolId", p.school, "yearId", p.yearId, "description", type + " " + exams.year(p.yearId).getYear()
                                + (school == null ? "" : ", " + school.getName())));
            }
        }
        return out;
    }

    /** The flash card subjects as the flash card list opens them, with their number of card sets. */
    private static List<SearchDTO> cardSubjects(FlashcardStore cards, String query) {
        List<SearchDTO> out = new ArrayList<>();
        for (FlashcardStore.Exam e : cards.exams) {
            for (FlashcardStore.Subject s : e.subjects) {
                boolean found = contains(s.name, query);
                for (FlashcardStore.CardSet set : s.sets) {
                    found |= contains(set.name, query);
                }
                if (found) {
                    out.add(dto(SearchDTO.class, "id", s.id, "title", s.name, "examTypeId", e.id, "examType", e.name,
                            "totalCards", (long) s.sets.size(), "description", e.name + " · " + s.sets.size()
                                    + (s.sets.size() == 1 ? " card set" : " card sets")));
                }
            }
        }
        return out;
    }

    private static void write(SchoolReview review, JambiteServer.Call call) {
        review.setReviewTitle(call.param("reviewTitle"));
        review.setFaculties(number(call.param(RATINGS[0])));
        review.setCoursesOffered(number(call.param(RATINGS[1])));
        review.setTeachingStaff(number(call.param(RATINGS[2])));
        review.setCorruption(number(call.param(RATINGS[3])));
        review.setEducationalStandard(number(call.param(RATINGS[4])));
        review.setSchoolFees(number(call.param(RATINGS[5])));
        review.setExtraCurricular(number(call.param(RATINGS[6])));
        review.setDormsAndhostel(number(call.param(RATINGS[7])));
        review.setOffCampusHousing(number(call.param(RATINGS[8])));
        review.setSurroundingAreas(number(call.param(RATINGS[9])));
        review.setLastUpdated(new Date());
    }

    /** The review with its school's name, its recommendations and its average of the ratings given. */
    private static SchoolReview view(SchoolData data, SchoolData.Review r) {
        SchoolReview v = r.review;
        v.setSchoolName(data.school(v.getSchoolId()).getName());
        int recommend = 0;
        for (Boolean yes : r.opinions.values()) {
            recommend += yes ? 1 : 0;
        }
        v.setTotalRecommend(recommend);
        v.setTotalOpinion(r.opinions.size());
        Integer[] given = {v.getFaculties(), v.getCoursesOffered(), v.getTeachingStaff(), v.getCorruption(),
                v.getEducationalStandard(), v.getSchoolFees(), v.getExtraCurricular(), v.getDormsAndhostel(),
                v.getOffCampusHousing(), v.getSurroundingAreas()};
        int sum = 0, count = 0;
        for (Integer g : given) {
            if (g != null && g > 0) {
                sum += g;
                count++;
            }
        }
        v.setAverageRating(count == 0 ? 0 : Math.round((float) sum / count));
        return v;
    }

    /** Copies of the schools as this user sees them: followed or not, with the count and mean of approved reviews. */
    private static List<School> views(SchoolData data, ServerStore.Account user, List<School> schools) {
        List<School> out = new ArrayList<>();
        for (School s : schools) {
            School v = GSON.fromJson(GSON.toJson(s), School.class);
            v.setFavorite(isFavorite(user, s.getId()));
            int count = 0, sum = 0;
            for (SchoolData.Review r : data.reviews) {
                if (r.review.getSchoolId() == s.getId() && r.review.getApproved()) {
                    count++;
                    sum += view(data, r).getAverageRating();
                }
            }
            v.setReviewCount(count);
            v.setReviewRating(count == 0 ? 0 : Math.round((float) sum / count));
            out.add(v);
        }
        return out;
    }

    private static List<School> sorted(List<School> schools, String criteria) {
        List<School> out = new ArrayList<>(schools);
        Comparator<School> byName = Comparator.comparing(s -> s.getName().toUpperCase());
        Collections.sort(out, "state".equalsIgnoreCase(criteria)
                ? Comparator.comparing((School s) -> state(s).toUpperCase()).thenComparing(byName) : byName);
        return out;
    }

    private static boolean matches(School s, String keyword) {
        if (empty(keyword) || contains(s.getName(), keyword) || contains(s.getAbbreviationName(), keyword)) {
            return true;
        }
        for (Location l : s.getLocations()) {
            if (contains(l.getCity(), keyword) || contains(l.getState(), keyword)) {
                return true;
            }
        }
        return false;
    }

    private static School known(SchoolData data, long id) throws JambiteServer.Failure {
        School s = data.school(id);
        if (s == null) {
            throw new JambiteServer.Failure(404, "No such school");
        }
        return s;
    }

    private static boolean isFavorite(ServerStore.Account user, long schoolId) {
        for (School f : user.favoriteSchools) {
            if (f.getId() == schoolId) {
                return true;
            }
        }
        return false;
    }

    private static String state(School s) {
        return s.getLocations().isEmpty() || s.getLocations().get(0).getState() == null ? "" : s.getLocations().get(0).getState();
    }

    private static boolean contains(String text, String keyword) {
        return text != null && keyword != null && text.toLowerCase().contains(keyword.trim().toLowerCase());
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
