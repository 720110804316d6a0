/*
 * Carries one explanation for a question: text, image and tag paths, audio and gif fields, titles,
 * a rating, counters, a status, a success flag and a list of media slides. Every field has a plain
 * getter and setter. Boxed fields stay null until set, and only the slides list starts non-null.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.mediaplayer.MediaContent;

import java.util.ArrayList;

public class ExplanationItemRS {

    /**
     * Holds MediaContent.MediaSlide items from the media player package, not the inner MediaSlide
     * declared below, even though both share a simple name; the list starts empty.
     */
    private ArrayList<MediaContent.MediaSlide> slides = new ArrayList<MediaContent.MediaSlide>();

    String explanationText;

    String explanationImagePath;

    String explanationTag;

    String explanationTagImagePath;

    String audioUrl;

    String examTitle;

    String gif;

    String questionTitle;

    /**
     * The audio duration is kept as a String, so any arithmetic on it needs parsing by the caller.
     */
    String audioDuration;

    Integer explanationRating;

    Integer totalLeft;

    Integer messageStatus;

    /**
     * success and isVideo are boxed Booleans, so unboxing getSuccess() or getVideo() into a
     * boolean before they are set throws NullPointerException.
     */
    Boolean success;

    Boolean isVideo;

    /**
     * Boxed, so getQuestionId returns null until setQuestionId is called.
     */
    Long questionId;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Integer getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getExplanationText() {
        return explanationText;
    }

    public void setExplanationText(String explanationText) {
        this.explanationText = explanationText;
    }

    public String getExplanationImagePath() {
        return explanationImagePath;
    }

    public void setExplanationImagePath(String explanationImagePath) {
        this.explanationImagePath = explanationImagePath;
    }

    public String getExplanationTag() {
        return explanationTag;
    }

    public void setExplanationTag(String explanationTag) {
        this.explanationTag = explanationTag;
    }

    public String getExplanationTagImagePath() {
        return explanationTagImagePath;
    }

    public void setExplanationTagImagePath(String explanationTagImagePath) {
        this.explanationTagImagePath = explanationTagImagePath;
    }

    public Integer getExplanationRating() {
        return explanationRating;
    }

    public void setExplanationRating(Integer explanationRating) {
        this.explanationRating = explanationRating;
    }

    public Integer getTotalLeft() {
        return totalLeft;
    }

    public void setTotalLeft(Integer totalLeft) {
        this.totalLeft = totalLeft;
    }

    /**
     * The accessors are named getVideo and setVideo while the field is isVideo, so bean-style
     * lookups see a property called video.
     */
    public Boolean getVideo() {
        return isVideo;
    }

    public void setVideo(Boolean video) {
        isVideo = video;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getExamTitle() {
        return examTitle;
    }

    public void setExamTitle(String examTitle) {
        this.examTitle = examTitle;
    }

    public String getGif() {
        return gif;
    }

    public void setGif(String gif) {
        this.gif = gif;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public ArrayList<MediaContent.MediaSlide> getSlides() {
        return slides;
    }

    public void setSlides(ArrayList<MediaContent.MediaSlide> slides) {
        this.slides = slides;
    }

    /**
     * An inner, non-static class, so an instance can only be created through an enclosing
     * ExplanationItemRS. Its slide time and content setters are private, so outside code can read
     * those two values but can only set the id.
     */
    public class MediaSlide {

        private long id;
        private String slideContent;
        /**
         * A primitive int, so slideTime reads 0 rather than null until set from inside the class.
         */
        private int slideTime;

        public int getSlideTime() {
            return slideTime;
        }

        private void setSlideTime(int slideTime) {
            this.slideTime = slideTime;
        }

        public String getSlideContent() {
            return slideContent;
        }

        private void setSlideContent(String slideContent) {
            this.slideContent = slideContent;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public String getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(String audioDuration) {
        this.audioDuration = audioDuration;
    }
}
