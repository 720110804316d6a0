/*
 * Binds a media controller to an inflated player layout with a play button, seek bar, time labels,
 * a loading spinner and either an animated GIF or an HTML slide view, chosen by the content type.
 * initVar must run before any user interaction, because it registers this widget as the
 * controller's event listener and gives the controller a fresh MediaPlayer and the handler whose
 * messages refresh progress. Playback starts either directly through startPlayMedia or, for audio
 * paths beginning with "http", after a background task resolves a cached path. After each state
 * change the widget calls updateViewsBasedOnState, and the GIF is started, stopped and seeked
 * along with the MediaPlayer.
 */
package com.gardemex.jambite.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardemex.jambite.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MediaWidget extends RelativeLayout implements MediaController.MediaPlayerEventListerner {

    boolean seekbarDraggged = false;
    int seekProgress = 0;
    /**
     * Gate for view work: while false, updateViewsBasedOnState, setWebViewSettings, progress
     * refreshes and the download result handler all return without touching the views.
     */
    boolean isBeenUsed = true;

    /**
     * Clearing the flag also cancels the controller's timer when a controller is attached; setting
     * it back to true does not reschedule the timer.
     */
    public void setBeenUsed(boolean beenUsed) {
        isBeenUsed = beenUsed;
        if (!isBeenUsed && controller != null) {
            controller.cancelTimer();
        }
    }

    public MediaWidget(Context context) {
        super(context);
        this.init(context);
    }

    public MediaWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    TextView currentTime;
    GifImageView viewer;
    WebView slideContent;
    ProgressBar progress;
    SeekBar seekbar;
    TextView duration;
    ImageButton play;
    TextView audioTitle;

    View rootView;

    /**
     * The controller is still null when the listeners are wired here, so initVar must have run
     * before the user touches the seek bar or play button.
     */
    private void init(Context context) {
        this.rootView = MediaWidget.inflate(context, R.layout.media_widget, this);
        this.currentTime = (TextView) this.rootView.findViewById(R.id.currentTime);
        this.viewer = (GifImageView) this.rootView.findViewById(R.id.viewer);
        this.slideContent = (WebView) this.rootView.findViewById(R.id.slideContent);
        this.progress = (ProgressBar) this.rootView.findViewById(R.id.progress);
        this.seekbar = (SeekBar) this.rootView.findViewById(R.id.seekBar);
        this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move playback. Changes made by setProgress arrive with fromUser
                // false and are ignored here. The labels refresh with false because the seek bar
                // already shows the new value.
                if (fromUser) {
                    controller.setCurrentTime(progress);
                    updateProgressWidgets(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // During a drag in state 3 (the state that shows the pause icon), the GIF and the
                // audio are held still, and the timer is cancelled so ticks cannot move the thumb
                // under the finger.
                if (controller.getContent().getType() == 1 && controller.getState() == 3 && gifFromAssets != null) {
                    gifFromAssets.stop();
                }
                if (controller.getState() == 3) controller.getMediaPlayer().pause();
                controller.cancelTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player seeks to the position stored during the drag, and the GIF follows
                // only for non-negative positions. Playback and the timer restart only when the
                // state is still 3, so a paused player stays paused at the new spot.
                controller.getMediaPlayer().seekTo(controller.getCurrentTime());
                if (controller.getContent().getType() == 1 && gifFromAssets != null) {
                    if (controller.getCurrentTime() >= 0) gifFromAssets.seekTo(controller.getCurrentTime());
                }
                if (controller.getState() == 3) {
                    controller.getMediaPlayer().start();
                    if (controller.getContent().getType() == 1 && gifFromAssets != null) {
                        if (controller.getCurrentTime() >= 0) gifFromAssets.start();
                    }
                    controller.scheduleTimer();
                }
            }
        });
        this.duration = (TextView) this.rootView.findViewById(R.id.finalTime);
        this.play = (ImageButton) this.rootView.findViewById(R.id.play);
        this.play.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doclickPlay(context);
            }
        });
    }

    /**
     * Maps the controller state to the controls. State 2 shows the spinner and disables seek and
     * play. States 0 and 5 reset the seek bar and both labels to 00:00 and show the play icon.
     * State 3 enables seeking and shows the pause icon. States 1 and 4 enable seeking with the
     * play icon. Any other state leaves the views unchanged.
     */
    public void updateViewsBasedOnState() {
        if (!isBeenUsed) return;
        if (controller.getState() == 2) {
            if (progress != null) progress.setVisibility(View.VISIBLE);
            if (seekbar != null) seekbar.setEnabled(false);
            if (play != null) play.setEnabled(false);
        } else if (controller.getState() == 0) {
            if (progress != null) progress.setVisibility(View.GONE);
            if (seekbar != null) {
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
            }
            if (play != null) {
                play.setEnabled(true);
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
            }
            if (duration != null) duration.setText("00:00");
            if (currentTime != null) currentTime.setText("00:00");
        } else if (controller.getState() == 5) {
            if (progress != null) progress.setVisibility(View.GONE);
            if (seekbar != null) {
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
            }
            if (play != null) {
                play.setEnabled(true);
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
            }
            if (duration != null) duration.setText("00:00");
            if (currentTime != null) currentTime.setText("00:00");
        } else if (controller.getState() == 3) {
            if (progress != null) progress.setVisibility(View.GONE);
            if (seekbar != null) seekbar.setEnabled(true);
            if (play != null) {
                play.setEnabled(true);
                play.setImageResource(R.drawable.ic_pause_24dp);
            }
        } else if (controller.getState() == 4) {
            if (progress != null) progress.setVisibility(View.GONE);
            if (seekbar != null) seekbar.setEnabled(true);
            if (play != null) {
                play.setEnabled(true);
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
            }
        } else if (controller.getState() == 1) {
            if (progress != null) progress.setVisibility(View.GONE);
            if (seekbar != null) seekbar.setEnabled(true);
            if (play != null) {
                play.setEnabled(true);
                play.setImageResource(R.drawable.ic_play_arrow_24dp);
            }
        }
    }

    /**
     * Set only for content type 1. It stays null for other types or when loading throws
     * IOException, so every use checks for null.
     */
    GifDrawable gifFromAssets;

    MediaController controller;

    /**
     * Order matters: the listener, a new MediaPlayer and the handler are set on the controller
     * before the views are configured, and the final refresh reads the controller's state. Type 0
     * hides both visual views. Type 1 loads the GIF from assets when the file location type is 1
     * and from a path otherwise. Type 2 loads the generated slide HTML.
     */
    public void initVar(Application application, MediaController mediaController) {
        this.controller = mediaController;
        controller.setMediaPlayerEventListerner(this);
        controller.setMediaPlayer(new MediaPlayer());
        controller.setmHandler(mHandler);
        if (controller.getContent().getType() == 0) {
            if (slideContent != null) slideContent.setVisibility(View.GONE);
            if (viewer != null) viewer.setVisibility(View.GONE);
        } else if (controller.getContent().getType() == 1) {
            if (slideContent != null) slideContent.setVisibility(View.GONE);
            if (viewer != null) viewer.setVisibility(View.VISIBLE);
            try {
                if (controller.getContent().getFileLocationType() == 1) {
                    gifFromAssets = new GifDrawable(application.getAssets(), controller.getContent().getGif());
                } else {
                    gifFromAssets = new GifDrawable(controller.getContent().getGif());
                }
                if (gifFromAssets != null) {
                    if (viewer != null) viewer.setImageDrawable(gifFromAssets);
                    // Stopped at once so the animation does not run ahead of the audio. It is
                    // started again in onPrepared, doclickPlay or play.
                    gifFromAssets.stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (controller.getContent().getType() == 2) {
            if (viewer != null) viewer.setVisibility(View.GONE);
            if (slideContent != null) {
                slideContent.setVisibility(View.VISIBLE);
                setWebViewSettings(slideContent, application);
                setWEbViewContent(controller.generateSlideContent(), slideContent);
            }
        }

        updateViewsBasedOnState();
    }

    /**
     * Handed to the controller in initVar. Every message, whatever its content, refreshes the
     * labels and the seek bar position.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateProgressWidgets(true);
        }
    };

    /**
     * Enables script, which updateProgressWidgets needs to call showSlide. The transparent
     * background lets the layout show through, and the cache mode prefers cached copies over the
     * network.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setWebViewSettings(WebView webView, Application application) {
        if (!isBeenUsed) return;

        webView.setWebChromeClient(new WebChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setBackgroundColor(0);

        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        webView.getSettings().setAppCachePath(application.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Wraps fragments so the loaded text starts with <html and ends with </html>: "<div>a</div>"
     * becomes "<html><div>a</div></html>". Null content loads nothing and leaves the view as it
     * was.
     */
    private void setWEbViewContent(String content, WebView webview) {
        if (content != null) {
            if (!content.startsWith("<html")) content = "<html>" + content;
            if (!content.endsWith("</html>")) content = content + "</html>";
            webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    /**
     * Formats as mm:ss and adds a padded hours part only from one hour up. For 3,725,000 ms: 3725
     * s, 62 min, 1 h, then 5 s and 2 min remain, giving "01:02:05". For 65,000 ms the result is
     * "01:05".
     */
    private String getCurrentTimeText(int milliseconds) {
        int seconds = (int) (milliseconds / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        String timeLeft = (hours > 0 ? (hours < 10 ? "0" : "") + Integer.toString(hours) + ":" : "") + ((minutes < 10) ? "0" : "")
                + Integer.toString(minutes) + ":" + ((seconds < 10) ? "0" : "") + (Integer.toString(seconds));
        return timeLeft;
    }

    /**
     * Points the controller's player at an asset descriptor (file location type 1) or at a path,
     * then prepares it asynchronously; the audio itself starts only in onPrepared. Any exception
     * while setting the source replaces the player and reports the error. The listeners are
     * attached afterwards to whichever player the controller then holds, including a replacement.
     */
    public void startPlayMedia(final Context context) {
        controller.getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.controller.downloadStart();
        updateViewsBasedOnState();
        try {
            if (controller.getMediaPlayer() != null) {
                try {

                    // Reset clears any earlier source so setDataSource can be called again.
                    // Failures are ignored here.
                    controller.getMediaPlayer().reset();
                } catch (Exception e) {
                }
            }
            if (controller.getContent() != null && controller.getContent().getFileLocationType() == 1) {
                AssetFileDescriptor afd = context.getAssets().openFd(controller.getContent().getAudioFile());
                try {
                    // The offset and length pick the audio out of the asset package. The
                    // descriptor is closed in finally whether or not setDataSource succeeds.
                    controller.getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else controller.getMediaPlayer().setDataSource(controller.getContent().getAudioFile());

            controller.getMediaPlayer().prepareAsync();
        } catch (Exception e) {
            try {
                controller.getMediaPlayer().stop();
                controller.getMediaPlayer().reset();
                controller.getMediaPlayer().release();
                controller.setMediaPlayer(new MediaPlayer());
            } catch (Exception e1) {
                controller.setMediaPlayer(new MediaPlayer());
            }

            this.controller.errorFound();
            updateViewsBasedOnState();
            this.controller.loadError();
        }

        this.controller.getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seek bar values are passed to setCurrentTime and then to seekTo, so the range is
                // set here before starting. Without that, drags would map to the wrong positions.
                controller.setMediaTimer();
                if (seekbar != null) seekbar.setMax(controller.getFinalTime());

                mp.start();
                if (controller.getContent() != null && controller.getContent().getType() == 1) {
                    if (gifFromAssets != null) gifFromAssets.start();
                } else if (controller.getContent() != null && controller.getContent().getType() == 2) {
                }
                controller.start();
                updateViewsBasedOnState();
                controller.scheduleTimer();
            }
        });

        this.controller.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stops the GIF so it does not keep animating after the audio has ended.
                if (controller.getContent() != null && controller.getContent().getType() == 1 && gifFromAssets != null) {
                    gifFromAssets.stop();
                }
                controller.completed();
                updateViewsBasedOnState();
            }
        });

        this.controller.getMediaPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Releases the failed player and installs a new one. The new player has none of
                // these listeners until startPlayMedia runs again.
                if (controller.getMediaPlayer() != null) {
                    try {
                        controller.getMediaPlayer().stop();
                        controller.getMediaPlayer().reset();
                        controller.getMediaPlayer().release();
                    } catch (Exception e) {
                    }
                    controller.setMediaPlayer(new MediaPlayer());
                }
                controller.errorFound();
                updateViewsBasedOnState();
                controller.loadError();
                return false;
            }
        });
    }

    /**
     * In state 0 or 5 a click starts loading: http audio goes through DownloadAudio, and anything
     * else goes straight to startPlayMedia. In state 3 a click pauses the audio, the GIF and the
     * timer. In any other state it resumes them and reschedules the timer.
     */
    public void doclickPlay(final Context context) {
        if (controller.getState() == 0 || controller.getState() == 5) {
            if (controller != null && controller.getContent() != null && controller.getContent().getAudioFile() != null && controller.getContent().getAudioFile().startsWith("http")) {
                // remote audio is cached locally before playback
                DownloadAudio ad = new DownloadAudio();
                ad.setContext(context);
                ad.execute("");
            } else {
                startPlayMedia(context);
            }
        } else {
            if (controller.getState() == 3) {
                controller.pause();
                if (controller.getContent().getType() == 1) {
                    if (gifFromAssets != null) gifFromAssets.stop();
                } else if (controller.getContent().getType() == 2) {
                }
                updateViewsBasedOnState();
                controller.cancelTimer();
            } else {
                controller.play();
                if (controller.getContent().getType() == 1) {
                    if (gifFromAssets != null) gifFromAssets.start();
                } else if (controller.getContent().getType() == 2) {
                }
                updateViewsBasedOnState();
                controller.scheduleTimer();
            }
        }
    }

    /**
     * Resolves a cached audio path off the main thread. The cache key is "cs_audio_" plus the
     * Base64 of the path bytes; NO_WRAP keeps the key on one line, and the same path always yields
     * the same key.
     */
    public class DownloadAudio extends AsyncTask<String, Void, String> {
        Context context;

        /**
         * Must be set before execute, since both the cache lookup and startPlayMedia use this
         * context.
         */
        public void setContext(Context context) {
            this.context = context;
        }

        String audio;

        @Override
        protected String doInBackground(String... params) {
            if (controller != null && controller.getContent() != null && controller.getContent().getAudioFile() != null) {
                String base64Encoded = Base64.encodeToString(controller.getContent().getAudioFile().getBytes(), Base64.NO_WRAP);
                System.out.println("encoded " + base64Encoded);
                audio = MediaController.getCachedPath(context, "cs_audio_" + base64Encoded, controller.getContent().getAudioFile());
                System.out.println("audio " + audio);
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. Nothing happens if the widget was marked unused or the
            // controller was destroyed during the download. A non-null path replaces the content's
            // audio file before playback starts, and a null path is reported as a load error.
            if (controller != null && controller.getContent() != null) {
                if (isBeenUsed && !controller.isDestroyed() && controller.getContent() != null) {
                    if (audio != null) {
                        controller.getContent().setAudioFile(audio);
                        startPlayMedia(context);
                    } else {
                        controller.errorFound();
                        updateViewsBasedOnState();
                        controller.loadError();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the loading state shows at
            // once.
            controller.downloadStart();
            updateViewsBasedOnState();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Posts to the main looper so the views are touched only on the UI thread, whichever thread
     * calls this. The isBeenUsed and controller checks run when the runnable executes, not when it
     * is posted. withSeekbar is false for user drags, so the thumb is not written while it is
     * held.
     */
    private void updateProgressWidgets(final boolean withSeekbar) {
        new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (isBeenUsed && controller != null && controller.getContent() != null) {
                    if (duration != null) duration.setText(controller.getAudioDuration());
                    if (currentTime != null) currentTime.setText(getCurrentTimeText(controller.getCurrentTime()));
                    if (withSeekbar && seekbar != null) seekbar.setProgress(controller.getCurrentTime());
                    if (controller.getContent().getType() == 2 && slideContent != null) {
                        // The current slide index is passed to the page's showSlide function.
                        // evaluateJavascript exists from KitKat, and older versions fall back to a
                        // javascript: URL.
                        long slideId = controller.getCurrentSlideIndex();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            slideContent.evaluateJavascript("showSlide('" + slideId + "');", null);
                        } else {
                            slideContent.loadUrl("javascript:showSlide('" + slideId + "');");
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike getCurrentTimeText, hours and minutes are not zero-padded. 3,725,000 ms gives 1 h, 2
     * min and 5 s, so "1:2:05", and 65,000 ms gives "1:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        String timerString = "";
        String secondsString;

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) timerString = hours + ":";

        if (seconds < 10) secondsString = "0" + seconds;
        else secondsString = "" + seconds;

        timerString = timerString + minutes + ":" + secondsString;
        return timerString;
    }

    /**
     * Listener callback registered in initVar. It keeps the GIF in step with playback started
     * through the controller, then refreshes the controls. Slide content needs no action here.
     */
    @Override
    public void play() {
        if (controller.getContent().getType() == 1) {
            if (gifFromAssets != null) {
                gifFromAssets.start();
            }
        } else if (controller.getContent().getType() == 2) {
        }
        updateViewsBasedOnState();
    }

    @Override
    public void pause() {
        if (controller.getContent().getType() == 1) {
            if (gifFromAssets != null) {
                gifFromAssets.stop();
            }
        } else if (controller.getContent().getType() == 2) {
        }
        updateViewsBasedOnState();
    }
}
