// Part of the stand-in for the app's REST server: the course modules and their lessons (audio, slides, notes, quizzes), the past-question onboarding lesson, and what each user has seen, scored and completed.
package com.gardemex.jambite.server;

import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleLesson;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleNote;
import com.gardemex.jambite.messaging.QuestionItemRS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class LessonData {

    public static class Module {
        public int course;
        public JambiteCourseModuleItemRS module;
    }

    /** What a lesson holds beyond its row in the module list. */
    public static class Lesson {
        public int id;
        /** Length of the lesson's audio in seconds; 0 for a lesson without audio. */
        public int audioSeconds;
        public JambiteCourseModuleLessonItem item;
        public JambiteCourseModuleNote note;
        public List<QuestionItemRS> quiz = new ArrayList<>();
    }

    /** A lesson quiz's result as the app uploads it. */
    public static class Score {
        public long user;
        public int lesson;
        public long score;
        public String questions;
        public String answers;
    }

    public List<Module> modules = new ArrayList<>();
    public List<Lesson> lessons = new ArrayList<>();
    /** The lesson (of no module) that the past-question onboarding plays. */
    public int onboarding;
    /** Lesson ids each user has seen, by account id. */
    public final Map<Long, Set<Integer>> seen = new HashMap<>();
    /** Course ids each user has completed, by account id. */
    public final Map<Long, Set<Integer>> completed = new HashMap<>();
    public final List<Score> scores = new ArrayList<>();

    public List<Module> modules(int course) {
        List<Module> out = new ArrayList<>();
        for (Module m : modules) {
            if (m.course == course) {
                out.add(m);
            }
        }
        return out;
    }

    /** The module that holds the lesson, or null. */
    public Module moduleOf(int lesson) {
        for (Module m : modules) {
            for (JambiteCourseModuleLesson l : m.module.getLessons()) {
                if (l.getId() == lesson) {
                    return m;
                }
            }
        }
        return null;
    }

    public JambiteCourseModuleLesson row(int lesson) {
        Module m = moduleOf(lesson);
        if (m != null) {
            for (JambiteCourseModuleLesson l : m.module.getLessons()) {
                if (l.getId() == lesson) {
                    return l;
                }
            }
        }
        return null;
    }

    public Lesson lesson(int id) {
        for (Lesson l : lessons) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    public Set<Integer> seenBy(long user) {
        return seen.computeIfAbsent(user, u -> new HashSet<>());
    }

    /** The lesson's audio: a WAV file of a quiet tone, 8 kHz, 8-bit mono, as long as the lesson says. */
    public static byte[] audio(Lesson lesson) throws IOException {
        int rate = 8000;
        byte[] pcm = new byte[rate * lesson.audioSeconds];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        AudioFormat format = new AudioFormat(rate, 8, 1, false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
