/*
 * Shows the instructions for a chosen past-question paper and, when Start is tapped, gets that
 * paper's questions ready before opening QuestionFragment. A tap runs CheckSubject, which reads
 * the exam row and any stored questions from the local database. If the device was online when the
 * fragment was created, checkForUpdate asks the server whether a newer version exists. The chain
 * then fetches questions with getQuestions if needed, caches their images in DownloadImages, and
 * stores new data in SaveQuestions. Every step works on the shared fields downloadedQuestions,
 * donwQuestions, tags, e, forumId and progressDialog, so the tasks must run in that order.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.domain.Exam;
import com.gardemex.jambite.domain.ExamLoaded;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.messaging.ExamUpdateRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.TestSummaryWrapper;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InstructionFragment extends Fragment implements View.OnClickListener {

	/**
	 * Fragment arguments, read again in onCreateView and goToQuestionPage for the subject, year,
	 * test type and school name.
	 */
	private Bundle bundle;
    private TextView schoolNameTitle, subjectTitle, instruction1, instruction2, instruction3;
    private Button startButton;
	RestClient rs;
	Fileutil fileUtil;
    /**
     * Domain questions for the current exam: replaced by the database result in CheckSubject, or
     * filled from the server in getQuestions. DownloadImages and SaveQuestions both iterate it.
     */
    ArrayList<Question> downloadedQuestions = new ArrayList<Question>();
    /**
     * Raw tag maps taken from the server's question items (Gson-parsed JSON), later turned into
     * QuestionTag rows by SaveQuestions.
     */
    private ArrayList<HashMap<String, Object>>  tags = new ArrayList<HashMap<String, Object>>();
    int totalQuestions;
    /**
     * screenDensity holds the density bucket name used in image URLs; it stays null when the
     * display density is not one of the mapped values.
     */
    String type, subject, year, screenDensity = null;
    Long subjectId, yearId, forumId;
    boolean isInternet = true;
    /**
     * Set to true when the locally stored questions are current. DownloadImages then skips
     * SaveQuestions and navigates directly.
     */
    Boolean questionExist = false;
    /**
     * Local exam row loaded in CheckSubject; its update time is compared with the server's and
     * written back by SaveQuestions.
     */
    Exam e;
    ImageLoader imageLoader;
    Gson gson = new Gson();
    /**
     * Question items in response form, one per question, that goToQuestionPage serializes together
     * with downloadedQuestions.
     */
    ArrayList<QuestionItemRS> donwQuestions = new ArrayList<QuestionItemRS>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        CustomEvent customEvent = new CustomEvent(getString(R.string.visited_pq_instruction));
        Bundle fBaseBundle = new Bundle();
        final View rootView = inflater.inflate(R.layout.start_instruction, container, false);
        bundle = getArguments();
        schoolNameTitle = (TextView) rootView.findViewById(R.id.testTitle1);
        subjectTitle = (TextView) rootView.findViewById(R.id.testTitle2);
        instruction1 = (TextView) rootView.findViewById(R.id.testInstruction1);
        instruction2 = (TextView) rootView.findViewById(R.id.testInstruction2);
        instruction3 = (TextView) rootView.findViewById(R.id.testInstruction3);
        startButton = (Button) rootView.findViewById(R.id.btnStart);
        startButton.setOnClickListener(this);

        getActivity().setTitle("Jambite PQ");
        setHasOptionsMenu(true);

        // testType must be present in the arguments: the comparisons below call equalsIgnoreCase
        // on it directly. Any value other than jamb or waec is shown as Post UTME.
        totalQuestions = bundle.getInt("totalQuestions");
        if(bundle.getString("testType").equalsIgnoreCase("jamb")){
            type = "Jamb";
        }else if(bundle.getString("testType").equalsIgnoreCase("waec")){
            type = "Waec";
        }else{
            type = "Post UTME";
        }
        // School name is optional; it is displayed and added to both analytics payloads only when
        // the argument exists.
        if(bundle.getString("schoolName") != null){
            schoolNameTitle.setText(bundle.getString("schoolName"));
            customEvent.putCustomAttribute("schoolName", bundle.getString("schoolName"));
            fBaseBundle.putString("schoolName", bundle.getString("schoolName"));
        }
        // Builds a heading such as "Physics 2015 (Jamb)" from the subject, year and mapped type
        // label.
        subjectTitle.setText(bundle.getString("subject")+" "+bundle.getString("year")+" ("+type+")");
        customEvent.putCustomAttribute("testType", bundle.getString("testType"));
        customEvent.putCustomAttribute("subject", bundle.getString("subject"));
        customEvent.putCustomAttribute("year", bundle.getString("year"));
        fBaseBundle.putString("testType", bundle.getString("testType"));
        fBaseBundle.putString("subject", bundle.getString("subject"));
        fBaseBundle.putString("year", bundle.getString("year"));
        // Firebase SELECT_CONTENT event carrying the page name, a mobile-page content type and a
        // fixed VALUE of 1, along with the test type, subject and year.
        fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.visited_pq_instruction));
        fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        fBaseBundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);

        // Resolved here, while the activity's window is available, so the background image task
        // can read the cached value.
        screenDensity = getScreenDensityMetrics();
        if(type.equalsIgnoreCase("Jamb")) {
            // JAMB Use of English has its own three instruction strings. Other JAMB subjects use
            // the generic JAMB set, and every other test type uses the plain generic set.
            if(bundle.getString("subject").equalsIgnoreCase("Use of English")){
                instruction1.setText(getString(R.string.jamb_english_instruction1, totalQuestions));
                instruction2.setText(getString(R.string.jamb_english_instruction2));
                instruction3.setText(getString(R.string.jamb_english_instruction3));
            }else {
                instruction1.setText(getString(R.string.jamb_generic_instruction1, totalQuestions));
                // The second format argument is 2 when the paper has exactly 50 questions, and 1
                // for any other count.
                instruction2.setText(getString(R.string.jamb_generic_instruction2, totalQuestions == 50 ? 2 : 1));
                instruction3.setText(getString(R.string.jamb_generic_instruction3));
            }
        } else {
            instruction1.setText(getString(R.string.generic_instruction1, totalQuestions));
            instruction2.setText(getString(R.string.generic_instruction2, totalQuestions));
            instruction3.setText(getString(R.string.generic_instruction3, totalQuestions));
        }
        // The third instruction line is shown only for Jamb and is hidden with GONE otherwise, so
        // it takes no layout space.
        if(type.equalsIgnoreCase("Jamb")) {
            instruction3.setVisibility(View.VISIBLE);
        }else {
            instruction3.setVisibility(View.GONE);
        }

        PermissionGrantedCallback permissionCallback = new PermissionGrantedCallback() {
            @Override
            public void onPermissionGranted() {

            }
        };
        // The storage permission check runs only on API 23 and above; on older versions the
        // permission is granted at install time.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            checkPermission(null);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the activity's search and refresh actions while this screen is shown.
        if(menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }

    /**
     * Collects WRITE_EXTERNAL_STORAGE through rs.addPermission and starts a request only when that
     * call put something into the list. It depends on rs, which onCreate sets.
     */
    public void checkPermission(final PermissionGrantedCallback permissionGrantedCallback){ //ONLY RUN FOR ANDROID 6.0 (API 23) AND ABOVE
        ArrayList<String> permissionsList = new ArrayList<String>();

        rs.addPermission(getActivity(), permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionsList.size() > 0){
            rs.initPermission(getActivity(), permissionsList, permissionGrantedCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Submit is consumed without doing anything on this screen.
            case R.id.action_submit:
                return true;
            // Sets the container activity's home flag before going back, so it knows the
            // navigation came from the Up button.
            case android.R.id.home:
                ((FragmentContainerActivity)getActivity()).setHomeActive(true);
                getActivity().onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Each tap starts a fresh load chain. The string argument is not read by the task.
        new CheckSubject().execute("all");
    }

    /**
     * Final step of every successful path: builds the arguments for QuestionFragment and swaps it
     * into the container activity.
     */
    public void goToQuestionPage(){
        QuestionFragment fragment = new QuestionFragment();
        Bundle b = new Bundle();
        // subjectId is unboxed here; it comes from the arguments (0 if absent) and is also used as
        // the exam id throughout the load chain.
        b.putLong("subjectId", subjectId );
        b.putString("subject", bundle.getString("subject"));
        b.putString("year", bundle.getString("year"));
        b.putString("testType", bundle.getString("testType"));
        // forumId is set only by a successful update check, so it is absent after offline loads or
        // a failed check.
        if(forumId != null){
            b.putLong("forumId", forumId);
        }
        b.putInt("totalQuestions", totalQuestions);
        TestSummaryWrapper wrapper = new TestSummaryWrapper();
        wrapper.setDownloadedQuestions(donwQuestions);
        wrapper.setQuestions(downloadedQuestions);
        // Both question lists are serialized into one JSON wrapper and stored through ExamLoaded
        // in the database instead of being put into the arguments bundle.
        String reportQA = gson.toJson(wrapper);
        ExamLoaded.save(reportQA, rs.dbHelper);

        b.putString("schoolName", bundle.getString("schoolName"));
        ((FragmentContainerActivity)getActivity()).setHomeActive(true);
        fragment.setArguments(b);
        ((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
    }

    /**
     * Asks the server for the exam's latest update time and forum id. Its result decides between
     * reusing local questions, refetching all of them, or reporting an error.
     */
    private void checkForUpdate(final Long examId){
        rs.apiService.checkForExamUpdate("Basic "+ Utils.loadCredentials(rs), examId, new Callback<ExamUpdateRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                // The callback can arrive after the fragment has left the screen, so UI work is
                // guarded by isFragmentUIActive.
                if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // On a failed check, any questions already stored locally are still used; an error
                // is shown only when nothing is stored.
                if(downloadedQuestions != null && !downloadedQuestions.isEmpty()) {
                    for (Question q: downloadedQuestions){
                        QuestionItemRS item = new QuestionItemRS();
                        item.setItems(q, QuestionTag.getTagByQuestion(q.getId(), rs.getDbHelper()));
                        donwQuestions.add(item);
                    }
                    if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                        goToQuestionPage();
                    }
                }else{
                    if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                        rs.displayError(getActivity(), "Could not download questions");
                    }
                }
            }

            @Override
            public void success(ExamUpdateRS examUpdateRS, Response response) {
                forumId = examUpdateRS.getForumId();
                // Local questions are first converted to response items so that both lists are
                // complete if they end up being reused.
                if(downloadedQuestions != null && !downloadedQuestions.isEmpty()) {
                    for (Question q: downloadedQuestions){
                        QuestionItemRS item = new QuestionItemRS();
                        item.setItems(q, QuestionTag.getTagByQuestion(q.getId(), rs.getDbHelper()));
                        donwQuestions.add(item);
                    }
                    // Without a server time or a local exam row there is nothing to compare, so
                    // the stored questions are reused.
                    if(examUpdateRS.getTime() != null && e != null) {
                        // A refetch happens when the local time is missing or older. For example,
                        // a local 100 and a server 150 triggers getQuestions, and the new time set
                        // on e is saved later by SaveQuestions.
                        if(e.getUpdateTime() == null || e.getUpdateTime() < examUpdateRS.getTime()) {
                            e.setUpdateTime(examUpdateRS.getTime());
                            // Both lists are emptied so the refetched questions replace the local
                            // set instead of being appended to it.
                            donwQuestions.clear();
                            downloadedQuestions.clear();
                            getQuestions(subjectId);
                        }else {
                            questionExist = true;
                            new DownloadImages().execute("all");
                        }
                    } else {
                        questionExist = true;
                        new DownloadImages().execute("all");
                    }
                }else{
                    // No questions are stored locally, so the server is queried whether or not an
                    // update time exists.
                    getQuestions(subjectId);
                }
            }
        });
    }

    /**
     * Maps the display's densityDpi to a bucket name for the image URL. 400 dpi is requested as
     * xhdpi, 560 dpi as xxhdpi, and any density not listed returns null, which leaves the density
     * parameter off.
     */
    public String getScreenDensityMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String densityName;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityName = "ldpi";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                densityName = "mdpi";
                break;

            case DisplayMetrics.DENSITY_TV:
                densityName = "tvdpi";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                densityName = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH: // 2.0
                densityName = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_560:
                densityName = "xxhdpi";
                break;

            case DisplayMetrics.DENSITY_400:
                densityName = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                densityName = "xxhdpi";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                densityName = "xxxhdpi";
                break;
            default:
                // there are density -dpi values that are being ignored
                densityName = null;
                break;
        }

        return densityName;
    }

    /**
     * Fetches every question for the exam. It keeps each response item in donwQuestions, copies
     * its fields into a new Question stamped with the requested examId, and collects its tags.
     * Image download starts only when at least one question comes back.
     */
    public void getQuestions(final Long examId) {
        if(Utils.isFragmentUIActive(this)) {
            // Reuses the dialog created by CheckSubject and only updates its message.
            progressDialog.setMessage(getString(R.string.retrieve_updated_question));
        }
        rs.apiService.getAllQuestionsBysubject("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), examId, new Callback<List<QuestionItemRS>>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                    progressDialog.cancel();
                    rs.displayError(getActivity(), retrofitError);
                }
            }

            @Override
            public void success(List<QuestionItemRS> questions, Response response) {
                if (questions != null) {
                    if (questions.size() > 0) {
                        if(downloadedQuestions == null){
                            downloadedQuestions = new ArrayList<Question>();
                        }
                        for (QuestionItemRS q : questions){
                            donwQuestions.add(q);
                            Question question = new Question();
                            question.setId(q.getId());
                            question.setAnswer( q.getAnswer());
                            question.setExamId(examId);
                            question.setOptionA(q.getOptionA());
                            question.setOptionB(q.getOptionB());
                            question.setOptionC( q.getOptionC());
                            question.setOptionD( q.getOptionD());
                            question.setOptionE( q.getOptionE());
                            question.setQuestion( q.getQuestion());
                            question.setImagePath( q.getImagePath());
                            question.setComprehension(q.getComprehension());
                            question.setInstruction(q.getInstruction());
                            question.setAhasImage(q.getAhasImage());
                            question.setAimagePath( q.getAimagePath());
                            question.setBhasImage( q.getBhasImage());
                            question.setBimagePath( q.getBimagePath());
                            question.setChasImage( q.getChasImage());
                            question.setCimagePath( q.getCimagePath());
                            question.setDhasImage( q.getDhasImage());
                            question.setDimagePath( q.getDimagePath());
                            question.setEhasImage( q.getEhasImage());
                            question.setEimagePath( q.getEimagePath());
                            question.setExplanationText( q.getExplanationText());
                            question.setExplanationImagePath( q.getExplanationImagePath());
                            question.setExplanationTag( q.getExplanationTag());
                            question.setExplanationTagImagePath( q.getExplanationTagImagePath());
                            question.setExplanationRating( q.getExplanationRating());
                            question.setImageSvg( q.getImageSvg());
                            question.setAimageSvg( q.getAimageSvg());
                            question.setBimageSvg( q.getBimageSvg());
                            question.setCimageSvg( q.getCimageSvg());
                            question.setDimageSvg( q.getDimageSvg());
                            question.setEimageSvg(q.getEimageSvg());
                            question.setReportQuestion( q.getReportQuestion());
                            // downloadedQuestions was cleared or was empty before this call, so
                            // the list ends up holding exactly the fetched set.
                            downloadedQuestions.add(question);
                            tags.addAll(q.getTags());
                        }
                        // DownloadImages continues to SaveQuestions unless questionExist is
                        // already true.
                        new DownloadImages().execute("all");
                    }else {
                        if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                            progressDialog.cancel();
                            rs.displayError(getActivity(), getString(R.string.could_not_download_question));
                        }
                    }
                } else {
                    if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                        progressDialog.cancel();
                        rs.displayError(getActivity(), getString(R.string.could_not_download_question));
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the RestClient that supplies the API service, the database
        // helper and the error dialogs used across this fragment.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        year = bundle.getString("year");
        // Bundle.getLong returns 0 when the key is missing, so these ids are never null here.
        yearId = bundle.getLong("yearId");
        subject = bundle.getString("subject");
        subjectId = bundle.getLong("subjectId");
        fileUtil = new Fileutil();
        // Connectivity is sampled once at creation. Later changes are not seen until the fragment
        // is recreated, and the decision in CheckSubject depends on this value.
        isInternet = Utils.isNetworkAvailable(getActivity());
    }

    /**
     * Writes the fetched data to the database off the main thread. Questions are upserted by id,
     * tags are inserted only if absent, and then the exam row is updated.
     */
    public class SaveQuestions extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            for(Question q: downloadedQuestions) {
                // A lookup by id chooses between insert and update, so fetching the same paper
                // again overwrites rows instead of duplicating them.
                if(Question.getQuestion(q.getId(), rs.getDbHelper()) == null) {
                    Question.insertQuestion(q, rs.getDbHelper());
                } else {
                    Question.updateQuestion(q, rs.getDbHelper());
                }
            }

            for(HashMap<String, Object> hm: tags) {
                // Gson parses untyped JSON numbers as Double, so ids come back as values like 12.0
                // and are narrowed to a Long of 12.
                Long tid = ((Double) hm.get("id")).longValue();
                Long qid = ((Double) hm.get("question")).longValue();
                String name = hm.get("name").toString();

                QuestionTag qTag = QuestionTag.getTagByQuestionAndTagId(tid, qid, rs.getDbHelper());
                // A tag is inserted only when the same tag id and question id pair is not already
                // stored; existing pairs are left unchanged.
                if(qTag == null) {
                    QuestionTag qt = new QuestionTag();
                    qt.setName(name);
                    qt.setQuestionId(qid);
                    qt.setTagId(tid);
                    QuestionTag.insertTag(qt, rs.getDbHelper());
                }
            }
            // Persists the update time copied from the server in checkForUpdate, so the next check
            // compares against the newer value.
            if(e != null) {
                Exam.updateExam(e, rs.getDbHelper());
            }
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Navigation happens only if the fragment is still attached once the background writes
            // have finished.
            if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                progressDialog.cancel();
                goToQuestionPage();
            }
        }
    }

    /**
     * Caches the question image and each option image (A to E) before the question screen opens.
     * Only paths ending in .jpg, .jpeg, .png or .svg are fetched, and option images are fetched
     * only when their has-image flag is true.
     */
    public class DownloadImages extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread, reusing the dialog from CheckSubject; it must already exist
            // when this task starts.
            progressDialog.setMessage(getString(R.string.downloading_question_image));
        }

        @Override
        protected String doInBackground(String... params) {
            for(Question q: downloadedQuestions){
                if(q.getImagePath() != null && (!q.getImagePath().isEmpty() && (q.getImagePath().endsWith(".jpg") || q.getImagePath().endsWith(".jpeg") || q.getImagePath().endsWith(".png") || q.getImagePath().endsWith(".svg")))){
                    // URL is base_url + question_image_url + path. For raster files a density
                    // parameter is added, for example "q1.png&density=hdpi"; SVG files get nothing
                    // appended. The relative path is passed to saveFileToCache as the cache name.
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url) + q.getImagePath() + (q.getImagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getImagePath());
                }
                if(q.getAhasImage() == true && (q.getAimagePath() != null && (!q.getAimagePath().isEmpty() && (q.getAimagePath().endsWith(".jpg") || q.getAimagePath().endsWith(".jpeg") || q.getAimagePath().endsWith(".png") || q.getAimagePath().endsWith(".svg")))) ) {
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url)+ q.getAimagePath() + (q.getAimagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getAimagePath());
                }
                if(q.getBhasImage() == true && (q.getBimagePath() != null && (!q.getBimagePath().isEmpty() && (q.getBimagePath().endsWith(".jpg") || q.getBimagePath().endsWith(".jpeg") || q.getBimagePath().endsWith(".png") || q.getBimagePath().endsWith(".svg")))) ) {
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url)+ q.getBimagePath() + (q.getBimagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getBimagePath());
                }
                if(q.getChasImage() == true && (q.getCimagePath() != null && (!q.getCimagePath().isEmpty() && (q.getCimagePath().endsWith(".jpg") || q.getCimagePath().endsWith(".jpeg") || q.getCimagePath().endsWith(".png") || q.getCimagePath().endsWith(".svg")))) ) {
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url)+ q.getCimagePath() + (q.getCimagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getCimagePath());
                }
                if(q.getDhasImage() == true && (q.getDimagePath() != null && (!q.getDimagePath().isEmpty() && (q.getDimagePath().endsWith(".jpg") || q.getDimagePath().endsWith(".jpeg") || q.getDimagePath().endsWith(".png") || q.getDimagePath().endsWith(".svg")))) ) {
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url)+ q.getDimagePath() + (q.getDimagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getDimagePath());
                }
                if(q.getEhasImage() == true && (q.getEimagePath() != null && (!q.getEimagePath().isEmpty() && (q.getEimagePath().endsWith(".jpg") || q.getEimagePath().endsWith(".jpeg") || q.getEimagePath().endsWith(".png") || q.getEimagePath().endsWith(".svg")))) ) {
                    String imagePath = getString(R.string.base_url)+getString(R.string.question_image_url)+ q.getEimagePath() + (q.getEimagePath().endsWith(".svg")? "" : (screenDensity != null ? "&density="+screenDensity:""));
                    fileUtil.saveFileToCache(getActivity(), imagePath, q.getEimagePath());
                }
            }
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Questions that already existed locally need no saving, so the chain ends here.
            // Fetched questions go on to SaveQuestions, which closes the dialog itself.
            if(questionExist){
                progressDialog.cancel();
                if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                    goToQuestionPage();
                }
            }else {
                new SaveQuestions().execute("all");
            }
        }
    }

    /**
     * Created fresh by each CheckSubject run and shared by every later step, which changes its
     * message and cancels it when the chain ends.
     */
    ProgressDialog progressDialog;
    public class CheckSubject extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Cleared at the start of each run so that repeated taps do not pile up items from
            // earlier loads.
            donwQuestions.clear();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.retrieving_question));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss it while the chain is still writing to
            // the shared fields.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // show() is wrapped so that a failure to attach the dialog only logs the exception and
            // the load still continues.
            try{
                progressDialog.show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Both reads use subjectId as the exam key. The question list may come back null or
            // empty, and later steps check for both.
            e = Exam.getExam(subjectId, rs.getDbHelper());
            downloadedQuestions = Question.getQuestionsByExam(subjectId, rs.getDbHelper());
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Online, the server decides whether local questions are current. Offline, stored
            // questions are used directly, and the user gets an error only when none are stored.
            if(isInternet) {
                checkForUpdate(subjectId);
            }else {
                if (downloadedQuestions != null && !downloadedQuestions.isEmpty()) {
                    progressDialog.cancel();
                    for (Question q: downloadedQuestions){
                        QuestionItemRS item = new QuestionItemRS();
                        // Tags are read back from the database so that offline items carry the
                        // same tag data as items fetched from the server.
                        item.setItems(q, QuestionTag.getTagByQuestion(q.getId(), rs.getDbHelper()));
                        donwQuestions.add(item);
                    }
                    if(Utils.isFragmentUIActive(InstructionFragment.this)) {
                        goToQuestionPage();
                    }
                } else {
                    progressDialog.cancel();
                    rs.displayError(getActivity(), getString(R.string.could_not_download_question));
                }
            }
        }
    }
}
