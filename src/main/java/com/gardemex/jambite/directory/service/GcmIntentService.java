package com.gardemex.jambite.directory.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.NotificationResultActivity;
import com.gardemex.jambite.utils.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles intents passed on by GcmBroadcastReceiver. They run one at a time on the IntentService
 * worker thread, so the blocking commit below does not touch the UI thread.
 */
public class GcmIntentService extends IntentService {
    static final String TAG = "GCMIntentService";
	static final String REVIEW_APPROVED_MSG = "REVIEW_APPROVED";
	static final String NEW_CONTENT_MSG = "NEW_CONTENT";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    /**
     * Every path ends at completeWakefulIntent, so anything that returns early or throws before it
     * keeps the receiver's wake lock held.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	Log.i(TAG, "Received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.i(TAG, "Received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// The "title" extra picks the kind and is matched ignoring case. Any other title
            	// posts nothing but is still logged.
            	if(REVIEW_APPROVED_MSG.equalsIgnoreCase(extras.getString("title"))){
            		sendNotification(getString(R.string.review_approved_notification_msg), extras.getString("message"));
            	}else if (NEW_CONTENT_MSG.equalsIgnoreCase(extras.getString("title"))) {
            		sendNotification("Update for " + extras.getString("schoolName"), extras.getString("message"));
				}
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the broadcast receiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent notificationIntent = new Intent(this, NotificationResultActivity.class);
        
        Bundle bundle = new Bundle();
		bundle.putString("message", msg);
		
		notificationIntent.putExtras(bundle);
		// Opening the notification starts NotificationResultActivity in a fresh task and clears
		// whatever task was there. Only the message travels, under "message".
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
        // The request code is the notification id, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT makes sure it carries the current extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, getNextNotificationId(),
     		    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.app_logo)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setAutoCancel(true)
        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        
        // A stored counter gives each notification its own id, so a new one is added beside the
        // last rather than replacing it. For example, stored 4 posts id 4 and then saves 5.
        int notificationId = getNextNotificationId();
        
        mNotificationManager.notify(notificationId, mBuilder.build());
        
        System.out.println("notification ID:" + notificationId);
        
        saveNextNotificationId(notificationId);
    }
    
    private int getNextNotificationId(){
    	
    	// The preferences file is named by Activity's simple name and is shared with any other
    	// code using that name. Reads 0 when nothing has been saved yet.
    	return getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE).getInt("notificationNumber", 0);
    	
    }
    
    /**
     * to manage the id of the notification so it doesnt overwrite any notifications prematurely
     * @param nextId the next number to use for arranging the generated notifications
     */
    private void saveNextNotificationId(int nextId){
    	
    	SharedPreferences settings = getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = settings.edit();
      
        // Saves the id after the one just used. Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        editor.putInt("notificationNumber", ++nextId);
       
        editor.commit();
    	
    }
}
