/*
 * Holds one subject and year entry: ids for the entry, subject, year and school, an update time, a
 * file size, question and explanation counts, and flags for download, offline access and
 * selection. The ids other than id, plus year, update time and file size, have only getters, while
 * the counts, flags and labels can be changed in place. toString returns spinnerLabel, so a widget
 * that renders items through toString shows that label rather than any other field.
 */
package com.gardemex.jambite.messaging;

public class SubjectItemRS {
    /**
     * Primitive long, so it reads 0 when unset, unlike the boxed subjectId, yearId and schoolId,
     * which read null.
     */
    private long id;
    private String subject;
    private Long subjectId;
    private String year;
    private Long yearId;
    private Long schoolId;
    private Long updateTime;
    private String fileSize;
    private int totalQuestions;
    private int explanationCount;
    private boolean alreadyDownloaded;
    private boolean offlineAccessEnabled;
    private boolean checked;
    private String updatedLabel;
    /**
     * Has a setter but no getter; toString is its only reader.
     */
    private String spinnerLabel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public String getYear() {
        return year;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getExplanationCount() {
        return explanationCount;
    }

    public void setExplanationCount(int explanationCount) {
        this.explanationCount = explanationCount;
    }

    public boolean getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public void setAlreadyDownloaded(boolean alreadyDownloaded) {
        this.alreadyDownloaded = alreadyDownloaded;
    }

    public boolean getOfflineAccessEnabled() {
        return offlineAccessEnabled;
    }

    public void setOfflineAccessEnabled(boolean offlineAccessEnabled) {
        this.offlineAccessEnabled = offlineAccessEnabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getUpdatedLabel() {
        return updatedLabel;
    }

    public void setUpdatedLabel(String updatedLabel) {
        this.updatedLabel = updatedLabel;
    }

    public void setSpinnerLabel(String spinnerLabel) {
        this.spinnerLabel = spinnerLabel;
    }

    /**
     * Returns spinnerLabel, which stays null until setSpinnerLabel is called, so the label must be
     * set before the item is shown anywhere that relies on toString.
     */
    @Override
    public String toString() {
        return spinnerLabel;
    }
}
