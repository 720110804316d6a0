/*
 * Runs on a background worker thread: it takes a JSON list of exams from the launching intent and,
 * for each exam, downloads a zip archive over HTTP with a basic authorization header. It extracts
 * the archive under the public Downloads folder and loads its content.json questions, tags and
 * images into the local database. onHandleIntent drives the loop, downloadFile fetches and unzips,
 * and generateExamFromFile does the database work, while unzip, unzipEntry, resolveEntryFile and
 * createDir handle extraction. Per-exam success flags and an overall flag are gathered and sent
 * once at the end as a local broadcast carrying JSON. The application and Gson fields set in
 * onCreate must exist before an intent is handled, which the IntentService lifecycle provides.
 */
package com.gardemex.jambite.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.Exam;
import com.gardemex.jambite.domain.ExamYear;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.QuestionTag;
import com.gardemex.jambite.messaging.ExamsWrapper;
import com.gardemex.jambite.messaging.OfflineDownloadResult;
import com.gardemex.jambite.messaging.OfflineDownloadResultWrapper;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.QuestionsWrapper;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubjectItemRS;
import com.gardemex.jambite.utils.Fileutil;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OfflineDownloadService extends IntentService {
    /**
     * NOTIFICATION is the broadcast action receivers listen for, RESULT is the extra holding the
     * JSON result wrapper, and DATA is the extra the caller fills with the ExamsWrapper JSON.
     */
    public static final String NOTIFICATION = "com.vogella.android.service.receiver";
    public static final String RESULT = "result";
    public static final String DATA = "download_data";
    /**
     * The application object cast to RestClient, used for the database helper, for loading
     * credentials and as a context.
     */
    RestClient application;
    Gson gson;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are filled only when still null, so each is made once per service instance.
        if(application == null){
            application = (RestClient) getApplication();
        }
        if(gson == null){
            gson = new Gson();
        }
    }

    // must create a default constructor
    public OfflineDownloadService() {
        // used to name the worker thread, important only for debugging.
        super("OfflineDownloadService");
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        intent.getExtras();

        String examData = intent.getStringExtra(DATA);
        // The wrapper gives the list of exams plus one exam type id, which is passed to every
        // download in this intent.
        ExamsWrapper result = gson.fromJson(examData, ExamsWrapper.class);
        ArrayList<SubjectItemRS> exams = result.getExams();
        OfflineDownloadResultWrapper resultWrapper = new OfflineDownloadResultWrapper();
        // allOK starts true and is only cleared by a failing exam, so an empty exam list still
        // reports success.
        resultWrapper.setAllOK(true);

        for(SubjectItemRS e : exams){
            OfflineDownloadResult res = new OfflineDownloadResult();
            res.setId(e.getId());
            // A failure is recorded for this exam and the loop moves on, so later exams are still
            // tried; three exams where the second throws give results ok, not ok, ok and allOK
            // false.
            try {

                downloadFile(e, result.getType());
                res.setOk(true);
            } catch (IOException e1) {
                resultWrapper.setAllOK(false);
                res.setOk(false);
                e1.printStackTrace();
            } catch (Exception e1) {
                resultWrapper.setAllOK(false);
                res.setOk(false);
                e1.printStackTrace();
            }
            resultWrapper.getResults().add(res);
        }

        // Sent once, after every exam in the list has been attempted.
        publishResults(resultWrapper);
    }

    /**
     * Fetches the exam's zip under a random UUID name in the public Downloads directory and
     * extracts it into a sibling folder of the same name without ".zip". It then picks the folder
     * holding content.json and hands it to generateExamFromFile. Network, file and parse errors
     * propagate to onHandleIntent.
     */
    private void downloadFile(SubjectItemRS e, Long examTypeId) throws Exception {
        final String serverFilePath = getString(R.string.base_url)+"exam/downloadExam?id=" + e.getId();
        System.out.println("doc url "+serverFilePath);
        // A fresh random name keeps repeated downloads of the same exam from landing on one file.
        final String fileName = UUID.randomUUID().toString();
        final File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + ".zip");
        System.out.println("download path  "+ outputFile.getAbsolutePath());

        URL u = new URL(serverFilePath);
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());

        //set the basic authentication property
        String tk = Utils.loadCredentials(application);
        // The loaded credential string is sent after "Basic " without further encoding here.
        final String basicAuth = "Basic " + tk;

        urlConnection.setRequestProperty("Authorization", basicAuth);
        // 30000 ms, that is 30 seconds, for both the connect and the read timeout.
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        urlConnection.setDoOutput(true);

        // Make the connection
        urlConnection.connect();

        int lengthOfFile = urlConnection.getContentLength();

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(urlConnection.getInputStream());
            output = new FileOutputStream(outputFile.getAbsolutePath());

            byte data[] = new byte[1024];

            long total = 0;
            int count = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only
            // count bytes so a short final read does not write stale buffer contents.
            while ((count = input.read(data)) != -1) {
                total += count;
                int progress = (int) ((total * 100) / lengthOfFile);

                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            // The nested finally blocks close the output, then the input, then disconnect, so each
            // step still runs if the one before it throws.
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } finally {
                    urlConnection.disconnect();
                }
            }
        }
        // Strips the extension to name the extraction folder; ".../Download/abc.zip" gives
        // ".../Download/abc".
        String folderdir = outputFile.getAbsolutePath().substring(0, outputFile.getAbsolutePath().indexOf(".zip"));
        unzip(outputFile.getAbsolutePath(), folderdir);

        String filepath;
        // If no subdirectory exists, or the one found is the images folder, content sits at the
        // extraction root; otherwise it sits inside that subdirectory, so a root holding
        // "exam1/content.json" gives ".../abc/exam1".
        File topdir = getTopDirectory(new File(folderdir));
        if(topdir == null || topdir.getName().contains("images")){
            filepath = folderdir;
        }else{
            filepath = topdir.getAbsolutePath();
        }

        System.out.println("top directory is "+filepath);
        generateExamFromFile(e, examTypeId, filepath);
    }

    /**
     * Returns the first directory that listFiles yields, or null when there is none; with several
     * subdirectories the choice follows the listing order, which File does not define.
     */
    public File getTopDirectory(File parent){
        File topDir = null;
        for(File f:parent.listFiles()){
            if(f.isDirectory()){
                topDir = f;
                break;
            }
        }

        return topDir;
    }


    /**
     * Serializes the wrapper to JSON under RESULT and sends it with the NOTIFICATION action
     * through LocalBroadcastManager, so only receivers in this app process get it.
     */
    private void publishResults(OfflineDownloadResultWrapper resultWrapper) {
        System.out.println("publishing now");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULT, gson.toJson(resultWrapper));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Inserts the exam year and exam rows only when they are missing and never updates them. It
     * then reads content.json, copies the images folder through Fileutil and inserts or updates
     * each question by id. Tags from all questions are inserted afterwards, skipping any tag and
     * question pair already stored.
     */
    public void generateExamFromFile(SubjectItemRS s, Long examTypeId, String filePath) throws Exception {
        ExamYear yloaded = ExamYear.getExamYear(Long.valueOf(s.getYearId()),application.getDbHelper());
        if(yloaded == null){
            ExamYear exam = new ExamYear();
            exam.setId((long) s.getYearId());
            exam.setYear(s.getYear());
            ExamYear.insertExamYear(exam, application.getDbHelper());
        }

        Exam loaded = Exam.getExam(Long.valueOf(s.getId()),application.getDbHelper());
        if(loaded == null){
            Exam exam = new Exam();
            exam.setId(s.getId());
            exam.setSubject(s.getSubject());
            exam.setYearId(s.getYearId());
            exam.setSchoolId(s.getSchoolId());
            exam.setExamTypeId(examTypeId);
            exam.setUpdateTime(s.getUpdateTime());
            exam.setTotalQuestion(s.getTotalQuestions());
            exam.setExplanationCount(s.getExplanationCount());
            Exam.insertExam(exam, application.getDbHelper());
        }

        File fl = new File(filePath, "content.json");
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        File srcDir = new File(filePath, "images");
        Fileutil.copyFiles(srcDir, application.getApplicationContext());
        // content.json holds a bare JSON array; wrapping it as the questions field lets Gson map
        // it onto QuestionsWrapper, and Gson's lenient parsing accepts the unquoted key.
        ret = "{questions :"+ret+"}";
        ArrayList<HashMap<String, Object>> tags = new ArrayList<>();
        QuestionsWrapper result = gson.fromJson(ret, QuestionsWrapper.class);

        for(QuestionItemRS q : result.getQuestions()){
            Question question = new Question();
            question.setId(q.getId());
            question.setAnswer(q.getAnswer());
            question.setExamId(s.getId());
            question.setOptionA(q.getOptionA());
            question.setOptionB(q.getOptionB());
            question.setOptionC(q.getOptionC());
            question.setOptionD(q.getOptionD());
            question.setOptionE(q.getOptionE());
            question.setQuestion(q.getQuestion());
            question.setImagePath(q.getImagePath());
            question.setComprehension(q.getComprehension());
            question.setInstruction(q.getInstruction());
            question.setAhasImage(q.getAhasImage());
            question.setAimagePath(q.getAimagePath());
            question.setBhasImage(q.getBhasImage());
            question.setBimagePath(q.getBimagePath());
            question.setChasImage(q.getChasImage());
            question.setCimagePath(q.getCimagePath());
            question.setDhasImage(q.getDhasImage());
            question.setDimagePath(q.getDimagePath());
            question.setEhasImage(q.getEhasImage());
            question.setEimagePath(q.getEimagePath());
            question.setExplanationText(q.getExplanationText());
            question.setExplanationImagePath(q.getExplanationImagePath());
            question.setExplanationTag(q.getExplanationTag());
            question.setExplanationTagImagePath(q.getExplanationTagImagePath());
            question.setExplanationRating(q.getExplanationRating());
            question.setImageSvg(q.getImageSvg());
            question.setAimageSvg(q.getAimageSvg());
            question.setBimageSvg(q.getBimageSvg());
            question.setCimageSvg(q.getCimageSvg());
            question.setDimageSvg(q.getDimageSvg());
            question.setEimageSvg(q.getEimageSvg());
            question.setReportQuestion(q.getReportQuestion());



            // Known ids are updated and new ids inserted, so downloading an exam again refreshes
            // its questions instead of duplicating them.
            Question qq = Question.getQuestion(q.getId(), application.getDbHelper());
            if(qq == null){
                Question.insertQuestion(question, application.getDbHelper());
            }else{
                Question.updateQuestion(question, application.getDbHelper());
            }
            tags.addAll(q.getTags());
        }

        for(HashMap<String, Object> tag : tags){
            // Tags arrive as untyped maps, where Gson parses JSON numbers as Double, hence the
            // cast before longValue; 12.0 becomes 12.
            Long tid = ((Double) tag.get("id")).longValue();
            Long qid = ((Double)tag.get("question")).longValue();
            String name = tag.get("name").toString();

            if(QuestionTag.getTagByQuestionAndTagId(tid, qid, application.getDbHelper()) == null){
                QuestionTag qt = new QuestionTag();
                qt.setName(name);
                qt.setQuestionId(qid);
                qt.setTagId(tid);
                QuestionTag.insertTag(qt, application.getDbHelper());
            }
        }
    }

    /**
     * Reads line by line and appends "\n" after every line, so a non-empty result always ends with
     * a newline and empty input gives ""; closing the reader closes the given stream too.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    /**
     * Extracts entries one at a time through unzipEntry and closes the archive even when an entry
     * fails, then logs every extracted file path.
     */
    private void unzip(String zipFilePath, String unzipAtLocation) throws IOException {
        File archive = new File(zipFilePath);

        ZipFile zipfile = new ZipFile(archive);
        try {
            for (Enumeration e = zipfile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                System.out.println("unziping "+entry.getName());
                unzipEntry(zipfile, entry, unzipAtLocation);
            }
        } finally {
            zipfile.close();
        }
        listFilesForFolder(new File(unzipAtLocation));

    }


    /**
     * Recurses into each subdirectory and prints the name and absolute path of every plain file.
     */
    public void listFilesForFolder(final File folder) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                System.out.println(fileEntry.getName() + " :  "+fileEntry.getAbsolutePath());
            }
        }
    }

    /**
     * A directory entry only creates its folder. A file entry first gets any missing parent
     * folders, since archives need not list a directory before its files, and is then copied one
     * byte at a time through buffered streams.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {

        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry.getName()));
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }


        Log.v("ZIP E", "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            for (int c = inputStream.read(); c != -1; c = inputStream.read()) {
                outputStream.write(c);
            }
        }finally {
            outputStream.close();
            inputStream.close();
        }

    }

    /**
     * Canonicalizes both the output dir and the joined entry path, which resolves ".." and
     * symbolic links, and throws when the target is neither the output dir itself nor inside it.
     * The added trailing separator stops a sibling such as "/x/abc2" from matching the base
     * "/x/abc". An entry "../other.txt" under "/x/abc" resolves to "/x/other.txt" and is rejected.
     */
    private File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File baseDir = new File(outputDir).getCanonicalFile();
        File target = new File(baseDir, entryName).getCanonicalFile();
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(baseDir) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * An existing folder is accepted as is. A failed mkdirs becomes an unchecked exception, which
     * onHandleIntent catches as Exception and records as a failed exam.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        Log.v("ZIP E", "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
