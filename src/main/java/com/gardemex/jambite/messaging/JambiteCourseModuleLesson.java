package com.gardemex.jambite.messaging;

/**
 * Holds one lesson of a course module: id, position index, title, type, quiz text, and flags for
 * having a quiz, allowing preview and having been checked with the database. Only seen and
 * downloadStatus have setters, so those two are the only fields code can change after the lesson
 * is built. Every other field keeps the value it was first filled with.
 */
public class JambiteCourseModuleLesson {
    private int id;
    private int index;
    private String title;
    private String type;
    private String quiz;
    private boolean hasQuiz;
    private String fileSize;
    private boolean canPreview;
    private boolean seen;
    /**
     * Reads 0 until setDownloadStatus stores another value.
     */
    private int downloadStatus;
    private boolean checkedWithDb;

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getQuiz() {
        return quiz;
    }

    public boolean isHasQuiz() {
        return hasQuiz;
    }

    public String getFileSize() {
        return fileSize;
    }

    public boolean isCanPreview() {
        return canPreview;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isCheckedWithDb() {
        return checkedWithDb;
    }
}
