// Part of the stand-in for the app's REST server: the performance report and the quizzes' own payments (a quiz's
// questions come from /question/list.json and its score goes to /exam/saveScore, in ExamEndpoints).
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.PerformanceReportDataRS;
import com.gardemex.jambite.messaging.PerformanceReportRS;
import com.gardemex.jambite.messaging.PerformanceReportSubjectRS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.gardemex.jambite.server.ServerStore.dto;
import static com.gardemex.jambite.server.ServerStore.errors;
import static com.gardemex.jambite.server.ServerStore.number;

final class QuizEndpoints {
    private QuizEndpoints() {
    }

    static void register(JambiteServer server) {
        ExamStore exams = server.store.exams;
        Quizzes quizzes = server.store.quizzes;

        // The report the performance push names: every test of the user up to that one (id is its saved score),
        // per subject and tag. Below 50% a tag is rated 0 (study it), below 75% 1 (review), else 2; a tag that has
        // a quiz section carries it, with whether the user has paid for it.
        server.on("GET", "/exam/performanceReport", call -> {
            long id = call.longParam("id");
            List<ExamStore.Score> scores = exams.of(call.user).scores;
            if (scores.stream().noneMatch(s -> s.summary.getId() == id)) {
                throw new JambiteServer.Failure(404, "No such report");
            }
            // subject id -> tag id -> {correct, total}
            Map<Long, Map<Long, int[]>> results = new LinkedHashMap<>();
            Map<Long, String> subjects = new LinkedHashMap<>();
            Map<Long, String> tags = new LinkedHashMap<>();
            for (ExamStore.Score s : scores) {
                for (int i = 0; i < s.questions.size(); i++) {
                    ExamStore.Question q = exams.question(s.questions.get(i));
                    // A question of a paper, or of a quiz section.
                    ExamStore.Paper p = exams.paper(q.exam);
                    Quizzes.Section quiz = quizzes.section(q.exam);
                    long subjectId = p != null ? p.subjectId : quiz.subjectId;
                    subjects.put(subjectId, p != null ? p.subject : quiz.subject);
                    for (Map<String, Object> t : q.item.getTags()) {
                        long tag = ((Number) t.get("id")).longValue();
                        tags.put(tag, String.valueOf(t.get("name")));
                        int[] r = results.computeIfAbsent(subjectId, k -> new LinkedHashMap<>())
                                .computeIfAbsent(tag, k -> new int[2]);
                        r[0] += s.answers.get(i).equalsIgnoreCase(q.item.getAnswer()) ? 1 : 0;
                        r[1]++;
                    }
                }
                if (s.summary.getId() == id) {
                    break;
                }
            }
            ArrayList<PerformanceReportSubjectRS> responses = new ArrayList<>();
            for (Map.Entry<Long, Map<Long, int[]>> subject : results.entrySet()) {
                ArrayList<PerformanceReportDataRS> data = new ArrayList<>();
                for (Map.Entry<Long, int[]> tag : subject.getValue().entrySet()) {
                    float score = 100f * tag.getValue()[0] / tag.getValue()[1];
                    PerformanceReportDataRS row = dto(PerformanceReportDataRS.class, "tag", tags.get(tag.getKey()),
                            "score", score, "rating", score < 50 ? 0 : score < 75 ? 1 : 2);
                    Quizzes.Section section = quizzes.section(subject.getKey(), tag.getKey());
                    if (section != null) {
                        row.setId(section.id);
                        row.setTotalQuestions(section.questions.size());
                        row.setAmount(section.amount);
                        row.setPlan(section.plan);
                        row.setHasPaid(quizzes.paid(server.store.payments, call.user, section));
                    }
                    data.add(row);
                }
                responses.add(dto(PerformanceReportSubjectRS.class, "subjectName", subjects.get(subject.getKey()),
                        "data", data));
            }
            return dto(PerformanceReportRS.class, "responses", responses);
        });

        // A quiz section paid by bank transfer or recharge cards: recorded as pending like the other such payments.
        server.on("POST", "/subscription/quizsubscribe", call -> {
            Quizzes.Section section = quizzes.section(number(call.param("exam")));
            return section == null ? errors("No such quiz") : PaymentEndpoints.record(server.store.payments, call, "quiz", section.id);
        });
    }
}
