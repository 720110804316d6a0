package com.gardemex.jambite.utils;

import android.os.Bundle;

/**
 * A player command and the track it applies to, passed to MediaService through MediaControl.
 */
public class MediaItem {

    private String action;
    private String url;
    private String songName;
    private String album;

    public MediaItem() {
    }

    /**
     * Reads the "action", "url", "songName" and "album" extras the player notification sends.
     */
    public MediaItem(Bundle bundle) {
        if (bundle != null) {
            action = bundle.getString("action");
            url = bundle.getString("url");
            songName = bundle.getString("songName");
            album = bundle.getString("album");
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl() {
        return url;
    }

    public String getSongName() {
        return songName;
    }

    public String getAlbum() {
        return album;
    }
}
