/*
 * Drives playback of one MediaContent. It relays play and pause to a MediaPlayer supplied from
 * outside, mirrors the state into a custom notification and into a media session held by rs, and
 * ticks a Timer each second so a Handler can sample the position. The constructor registers this
 * object as a broadcast receiver and requests audio focus, and destroy undoes both. Notification
 * buttons and the hardware play/pause key both lead to controlPlay or controlPause, which also
 * inform the optional event listener. It also maps elapsed time to the id of the slide to show,
 * builds the HTML that switches slides, and has a static download-to-cache helper.
 */
package com.gardemex.jambite.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.UtilFunctions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class MediaController extends MediaButtonReceiver implements AudioManager.OnAudioFocusChangeListener{
	
	/**
	 * Controller-level states held in the state field. They are separate from the
	 * PlaybackStateCompat codes that setMediaPlaybackState takes.
	 */
	public static final int NO_STATE = 0;
	public static final int COMPLETE_PLAYING_STATE = 1;
	public static final int LOADING_STATE = 2;
	public static final int PLAYING_STATE = 3;
	public static final int PAUSE_STATE = 4;
	public static final int ERROR_STATE = 5;
	public static final int DOWNLOADING_STATE = 6;
	
	/**
	 * These actions are used both for the notification's PendingIntents and for this receiver's
	 * IntentFilter, so the two stay in step.
	 */
	public static final String NOTIFY_PLAY = "com.gardemex.jambite.play";
	public static final String NOTIFY_PAUSE = "com.gardemex.jambite.pause";
	public static final String NOTIFY_CLOSE = "com.gardemex.jambite.close";
	
	int state = NO_STATE;
	Timer timer;
	TimerTask task;
	
	int currentTime;
	int finalTime;
	/**
	 * Position in content's slide list, as last chosen by getCurrentSlideIndex.
	 */
	int slideIndex = 0;
	/**
	 * Script block appended by generateSlideContent; it is set once in the constructor.
	 */
	String script;
	
	//notification
	int NOTIFICATION_ID = 1111;
	Notification notification;
	NotificationCompat.Builder mBuilder;
	/**
	 * Static, so every instance shares the value computed by the most recent constructor.
	 */
	private static boolean currentVersionSupportBigNotification = false;
    private static boolean currentVersionSupportLockScreenControls = false;
    
	RestClient rs;
	NotificationManager mNotificationManager;
	RemoteViews simpleContentView;
	RemoteViews expandedView;
	private boolean destroyed = false;
	
	MediaContent content;
	
	MediaPlayer mediaPlayer;
	public Handler mHandler;
	
	Activity activity;
	
	AudioManager audioManager;
	
	Bitmap mDummyAlbumArt;
	
	MediaPlayerEventListerner mediaPlayerEventListerner;
	
	MediaBrowserServiceCompat compat;
	
	/**
	 * rs must already work as a Context here. It registers this receiver and, through
	 * initMediaSession, is used to request audio focus and create the media session. The receiver
	 * stays registered until destroy.
	 */
	public MediaController(RestClient app, Activity activity){
		setSlideScript();
		this.rs = app;
		this.activity = activity;
		timer = new Timer();
		
		currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification();
        currentVersionSupportLockScreenControls = UtilFunctions.currentVersionSupportLockScreenControls();
        
		IntentFilter filter = new IntentFilter();
		filter.addAction(NOTIFY_PLAY);
		filter.addAction(NOTIFY_PAUSE);
		filter.addAction(NOTIFY_CLOSE);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		
		rs.registerReceiver(this, filter);
		initMediaSession();
	}
	
	public int getState(){
		return this.state;
	}
	
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	public MediaContent getContent(){
		return this.content;
	}
	public void setContent(MediaContent content){
		this.content = content;
	}
	/**
	 * Requires mediaPlayer to be set. The notification refresh is skipped until start has built
	 * the notification.
	 */
	public void pause(){
		state = PAUSE_STATE;
		mediaPlayer.pause();
		updateNotification();
		setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
	}
	/**
	 * Requires setMediaPlayer to have been called first.
	 */
	public void play(){
		state = PLAYING_STATE;
		mediaPlayer.start();
		updateNotification();
		setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
	}
	/**
	 * Builds the notification and the session metadata but does not start the player. Content must
	 * be set, and rs must already hold a media session, because initMediaSessionMetadata does not
	 * check for one.
	 */
	public void start(){
		state = PLAYING_STATE;
		newNotification();
		initMediaSessionMetadata();
		setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
	}
	public void downloadStart(){
		state = LOADING_STATE;
	}
	public void errorFound(){
		state = ERROR_STATE;
	}
	public void loadError(){
		rs.displayError(activity, "Cannot load this content.");
	}
	/**
	 * Stops progress ticks and removes the notification; the receiver and the session stay in
	 * place.
	 */
	public void completed(){
		state = COMPLETE_PLAYING_STATE;
		cancelTimer();
		cancelNotification();
	}
	
	public int getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	public int getFinalTime() {
		return finalTime;
	}

	public void setFinalTime(int finalTime) {
		this.finalTime = finalTime;
	}

	public int getSlideIndex() {
		return slideIndex;
	}

	public void setSlideIndex(int slideIndex) {
		this.slideIndex = slideIndex;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	private void setSlideScript(){
		script = "<script type=\"text/javascript\">\n" +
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
	 * Splits the player position into hours, minutes and seconds, then folds hours into minutes so
	 * the result has a single colon. Example: 3,725,000 ms gives hr 1, min 2, sec 5 and returns
	 * "62:05"; 65,000 ms returns "01:05".
	 */
	private String getCurrentTimeLeftAsString() {
		int startTime = mediaPlayer.getCurrentPosition();
		//convert milliseconds to hours, mins, secs
		int hour = (1000 * 60 * 60);
		int hr = (startTime / hour);
		int minsec = 60000;
		int min = (startTime % hour) / minsec;
		int sec = (startTime % minsec) / 1000;
		
		String timeLeft = (hr > 0 ? Integer.toString(hr * 60 + min)
				: (min < 10 ? "0" : "") + Integer.toString(min)) + ":"
				+ (sec < 10 ? "0" : "") + Integer.toString(sec);
		return timeLeft;
	}

	/**
	 * Prefers the duration text stored on the content. Otherwise it formats finalTime, which
	 * setMediaTimer fills from the player.
	 */
	public String getAudioDuration() {
		if (content == null) {
			return "";
		} else {
			if (content.getAudioDuration() != null) {
				return content.getAudioDuration();
			} else {
				return milliSecondsToTimer(finalTime);
			}
		}
	}
	/**
	 * Unlike getCurrentTimeLeftAsString, hours get their own field and minutes are not padded. For
	 * example, 3,725,000 ms gives "1:2:05" and 65,000 ms gives "1:05".
	 */
	public String milliSecondsToTimer(long milliseconds){
		   String finalTimerString = "";
		   String secondsString = "";
		 
		   // Convert total duration into time
		      int hours = (int)( milliseconds / (1000*60*60));
		      int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		      int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		      // Add hours if there
		      if(hours > 0){
		         finalTimerString = hours + ":";
		      }
		 
		      // Prepending 0 to seconds if it is one digit
		      if(seconds < 10){ 
		         secondsString = "0" + seconds;
		      }else{
		         secondsString = "" + seconds;}
		 
		      finalTimerString = finalTimerString + minutes + ":" + secondsString;
		 
		   // return timer string
		   return finalTimerString;
		 }
	/**
	 * Picks the last slide, in list order, whose start time (ms cut to whole seconds) is at or
	 * before the player position. With slides at 0, 10,000 and 30,000 ms and the player at 15 s,
	 * index 1 wins. Falls back to index 0 when nothing matches, and needs content with at least
	 * one slide.
	 */
	public long getCurrentSlideIndex(){
		String timeasString = getCurrentTimeLeftAsString();
		long playerTime = getTimeInSeconds(timeasString);
		int index = 0;
		int slideIndexToUse = 0;
		for (MediaContent.MediaSlide slide:content.getSlides()) {
			long slideTime = (slide.getSlideTime() / 1000);
			if (playerTime >= slideTime ) {
				slideIndexToUse = index;
			}
			index++;
		}
		if (slideIndexToUse != slideIndex) {
			slideIndex = slideIndexToUse;
		}
		
		return content.getSlides().get(slideIndex).getId();
	}
	/**
	 * Expects the "mm:ss" form built above, so "62:05" gives 3725 seconds. A null string gives -1.
	 */
	private long getTimeInSeconds(String time){
		if (time != null) {
			String[] times = time.split(":");
			long min = Long.parseLong(times[0]);
			long sec = Long.parseLong(times[1]);
			return (60 * min) + sec;
		} else {
			return -1;
		}
	}
	/**
	 * Same parsing, scaled to milliseconds: "01:05" gives 65,000.
	 */
	private long getTimeAsMilliSecs(String time){
		if (time != null) {
			String[] times = time.split(":");
			long min = Long.parseLong(times[0]);
			long sec = Long.parseLong(times[1]);
			return ((60 * min) + sec) * 1000;
		} else {
			return -1;
		}
	}
	/**
	 * Wraps each slide in a div whose id is the slide id and shows only the first. The appended
	 * showSlide(id) script hides every .slide div and reveals the one with that id, so calling it
	 * with the id from getCurrentSlideIndex switches slides. Slide content is inserted as raw
	 * HTML.
	 */
	public String generateSlideContent(){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < content.getSlides().size(); i++) {
			if (i == 0) {
				sb.append("<div class='slide' id='")
				.append(content.getSlides().get(i).getId())
				.append("'>")
				.append(content.getSlides().get(i).getSlideContent())
				.append("</div>");
			} else {
				sb.append("<div class='slide' style='display:none;' id='")
				.append(content.getSlides().get(i).getId())
				.append("'>")
				.append(content.getSlides().get(i).getSlideContent())
				.append("</div>");
			}
		}
		sb.append("<br />").append(script);
		return sb.toString();
	}
	
	//notification
	@SuppressLint("NewApi")
	private void newNotification(){
		String songName = content.getTitle();
        String albumName = content.getAlbum();
        
		mNotificationManager = (NotificationManager) rs.getSystemService(Context.NOTIFICATION_SERVICE);
		simpleContentView = new RemoteViews(rs.getPackageName(),R.layout.media_notification);
		expandedView = new RemoteViews(rs.getPackageName(),R.layout.media_notification);
        
        mBuilder = new NotificationCompat.Builder(rs);
        notification = mBuilder
			   .setSmallIcon(R.drawable.app_logo)
			   .setContentTitle(albumName).build();
        
        // Assigning the RemoteViews directly overrides the builder's layout. bigContentView is set
        // only when the helper reports support.
        notification.contentView = simpleContentView;
        if (currentVersionSupportBigNotification) {
            notification.bigContentView = expandedView;
        }
        
        if(state == PAUSE_STATE){
            notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);
            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);  
            }
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp);
            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp);  
            }
        	notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        }

        notification.contentView.setTextViewText(R.id.audioTitle, songName);
        notification.contentView.setTextViewText(R.id.audioAlbum, albumName);
        if(currentVersionSupportBigNotification){
            notification.bigContentView.setTextViewText(R.id.audioTitle, songName);
            notification.bigContentView.setTextViewText(R.id.audioAlbum, albumName); 
        }
        setListeners(notification.contentView);
        if (currentVersionSupportBigNotification) {
            setListeners(notification.bigContentView);
        }
		
        // Fixed id, so updateNotification and cancelNotification act on this same entry.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * The play button's intent depends on state: NOTIFY_PLAY when paused, NOTIFY_PAUSE otherwise,
	 * so it is rebuilt on every state change. Both buttons use request code 0 with
	 * FLAG_UPDATE_CURRENT. Their different actions keep the PendingIntents distinct, and the
	 * newest extras replace older ones.
	 */
	public void setListeners(RemoteViews view){
	    //listener
        Bundle bundlePlay = new Bundle();
        bundlePlay.putString("url", content.getAudioFile());
        bundlePlay.putString("album", content.getAlbum());
        bundlePlay.putString("songName", content.getTitle());
        Intent play;
        if(state == PAUSE_STATE){
            play = new Intent(NOTIFY_PLAY);
            bundlePlay.putString("action", rs.getResources().getString(R.string.play));
        } else {
            play = new Intent(NOTIFY_PAUSE);
            bundlePlay.putString("action", rs.getResources().getString(R.string.pause));
        }
        play.putExtras(bundlePlay);
        PendingIntent pPlay = PendingIntent.getBroadcast(rs, 0, play,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.play, pPlay);
       
        Intent close = new Intent(NOTIFY_CLOSE);
        PendingIntent pClose = PendingIntent.getBroadcast(rs, 0, close,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.closePlayer, pClose);
	}
	/**
	 * Only the first key-down of PLAY_PAUSE toggles playback, so key-up events and auto-repeats do
	 * not flip it again. The event is still passed to the base callback afterwards.
	 */
	private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                
                if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if(state == PLAYING_STATE){
                                controlPause();
                            } else {
                                controlPlay();
                            }
                            break;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };
    
    private void initMediaSession() {
        audioManager = (AudioManager) rs.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once at construction and abandoned in destroy; onAudioFocusChange
        // takes no action on changes.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        rs.initMediaSession(mMediaSessionCallback);
    }
	   
	/**
	 * The parameter is a PlaybackStateCompat code and shadows this class's state field. Position
	 * is reported as unknown with speed 0. The advertised actions offer pause while playing and
	 * play otherwise. Nothing happens when rs has no session.
	 */
	private void setMediaPlaybackState(int state) {
        if (rs.getMediaSession() != null) {
            PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
            if( state == PlaybackStateCompat.STATE_PLAYING ) {
                playbackstateBuilder.setActions(
                				PlaybackStateCompat.ACTION_PLAY_PAUSE |
                				PlaybackStateCompat.ACTION_PAUSE);
            } else {
                playbackstateBuilder.setActions(
                				PlaybackStateCompat.ACTION_PLAY_PAUSE |
                				PlaybackStateCompat.ACTION_PLAY);
            }
            playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
            rs.getMediaSession().setPlaybackState(playbackstateBuilder.build());
            rs.getMediaSession().setActive(true);
        }
    }
	
	/**
	 * The same logo is decoded three times, for the card icon, album art and art keys, and the
	 * item is shown as track 1 of 1.
	 */
	private void initMediaSessionMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        //Notification icon in card
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, 
        						BitmapFactory.decodeResource(rs.getResources(), R.drawable.jambite_logo));

        //lock screen icon
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, 
        						BitmapFactory.decodeResource(rs.getResources(), R.drawable.jambite_logo));
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, 
        						BitmapFactory.decodeResource(rs.getResources(), R.drawable.jambite_logo));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, content.getAlbum());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, content.getTitle());
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        rs.getMediaSession().setMetadata(metadataBuilder.build());
    }
	   
	/**
	 * Does nothing until newNotification has created the manager and the notification. After that
	 * it re-applies the icon, texts and button intents for the current state and reposts under the
	 * same id.
	 */
	private void updateNotification(){
		if (content == null) {
			return;
		}
		if (mNotificationManager == null) {
			return;
		}
		String songName = content.getTitle();
		String albumName = content.getAlbum();
        if(notification == null || notification.contentView == null){
        	return;
        }
        if(state == PAUSE_STATE){
        	notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);
        	if (currentVersionSupportBigNotification) { 
        		notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);  
        	}
        } else {
        	notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp);
        	if (currentVersionSupportBigNotification){ 
        		notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp); 
        	} 
        }
        notification.contentView.setTextViewText(R.id.audioTitle, songName);
        notification.contentView.setTextViewText(R.id.audioAlbum, albumName);
        if (currentVersionSupportBigNotification) {
        	notification.bigContentView.setTextViewText(R.id.audioTitle, songName);
        	notification.bigContentView.setTextViewText(R.id.audioAlbum, albumName);
        }
        setListeners(notification.contentView);
        if (currentVersionSupportBigNotification) {
        	setListeners(notification.bigContentView);  
        }
        mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void cancelNotification(){
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * Ticks every second, starting at once. A cancelled Timer rejects new tasks with an exception;
	 * in that case a fresh Timer is installed, and no task is scheduled on this call.
	 */
	public void scheduleTimer(){
		try {
			timer.schedule(new ProgressUpdate(), 0, 1000);
		} catch (Exception e) {
			timer = new Timer();
		}
	}
	/**
	 * A cancelled Timer cannot be reused, so a new one is created for the next scheduleTimer.
	 */
	public void cancelTimer(){
		try {
			timer.cancel();
		} catch (Exception e) {
		}
		timer = new Timer();
	}
	
	public void setCurrent(int current){
		setCurrentTime(current);
	}
	/**
	 * Requires mediaPlayer to be set. ProgressUpdate calls this from the Timer's thread.
	 */
	public void setMediaTimer(){
		setCurrentTime(mediaPlayer.getCurrentPosition());
		setFinalTime(mediaPlayer.getDuration());
	}
	public boolean isDestroyed(){
		return destroyed;
	}
	/**
	 * Releases what the constructor took: unregisters the receiver (ignoring errors), stops ticks,
	 * abandons audio focus, and stops the player without releasing it. It then removes the
	 * notification and drops the listener.
	 */
	public void destroy(){
		destroyed = true;
		if(rs != null){
			try {
				rs.unregisterReceiver(this);
			} catch (Exception e) {
			}
		}
		if (timer != null) {
			timer.cancel();
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
		if (content != null) {
			content = null;
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {}
		}
		cancelNotification();
		state = NO_STATE;
		
		mediaPlayerEventListerner = null;
	}
	
	//receiver
	@Override
	public void onReceive(Context context, Intent intent) {
		// Acts only on the three notification actions. Other actions in the filter, including
		// media button broadcasts, are not handled here.
		if(intent.getAction().equals(NOTIFY_PLAY)){
			controlPlay();
		} else if(intent.getAction().equals(NOTIFY_PAUSE)){
			controlPause();
		} else if(intent.getAction().equals(NOTIFY_CLOSE)){
			cancelNotification();
		}
	}
	
	/**
	 * Shared by the notification play button and the hardware key. Besides starting the player, it
	 * restarts progress ticks and informs the listener if one is set.
	 */
	private void controlPlay(){
		this.play();
		this.scheduleTimer();
		if(mediaPlayerEventListerner != null){
			mediaPlayerEventListerner.play();
		}
		setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
	}
	/**
	 * Counterpart of controlPlay. cancelTimer swaps in a fresh Timer, so a later play can schedule
	 * again.
	 */
	private void controlPause(){
		this.pause();
		this.cancelTimer();
		if(mediaPlayerEventListerner != null){
			mediaPlayerEventListerner.pause();
		}
		setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
	}
	public void setMediaPlayerEventListerner(
			MediaPlayerEventListerner mediaPlayerEventListerner) {
		this.mediaPlayerEventListerner = mediaPlayerEventListerner;
	}
	/**
	 * Runs on the Timer's background thread each second. Handler.dispatchMessage handles the
	 * message at once on that same thread instead of queuing it, so mHandler must be set before
	 * scheduleTimer.
	 */
	private class ProgressUpdate extends TimerTask {
		@Override
		public void run() {
			setMediaTimer();
			mHandler.dispatchMessage(new Message());
		}
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		
	}
	
	interface MediaPlayerEventListerner{
		public void pause();
		public void play();
	}
	
	
	private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
	private static final String UNICODE_FORMAT = "UTF8";
	private static final String keyString = "KEY_PLACEHOLDER";

	
    /**
     * Uses a "LazyList" folder on external storage when it is mounted, otherwise the app's cache
     * directory, and creates the folder if it is missing.
     */
    public static File getCacheDir(Context context)
    {
    	File cacheDir ;
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"LazyList");
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        return cacheDir;
    }
    
	/**
	 * Returns the local path for filename. It downloads urlString only when no such file exists
	 * yet, and returns any file already there as is. On any download failure it returns null.
	 */
	public static String getCachedPath(Context context, String filename, String urlString){
		File cacheDir = getCacheDir(context);
		File file = new File(cacheDir.getAbsolutePath(), filename);
		
		if (file.exists()) {
			return file.getAbsolutePath();
		} else{
			InputStream is = null;
			OutputStream os = null;
			HttpURLConnection conn = null;
			try {
				URL imageUrl = new URL(urlString);
				conn= (HttpURLConnection)(URLConnection)FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
		        conn.setConnectTimeout(30000);
		        conn.setReadTimeout(30000);
		        conn.setInstanceFollowRedirects(true);
		        is = conn.getInputStream();
		        // os stays non-null until the copy completes, so the finally block deletes the
		        // file only when writing started and did not finish.
		        os = new FileOutputStream(file);
		        // Copied here rather than with Utils.CopyStream, which swallows read errors, so a
		        // broken download reaches the catch and the partial file is deleted.
		        byte[] bytes = new byte[1024];
		        int count;
		        while ((count = is.read(bytes)) != -1) {
		            os.write(bytes, 0, count);
		        }
		        os.close();
		        os = null;
		        
				// The finally block still runs after this return and closes the input stream and
				// the connection.
				return file.getAbsolutePath();
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception e) {}
				}
				if (os != null) {
					try { os.close(); } catch (Exception e) {}
					file.delete();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return null;
	}
	
}
