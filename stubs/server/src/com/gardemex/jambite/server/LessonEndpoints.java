// Part of the stand-in for the app's REST server: the lesson endpoints (a course's modules, a lesson's media, audio file and note, seen marks, the lesson quiz and its score, completing a course, the past-question onboarding lesson).
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleLesson;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleRS;
import com.gardemex.jambite.messaging.TestSummaryMessageRS;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.message;

final class LessonEndpoints {
    /** Modules come ten to a page. */
    private static final String PAGE = "10";
    private static final Gson GSON = new Gson();

    private LessonEndpoints() {
    }

    static void register(JambiteServer server) {
        CourseData courses = server.store.courses;
        LessonData data = server.store.lessons;

        // Everyone may list a course's modules; the app opens only the lessons the user may see.
        server.on("GET", "/jambiteCourse/listCourseModules", call -> {
            int course = (int) call.longParam("id");
            if (courses.course(course) == null) {
                throw new JambiteServer.Failure(404, "No such course");
            }
            Set<Integer> seen = data.seenBy(call.user.id);
            List<JambiteCourseModuleItemRS> out = new ArrayList<>();
            for (LessonData.Module m : data.modules(course)) {
                JsonObject module = GSON.toJsonTree(m.module).getAsJsonObject();
                for (JsonElement e : module.getAsJsonArray("lessons")) {
                    JsonObject row = e.getAsJsonObject();
                    int id = row.get("id").getAsInt();
                    row.addProperty("seen", seen.contains(id));
                    LessonData.Lesson lesson = data.lesson(id);
                    if (lesson != null && lesson.audioSeconds > 0) {
                        row.addProperty("fileSize", Math.max(1, LessonData.audio(lesson).length / 1000) + " KB");
                    }
                }
                out.add(GSON.fromJson(module, JambiteCourseModuleItemRS.class));
            }
            return dto(JambiteCourseModuleRS.class, "success", true,
                    "modules", ServerStore.page(out, ServerStore.number(call.param("offset")), PAGE));
        });

        server.on("GET", "/jambiteCourse/loadLesson", call -> media(open(courses, data, call, "item")));

        // The past-question onboarding: a lesson of no course, which the app asks for at each start until shown.
        server.open("GET", "/jambiteCourse/loadOnBoardingPastQuestionLesson", call -> {
            LessonData.Lesson lesson = data.lesson(data.onboarding);
            if (lesson == null || lesson.item == null) {
                throw new JambiteServer.Failure(404, "No onboarding lesson");
            }
            return media(lesson);
        });

        server.open("GET", "/jambiteCourse/lessonAudio", call -> LessonData.audio(audio(data, (int) call.longParam("id"))));

        // The lesson's file for offline use: its audio.
        server.on("GET", "/jambiteCourse/downloadLesson", call -> {
            LessonData.Lesson lesson = open(courses, data, call, "item");
            return LessonData.audio(audio(data, lesson.id));
        });

        server.on("GET", "/jambiteCourse/downloadCourseNote", call -> open(courses, data, call, "note").note);

        server.on("GET", "/jambiteCourse/seenLesson", call -> {
            LessonData.Lesson lesson = open(courses, data, call, null);
            data.seenBy(call.user.id).add(lesson.id);
            return message(true, "Lesson seen");
        });

        server.on("GET", "/jambiteCourse/loadQuiz", call -> open(courses, data, call, "quiz").quiz);

        // The app sends the quiz lesson's id as the exam.
        server.on("POST", "/jambiteCourse/saveScore", call -> {
            LessonData.Lesson lesson = open(courses, data, call, "quiz", "exam");
            LessonData.Score s = new LessonData.Score();
            s.user = call.user.id;
            s.lesson = lesson.id;
            s.score = call.longParam("score");
            s.questions = call.param("questions");
            s.answers = call.param("answers");
            data.scores.add(s);
            return dto(TestSummaryMessageRS.class, "success", true, "id", (long) data.scores.size());
        });

        // A course is completed once every lesson but its quizzes has been seen.
        server.on("GET", "/jambiteCourse/completeCourse", call -> {
            int course = (int) call.longParam("id");
            CourseData.Course c = courses.course(course);
            if (c == null) {
                throw new JambiteServer.Failure(404, "No such course");
            }
            if (!c.course.getIsFree() && !courses.isActive(call.user.id, course)) {
                return ServerStore.errors("You are not enrolled in this course");
            }
            int left = 0;
            for (LessonData.Module m : data.modules(course)) {
                for (JambiteCourseModuleLesson l : m.module.getLessons()) {
                    if (!"Quiz".equals(l.getType()) && !data.seenBy(call.user.id).contains(l.getId())) {
                        left++;
                    }
                }
            }
            if (left > 0) {
                return message(false, "You still have " + left + " lessons to go through");
            }
            data.completed.computeIfAbsent(call.user.id, u -> new HashSet<>()).add(course);
            return message(true, "Congratulations! You have completed " + c.course.getTitle());
        });
    }

    /**
     * The lesson named by the id parameter (or another), when the user may open it: the course is
     * free or active for the user, or the lesson allows preview. With part set, the lesson must have it.
     */
    private static LessonData.Lesson open(CourseData courses, LessonData data, JambiteServer.Call call,
                                          String part) throws JambiteServer.Failure {
        return open(courses, data, call, part, "id");
    }

    private static LessonData.Lesson open(CourseData courses, LessonData data, JambiteServer.Call call,
                                          String part, String param) throws JambiteServer.Failure {
        int id = (int) call.longParam(param);
        LessonData.Module m = data.moduleOf(id);
        if (m == null) {
            throw new JambiteServer.Failure(404, "No such lesson");
        }
        CourseData.Course c = courses.course(m.course);
        if (!c.course.getIsFree() && !courses.isActive(call.user.id, m.course) && !data.row(id).isCanPreview()) {
            throw new JambiteServer.Failure(403, "Enrol in " + c.course.getTitle() + " to open this lesson");
        }
        LessonData.Lesson lesson = data.lesson(id);
        if (lesson == null) {
            lesson = new LessonData.Lesson();
            lesson.id = id;
        }
        if (("item".equals(part) && lesson.item == null) || ("note".equals(part) && lesson.note == null)
                || ("quiz".equals(part) && lesson.quiz.isEmpty())) {
            throw new JambiteServer.Failure(404, "This lesson has no " + part);
        }
        return lesson;
    }

    /** The lesson's media; its audio is a link to the file, as a player fetches it. */
    private static JambiteCourseModuleLessonItem media(LessonData.Lesson lesson) {
        JambiteCourseModuleLessonItem item = GSON.fromJson(GSON.toJson(lesson.item), JambiteCourseModuleLessonItem.class);
        if (lesson.audioSeconds > 0) {
            item.setAudioFile("http://127.0.0.1:" + JambiteServer.PORT + "/jambiteCourse/lessonAudio?id=" + lesson.id);
        }
        return item;
    }

    private static LessonData.Lesson audio(LessonData data, int id) throws JambiteServer.Failure {
        LessonData.Lesson lesson = data.lesson(id);
        if (lesson == null || lesson.audioSeconds == 0) {
            throw new JambiteServer.Failure(404, "This lesson has no audio");
        }
        return lesson;
    }
}
