/*
 * Mutable holder of one content entry: a type code, url, title, paragraph text, image and audio
 * references, and a request status. Each field except audio has a setter, so audio keeps whatever
 * value it was built with.
 */
package com.gardemex.jambite.messaging;

public class ContentItem {
    /**
     * An int, so it reads 0 until it is set.
     */
    private int contentType;
    private String url;
    private String title;
    private String paragraph;
    private String image;
    private String audio;
    /**
     * Also an int that reads 0 until setRequestStatus is called.
     */
    private int requestStatus;

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParagraph() {
        return paragraph;
    }

    public void setParagraph(String paragraph) {
        this.paragraph = paragraph;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAudio() {
        return audio;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }
}
