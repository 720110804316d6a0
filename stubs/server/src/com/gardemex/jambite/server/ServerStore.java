// Part of the stand-in for the app's REST server: the state it keeps in memory, loaded from a data folder.
package com.gardemex.jambite.server;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerStore {
    private static final Gson GSON = new Gson();

    /** A registered user; phone and password are what HTTP Basic and the login form carry. */
    public static class Account {
        public long id;
        public String phone;
        public String password;
        public String email;
        public String firstName;
        public String lastName;
        public String username;
        public String country;
        public String schoolAttended;
        public String photo = "";
        public String inviteCode;
        public boolean verified;
        public boolean passwordReset;
        public long walletBalance;
        public boolean banned;
        public boolean subscribedToYoutube;
        public String subscriptionModel;
        public String deviceId;
        public boolean goalsMessageDismissed;
        public List<School> favoriteSchools = new ArrayList<>();
        /** Ids of the users this one follows; a user's followers are the accounts whose list holds its id. */
        public List<Long> following = new ArrayList<>();
        /** Ids of the users this one has blocked. */
        public List<Long> blocked = new ArrayList<>();
        public String gender;
        public String state;
        public String town;
        public String bio;
        /** Milliseconds since the epoch, as the profile form sends it. */
        public Long birthday;
        public String schoolLevel;
        public boolean isPrivate;
        public String jambRegNumber;
        public String jambExamDate;
        /** The school chosen in the school choice: its id (0 for a school not listed), name, "1" listed or "0" not, location. */
        public Long schoolId;
        public String schoolName, schoolPref, schoolLocation;
        /** 1 when general-discussion notifications are on, 0 when off. */
        public int generalDiscussionNotification = 1;
        /** The code last texted for phone verification, until it is used. */
        public String verificationCode;
        /** Numbers this user has invited by SMS. */
        public List<String> invitedPhones = new ArrayList<>();
        /** Id of the user whose invitation this one accepted. */
        public Long invitedBy;
        /** The home screen's goals; the areas whose jobs meet them set them. */
        public boolean takenTest, registeredForCourse, takenIntroCourse, earnedFreeCredit, takenFlashCard;
    }

    /** The server's settings: the oldest client version it still serves and the newest there is. */
    public static class Settings {
        public String minimumClientVersion;
        public String latestClientVersion;
        public String welcomeMessage;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Text messages the server has sent, newest last (the SMS gateway is not rebuilt). */
    public final List<String[]> sentSms = new ArrayList<>();
    public Settings settings;
    /** Forum topics and posts, newest first, as the home page and the updates list show them. */
    public final List<UpdatesItemRS> updates;
    /** Courses, series, their reviews and discussions, and the users' enrolments. */
    public final CourseData courses;
    private long nextId = 1;
    /** Profile photos by the name the account's photo field holds. */
    public final Map<String, byte[]> profilePhotos = new HashMap<>();
    /** Flashcard subjects, sets and words, and each user's progress with them. */
    public final FlashcardStore flashcards;
    /** The school directory: schools, faculties, programmes, school updates and reviews. */
    public final SchoolData schools;
    /** The wallet and payments area: banks, networks, plans, campaigns, recorded payments, subscriptions. */
    public final Payments payments;
    /** The forums, their topics and replies. */
    public final Forums forums;
    /** The past-question area: exam types, papers, questions, and what each user did with them. */
    public final ExamStore exams;
    /** The quiz sections (their payments are kept with the other payments). */
    public final Quizzes quizzes;
    /** Direct-message conversations, their messages and the link previews. */
    public final DirectMessageStore directMessages;
    /** Course modules and lessons, and each user's seen lessons, quiz scores and completed courses. */
    public final LessonData lessons;

    public ServerStore(File dataDir) throws IOException {
        settings = read(new File(dataDir, "settings.json"), Settings.class);
        List<Account> users = read(new File(dataDir, "users.json"), new TypeToken<List<Account>>() { }.getType());
        for (Account a : users) {
            accounts.put(a.phone, a);
            nextId = Math.max(nextId, a.id + 1);
        }
        updates = read(new File(dataDir, "updates.json"), new TypeToken<List<UpdatesItemRS>>() { }.getType());
        flashcards = read(new File(dataDir, "flashcards.json"), FlashcardStore.class);
        courses = read(new File(dataDir, "courses.json"), CourseData.class);
        schools = read(new File(dataDir, "schools.json"), SchoolData.class);
        payments = read(new File(dataDir, "payments.json"), Payments.class);
        forums = read(new File(dataDir, "forums.json"), Forums.class);
        forums.adopt(this);
        exams = read(new File(dataDir, "exams.json"), ExamStore.class);
        exams.imageDir = new File(dataDir, "exam-images");
        quizzes = read(new File(dataDir, "quizzes.json"), Quizzes.class);
        // A quiz's questions are found by id with the papers' (its score, review and explanations), under the quiz.
        for (Quizzes.Section s : quizzes.sections) {
            for (ExamStore.Question q : s.questions) {
                q.exam = s.id;
                exams.questions.add(q);
            }
        }
        directMessages = read(new File(dataDir, "messages.json"), DirectMessageStore.class);
        lessons = read(new File(dataDir, "lessons.json"), LessonData.class);
    }

    private static <T> T read(File file, Type type) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, type);
        }
    }

    /** The account with the id, or null. */
    public Account account(long id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public Account login(String phone, String password) {
        Account a = accounts.get(phone);
        return a != null && a.password.equals(password) ? a : null;
    }

    public Account register(String phone, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.phone = phone;
        a.password = password;
        a.inviteCode = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        accounts.put(phone, a);
        return a;
    }

    /** Sets a new temporary password that the user must change, and texts it to the phone. */
    public void resetPassword(Account a) {
        a.password = UUID.randomUUID().toString().substring(0, 8);
        a.passwordReset = true;
        sentSms.add(new String[]{a.phone, "Your new Jambite password is " + a.password});
    }

    /** max items from the item offset (all of them when max is absent). */
    public static <T> List<T> page(List<T> all, int offset, String max) {
        int end = max == null ? all.size() : offset + Integer.parseInt(max);
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(end, all.size())));
    }

    public static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** Builds one of the app's DTOs from field names and values; a name the class does not declare fails. */
    public static <T> T dto(Class<T> type, Object... namesAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            if (field(type, name) == null) {
                throw new IllegalArgumentException(type.getSimpleName() + " has no field " + name);
            }
            JsonElement value = GSON.toJsonTree(namesAndValues[i + 1]);
            json.add(name, value);
        }
        return GSON.fromJson(json, type);
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    public static MessageRS message(boolean success, String message) {
        return dto(MessageRS.class, "success", success, "message", message);
    }

    public static MessageRS errors(String... errors) {
        return dto(MessageRS.class, "success", false, "errors", errors, "message", errors.length > 0 ? errors[0] : "");
    }
}
