// Part of the stand-in for the app's REST server: the past-question endpoints (choosing and downloading a test,
// scores and history, explanations, reports, offline papers, performance by tag, a course's past papers).
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.domain.directory.ExamdayPq;
import com.gardemex.jambite.domain.directory.ExamdayPqAttachment;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.AnswerAndQuestionSummary;
import com.gardemex.jambite.messaging.AnswerItemRS;
import com.gardemex.jambite.messaging.ExamTypeItemRS;
import com.gardemex.jambite.messaging.ExamUpdateRS;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.OfflineExamsRS;
import com.gardemex.jambite.messaging.PerformanceItemRS;
import com.gardemex.jambite.messaging.PerformanceRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.SubjectItemRS;
import com.gardemex.jambite.messaging.TestSummaryMessageRS;
import com.gardemex.jambite.messaging.YearsItemRS;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.message;

final class ExamEndpoints {
    private static final Gson GSON = new Gson();
    private static final int HISTORY_PAGE = 10;

    private ExamEndpoints() {
    }

    static void register(JambiteServer server) {
        choose(server);
        scores(server);
        explanations(server);
        offline(server);
        performance(server);
    }

    /** Exam types, schools, years and subjects that have papers, and a paper's questions and images. */
    private static void choose(JambiteServer server) {
        ExamStore exams = server.store.exams;

        server.on("GET", "/exam/listExamType.json", call -> exams.examTypes);

        server.on("GET", "/exam/listAllSchoolThatHasExamsByType.json", call -> {
            List<School> out = new ArrayList<>();
            for (ExamStore.Paper p : papers(exams, call.param("type"), null, null)) {
                School s = exams.school(p.school);
                if (s != null && !out.contains(s)) {
                    out.add(s);
                }
            }
            return out;
        });

        server.on("GET", "/year/listAllThatHasExamsByType.json", call -> {
            List<YearsItemRS> out = new ArrayList<>();
            for (YearsItemRS y : exams.years) {
                if (!papers(exams, call.param("type"), school(call), (long) y.getId()).isEmpty()) {
                    out.add(y);
                }
            }
            return out;
        });

        server.on("GET", "/exam/listByYear", call -> {
            List<SubjectItemRS> out = new ArrayList<>();
            for (ExamStore.Paper p : papers(exams, call.param("type"), school(call), call.longParam("id"))) {
                out.add(subject(exams, p, call.user));
            }
            return out;
        });

        server.on("GET", "/exam/updatetime", call -> {
            ExamStore.Paper p = paper(exams, call.longParam("id"));
            return dto(ExamUpdateRS.class, "forumId", p.forumId, "time", p.updateTime);
        });

        // A paper's questions, or a quiz section's once the user has paid for it.
        server.on("GET", "/question/list.json", call -> {
            Quizzes.Section section = server.store.quizzes.section(call.longParam("id"));
            if (section == null) {
                return questions(exams, paper(exams, call.longParam("id")).id, call.user);
            }
            if (!server.store.quizzes.paid(server.store.payments, call.user, section)) {
                throw new JambiteServer.Failure(403, "Pay for this quiz first");
            }
            List<QuestionItemRS> out = new ArrayList<>();
            for (ExamStore.Question q : section.questions) {
                out.add(question(q, exams.of(call.user)));
            }
            return out;
        });

        server.open("GET", "/question/loadImage", call -> image(exams, call.param("image")));
    }

    /** Scores uploaded after a test, the history of tests and a past test's questions and answers. */
    private static void scores(JambiteServer server) {
        ExamStore exams = server.store.exams;

        // uploadResultSummary (and the quizzes' uploadQuizSummary, which adds a quiz id): the score is counted
        // here from the answers against the questions' keys.
        server.on("POST", "/exam/saveScore", call -> {
            ExamStore.Score s = new ExamStore.Score();
            String[] ids = call.param("questions").split(",");
            String[] answers = call.param("answers").split(",");
            int correct = 0;
            for (int i = 0; i < ids.length; i++) {
                ExamStore.Question q = exams.question(Long.parseLong(ids[i].trim()));
                if (q == null) {
                    throw new JambiteServer.Failure(400, "No question " + ids[i]);
                }
                String answer = i < answers.length && !"null".equals(answers[i]) ? answers[i] : "";
                if (answer.equalsIgnoreCase(q.item.getAnswer())) {
                    correct++;
                }
                s.questions.add(q.item.getId());
                s.answers.add(answer);
                s.answerIds.add(exams.nextId());
            }
            String exam = call.param("exam");
            ExamStore.Paper p = exam == null ? null : exams.paper(Long.parseLong(exam));
            // A quiz sends its section as the exam; it is kept as the app keeps it (type "quiz", no year).
            Quizzes.Section quiz = exam == null ? null : server.store.quizzes.section(Long.parseLong(exam));
            School school = p == null ? null : exams.school(p.school);
            String lasted = call.param("totalTimeExamLasted");
            s.summary = dto(TestSummary.class, "id", exams.nextId(), "score", correct,
                    "examId", p == null ? null : p.id, "totalTimeExamLasted", lasted == null ? 0L : Long.parseLong(lasted),
                    "timeOfExam", System.currentTimeMillis(), "examName", p != null ? p.subject : quiz != null ? quiz.subject : null,
                    "year", p != null ? exams.year(p.yearId).getYear() : quiz != null ? "" : null, "school", school == null ? "" : school.getName(),
                    "type", p != null ? exams.type(p.type).getName() : quiz != null ? "quiz" : null, "totalQuestions", ids.length);
            exams.of(call.user).scores.add(s);
            call.user.takenTest = true;
            return dto(TestSummaryMessageRS.class, "success", true, "id", s.summary.getId(), "message", "Score saved");
        });

        server.on("GET", "/exam/userExamHistory", call -> {
            List<TestSummary> newestFirst = new ArrayList<>();
            for (ExamStore.Score s : exams.of(call.user).scores) {
                newestFirst.add(0, s.summary);
            }
            return ServerStore.page(newestFirst, ServerStore.number(call.param("offset")), String.valueOf(HISTORY_PAGE));
        });

        server.on("GET", "/exam/answersAndQuestion", call -> {
            ExamStore.Score s = score(exams, call.user, call.longParam("id"));
            ArrayList<QuestionItemRS> questions = new ArrayList<>();
            ArrayList<AnswerItemRS> answers = new ArrayList<>();
            for (int i = 0; i < s.questions.size(); i++) {
                questions.add(question(exams.question(s.questions.get(i)), exams.of(call.user)));
                answers.add(dto(AnswerItemRS.class, "id", s.answerIds.get(i), "question", s.questions.get(i),
                        "answer", s.answers.get(i), "testSummary", s.summary.getId()));
            }
            AnswerAndQuestionSummary reply = new AnswerAndQuestionSummary();
            reply.setQuestions(questions);
            reply.setAnswers(answers);
            ExamStore.Paper p = s.summary.getExamId() == null ? null : exams.paper(s.summary.getExamId());
            reply.setTestDiscussionForumId(p == null ? null : String.valueOf(p.forumId));
            return reply;
        });

        server.on("GET", "/question/reportQuestion", call -> {
            ExamStore.Question q = question(exams, call.longParam("id"));
            exams.of(call.user).reported.add(q.item.getId());
            return message(true, "Thank you, the question will be checked");
        });
    }

    /**
     * An explanation opens while the user has an explanations plan, or on the free allowance: each question
     * opened counts once, and past freeExplanations the reply's messageStatus 1 sends the user to payment.
     */
    private static void explanations(JambiteServer server) {
        ExamStore exams = server.store.exams;

        server.on("GET", "/question/getExplanation", call -> {
            ExamStore.Question q = question(exams, call.longParam("id"));
            ExamStore.UserExams u = exams.of(call.user);
            ExplanationItemRS reply;
            if (q.explanation == null) {
                reply = new ExplanationItemRS();
                reply.setSuccess(false);
                reply.setMessageStatus(0);
                return reply;
            }
            int left = -1;
            if (!server.store.payments.explanationsActive(call.user.id)) {
                if (!u.explanationsSeen.contains(q.item.getId()) && u.explanationsSeen.size() >= exams.freeExplanations) {
                    reply = new ExplanationItemRS();
                    reply.setSuccess(false);
                    reply.setMessageStatus(1);
                    return reply;
                }
                u.explanationsSeen.add(q.item.getId());
                left = exams.freeExplanations - u.explanationsSeen.size();
            }
            reply = GSON.fromJson(GSON.toJson(q.explanation), ExplanationItemRS.class);
            ExamStore.Paper p = exams.paper(q.exam);
            Quizzes.Section quiz = server.store.quizzes.section(q.exam);
            reply.setSuccess(true);
            reply.setTotalLeft(left);
            reply.setExplanationRating(u.ratings.containsKey(q.item.getId()) ? u.ratings.get(q.item.getId()) : 0);
            reply.setQuestionId(q.item.getId());
            reply.setExamTitle(p != null ? p.subject + " " + exams.year(p.yearId).getYear()
                    : quiz.subject + " " + quiz.name);
            return reply;
        });

        server.on("GET", "/question/rateExplanation", call -> {
            ExamStore.Question q = question(exams, call.longParam("id"));
            int rating = Integer.parseInt(call.param("rating"));
            if (rating != 1 && rating != -1) {
                return ServerStore.errors("A rating is 1 or -1");
            }
            exams.of(call.user).ratings.put(q.item.getId(), rating);
            return message(true, "Thank you for your feedback");
        });

        server.on("GET", "/question/clearExplanation", call -> {
            ExamStore.Question q = question(exams, call.longParam("id"));
            exams.of(call.user).ratings.remove(q.item.getId());
            return message(true, "Your feedback was cleared");
        });
    }

    /** Papers for offline use: listed with their price, bought from the wallet, then downloaded as a zip. */
    private static void offline(JambiteServer server) {
        ExamStore exams = server.store.exams;

        server.on("GET", "/exam/loadExamsForDownloadWithExamTypes", call -> {
            OfflineExamsRS reply = new OfflineExamsRS();
            reply.setCostPerExam(exams.costPerExam);
            reply.setExamTypes(new ArrayList<>(exams.examTypes));
            reply.setExams(offlineList(exams, exams.examTypes.get(0).getName(), call.user));
            return reply;
        });

        server.on("GET", "/exam/loadExamsForDownload", call -> {
            OfflineExamsRS reply = new OfflineExamsRS();
            reply.setCostPerExam(exams.costPerExam);
            reply.setExams(offlineList(exams, call.param("type"), call.user));
            return reply;
        });

        // exams is "4,9," as the app joins it; papers already bought are not charged again.
        server.on("POST", "/subscription/pqOfflineAccess", call -> {
            ExamStore.UserExams u = exams.of(call.user);
            List<Long> buy = new ArrayList<>();
            for (String id : call.param("exams").split(",")) {
                if (!id.trim().isEmpty()) {
                    ExamStore.Paper p = paper(exams, Long.parseLong(id.trim()));
                    if (!u.offlinePapers.contains(p.id) && !buy.contains(p.id)) {
                        buy.add(p.id);
                    }
                }
            }
            long cost = (long) buy.size() * exams.costPerExam;
            if (call.user.walletBalance < cost) {
                return dto(MessageRS.class, "success", false, "status", 0, "message", "Not enough money in the wallet");
            }
            call.user.walletBalance -= cost;
            u.offlinePapers.addAll(buy);
            return dto(MessageRS.class, "success", true, "status", 1, "message", "Paid for " + buy.size() + " paper(s)");
        });

        // The zip OfflineDownloadService unpacks: a folder holding content.json (the paper's questions as
        // getAllQuestionsBysubject gives them) and images/ (the files they name).
        server.on("GET", "/exam/downloadExam", call -> {
            ExamStore.Paper p = paper(exams, call.longParam("id"));
            if (!exams.of(call.user).offlinePapers.contains(p.id)) {
                throw new JambiteServer.Failure(403, "This paper has not been paid for");
            }
            List<QuestionItemRS> questions = questions(exams, p.id, call.user);
            String folder = "exam-" + p.id + "/";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(folder));
                zip.putNextEntry(new ZipEntry(folder + "content.json"));
                zip.write(GSON.toJson(questions).getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(folder + "images/"));
                for (QuestionItemRS q : questions) {
                    for (String name : new String[]{q.getImagePath(), q.getAimagePath(), q.getBimagePath(),
                            q.getCimagePath(), q.getDimagePath(), q.getEimagePath()}) {
                        if (name != null && !name.isEmpty()) {
                            zip.putNextEntry(new ZipEntry(folder + "images/" + name));
                            zip.write(image(exams, name));
                        }
                    }
                }
            }
            return bytes.toByteArray();
        });
    }

    /** Results per tag from the user's scores, and a course's past papers as page images. */
    private static void performance(JambiteServer server) {
        ExamStore exams = server.store.exams;

        // Scores on the same subject of the same exam type as the paper given (all years, or the year given):
        // with a year one bar per test, without one bar per year.
        server.on("GET", "/tag/myTrendsPerTagAndExam", call -> {
            long tag = call.longParam("id");
            ExamStore.Paper of = paper(exams, call.longParam("exam"));
            String year = call.param("year");
            Map<Long, PerformanceItemRS> byYear = new LinkedHashMap<>();
            ArrayList<PerformanceItemRS> tests = new ArrayList<>();
            for (ExamStore.Score s : exams.of(call.user).scores) {
                ExamStore.Paper p = s.summary.getExamId() == null ? null : exams.paper(s.summary.getExamId());
                if (p == null || p.subjectId != of.subjectId || p.type != of.type) {
                    continue;
                }
                int total = 0, correct = 0;
                for (int i = 0; i < s.questions.size(); i++) {
                    QuestionItemRS q = exams.question(s.questions.get(i)).item;
                    if (hasTag(q, tag)) {
                        total++;
                        correct += s.answers.get(i).equalsIgnoreCase(q.getAnswer()) ? 1 : 0;
                    }
                }
                if (total == 0) {
                    continue;
                }
                PerformanceItemRS before = byYear.get(p.yearId);
                byYear.put(p.yearId, dto(PerformanceItemRS.class, "date", s.summary.getTimeOfExam(),
                        "total", total + (before == null ? 0 : before.getTotal()),
                        "score", correct + (before == null ? 0 : before.getScore())));
                if (year != null && p.yearId == Long.parseLong(year)) {
                    tests.add(dto(PerformanceItemRS.class, "date", s.summary.getTimeOfExam(), "total", total, "score", correct));
                }
            }
            PerformanceRS reply = new PerformanceRS();
            ArrayList<YearsItemRS> years = new ArrayList<>();
            for (Long y : byYear.keySet()) {
                years.add(exams.year(y));
            }
            reply.setYears(years);
            reply.setPerformance(year == null ? new ArrayList<>(byYear.values()) : tests);
            reply.setTotal(reply.getPerformance().size());
            return reply;
        });

        server.on("GET", "/jambiteCourse/listPastQuestions", call -> {
            List<ExamdayPq> out = new ArrayList<>();
            for (ExamStore.CoursePaper c : exams.coursePapers) {
                if (c.course == call.longParam("id")) {
                    out.add(dto(ExamdayPq.class, "id", c.id, "subjectName", c.subjectName));
                }
            }
            return out;
        });

        server.on("GET", "/exam/loadAttachments", call -> {
            for (ExamStore.CoursePaper c : exams.coursePapers) {
                if (c.id == call.longParam("id")) {
                    List<ExamdayPqAttachment> out = new ArrayList<>();
                    for (String a : c.attachments) {
                        out.add(dto(ExamdayPqAttachment.class, "attachment", a));
                    }
                    return out;
                }
            }
            throw new JambiteServer.Failure(404, "No such paper");
        });

        server.open("GET", "/exam/loadAttachmentPhoto", call -> image(exams, call.param("image")));
    }

    /** Papers of the named type (any when null), school and year (any when null). */
    private static List<ExamStore.Paper> papers(ExamStore exams, String typeName, Long school, Long year) {
        ExamTypeItemRS type = typeName == null ? null : exams.type(typeName);
        List<ExamStore.Paper> out = new ArrayList<>();
        for (ExamStore.Paper p : exams.papers) {
            if ((typeName == null || type != null && p.type == type.getId())
                    && (school == null || school.equals(p.school)) && (year == null || p.yearId == year)) {
                out.add(p);
            }
        }
        return out;
    }

    private static Long school(JambiteServer.Call call) {
        return call.param("school") == null ? null : call.longParam("school");
    }

    private static SubjectItemRS subject(ExamStore exams, ExamStore.Paper p, ServerStore.Account user) {
        int explained = 0;
        List<ExamStore.Question> questions = exams.questionsOf(p.id);
        for (ExamStore.Question q : questions) {
            explained += q.explanation != null ? 1 : 0;
        }
        return dto(SubjectItemRS.class, "id", p.id, "subject", p.subject, "subjectId", p.subjectId,
                "year", exams.year(p.yearId).getYear(), "yearId", p.yearId, "schoolId", p.school,
                "updateTime", p.updateTime, "fileSize", p.fileSize, "totalQuestions", questions.size(),
                "explanationCount", explained, "offlineAccessEnabled", exams.of(user).offlinePapers.contains(p.id));
    }

    private static ArrayList<SubjectItemRS> offlineList(ExamStore exams, String type, ServerStore.Account user) {
        ArrayList<SubjectItemRS> out = new ArrayList<>();
        for (ExamStore.Paper p : papers(exams, type, null, null)) {
            out.add(subject(exams, p, user));
        }
        return out;
    }

    private static List<QuestionItemRS> questions(ExamStore exams, long paper, ServerStore.Account user) {
        List<QuestionItemRS> out = new ArrayList<>();
        for (ExamStore.Question q : exams.questionsOf(paper)) {
            out.add(question(q, exams.of(user)));
        }
        return out;
    }

    /** A copy of the question as this user gets it: flagged if the user reported it. */
    private static QuestionItemRS question(ExamStore.Question q, ExamStore.UserExams user) {
        QuestionItemRS copy = GSON.fromJson(GSON.toJson(q.item), QuestionItemRS.class);
        copy.setReportQuestion(user.reported.contains(q.item.getId()));
        return copy;
    }

    private static boolean hasTag(QuestionItemRS q, long tag) {
        for (Map<String, Object> t : q.getTags()) {
            if (((Number) t.get("id")).longValue() == tag) {
                return true;
            }
        }
        return false;
    }

    private static ExamStore.Paper paper(ExamStore exams, long id) throws JambiteServer.Failure {
        ExamStore.Paper p = exams.paper(id);
        if (p == null) {
            throw new JambiteServer.Failure(404, "No such paper");
        }
        return p;
    }

    private static ExamStore.Question question(ExamStore exams, long id) throws JambiteServer.Failure {
        ExamStore.Question q = exams.question(id);
        if (q == null) {
            throw new JambiteServer.Failure(404, "No such question");
        }
        return q;
    }

    private static ExamStore.Score score(ExamStore exams, ServerStore.Account user, long id) throws JambiteServer.Failure {
        for (ExamStore.Score s : exams.of(user).scores) {
            if (s.summary.getId() == id) {
                return s;
            }
        }
        throw new JambiteServer.Failure(404, "No such test");
    }

    private static byte[] image(ExamStore exams, String name) throws Exception {
        File f = new File(exams.imageDir, new File(name).getName());
        if (!f.isFile()) {
            throw new JambiteServer.Failure(404, "No such image");
        }
        return Files.readAllBytes(f.toPath());
    }
}
