package com.gardemex.jambite.domain.directory;

/**
 * A scanned page of a past-question paper; attachment is the image name the server serves.
 */
public class ExamdayPqAttachment {

    private String attachment;

    public String getAttachment() {
        return attachment;
    }
}
