/*
 * Global static slots for a paused flag and the Handlers that MediaControl posts play, close and
 * reset messages to.
 */
package com.gardemex.jambite.utils;

import android.os.Handler;

public class MediaPlayerConstants {

    // this doesn't look thread safe?
    public static boolean SONG_PAUSED = true;
    public static Handler PLAY_PAUSE_HANDLER;
    public static Handler CLOSE_MEDIA_HANDLER;
    public static Handler RESET_MEDIA_HANDLER;
    public static Handler MEDIA_HANDLER;
}
