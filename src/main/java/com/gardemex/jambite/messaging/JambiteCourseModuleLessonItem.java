package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Holds one lesson item: its type, a gif reference, an audio file with its duration string, and a
 * list of slides that starts empty. audioFile alone has a setter, so it is the one field that can
 * be replaced after the item is filled.
 */
public class JambiteCourseModuleLessonItem {
    private String type;
    private String gif;
    private String audioFile;
    private String audioDuration;
    private ArrayList<JambiteCourseModuleSlides> slides = new ArrayList<>();

    public String getType() {
        return type;
    }

    public String getGif() {
        return gif;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getAudioDuration() {
        return audioDuration;
    }

    public ArrayList<JambiteCourseModuleSlides> getSlides() {
        return slides;
    }
}
