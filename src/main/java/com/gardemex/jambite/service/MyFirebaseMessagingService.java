/*
 * Turns an incoming FCM message into a local notification when it has both a data payload and a
 * notification body. It reads content_id from the data, fetches that topic through the app's REST
 * client using stored credentials, and on success posts a notification. Tapping it opens
 * FragmentContainerActivity with the topic's title, name, body, picture and audio in its extras.
 * The notification shows the FCM body as both title and text. Nothing is shown when the fetch
 * fails or returns null.
 */
package com.gardemex.jambite.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        System.out.println("From: " + remoteMessage.getFrom());

        // Messages without a data payload are ignored entirely, even if they carry a notification
        // body.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            // Declared final so the asynchronous callback can fill it.
            final Bundle bundle = new Bundle();
            if(remoteMessage!=null){
                if(remoteMessage.getNotification()!=null){
                    if(remoteMessage.getNotification().getBody()!=null){
                        // The Application object must be a RestClient, or this cast throws.
                        RestClient application = (RestClient) getApplication();
                        final String msg = remoteMessage.getNotification().getBody();
                        // content_id must be present and numeric, since Long.parseLong throws on
                        // null or non-numeric text. The authorization value is "Basic " followed
                        // by the stored credentials.
                        application.apiService.getTopicById("Basic "+ Utils.loadCredentials(getApplicationContext()), Long.parseLong(data.get("content_id")), "", new Callback<TopicItemWrapperRS>() {

                            @Override
                            public void failure(RetrofitError arg0) {

                            }

                            @Override
                            public void success(TopicItemWrapperRS result, Response arg1) {

                                if(result!=null){
                                    bundle.putString("title", result.getNode().getTitle());
                                    bundle.putString("name", result.getNode().getName());
                                    bundle.putString("body", result.getNode().getBody());
                                    bundle.putString("picture", result.getNode().getImage());
                                    bundle.putString("audio", result.getNode().getAudio());

                                    Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, FragmentContainerActivity.class);
                                    // A timestamp action makes each intent distinct, so every
                                    // notification gets its own PendingIntent instead of
                                    // overwriting the extras of an earlier one that shares request
                                    // code 0.
                                    notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                                    // If FragmentContainerActivity is already on top, the existing
                                    // instance receives the intent instead of a new one being
                                    // created; if it is deeper in the task, the activities above
                                    // it are cleared.
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    bundle.putString("fragment", "notification_content");
                                    notificationIntent.putExtras(bundle);

                                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                            notificationIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder notificationBuilder =
                                            new NotificationCompat.Builder(getApplicationContext())
                                                    .setSmallIcon(R.drawable.jambite_logo_popup)
                                                    .setContentTitle(msg)
                                                    .setContentText(msg)
                                                    .setAutoCancel(true);

                                    notificationBuilder.setContentIntent(contentIntent);
                                    // The channel ID is applied only from API 26, where
                                    // notification channels exist.
                                    if (Build.VERSION.SDK_INT >= 26) {     //Build.VERSION_CODES.O
                                        notificationBuilder.setChannelId("10001");
                                    }
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                                            NOTIFICATION_SERVICE);

                                    // A fixed ID means each new topic notification replaces the
                                    // previous one posted here.
                                    notificationManager.notify(-10000, notificationBuilder.build());



                                }

                            }
                        });
                    }
                }

            }

        }

    }

    private void sendNotification(String messageBody) {
        
    }
}
