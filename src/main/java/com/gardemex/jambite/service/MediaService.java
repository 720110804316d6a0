/*
 * Plays streamed audio in a background service controlled through Handler messages that onStart
 * publishes on MediaPlayerConstants for play/pause/seek, close and reset. The first play for an
 * item sets the data source and prepares asynchronously. onPrepared then starts playback and
 * schedules a 100 ms timer task whose ticks reach the handler that reports elapsed time to
 * MediaControl.event. Each play/pause/drag message rebuilds a custom notification whose buttons
 * broadcast NOTIFY_PLAY, NOTIFY_PAUSE or NOTIFY_CLOSE. Where supported, lock-screen metadata and
 * playback state are pushed through a RemoteControlClient. The fields mp, message, isPlaying,
 * hasStartedDownloading and reset are shared by all the handlers and listeners.
 */
package com.gardemex.jambite.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.gardemex.jambite.R;
import com.gardemex.jambite.receiver.MediaNotificationBroadcast;
import com.gardemex.jambite.utils.MediaControl;
import com.gardemex.jambite.utils.MediaItem;
import com.gardemex.jambite.utils.MediaPlayerConstants;
import com.gardemex.jambite.utils.UtilFunctions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener{
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means no client can bind; the service is reached only by start intents
        // and the static handlers set up in onStart.
        return null;
    }
	
    String LOG_CLASS = MediaService.class.getSimpleName(); 
    
    /**
     * Created in onCreate and swapped for a fresh instance by the reset handler; it is null only
     * after onDestroy.
     */
    private MediaPlayer mp;
    private String  url;
    
    /**
     * The item being played. It is adopted from the first play/pause message, and later messages
     * only rewrite its action. It is null before that first message and after a reset or destroy.
     */
    MediaItem message;
    
    AudioManager audioManager;
    
    RemoteViews simpleContentView, expandedView; 
    NotificationManager mNotificationManager;
    Notification notification;
    NotificationCompat.Builder mBuilder;
    
    /**
     * The same ID is used for notify and cancel, so each rebuild replaces the single media
     * notification instead of adding another.
     */
    int NOTIFICATION_ID = 1111; 
    
    /**
     * Static, but recreated in every onCreate and cancelled in onDestroy; a new task is scheduled
     * on it each time a source is prepared.
     */
    private static Timer timer;
    private TimerTask timerTask;
    
    public static final String NOTIFY_PAUSE = "com.gardemex.jambite.pause"; 
    public static final String NOTIFY_PLAY = "com.gardemex.jambite.play"; 
    public static final String NOTIFY_CLOSE = "com.gardemex.jambite.close"; 
    
    private static boolean currentVersionSupportBigNotification = false;
    private static boolean currentVersionSupportLockScreenControls = false;
    /**
     * Becomes true once a playback failure has been reported to the listener, so the error
     * listener does not report it a second time; a successful play or pause clears it.
     */
    boolean reset = false; 
    private ComponentName remoteComponentName;
    private RemoteControlClient remoteControlClient;
    
    
    //duration begin
    private int startTime = 0;
    /**
     * Position and duration in milliseconds, refreshed by getCurrentTimeTextAndGetCurrentTimeLeft
     * and passed with each timer update.
     */
    private int finalTime = 0;
    /**
     * Decides what a play action means: false sets a data source and prepares it, true resumes the
     * already prepared player. It becomes true only in onPrepared.
     */
    public boolean hasStartedDownloading = false;
	
	public boolean isPlaying = false;
	
	public boolean isDragged = false;
    //duration end
	
	Bitmap mDummyAlbumArt;
	
	//time update handler
	
	private final Handler handler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
			
			// Receives the empty messages MainTask posts every 100 ms. Exceptions from querying
			// the player are dropped, so one failed tick does not stop the next.
			if(mp!=null){
				try{   
					
					String elapsedTime = getCurrentTimeTextAndGetCurrentTimeLeft(); 

					if(MediaControl.event!=null)
						MediaControl.event.onUpdateTimer(elapsedTime, finalTime, startTime);

				}catch(Exception ex){
				}
			}
		}
	};
	

	//oncreated
	
	@Override
	public void onCreate(){
		// The player is created only here; later replacements come from the reset handler. The
		// version flags are read once and then gate every notification and lock-screen call.
		mp = new MediaPlayer();
		audioManager =  (AudioManager) getSystemService(AUDIO_SERVICE);
		currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification();
		currentVersionSupportLockScreenControls = UtilFunctions.currentVersionSupportLockScreenControls();
		timer = new Timer();
		System.out.println("created media now ");
		super.onCreate();
	}
	
	
	
	@Override
    public void onStart(Intent intent, int startId) {
       
		// All three handlers are assigned again on every start. Each one replaces the previous one
		// and captures this service instance.
		try {
			
			if(currentVersionSupportLockScreenControls)
			RegisterRemoteClient();

			// Resets, releases and replaces the player, stopping it first if playing. The listener is told
			// about the reset and then cleared, so later callbacks go nowhere until a new one
			// registers.
			MediaPlayerConstants.RESET_MEDIA_HANDLER = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					// Clearing this makes the next play set a new data source and prepare again
					// rather than resume.
					hasStartedDownloading = false;
					if(timerTask!=null)
						timerTask.cancel();
					if(mp!=null){
						if(mp.isPlaying())
							mp.stop();
						mp.reset();
						// A released player cannot be reused, so a new one is created; its
						// prepared, error and buffering listeners are attached again on the next
						// first play.
						mp.release();
						mp = new MediaPlayer();
						message = null;
					}
					if(MediaControl.event!=null){
						MediaControl.event.onMediaReset();
					} 
					
					MediaControl.event = null;
					cancelNotification();
					return false;
				}
			});

			MediaPlayerConstants.CLOSE_MEDIA_HANDLER = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					// Pauses only if audio is actually playing, but the notification is cancelled
					// in either case. Unlike the pause action, it does not rebuild the
					// notification.
					if(mp!=null && mp.isPlaying()){
						reset = false; 
					
						MediaPlayerConstants.SONG_PAUSED = true;
						UpdateMetadata();
						if(currentVersionSupportLockScreenControls)
						remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
						mp.pause();
						isPlaying = false;
						
						if(MediaControl.event!=null)
							MediaControl.event.onMediaPause();
					}
					cancelNotification();
					return false;
				}
			});

			//play and pause
			MediaPlayerConstants.PLAY_PAUSE_HANDLER = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					// msg.obj must carry a MediaItem. For a drag action, msg.what carries the seek
					// position.
					MediaItem mess = (MediaItem) msg.obj;
    				// The first message is kept as it is, whatever its action. Later messages
    				// change only the stored item's action, so their URL and titles are ignored
    				// until a reset clears message. For example, a playpause message while
    				// isPlaying is true becomes pause.
    				if(message == null){
    					message = mess;
    				}else  if(mess.getAction().equalsIgnoreCase(getResources().getString(R.string.playpause))){
    					if(isPlaying){
    						message.setAction(getResources().getString(R.string.pause));
    					}else{
    						message.setAction(getResources().getString(R.string.play));
    					}
    				}else{
    					message.setAction(mess.getAction());
    				} 
    				
    				if (mp!=null) { 
    					
    					if(message.getAction().equalsIgnoreCase(getResources().getString(R.string.play))){

    						// Lock-screen metadata and audio focus are refreshed before playback
    						// is marked as not paused.
    						UpdateMetadata();
    						
    						MediaPlayerConstants.SONG_PAUSED = false;
							if(currentVersionSupportLockScreenControls)
    						remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    						
    						if(MediaControl.event!=null)
			            		MediaControl.event.onMediaPlayerClicked();
    						
    						if(!hasStartedDownloading){
    							if(MediaControl.event!=null)
    			            		MediaControl.event.onMediaDownloading();
    							
    							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    							try { 
    								mp.setDataSource(message.getUrl());
    								// prepareAsync returns at once; playback starts later in
    								// onPrepared, which is attached just below.
    								mp.prepareAsync();
    								reset = false;
    							} catch (IOException e) {
    								e.printStackTrace();
    								try{
    									if(mp!=null)
    										mp.stop();
    								}catch(Exception ex){
    									
    								}
    								
    								if(MediaControl.event!=null){
    									// Marks that the failure was already reported. The error
    									// listener only reports when this is not set.
    									reset = true;
    									MediaControl.event.onMediaReset();
    									
    									MediaControl.event.onMediaCannotPlay();
    								}
    							}

    							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

    								@Override
    								public void onPrepared(MediaPlayer mp) {

    									//start mediaplayer
    									mp.start();
    									isPlaying = true;

    									//create timer
    									if(timerTask!=null)
    										timerTask.cancel();
    									timerTask = new MainTask();
    									// Any earlier task is cancelled first, so only one task
    									// ticks. The timer thread posts a message every 100 ms,
    									// and the handler does the player query on its own thread.
    									timer.scheduleAtFixedRate(timerTask, 0, 100);

    									hasStartedDownloading = true;

    									if(MediaControl.event!=null){
    										MediaControl.event.onMediaPreparedListener();
    										MediaControl.event.onMediaPlay();
    									}

    								}
    							});

    							mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

    								@Override
    								public boolean onError(MediaPlayer mp, int what, int extra) {

    									if(mp!=null){
    										try {
    											mp.stop();
    										} catch (Exception e) {
    										}
    									}

    									// When the IOException path has already reported the
    									// failure, reset is set and the listener is not told
    									// again.
    									if(!reset)
    										if(MediaControl.event!=null){
    											reset = true; 
    											MediaControl.event.onMediaReset();
    											MediaControl.event.onMediaCannotPlay();

    										}
    									// Returning false lets the player go on to its completion
    									// listener; none is set here.
    									return false;
    								}
    							});

    							mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

    	                            @Override
    	                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
    	                            	
    	                            	
    	                                int hundred = 0;

    	                                // With the threshold at 0, every update except 0 percent
    	                                // is forwarded. For example, 0 is dropped and 1 through
    	                                // 100 are passed on.
    	                                if(percent > hundred){

    	                                    if(MediaControl.event!=null)
    	                                    	MediaControl.event.onMedialBufferingUpdateListener(percent);
    	                                }

    	                            }
    	                        });
    							 
    						}else{
    							// Resume branch: the player was prepared earlier, so start
    							// continues from the paused position.
    							isPlaying = true;
    							mp.start();
    							reset = false;
    							if(MediaControl.event!=null)
    								MediaControl.event.onMediaPlay();
    							
    							updateNotification();
    						}
    						
    						
    					}else if(message.getAction().equalsIgnoreCase(getResources().getString(R.string.pause))){
    						reset = false;
							MediaPlayerConstants.SONG_PAUSED = true;
							UpdateMetadata();
							if(currentVersionSupportLockScreenControls)
							remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
							mp.pause();
							isPlaying = false;
							if(MediaControl.event!=null)
    							MediaControl.event.onMediaPause();
						
						updateNotification();
    					}else if(message.getAction().equalsIgnoreCase(getResources().getString(R.string.drag))){
							
							
							// The seek target in milliseconds. For example, what=90000 seeks to
							// 1:30, and the timer text becomes "01:30".
							int currentPosition = msg.what;
							
							mp.seekTo(currentPosition);
							
							String elapsedTime = getCurrentTimeTextAndGetCurrentTimeLeft();

							if(MediaControl.event!=null)
								MediaControl.event.onUpdateTimer(elapsedTime, finalTime, startTime);
						} 
    					
    					// Runs after every action while mp exists, so a drag also rebuilds and
    					// re-posts the notification.
    					newNotification(message);
    					Log.d("TAG", "TAG Pressed: " + message);
    					

    				}
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }
	
	/**
	 * Converts the current position to text and, as a side effect, stores the position and
	 * duration in the fields. For example, 3725000 ms gives hours 1, minutes 2, seconds 5 and the
	 * text "01:02:05". 65000 ms gives "01:05", because the hours part is left out when it is zero.
	 */
	private String getCurrentTimeTextAndGetCurrentTimeLeft(){
		startTime = mp.getCurrentPosition(); 
        finalTime = mp.getDuration();   

        int miliSeconds = startTime;
        int hours = miliSeconds / (1000 * 60 * 60);
        int minutes = (miliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = ((miliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String elapsedTime = (hours > 0 ? (hours < 10 ? "0" : "") + Integer.toString(hours) + ":" : "") + ((minutes < 10 ? "0" : "") +  Integer.toString(minutes)) + ":" + ((seconds < 10 ? "0" : "")+ Integer.toString(seconds));
		return elapsedTime;
	}
	
	@SuppressLint("NewApi")
	private void newNotification(MediaItem message) {
		
		String songName = message.getSongName();
		String albumName = message.getAlbum();
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		simpleContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.media_notification);
		expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.media_notification);

		mBuilder = new NotificationCompat.Builder(getApplicationContext());

		notification = mBuilder.setSmallIcon(R.drawable.app_logo).setContentTitle(albumName).build();

		notification.contentView = simpleContentView;
		if(currentVersionSupportBigNotification){
		
			notification.bigContentView = expandedView;
		}

		if(MediaPlayerConstants.SONG_PAUSED){
			notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);
			if(currentVersionSupportBigNotification){

				notification.bigContentView.setImageViewResource(R.id.play,
						R.drawable.ic_play_arrow_24dp);
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}else {
			notification.contentView.setImageViewResource(R.id.play,
					R.drawable.ic_pause_24dp);
			if(currentVersionSupportBigNotification){

				notification.bigContentView.setImageViewResource(R.id.play,
						R.drawable.ic_pause_24dp);
			} 
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		notification.contentView.setTextViewText(R.id.audioTitle, songName);
		notification.contentView.setTextViewText(R.id.audioAlbum, albumName);

		if(currentVersionSupportBigNotification){
			notification.bigContentView.setTextViewText(R.id.audioTitle, songName);
			notification.bigContentView.setTextViewText(R.id.audioAlbum, albumName);
		}
		
		setListeners(notification.contentView);
		// bigContentView is null when big notifications are unsupported; setListeners returns
		// early for it.
		setListeners(notification.bigContentView);
		

		mNotificationManager.notify(NOTIFICATION_ID, notification);
		
	}
		
	private void updateNotification() {
		
		// message must be non-null here because it is read before the guard. The guard then leaves
		// the notification untouched until newNotification has built one.
		String songName = message.getSongName();
		String albumName = message.getAlbum();

		if(notification == null || notification.contentView== null)
			return;

		if(MediaPlayerConstants.SONG_PAUSED){
			notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);
			if(currentVersionSupportBigNotification)
			notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_24dp);
		}else {
			notification.contentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp);
			if(currentVersionSupportBigNotification)
			notification.bigContentView.setImageViewResource(R.id.play, R.drawable.ic_pause_24dp);
		}

		

		notification.contentView.setTextViewText(R.id.audioTitle, songName);
		notification.contentView.setTextViewText(R.id.audioAlbum, albumName);
		if(currentVersionSupportBigNotification)
		{
			notification.bigContentView.setTextViewText(R.id.audioTitle, songName);
			notification.bigContentView.setTextViewText(R.id.audioAlbum, albumName);
		}

		setListeners(notification.contentView);
		setListeners(notification.bigContentView);
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}
	
	/**
	 * Chooses the button's broadcast from the stored action. A paused item gets NOTIFY_PLAY with
	 * action play; any other action gets NOTIFY_PAUSE with action pause. The url, album and
	 * songName extras go with it.
	 */
	public void setListeners(RemoteViews view) {
		if(view == null)
			return;
        
		
        Bundle bundlePlay = new Bundle();
        
        bundlePlay.putString("url", message.getUrl()); 
        bundlePlay.putString("album", message.getAlbum()); 
        bundlePlay.putString("songName", message.getSongName());
        
        
        Intent play;
        if (message.getAction().equalsIgnoreCase(getResources().getString(R.string.pause))) {
            play = new Intent(NOTIFY_PLAY);
            bundlePlay.putString("action", getApplicationContext().getResources().getString(R.string.play));
        } else {
            play = new Intent(NOTIFY_PAUSE);
            bundlePlay.putString("action", getApplicationContext().getResources().getString(R.string.pause));
        }

        
        play.putExtras(bundlePlay);
        // Both broadcasts use request code 0 with FLAG_UPDATE_CURRENT. Their differing actions
        // keep them as separate PendingIntents, and each rebuild refreshes the extras of the
        // existing play intent.
        PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.play, pPlay);

        Intent close = new Intent(NOTIFY_CLOSE);
        PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.closePlayer, pClose);
        
    }
	
	@Override
    public void onDestroy() {
    	if(mp!=null){
        	mp.stop();
        	mp.release();
        	mp = null;
        }
    	
    	message = null;
    	cancelNotification();
    	// Cancelling the timer stops all scheduled ticks.
    	timer.cancel();
    	if(remoteControlClient!=null){
    		audioManager.unregisterRemoteControlClient(remoteControlClient);
    		audioManager.unregisterMediaButtonEventReceiver(remoteComponentName);
    	}
    	super.onDestroy();
    }
	
	private void cancelNotification(){
		// Does nothing until newNotification has obtained the manager at least once.
		if(mNotificationManager!=null){
			System.out.println("notification manageer is not null"); 
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		
	}
	
	private class MainTask extends TimerTask
	{
	
		@Override
		public void run()
		{
			// Runs on the timer thread and posts to the handler, so the player query and listener
			// callback run on the handler's thread.
			handler.sendEmptyMessage(0);
		}
	}
	
	
	@SuppressLint("NewApi")
	private void RegisterRemoteClient() {
		
		// The component name is rebuilt on each call, but the media button receiver and client are
		// registered only once. The transport flags are set on every call, and exceptions here are
		// dropped.
		remoteComponentName = new ComponentName(getApplicationContext(), 
				new MediaNotificationBroadcast().ComponentName());
		try {
			if(remoteControlClient == null) {
				audioManager.registerMediaButtonEventReceiver(remoteComponentName);
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(remoteComponentName);
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
				remoteControlClient = new RemoteControlClient(mediaPendingIntent);
				audioManager.registerRemoteControlClient(remoteControlClient);
			}
			remoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
	private void UpdateMetadata() {
		// Does nothing when no client was registered. editMetadata(true) discards earlier values
		// before the album, title and fixed artwork are applied. Audio focus is requested again on
		// each call, with this service as listener.
		if (remoteControlClient == null) 
			return;
		
		RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
		
		
		 metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, message.getAlbum());
		 metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, message.getSongName());
		 
		//set album art
		mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.jambite_logo);
		metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, 
				mDummyAlbumArt); 
			
		metadataEditor.apply();
		audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	} 
	
    @Override
    public void onAudioFocusChange(int focusChange) {
          
    }

}
