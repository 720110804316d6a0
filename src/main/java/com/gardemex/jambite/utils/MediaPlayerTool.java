/*
 * Drives a lesson's audio MediaPlayer and keeps its controls and a slide WebView in step. The
 * caller assigns the public views and mediaPlayer, then calls initCourseVideo to build the slides
 * and setMediaPlayerControlEventsListeners to wire the seekbar and play button. The first play
 * click resets the player and prepares the URL asynchronously. onPrepared starts playback and the
 * updateTimer loop, which reposts itself every 100 ms to refresh the times, the seekbar and the
 * visible slide. Later clicks toggle pause and play, and the activity's back callback stops the
 * loop and releases the player.
 */
package com.gardemex.jambite.utils;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleSlides;
import com.gardemex.jambite.messaging.RestClient;

import java.io.IOException;

public class MediaPlayerTool implements IndexActivity.MediaPlayerActivityPauseHandler, IndexActivity.MediaPlayerActivityBackClickHandler {
    IndexActivity activity;
    /**
     * Set by resetMediaPlayer after a failure; the next click then disables play until preparation
     * or buffering enables it again.
     */
    public boolean playButtonIsReset = false;
    /**
     * Becomes true only in onPrepared; while it is false, a click takes the prepare path again.
     */
    public boolean hasStartedDownloading = false;
    public boolean isPlaying = false;
    /**
     * While true, timer ticks leave the seekbar and duration alone.
     */
    public boolean isDragged = false;

    /**
     * Both are in milliseconds and are read from the player on each tick. finalTime is also the
     * seekbar maximum, so seekbar progress equals a player position.
     */
    public int startTime = 0;
    public int finalTime = 0;

    public ProgressBar progress;
    public Button closePQOnboardingVideo;
    public TextView duration;
    public TextView currentTime;
    public SeekBar seekbar;
    public WebView slideContent;
    public ImageButton play;
    public TextView audioTitle;

    public MediaPlayer mediaPlayer;

    JambiteCourseModuleLessonItem lessonObject;

    public String url;
    private String script;

    public Handler myHandler = new Handler();

    /**
     * Index of the slide currently shown; it starts at 0 because generateSlideContent leaves only
     * the first slide visible.
     */
    int slideIndex = 0;

    public MediaPlayerTool(IndexActivity activity) {
        this.activity = activity;
    }

    /**
     * Called by IndexActivity on pause. Only the icon and flag change, and the player keeps its
     * prepared state, so a later click resumes playback.
     */
    @Override
    public void onPauseCallback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            play.setImageResource(R.drawable.ic_play_arrow_24dp);
            isPlaying = false;
        }
    }

    /**
     * Unhooks from the activity, stops the repeating timer and releases the player. stop is
     * guarded because it throws in some states, such as idle. The field is nulled so later ticks
     * and callbacks see no player.
     */
    @Override
    public void onBackPressedCallback() {
        activity.setMediaPlayerActivityBackClickHandler(null);
        activity.setMediaPlayerActivityPauseHandler(null);
        myHandler.removeCallbacks(updateSongTime);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {}
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setMediaPlayerControlEventsListeners() {
        setSeekbarChangeListener();
        setMediaPlayOnclickListener();
    }

    private void setSeekbarChangeListener() {
        if(seekbar != null) {
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only touch input seeks; the setProgress calls in updateAudioViews also fire
                    // this listener and must not seek.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress);
                        updateAudioViews();
                    }
                }
            });
        }
    }

    /**
     * showSlide hides every element with class slide and then shows the one with the given id;
     * updateAudioViews calls it by slide id.
     */
    private void setSlideScript(){
        this.script = "" +
                "<script type=\"text/javascript\">\n" +
                "	function showSlide(id) {\n" +
                "		var elements = document.getElementsByClassName('slide');\n" +
                "        for (var i = 0; i < elements.length; i++){\n" +
                "           elements[i].style.display = \"none\";\n" +
                "        }\n" +
                "        document.getElementById(id).style.display = \"block\";\n" +
                "	}\n" +
                "</script>";
    }

    /**
     * Emits one div per slide with its id, only the first one visible, then appends the script so
     * that showSlide exists once the page loads.
     */
    private String generateSlideContent() {
        StringBuilder slideContent = new StringBuilder();

        for (int i = 0; i < lessonObject.getSlides().size(); i++) {

            if (i == 0) {
                slideContent.append("<div class='slide' id='").append(lessonObject.getSlides().get(i).getId()).append("'>").append(lessonObject.getSlides().get(i).getSlideContent()).append("</div>");
            }
            else {
                slideContent.append("<div class='slide' style='display:none;' id='").append(lessonObject.getSlides().get(i).getId()).append("'>").append(lessonObject.getSlides().get(i).getSlideContent()).append("</div>");
            }
        }

        setSlideScript();
        slideContent.append("<br />").append(script);
        return slideContent.toString();
    }

    /**
     * slideContent and duration must be assigned before this runs. A non-empty duration string
     * from the lesson is shown at once, before the player knows the length.
     */
    public void initCourseVideo(JambiteCourseModuleLessonItem lesson) {
        this.lessonObject = lesson;
        this.url = this.lessonObject.getAudioFile();
        setWebViewSettings(this.slideContent);

        if(this.lessonObject.getAudioDuration() != null && !this.lessonObject.getAudioDuration().isEmpty()) {
            this.duration.setText(lessonObject.getAudioDuration());
        }

        if (this.lessonObject.getSlides().size() > 0) {
            setWEbViewContent(generateSlideContent(), this.slideContent);
        }
    }

    /**
     * Wraps the fragment in html tags when they are missing and loads it as UTF-8 HTML with a null
     * base URL.
     */
    private void setWEbViewContent(String content, WebView webview){
        if(content != null) {
            if(!content.startsWith("<html"))
                content = "<html>"+content;
            if(!content.endsWith("</html>"))
                content = content+"</html>";

            webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    private void setMediaPlayOnclickListener() {
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doclickPlay();
            }
        });
    }

    public void doclickPlay(){
        // After a reset the button stays disabled until onPrepared or a buffering update above 0
        // enables it again, so the user cannot click again meanwhile.
        if(playButtonIsReset) play.setEnabled(false);
        playButtonIsReset = false;

        progress.setVisibility(View.GONE);
        if(seekbar != null)
            seekbar.setEnabled(true);

        // Prepare path. It runs until onPrepared sets hasStartedDownloading, so a second click
        // before then starts preparation over.
        if (!hasStartedDownloading) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The spinner shows and seeking is blocked while the player prepares.
            progress.setVisibility(View.VISIBLE);

            if(seekbar != null)
                seekbar.setEnabled(false);


            try {
                if(mediaPlayer != null) {
                    try {
                        // reset returns the player to the idle state, where setDataSource is
                        // allowed; a failing reset is ignored.
                        mediaPlayer.reset();
                    } catch (Exception e){
                        //resetting mediaPlayer failed
                    }
                }

                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A bad source puts the controls back to their start state and shows an error
                // through the application's RestClient.
                resetMediaPlayer();
                ((RestClient)activity.getApplication()).displayError(activity, "Cannot play this audio.");

            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    mediaPlayer.start();
                    isPlaying = true;
                    progress.setVisibility(View.GONE);
                    if(seekbar != null)
                        seekbar.setEnabled(true);
                    play.setEnabled(true);
                    play.setImageResource(R.drawable.ic_pause_24dp);
                    updateTimer();
                    // From here on, clicks take the toggle branch instead of preparing again.
                    hasStartedDownloading = true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (closePQOnboardingVideo != null)
                        closePQOnboardingVideo.setText("Close");
                }
            });

            mediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    // Any buffered data enables the play button that was disabled after a reset.
                    if(i > 0)
                        play.setEnabled(true);
                }
            });
        } else {
            if (isPlaying) {
                mediaPlayer.pause();
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
                isPlaying = false;
            } else {
                isPlaying = true;
                play.setImageResource(R.drawable.ic_pause_24dp);
                mediaPlayer.start();
                updateTimer();
            }
        }
    }

    /**
     * Reposted by updateTimer and removed only in onBackPressedCallback.
     */
    public Runnable updateSongTime = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    /**
     * Refreshes the views when playing and not dragged, then always schedules the next tick 100 ms
     * later, so the loop keeps running while paused. A failing read shows 00:00 and marks playback
     * stopped.
     */
    private void updateTimer(){
        if(isPlaying && !isDragged) {
            try {
                updateAudioViews();
            } catch (Exception e) {
                currentTime.setText("00:00");
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
                isPlaying = false;
            }
        }

        myHandler.postDelayed(updateSongTime, 100);
    }

    /**
     * Reads the player position, updates the current time, seekbar and duration, then picks the
     * slide to show. The lesson's duration string is shown instead of the player's length when it
     * is present.
     */
    private void updateAudioViews() {
        String timeLeft = setCurrentTimeTextAndGetCurrentTimeLeft();
        if(!isDragged){

            if(seekbar != null)
                seekbar.setMax(finalTime);


            if(lessonObject != null && lessonObject.getAudioDuration() != null && !lessonObject.getAudioDuration().isEmpty()) {
                duration.setText(this.lessonObject.getAudioDuration());
            } else {
                duration.setText(milliSecondsToTimer(finalTime));
            }

            if(seekbar != null)
                seekbar.setProgress(startTime);
        }

        if(slideContent != null) {

            // Current position in whole seconds, parsed back from the text just displayed.
            long playerTime = getTimeAsLong(timeLeft);
            int index = 0;
            int slideIndexToUse = -1;
            // Keeps the last slide in list order whose start has passed. Example: slide times 0,
            // 30000 and 90000 become 0, 30 and 90 seconds, so at 45 s the chosen index is 1.
            for(JambiteCourseModuleSlides slide : lessonObject.getSlides()){
                long slideTime = slide.getSlideTime()/1000;

                if(playerTime >= slideTime){
                    slideIndexToUse = index;
                }
                index++;
            }

            // only switch when some slide has already started
            if (slideIndexToUse != slideIndex && slideIndexToUse >= 0) {
                slideIndex = slideIndexToUse;

                // evaluateJavascript exists from KitKat on; older versions run the same call
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    slideContent.evaluateJavascript("showSlide('" + lessonObject.getSlides().get(slideIndex).getId() + "');", null);
                } else {

                    slideContent.loadUrl("javascript:showSlide('" + lessonObject.getSlides().get(slideIndex).getId() + "');");
                }
            }
        }
    }

    /**
     * JavaScript must stay enabled for showSlide to run.
     */
    private void setWebViewSettings(WebView webView){
        webView.setWebChromeClient(new WebChromeClient());

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8); // 8MB
        webView.getSettings().setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Formats the position as mm:ss, or as hh:mm:ss from one hour on. Example: 3,725,000 ms gives
     * 1 hour, then the remainder of 125,000 gives 2 minutes and 5,000 gives 5 seconds, so
     * "01:02:05". 65,000 ms gives "01:05".
     */
    private String setCurrentTimeTextAndGetCurrentTimeLeft(){
        startTime = mediaPlayer.getCurrentPosition();
        this.finalTime = mediaPlayer.getDuration();

        Integer hours = startTime / (1000*3600);
        Integer minutes = (startTime % (1000*3600)) / 60000;
        Integer seconds  = (startTime % (1000*3600) % 60000 / 1000);

        String timeLeft = (hours > 0?(hours < 10?"0": "")+ Integer.toString(hours)+":": "")+(minutes<10? "0": "")+Integer.toString(minutes)+":"+(seconds< 10 ?"0": "")+ Integer.toString(seconds);
        currentTime.setText(timeLeft);

        return timeLeft;
    }

    /**
     * Turns mm:ss or hh:mm:ss into seconds by reading the fields from the end: "01:02:05" gives
     * 3600 + 120 + 5 = 3725. Null gives -1.
     */
    private long getTimeAsLong(String time) {
        if(time != null) {
            String[] times = time.split(":");
            long hours = times.length > 2 ? Long.parseLong(times[times.length - 3]) : 0;
            long minutes = Long.parseLong(times[times.length - 2]);
            long seconds = Long.parseLong(times[times.length - 1]);
            return (hours * 3600) + (minutes * 60) + seconds;
        }

        return -1;
    }

    /**
     * Unlike the current-time text, hours and minutes are not zero-padded here: 65,000 ms gives
     * "1:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        //Convert total duration into time
        int hours = (int)(milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int)((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        if(hours > 0){
            finalTimerString = hours + ":";
        }

        //Prepending 0 to seconds if seconds is less that 10
        if(seconds < 10){
            secondsString = "0"+ seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        //Return time String
        return finalTimerString;
    }

    /**
     * Puts the controls back to their pre-play state and clears hasStartedDownloading, so the next
     * click prepares the source again; stop failures are ignored.
     */
    private void resetMediaPlayer(){
        if( seekbar!=null) {
            seekbar.setProgress(0);
            seekbar.setEnabled(false);
        }
        currentTime.setText("00:00");

        playButtonIsReset = true;

        if (play != null) {
            play.setImageResource(R.drawable.ic_play_arrow_24dp);
            play.setEnabled(true);
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {}
        }

        hasStartedDownloading = false;
    }
}
