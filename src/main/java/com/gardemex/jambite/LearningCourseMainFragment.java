/*
 * Shows one lesson of a course, chosen from the modules JSON in the arguments, and lets the user
 * play its media or open its note, quiz or discussion. onCreate flattens every module's lessons
 * into positions and finds the current index. It then marks the lesson seen, locally and on the
 * server, and starts loadLesson for media types. The download result goes through CacheGif when
 * there is a GIF, then into buildContent, which fills content. showLessonState then turns content
 * into a MediaController on the MediaWidget, or into a status message. The callbacks and the view
 * code share loading, lessonItem, gifPath and content, so the state can be built before or after
 * the view exists. Previous and next replace this fragment with a new one that carries the same
 * arguments but another module_id and lesson_index.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.domain.CourseLesson;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.gist.CourseDiscussionListFragment;
import com.gardemex.jambite.mediaplayer.MediaContent;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.mediaplayer.MediaWidget;
import com.gardemex.jambite.messaging.CourseModuleWrapper;
import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleLesson;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleSlides;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One lesson of a course module, picked by "module_id" and "lesson_index" out of the "modules" JSON
 * that LearnCourseListModuleFragment passes with the course's arguments. Audio and slide lessons
 * are loaded and played in a MediaWidget; note, quiz and discussion lessons open their screens.
 * The lesson is marked seen on opening, and the buttons move through the lessons the user may open.
 */
public class LearningCourseMainFragment extends Fragment {

    /**
     * The application object, cast to RestClient, supplies the API service, database helper,
     * network check and error display used throughout.
     */
    RestClient rs;
    Bundle bundle;
    /**
     * Stored credentials, sent as "Basic " + cred on every API call and used with the lesson id to
     * look up the local CourseLesson row.
     */
    String cred;
    Gson gson = new Gson();

    /**
     * Stays empty when the modules JSON is missing or has no module list; the loops in onCreate
     * then run zero times and position stays -1.
     */
    ArrayList<JambiteCourseModuleItemRS> modules = new ArrayList<JambiteCourseModuleItemRS>();
    /** Module index and lesson index of every lesson of the course, in order. */
    List<int[]> positions = new ArrayList<int[]>();
    /**
     * Index into positions of the shown lesson; -1 means nothing matched, and module and lesson
     * then stay null.
     */
    int position = -1;
    JambiteCourseModuleItemRS module;
    JambiteCourseModuleLesson lesson;

    String status;
    boolean isFree;
    int courseId;
    String courseTitle;

    /**
     * Reply of downloadCourseLesson, null until a success; showLessonState uses it to tell a
     * lesson without audio from one that failed to load.
     */
    JambiteCourseModuleLessonItem lessonItem;
    /**
     * Set only when the local row is marked downloaded and its path names an existing file.
     */
    String localAudio;
    /**
     * GIF file path produced by CacheGif; while null, buildContent falls back to slides or plain
     * audio.
     */
    String gifPath;
    /**
     * Media handed to the controller; null while no audio source is known.
     */
    MediaContent content;
    /**
     * True from the start of a download until its result has been built, so refresh is ignored and
     * the message reads loading.
     */
    boolean loading = false;

    /**
     * Built at most once per view in showLessonState; while it is set, the refresh item does not
     * reload.
     */
    MediaController controller;
    MediaWidget mediaWidget;
    TextView message;
    Menu optionsMenu;
    /**
     * startQuiz and completeCourse each create a new dialog here and cancel it in their callbacks.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        cred = Utils.loadCredentials(getActivity().getApplicationContext());
        status = bundle.getString("subStatus");
        isFree = bundle.getBoolean("isFree");
        courseId = bundle.getInt("course");
        courseTitle = bundle.getString("courseTitle");

        // A missing modules string gives a null wrapper, which leaves modules empty.
        CourseModuleWrapper wrapper = gson.fromJson(bundle.getString("modules"), CourseModuleWrapper.class);
        if (wrapper != null && wrapper.getModuleList() != null) {
            modules = wrapper.getModuleList();
        }
        // Bundle getters return 0 for absent keys, so without arguments the first lesson of a
        // module with id 0 is looked for.
        long moduleId = bundle.getLong("module_id");
        int lessonIndex = bundle.getInt("lesson_index");
        // Example: modules with 2 and 3 lessons give positions [0,0],[0,1],[1,0],[1,1],[1,2]. If
        // module 1 has the requested id and lesson_index is 1, position becomes 3, the size just
        // before [1,1] is appended. With repeated ids, the last match wins.
        for (int m = 0; m < modules.size(); m++) {
            for (int i = 0; i < modules.get(m).getLessons().size(); i++) {
                if (modules.get(m).getId() == moduleId && i == lessonIndex) {
                    position = positions.size();
                }
                positions.add(new int[]{m, i});
            }
        }
        // With no match lesson stays null; nothing is marked seen or loaded, and onCreateView
        // shows the not-found message.
        if (position < 0) {
            return;
        }
        module = modules.get(positions.get(position)[0]);
        lesson = module.getLessons().get(positions.get(position)[1]);

        // Local row for this lesson and user; null when the lesson was never stored.
        CourseLesson local = CourseLesson.find(lesson.getId(), cred, rs.getDbHelper());
        // A row marked downloaded whose file no longer exists is ignored, so playback falls back
        // to the remote audio.
        if (local != null && local.isDownloaded() && local.getFolderPath() != null
                && new File(local.getFolderPath()).isFile()) {
            localAudio = local.getFolderPath();
        }
        // Runs before loading, so the lesson counts as seen even when the download fails.
        markSeen(local);
        // Only Audio, SlideShow and NoteAndAudio lessons fetch media; Note, Quiz and Discussion
        // lessons rely on the action button.
        if (hasMedia()) {
            loadLesson();
        }
    }

    /**
     * Compared case-sensitively here, while buildContent compares the downloaded item's type to
     * SlideShow ignoring case.
     */
    private boolean hasMedia() {
        String type = lesson.getType();
        return "Audio".equals(type) || "SlideShow".equals(type) || "NoteAndAudio".equals(type);
    }

    /**
     * A lesson opens with an "Active" status in any letter case, a free course, or a lesson
     * flagged previewable; the navigation buttons use this for their neighbours.
     */
    boolean canOpen(JambiteCourseModuleLesson l) {
        return "Active".equalsIgnoreCase(status) || isFree || l.isCanPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, where search is hidden and refresh shown
        // for media lessons.
        setHasOptionsMenu(true);
        getActivity().setTitle(courseTitle);
        View rootView = inflater.inflate(R.layout.learning_course_main, container, false);
        TextView moduleTitle = (TextView) rootView.findViewById(R.id.lessonModule);
        TextView lessonTitle = (TextView) rootView.findViewById(R.id.lessonTitle);
        message = (TextView) rootView.findViewById(R.id.lessonMessage);
        mediaWidget = (MediaWidget) rootView.findViewById(R.id.mediaWidget);
        Button action = (Button) rootView.findViewById(R.id.lessonAction);
        Button previous = (Button) rootView.findViewById(R.id.previousLesson);
        Button next = (Button) rootView.findViewById(R.id.nextLesson);
        // lesson is null when onCreate found no match; the early return leaves the three buttons
        // without listeners.
        if (lesson == null) {
            message.setText(R.string.learning_course_main_not_found);
            message.setVisibility(View.VISIBLE);
            return rootView;
        }

        moduleTitle.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(module.getTitle())));
        // A quiz lesson shows its quiz name in place of the lesson title.
        String title = "Quiz".equals(lesson.getType()) ? lesson.getQuiz() : lesson.getTitle();
        lessonTitle.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(title)));
        setActionButton(action);
        setNavigationButtons(previous, next);
        // Picks up content built while no view existed, such as saved audio built directly in
        // onCreate when offline.
        showLessonState();
        return rootView;
    }

    /**
     * NoteAndAudio gets both the player and the note button; Audio and SlideShow lessons hide this
     * button.
     */
    private void setActionButton(Button action) {
        String type = lesson.getType();
        if ("Note".equals(type) || "NoteAndAudio".equals(type)) {
            action.setText(R.string.learning_course_main_read_note);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // The note screen is opened by lesson id under the "topicID" key.
                    b.putLong("topicID", lesson.getId());
                    b.putString("title", lesson.getTitle());
                    LearningCourseNoteFragment frag = new LearningCourseNoteFragment();
                    frag.setArguments(b);
                    ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                }
            });
        } else if ("Quiz".equals(type)) {
            action.setText(R.string.learning_course_main_start_quiz);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startQuiz();
                }
            });
        } else if ("Discussion".equals(type)) {
            action.setText(R.string.learning_course_main_open_discussion);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // A discussion opens for the whole course, not for this lesson.
                    b.putInt("courseId", courseId);
                    b.putString("courseTitle", courseTitle);
                    CourseDiscussionListFragment frag = new CourseDiscussionListFragment();
                    frag.setArguments(b);
                    ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }
    }

    /**
     * Previous and next skip nothing: a neighbour the user may not open hides the button. On the
     * last lesson of a course the user has (active or free), next finishes the course.
     */
    private void setNavigationButtons(Button previous, Button next) {
        // The neighbour is taken in flattened order, so it may sit in another module; for example
        // position 3 checks positions[2], module 1 lesson 0.
        if (position > 0 && canOpen(lessonAt(position - 1))) {
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLesson(position - 1);
                }
            });
        } else {
            previous.setVisibility(View.GONE);
        }
        // On the last lesson, position + 1 equals positions.size(); only active or free users then
        // get the finish button, and previewing users lose it.
        if (position + 1 < positions.size()) {
            if (canOpen(lessonAt(position + 1))) {
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLesson(position + 1);
                    }
                });
            } else {
                next.setVisibility(View.GONE);
            }
        } else if ("Active".equalsIgnoreCase(status) || isFree) {
            next.setText(R.string.learning_course_main_finish_course);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeCourse();
                }
            });
        } else {
            next.setVisibility(View.GONE);
        }
    }

    private JambiteCourseModuleLesson lessonAt(int pos) {
        // Turns a flat index back into a lesson through its module index and lesson index.
        return modules.get(positions.get(pos)[0]).getLessons().get(positions.get(pos)[1]);
    }

    void openLesson(int pos) {
        // The copy keeps course, status, isFree and the modules JSON; only module_id and
        // lesson_index change.
        Bundle b = new Bundle(bundle);
        b.putLong("module_id", modules.get(positions.get(pos)[0]).getId());
        b.putInt("lesson_index", positions.get(pos)[1]);
        LearningCourseMainFragment frag = new LearningCourseMainFragment();
        frag.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragmentAndPop(frag);
    }

    /**
     * Marks the lesson seen in the module list, in its lesson row, and on the server unless the
     * server already counts it seen.
     */
    private void markSeen(CourseLesson local) {
        // Read before setSeen(true) below. Reading it afterwards would always see true and never
        // call the server.
        boolean seenOnServer = lesson.isSeen() || (local != null && local.isSetSeenOnServer());
        lesson.setSeen(true);
        // Also flags the matching lessons, by id, in LearnCourseListModuleFragment's static module
        // list, so those objects carry the seen state too.
        for (JambiteCourseModuleItemRS m : LearnCourseListModuleFragment.moduleList) {
            for (JambiteCourseModuleLesson l : m.getLessons()) {
                if (l.getId() == lesson.getId()) {
                    l.setSeen(true);
                }
            }
        }
        // The database is written only when the local flag actually changes.
        if (local != null && !local.isSeen()) {
            local.setSeen(true);
            CourseLesson.update(local, rs.getDbHelper());
        }
        // Offline, the call is skipped and setSeenOnServer stays unset for this row.
        if (seenOnServer || !rs.isNetworkAvailable()) {
            return;
        }
        // A failed call is ignored.
        rs.apiService.seenCourseLesson("Basic " + cred, lesson.getId(), new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(MessageRS result, Response response) {
                if (result != null && result.getSuccess()) {
                    // The row is looked up again by id, so a reply for a lesson with no local row
                    // records nothing.
                    CourseLesson row = CourseLesson.find(lesson.getId(), cred, rs.getDbHelper());
                    if (row != null) {
                        row.setSetSeenOnServer(true);
                        CourseLesson.update(row, rs.getDbHelper());
                    }
                }
            }
        });
    }

    /**
     * Without a connection a downloaded lesson still plays its saved audio.
     */
    void loadLesson() {
        // Offline with a saved file, content is built at once without lessonItem, which gives
        // plain audio content. Offline without a saved file, the request is still made.
        if (!rs.isNetworkAvailable() && localAudio != null) {
            buildContent();
            return;
        }
        // loading is set before showLessonState so the message reads loading while the request
        // runs.
        loading = true;
        setRefreshActionButtonState(true);
        showLessonState();
        rs.apiService.downloadCourseLesson("Basic " + cred, lesson.getId(),
                new Callback<JambiteCourseModuleLessonItem>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // After a failure a saved file still plays. Otherwise content stays null,
                        // and the message reads load failed as long as lessonItem is null.
                        loading = false;
                        setRefreshActionButtonState(false);
                        if (localAudio != null) {
                            buildContent();
                        } else if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                            showLessonState();
                            rs.displayError(getActivity(), error);
                        }
                    }

                    @Override
                    public void success(JambiteCourseModuleLessonItem result, Response response) {
                        lessonItem = result;
                        // An empty GIF string is treated like none; for a GIF, loading stays true
                        // until CacheGif finishes.
                        if (result != null && result.getGif() != null && !result.getGif().isEmpty()) {
                            new CacheGif().execute(result.getGif());
                        } else {
                            loading = false;
                            setRefreshActionButtonState(false);
                            buildContent();
                        }
                    }
                });
    }

    /**
     * MediaWidget opens a GIF from a file, so a remote GIF is saved first.
     */
    private class CacheGif extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // A value not starting with http is returned unchanged and used as the file path.
            if (!params[0].startsWith("http")) {
                return params[0];
            }
            // The cache name passed is different for each lesson id.
            return MediaController.getCachedPath(rs, "cs_gif_" + lesson.getId(), params[0]);
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the main thread, so it can touch the menu and views through buildContent.
            gifPath = path;
            loading = false;
            setRefreshActionButtonState(false);
            buildContent();
        }
    }

    /**
     * Builds the media the way the past-question onboarding does: a slide show plays its GIF, or
     * else its timed slides; other lessons play audio alone. A downloaded file stands in for the
     * remote audio.
     */
    void buildContent() {
        // A saved file takes precedence over the server's audio URL.
        String audio = localAudio;
        if (lessonItem != null) {
            // Example: a SlideShow item with an empty gif and three slides gets SLIDE_CONTENT with
            // the three slides added in list order; with a cached GIF it gets GIF_CONTENT instead.
            if ("SlideShow".equalsIgnoreCase(lessonItem.getType()) && gifPath != null) {
                content = new MediaContent(MediaContent.GIF_CONTENT);
                content.setGif(gifPath);
            } else if ("SlideShow".equalsIgnoreCase(lessonItem.getType()) && !lessonItem.getSlides().isEmpty()) {
                content = new MediaContent(MediaContent.SLIDE_CONTENT);
                for (JambiteCourseModuleSlides slide : lessonItem.getSlides()) {
                    content.addSlide(slide.getId(), slide.getSlideTime(), slide.getSlideContent());
                }
            } else {
                content = new MediaContent(MediaContent.AUDIO_CONTENT);
            }
            if (audio == null) {
                audio = lessonItem.getAudioFile();
            }
            // The server duration is used even when the saved file plays.
            content.setAudioDuration(lessonItem.getAudioDuration());
        } else {
            // With no server item, as on the offline path or after a failed download with a saved
            // file, only plain audio can be built.
            content = new MediaContent(MediaContent.AUDIO_CONTENT);
        }
        // Without any audio, content is cleared even for a GIF or slides, and showLessonState then
        // reports that the lesson has no audio.
        if (audio == null || audio.isEmpty()) {
            content = null;
        } else {
            content.setAudioFile(audio);
            content.setAlbum(courseTitle);
            content.setTitle(lesson.getTitle());
        }
        // Guarded because this also runs from callbacks that may arrive after the view is gone.
        if (Utils.isFragmentUIActive(this)) {
            showLessonState();
        }
    }

    private void showLessonState() {
        // message is null before onCreateView and after onDestroyView; state built in between is
        // shown when the next view calls this.
        if (message == null) {
            return;
        }
        if (content != null) {
            message.setVisibility(View.GONE);
            // Once a controller exists, content built later does not replace it.
            if (controller == null) {
                controller = new MediaController(rs, getActivity());
                controller.setContent(content);
                mediaWidget.initVar(rs, controller);
                mediaWidget.setVisibility(View.VISIBLE);
            }
        } else if (hasMedia()) {
            message.setVisibility(View.VISIBLE);
            if (loading) {
                message.setText(R.string.learning_course_main_loading);
            } else if (lessonItem != null) {
                message.setText(R.string.learning_course_main_no_audio);
            } else {
                message.setText(R.string.learning_course_main_load_failed);
            }
        }
    }

    void startQuiz() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.learning_course_main_loading_quiz));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The quiz is fetched by lesson id; the dialog cannot be cancelled by the user while this
        // runs.
        rs.apiService.getCourseQuiz("Basic " + cred, lesson.getId(), new Callback<List<QuestionItemRS>>() {
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(List<QuestionItemRS> result, Response response) {
                // An empty list is reported as no quiz, and nothing is stored.
                if (result == null || result.isEmpty()) {
                    progressDialog.cancel();
                    if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                        rs.displayError(getActivity(), getString(R.string.learning_course_main_no_quiz));
                    }
                } else {
                    // A non-empty list is stored off the main thread; the dialog stays up until
                    // SaveQuiz finishes.
                    new SaveQuiz(result).execute();
                }
            }
        });
    }

    /**
     * Stores the quiz questions under the lesson id, with their tags and images, the way
     * QuizStartFragment stores a subject's questions, so that QuizFragment can read them.
     */
    private class SaveQuiz extends AsyncTask<Void, Void, Void> {
        final List<QuestionItemRS> questions;
        final Fileutil fileUtil = new Fileutil();

        SaveQuiz(List<QuestionItemRS> questions) {
            this.questions = questions;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The lesson id serves as the exam id, the same value openQuiz passes as "quiz" and
            // "subjectId".
            Long quizId = (long) lesson.getId();
            for (QuestionItemRS item : questions) {
                // The JSON round trip turns the response item into a database Question by matching
                // field names.
                Question question = gson.fromJson(gson.toJson(item), Question.class);
                question.setExamId(quizId);
                // Insert or update by question id, so fetching the quiz again overwrites the
                // stored questions.
                if (Question.getQuestion(question.getId(), rs.getDbHelper()) == null) {
                    Question.insertQuestion(question, rs.getDbHelper());
                } else {
                    Question.updateQuestion(question, rs.getDbHelper());
                }
                if (item.getTags() != null) {
                    for (HashMap<String, Object> tag : item.getTags()) {
                        // Gson decodes numbers in an Object map as Double, hence the cast to
                        // Number and longValue.
                        Long tid = ((Number) tag.get("id")).longValue();
                        Long qid = ((Number) tag.get("question")).longValue();
                        // An existing tag and question pair is skipped, so repeated downloads add
                        // no duplicate tags.
                        if (QuestionTag.getTagByQuestionAndTagId(tid, qid, rs.getDbHelper()) == null) {
                            QuestionTag qt = new QuestionTag();
                            qt.setName(String.valueOf(tag.get("name")));
                            qt.setQuestionId(qid);
                            qt.setTagId(tid);
                            QuestionTag.insertTag(qt, rs.getDbHelper());
                        }
                    }
                }
                // The question image is cached whenever it has a path; each option image only when
                // its flag is set.
                cacheImage(item.getImagePath(), true);
                cacheImage(item.getAimagePath(), item.getAhasImage());
                cacheImage(item.getBimagePath(), item.getBhasImage());
                cacheImage(item.getCimagePath(), item.getChasImage());
                cacheImage(item.getDimagePath(), item.getDhasImage());
                cacheImage(item.getEimagePath(), item.getEhasImage());
            }
            return null;
        }

        private void cacheImage(String path, boolean hasImage) {
            // Only these four endings count, matched case-sensitively, so a path such as "q12.PNG"
            // is not cached.
            if (hasImage && path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg")
                    || path.endsWith(".png") || path.endsWith(".svg"))) {
                // The URL is base_url + question_image_url + path, and the path itself is the
                // cache name.
                fileUtil.saveFileToCache(rs, rs.getString(R.string.base_url)
                        + rs.getString(R.string.question_image_url) + path, path);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.cancel();
            if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                // The question count passed is the number fetched, not the number stored in the
                // database.
                openQuiz(questions.size());
            }
        }
    }

    /**
     * QuizSummaryFragment pops back to the "course_module" entry, so the quiz returns here.
     */
    void openQuiz(int totalQuestions) {
        // Both subjectId and quiz carry the lesson id; from_course marks a quiz started from a
        // course.
        Bundle b = new Bundle();
        b.putLong("subjectId", lesson.getId());
        b.putLong("quiz", lesson.getId());
        b.putString("subject", courseTitle);
        b.putString("tag", lesson.getQuiz());
        b.putInt("totalQuestions", totalQuestions);
        b.putString("from_course", "from_course");
        QuizFragment frag = new QuizFragment();
        frag.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(frag, "course_module");
    }

    void completeCourse() {
        progressDialog = new ProgressDialog(getActivity());
        // Completion is sent for the whole course; the dialog cannot be cancelled while the
        // request runs.
        progressDialog.setMessage(getString(R.string.learning_course_main_completing));
        progressDialog.setCancelable(false);
        progressDialog.show();
        rs.apiService.completeCourse("Basic " + cred, courseId, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(MessageRS result, Response response) {
                progressDialog.cancel();
                if (Utils.isFragmentUIActive(LearningCourseMainFragment.this)) {
                    // A server message is shown as is; without one the text follows the success
                    // flag. For example {success: true, message: null} shows completed, and a null
                    // result shows not completed.
                    String text = result != null && result.getMessage() != null ? result.getMessage()
                            : getString(result != null && result.getSuccess()
                            ? R.string.learning_course_main_completed : R.string.learning_course_main_not_completed);
                    rs.displayError(getActivity(), text);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so setRefreshActionButtonState can reach the refresh item later.
        optionsMenu = menu;
        if (menu != null) {
            MenuItem search = menu.findItem(R.id.action_search);
            if (search != null) {
                search.setVisible(false);
            }
            MenuItem refresh = menu.findItem(R.id.action_menu_refresh);
            if (refresh != null) {
                // Refresh appears only for media lessons, and never when no lesson matched.
                refresh.setVisible(lesson != null && hasMedia());
            }
        }
        // Restores the progress view when a download started before the menu was built.
        setRefreshActionButtonState(loading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_refresh) {
            // Ignored while loading or once a player exists; otherwise the lesson is fetched
            // again, or the saved file is built when offline.
            if (!loading && controller == null) {
                loadLesson();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setRefreshActionButtonState(boolean refreshing) {
        // Does nothing before the menu exists or while the fragment's UI is not active.
        if (optionsMenu != null && Utils.isFragmentUIActive(this)) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    // The progress layout takes the item's place while refreshing, and null
                    // restores the plain item.
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * The player belongs to the view: leaving the lesson, or covering it with another screen,
     * stops it, and a view made again starts a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller is destroyed and cleared, so showLessonState builds a new one from the
        // content this fragment keeps.
        if (controller != null) {
            mediaWidget.setBeenUsed(false);
            controller.destroy();
            controller = null;
        }
        // Dropping the view references makes showLessonState return early until a new view exists.
        mediaWidget = null;
        message = null;
    }
}
