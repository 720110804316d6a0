/*
 * Static bridge from callers to the media player's Handlers. Play, pause and stop each post a
 * message with what 0 and the MediaItem as obj to PLAY_PAUSE_HANDLER. A drag posts with what set
 * to the new position, and close and release post fixed strings to their own handlers. Every post
 * swallows exceptions, so a Handler slot that is still null just drops the message.
 */
package com.gardemex.jambite.utils;

import android.content.Context;

public class MediaControl {
    /**
     * Holds one listener at a time; registerEvent replaces any earlier one and unregisterEvent
     * clears it.
     */
    public static MediaControlEvents event;

    static String LOG_CLASS = "MediaControl";

    public static void registerEvent(MediaControlEvents evt) {
        event = evt;
    }

    public static void unregisterEvent() {
        event = null;
    }

    public static interface MediaControlEvents {
        void onMediaPreparedListener();
        void onMediaPause();
        void onMediaPlay();
        void onUpdateTimer(String timeLeft, int startTime, int finalTime);
        void onMediaCannotPlay();
        void onMediaDownloading();
        void onMedialBufferingUpdateListener(int percent);
        void onMediaPlayerClicked();
        void onMediaReset();
    }

    public static void playControl(MediaItem message, Context context) {
        sendMessage(message);
    }

    public static void closeNotification(Context context) {
        try {
            MediaPlayerConstants.CLOSE_MEDIA_HANDLER.sendMessage(MediaPlayerConstants.CLOSE_MEDIA_HANDLER.obtainMessage(0, "closePQOnboardingVideo"));
        } catch (Exception e) {}
    }

    public static void pauseControl(MediaItem message, Context context) {
        sendMessage(message);
    }

    public static void stopControl(MediaItem message, Context context) {
        sendMessage(message);
    }

    public static void dragControl(int newPos, MediaItem message, Context context) {
        // The position travels in the message's what field: dragControl(45000, item, ctx) posts
        // what=45000 with item as obj.
        sendMessage(newPos, message);
    }

    public static void releaseMedia() {
        try {
            MediaPlayerConstants.RESET_MEDIA_HANDLER.sendMessage(MediaPlayerConstants.RESET_MEDIA_HANDLER.obtainMessage(0, "release"));
        } catch (Exception e) {}
    }

    private static void sendMessage(int key, MediaItem message) {
        try {
            MediaPlayerConstants.PLAY_PAUSE_HANDLER.sendMessage(MediaPlayerConstants.PLAY_PAUSE_HANDLER.obtainMessage(key, message));
        } catch (Exception e) {
        }
    }

    private static void sendMessage(MediaItem message) {
        sendMessage(0, message);
    }
}
