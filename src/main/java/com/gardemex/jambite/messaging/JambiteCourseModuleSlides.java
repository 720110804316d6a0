/*
 * Holds one slide of a module, an id, an int slideTime and the slide's content text, each with a
 * plain getter and setter; the int fields read 0 until set.
 */
package com.gardemex.jambite.messaging;

public class JambiteCourseModuleSlides {

    private int id;
    private int slideTime;
    private String slideContent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSlideTime() {
        return slideTime;
    }

    public void setSlideTime(int slideTime) {
        this.slideTime = slideTime;
    }

    public String getSlideContent() {
        return slideContent;
    }

    public void setSlideContent(String slideContent) {
        this.slideContent = slideContent;
    }
}
