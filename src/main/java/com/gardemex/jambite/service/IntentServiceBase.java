/*
 * Turns incoming GCM push intents into Android notifications for a Service. handleIntent filters
 * each intent by message type, payload title, login state and the screen now showing, and
 * sendNotification then picks a builder by message kind. Most builders pack a JSON payload naming
 * a target fragment and pass it to doNotify, which saves or updates a NotificationObject row and
 * shows one expanded notification or an inbox summary. The static fields service and application
 * are latched by the first handleIntent call, and sendNotification sets mNotificationManager, so
 * both must run before any builder. Some kinds fetch data over REST and notify from the callback.
 */
package com.gardemex.jambite.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.NotificationResultActivity;
import com.gardemex.jambite.domain.DirectMessaging;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.messaging.CourseAndDiscussionRS;
import com.gardemex.jambite.messaging.DirectMessageThreadRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.GcmBroadcastReceiver;
import com.gardemex.jambite.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IntentServiceBase {

    /**
     * Message kinds below are compared with equalsIgnoreCase against the payload's "title" extra,
     * so "new_comment" selects the same branch as "NEW_COMMENT".
     */
    static final String TAG = "GCMIntentService";
    static final String NEW_COMENT_MSG = "NEW_COMMENT";
    static final String LIKE_CONTENT_MSG = "LIKED_CONTENT";
    static final String NEW_CONTENT_MSG = "NEW_CONTENT";
    static final String PRIVATE_MSG = "PRIVATE_DISCUSSION";
    static final String QUIZ_MSG = "PERSONAL_QUIZ";
    static final String USER_VERIFIED = "USER_VERIFIED";
    static final String PERFORMANCE_MSG = "PERFORMANCE_REPORT";
    static final String SUBSCRIPTION_CONFIRMED = "JAMBITE_SUBSCRIPTION_CONFIRMED";
    static final String SUBSCRIPTION_ADDED = "JAMBITE_ADDITIONAL_SUBSCRIPTION";
    static final String GLOBAL_CONTENT_MSG = "GLOBAL_CONTENT";
    static final String PROMO_MSG = "PROMO_CONTENT";
    static final String FOLLOW_MSG = "FOLLOW_USER";
    static final String COURSE_DISCUSSION = "NEW_COURSE_DISCUSSION";
    static final String COURSE_SUBSRIPTION_RENEWAL = "COURSE_SUBSRIPTION_RENEWAL";
    static final String COURSE_SUBSRIPTION_EXPIRATION = "COURSE_SUBSRIPTION_EXPIRATION";
    static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
    static final String FRIEND_COURSE_ENROLL = "FRIEND_COURSE_ENROLL";
    static final String COURSE_CAMPAIGN_ENROLL = "COURSE_CAMPAIGN_ENROLL";
    static final String REVIEW_APPROVED_MSG = "REVIEW_APPROVED";
    static final String LOAD_WALLET_MSG = "LOAD_WALLET";
    static final String INVALID_AIRTIME_ENTERED_MSG = "INVALID_AIRTIME_ENTERED";
    static final String NEW_DIRECT_MSG = "NEW_DIRECT_MESSAGE";

    /**
     * Set by sendNotification on every dispatch and read by doNotify, so doNotify must not run
     * before sendNotification has been called at least once.
     */
    static NotificationManager mNotificationManager;
    static NotificationCompat.Builder builder;
    static SharedPreferences prefs;
    /**
     * Latched on the first handleIntent call and reused by every builder method as the Context for
     * intents, preferences and system services.
     */
    static Service service;
    /**
     * The Service's Application cast to RestClient; it supplies the login check, the database
     * helper, saved preferences and the REST API used by the fetching builders.
     */
    static RestClient application;
    public static final int NEW_COMMENT_NOTIFICATION_ID_PREFIX = 111111;
    public static final int GLOVAL_CONTENT_NOTIFICATION_ID_PREFIX = 222222;

    /**
     * Entry point per push intent; the returned-early case is a null intent or one without extras,
     * which also skips completeWakefulIntent below.
     */
    static public void handleIntent(Intent intent, Service s) {
        if (intent == null || intent.getExtras() == null)
            return;
        // Only the first Service passed in is kept; later calls with another instance still use
        // the stored one.
        service = service == null ? s : service;
        application = application==null?(RestClient)service.getApplication():application;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(service);
        // GoogleCloudMessaging labels the intent as "send_error", "deleted_messages" or "gcm";
        // only "gcm" data messages, with non-empty extras, go on to notification handling.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty() && !"send_error".equals(messageType)) {
            if (!"deleted_messages".equals(messageType)) {
                if ("gcm".equals(messageType)) {
                    // The "title" extra carries the message kind, not display text; for example
                    // title "NEW_COMMENT" leads to notifyUserForComment.
                    String msg = extras.getString("title");
                    // A blank title falls back on content_id: title "" with content_id "42"
                    // becomes NOTIFICATION_CONTENT, while both blank leaves msg null and nothing
                    // is shown.
                    if (msg == null || msg.trim().isEmpty()) {
                        String content = extras.getString("content_id");
                        if (content != null && !content.trim().isEmpty())
                        {
                            msg = NOTIFICATION_CONTENT;
                        }
                        else
                        {
                            msg = null;
                        }

                    }
                    if (msg != null) {
                        // New comments are suppressed while the reply screen shows the same topic:
                        // with currentFragment "TOPIC_REPLY" and topicId 7, nid "7" is dropped and
                        // nid "8" is notified. If topicId is null on that screen the message is
                        // dropped, and a non-numeric nid reaching Long.valueOf throws
                        // NumberFormatException.
                        if (NEW_COMENT_MSG.equalsIgnoreCase(msg)) {
                            //genrate notification
                            if (FragmentContainerActivity.currentFragment == null || !FragmentContainerActivity.currentFragment.equals("TOPIC_REPLY") || (FragmentContainerActivity.topicId != null && !FragmentContainerActivity.topicId.equals(Long.valueOf(extras.getString("nid")))))
                            {
                                // Every kind, here and in the branches below, also needs a
                                // logged-in user; when application is null or logged out the
                                // message is dropped without a trace.
                                if(application != null && application.isLoggedIn())
                                    sendNotification(extras, msg);
                            }
                        } else if (NEW_DIRECT_MSG.equalsIgnoreCase(msg)) {
                            //genrate notification
                            if (FragmentContainerActivity.currentFragment == null || !FragmentContainerActivity.currentFragment.equals("TOPIC_REPLY"))
                            {
                                if(application != null && application.isLoggedIn())
                                    sendNotification(extras, msg);
                            }
                        }else if (COURSE_DISCUSSION.equalsIgnoreCase(msg)) {
                            //genrate notification
                            if (FragmentContainerActivity.currentFragment == null || !FragmentContainerActivity.currentFragment.equals("COURSE_DISCUSSION"))
                            {
                                if(application != null && application.isLoggedIn())
                                    sendNotification(extras, msg);
                            }
                        } else {
                            //genrate notification
                            if (application != null && application.isLoggedIn())
                                sendNotification(extras, msg);
                        }
                    }
                }
            }
        }
        // Reached for each intent that passed the null check and whose handling did not throw,
        // filtered messages included.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Dispatches on msg case-insensitively; every branch hands the raw extras to one builder
     * method, and a kind matching no branch shows nothing.
     */
    private static void sendNotification(Bundle extras, final String msg) {

        // Stored in the static field because doNotify posts through mNotificationManager rather
        // than fetching its own manager.
        mNotificationManager = (NotificationManager) service.getSystemService(service.NOTIFICATION_SERVICE);

        if (REVIEW_APPROVED_MSG.equalsIgnoreCase(msg)) {
            notifyUserForReviewAddedMessage(extras);
        }
        else if (PROMO_MSG.equalsIgnoreCase(msg)) {
            notifyUserForPromoMessage(extras);
        }else if (FOLLOW_MSG.equalsIgnoreCase(msg)) {
            notifyUserForFollowMessage(extras);
        } else if (LOAD_WALLET_MSG.equalsIgnoreCase(msg)) {
            notifyUserForloadWalletMessage(extras);
        }
        else if (INVALID_AIRTIME_ENTERED_MSG.equalsIgnoreCase(msg)) {
            notifyUserForInvalidAirtimeMessage(extras);
        }
        else if (COURSE_CAMPAIGN_ENROLL.equalsIgnoreCase(msg)) {
            notifyUserForCourseCampaignEnroll(extras);
        }
        else if (QUIZ_MSG.equalsIgnoreCase(msg)) {
            notifyUserForQuizMessage(extras);
        }
        else if (NOTIFICATION_CONTENT.equalsIgnoreCase(msg)) {
            notifyUserForNotificationContent(extras);
        }
        else if (PERFORMANCE_MSG.equalsIgnoreCase(msg)) {
            notifyUserForPerformanceReportMessage(extras);
        }else if (SUBSCRIPTION_CONFIRMED.equalsIgnoreCase(msg)) {
            notifyUserForSubscriptionConfirmedMessage(extras);
        }else if (SUBSCRIPTION_ADDED.equalsIgnoreCase(msg)) {
            notifyUserForSubscriptionAddedMessage(extras);
        }
        else if (NEW_COMENT_MSG.equalsIgnoreCase(msg)) {
            notifyUserForComment(extras);
        }
        else if (NEW_DIRECT_MSG.equalsIgnoreCase(msg)) {
            notifyUserForDirectMessage(extras);
        }
        else if (FRIEND_COURSE_ENROLL.equalsIgnoreCase(msg)) {
            notifyUserWhenFriendEnrollsInCourse(extras);
        }
        else if (USER_VERIFIED.equalsIgnoreCase(msg)) {
            notifyUserWhenManuallyVerified(extras);
        }
        else if (COURSE_SUBSRIPTION_RENEWAL.equalsIgnoreCase(msg)) {
            notifyUserWhenCourseSubscriptionIsRenewed(extras);
        }
        else if (COURSE_SUBSRIPTION_EXPIRATION.equalsIgnoreCase(msg)) {
            notifyUserWhenCourseSubscriptionWouldSoonExpier(extras);
        }
        else if (GLOBAL_CONTENT_MSG.equalsIgnoreCase(msg)) {
            // Global content is shown by default; only a contentType of "GENERAL_DISCUSSION"
            // consults the saved preference.
            String contentType = extras.getString("contentType");
            boolean notifyUser = true;
            if(contentType!=null && contentType.equals("GENERAL_DISCUSSION")) {
                try {
                    if (contentType.equals("GENERAL_DISCUSSION")) {
                        // The saved status must parse to 1 for the notification to show; 0 or any
                        // other number suppresses it. If the preference is missing or not a
                        // number, parseInt throws, the empty catch swallows it and notifyUser
                        // keeps its default of true.
                        int general_discussion_notification_status = Integer.parseInt(application.loadSavedPreferences(service, "general_discussion_notification_status"));
                        if (general_discussion_notification_status == 1)
                            notifyUser = true;
                        else
                            notifyUser = false;
                    } else if (contentType.equals("SUBJECT_FORUM")) {
                        int subject_forum_notification_status = Integer.parseInt(application.loadSavedPreferences(service, "subject_forum_notification_status"));
                        if (subject_forum_notification_status == 1)
                            notifyUser = true;
                        else
                            notifyUser = false;
                    } else if (contentType.equals("SCHOOL_UPDATE")) {
                        int school_forum_notification_status = Integer.parseInt(application.loadSavedPreferences(service, "school_forum_notification_status"));
                        if (school_forum_notification_status == 1)
                            notifyUser = true;
                        else
                            notifyUser = false;
                    }
                }catch(Exception e){

                }
            }
            // Reached for any global content whose preference check did not set notifyUser to
            // false.
            if(notifyUser)
                notifyUserForGlobalContentMessage(extras);
        }
        else if (LIKE_CONTENT_MSG.equalsIgnoreCase(msg)) {
            notifyUserForLikingTopicMessage(extras);
        }
        else if (NEW_CONTENT_MSG.equalsIgnoreCase(msg)) {
            notifyUserForNewContentMessage(extras);
        }
        else if (PRIVATE_MSG.equalsIgnoreCase(msg)) {
            notifyUserForPrivateDiscussionMessage(extras);
        }
        else if (COURSE_DISCUSSION.equalsIgnoreCase(msg)) {
            notifyUserForCourseDiscussionMessage(extras);
        }
    }


    /*
    Method encapsulating redundant notification messages and receiving parameters
     */

    private static void doNotify(JSONObject obj, Intent notificationIntent, String title, String msg, int notificationId, String user, String userPic, String userId, String type) {
        //save the notification object
        if(application == null)
            application = (RestClient) service.getApplication();
        // The notification id doubles as the database key, so callers that pass a topic, course or
        // entity id make repeat pushes overwrite one row, while callers using the Utils counter
        // get a new row each time.
        NotificationObject object = NotificationObject.find((long) notificationId, application.getDbHelper());
        if (object == null) {
            object = new NotificationObject();
            object.setTitle(title);
            object.setMessage(msg);
            object.setSeen(false);
            object.setNotificationId((long) notificationId);
            object.setNotificationTime(System.currentTimeMillis());
            // The JSON payload is kept on the row so the same target screen can be rebuilt later
            // from stored data.
            object.setBundle(obj.toString());
            object.setUser(user);
            // Each row is tagged with the phone saved in preferences; the unseen queries below
            // filter by that phone, so rows saved under another login are not counted.
            object.setPhoneNumber(Utils.loadSavedPreferences(application, "phone"));
            object.setProfilePic(userPic);
            object.setType(type);
            try {
                // A missing or non-numeric userId makes parseLong throw; the empty catch leaves
                // the user id unset rather than aborting the save.
                object.setUserId(Long.parseLong(userId));
            }catch(Exception e){}
            Long objId = NotificationObject.insert(object, application.getDbHelper());

        } else {
            Long id = object.getId();
            object.setTitle(title);
            object.setSeen(false);
            object.setMessage(msg);
            object.setNotificationTime(System.currentTimeMillis());
            object.setUser(user);
            object.setProfilePic(userPic);
            object.setPhoneNumber(Utils.loadSavedPreferences(application, "phone"));
            object.setType(type);
            try {
                object.setUserId(Long.parseLong(userId));
            }catch(Exception e){}
            object.setBundle(obj.toString());
            NotificationObject.update(object, application.getDbHelper());
        }
        List<NotificationObject> notificationObjects = new ArrayList<NotificationObject>();
        // Direct messages and all other kinds are counted in separate unseen lists, so each group
        // summarises only its own rows.
        if (type.equalsIgnoreCase("DIRECT_MESSAGE") )
        {
            notificationObjects = NotificationObject.dmListNotSeen(Utils.loadSavedPreferences(service.getApplicationContext(), "phone"),application.getDbHelper());
        }else {
            notificationObjects = NotificationObject.notdmListNotSeen(Utils.loadSavedPreferences(service.getApplicationContext(), "phone"),application.getDbHelper());
        }
        // More than one unseen row in the group switches to a summary that opens the notification
        // list instead of the specific item. For example, three unseen non-direct rows produce the
        // heading "3 new notifications", one line per stored title.
        if (notificationObjects.size() > 1) {
            Bundle bundle = new Bundle();
            bundle.putString("fragment", "notificationList");
            notificationIntent.putExtras(bundle);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (NotificationObject ob : notificationObjects) {
                inboxStyle.addLine(ob.getTitle());
            }
            inboxStyle.setBigContentTitle(notificationObjects.size() + " new notifications");
            if (type.equalsIgnoreCase("DIRECT_MESSAGE") )
            {
                inboxStyle.setBigContentTitle(notificationObjects.size() + " new messages");
            }
            // The small icon follows the type of the newest notification; types not listed keep
            // the default app logo.
            int icon = R.drawable.app_logo;
            if (type != null) {
                if (type.equalsIgnoreCase("COMMENT")) {
                    icon = R.drawable.jambite_logo_comment;
                } else if (type.equalsIgnoreCase("USER_POST")) {
                    icon = R.drawable.jambite_logo_post;
                } else if (type.equalsIgnoreCase("GLOBAL_TOPIC")) {
                    icon = R.drawable.jambite_logo_global;
                } else if (type.equalsIgnoreCase("LIKE")) {
                    icon = R.drawable.jambite_logo_like;
                } else if (type.equalsIgnoreCase("DIRECT_MESSAGE")) {
                    icon =R.drawable.jambite_logo_comment;
                }else if (type.equalsIgnoreCase("FOLLOWING")) {
                    icon =R.drawable.jambite_follow_logo;
                }
                else if (type.equalsIgnoreCase("LOAD_WALLET")) {
                    icon = R.drawable.payment_notification;
                }
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(service)
                            .setSmallIcon(icon)
                            .setContentTitle(title)
                            .setStyle(inboxStyle)
                            .setAutoCancel(true)
                            .setContentText(msg)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // On API 26 and later a notification without a channel is not shown, so "10001" must
            // match a channel the app has created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("10001");
            }
            PendingIntent contentIntent = null;
            if (notificationIntent != null) {
                // setFlags replaces the SINGLE_TOP and CLEAR_TOP flags the callers set, and
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
                // context.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 is shared by every notification; distinct PendingIntents still
                // come out because callers give each intent a different action, the current time
                // in milliseconds, and Intent matching compares actions. FLAG_UPDATE_CURRENT
                // refreshes extras if an equal intent already exists.
                contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }
            // Fixed ids 99 and 0 mean each new notification replaces the one already shown in its
            // group rather than stacking beside it.
            if (type.equalsIgnoreCase("DIRECT_MESSAGE"))
                mNotificationManager.notify(99, mBuilder.build());
            else
                mNotificationManager.notify(0, mBuilder.build());
        } else {
            // With zero or one unseen row the payload itself becomes the intent extras, so the tap
            // opens the item named by its "fragment" key directly.
            Bundle bundle = Utils.getBundleFromJsonObject(obj);
            int icon = R.drawable.app_logo;
            if (type.equalsIgnoreCase("DIRECT_MESSAGE") )
            {
                icon = R.drawable.jambite_logo_comment;
            }
            // When no bundle comes back the row is already saved but nothing is posted to the
            // status bar.
            if (bundle != null) {
                notificationIntent.putExtras(bundle);
                // BigTextStyle lets a long message expand in full instead of being cut to one
                // line.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(service)
                                .setSmallIcon(icon)
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setAutoCancel(true)
                                .setContentText(msg)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId("10001");
                }
                PendingIntent contentIntent = null;
                if (notificationIntent != null) {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                }
                if (type.equalsIgnoreCase("DIRECT_MESSAGE"))
                    mNotificationManager.notify(99, mBuilder.build());
                else
                    mNotificationManager.notify(0, mBuilder.build());
            }
        }
    }

    /**
     * Follow notifications open the follower's profile; the id, userName and profilePic extras go
     * into the payload for that screen.
     */
    private static void notifyUserForFollowMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", extras.getString("id"));
            obj.put("userName", extras.getString("userName"));
            obj.put("profilePic", extras.getString("profilePic"));
            obj.put("fragment", "profile");
            // Ids come from the Utils counter and the counter is advanced only after doNotify
            // returns, so each follow gets its own row; if doNotify throws, the increment is
            // skipped.
            doNotify(obj, notificationIntent, "New Follower", msg,Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //wallet loaded message
    private static void notifyUserForloadWalletMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The balance is saved before the notification is built, so it is stored even if the steps
        // below fail.
        application.savePreferences(service, "wallet_balance", extras.getString("amount"));
        JSONObject obj = new JSONObject();
        try {
            obj.put("amount", extras.getString("amount"));
            obj.put("fragment", "load_wallet");
            doNotify(obj, notificationIntent, "Wallet Loaded", msg,Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
            if(application == null)
                application = (RestClient) service.getApplication();
            // amountConfirmed is parsed as a double and truncated, so "1500.75" is logged as 1500;
            // a missing or bad value throws after the notification is already shown and is caught
            // below.
            application.logPurchaseEvent(application, extras.getString("paymentSource"),  (int)Double.parseDouble(extras.getString("amountConfirmed")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //when course campaign is enrolled into
    private static void notifyUserForCourseCampaignEnroll(Bundle extras)
    {
        final String msg = extras.getString("message");
        // The pushed message is only the course name, wrapped into the title, so the body passed
        // to doNotify is empty.
        final String msgTitle = "You have been successfully enrolled into the "+msg+" course.";
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            obj.put("fragment", "courses");
            doNotify(obj, notificationIntent, msgTitle, "",Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), COURSE_CAMPAIGN_ENROLL);
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //when airtime is invalid
    private static void notifyUserForInvalidAirtimeMessage(Bundle extras)
    {
        // The body joins network and card pin, e.g. network "X" with pin "1234" gives "X[1234]".
        final String msg = extras.getString("network")+"["+extras.getString("cardPin")+"]";
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            obj.put("cardPin", extras.getString("cardPin"));
            obj.put("network", extras.getString("network"));
            obj.put("invalidairtime", "yes");
            obj.put("fragment", "load_wallet_failed");
            // Passing LOAD_WALLET_MSG as the type makes the summary view use the payment icon,
            // since "LOAD_WALLET" is one of the types doNotify maps.
            doNotify(obj, notificationIntent, "Your Recharge Card was not approved", msg,Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), LOAD_WALLET_MSG);
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //promo message
    private static void notifyUserForPromoMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            obj.put("plan", extras.getString("plan"));
            obj.put("amount", extras.getString("amount"));
            obj.put("endDate", extras.getString("endDate"));
            obj.put("description", extras.getString("description"));
            obj.put("fragment", "promo");
            // The body is built from the amount, so amount "500" reads "Get access to explanations
            // for N500"; the pushed message itself is not shown.
            doNotify(obj, notificationIntent, "Promo", "Get access to explanations for N"+extras.getString("amount"),Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //quiz
    private static void notifyUserForQuizMessage(Bundle extras)
    {
        extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            obj.put("subject", extras.getString("subject"));
            obj.put("tag", extras.getString("tag"));
            obj.put("id", extras.getString("id"));
            obj.put("total", extras.getString("total"));
            obj.put("quiz", extras.getString("quiz"));

            obj.put("fragment", "quiz");
            // Title and body come from subject and tag, e.g. subject "Physics" gives the title
            // "Physics Quiz".
            doNotify(obj, notificationIntent, extras.getString("subject")+" Quiz", extras.getString("tag"),Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //review message
    private static void notifyUserForReviewAddedMessage(Bundle extras)
    {
        String msg = extras.getString("message");
        // The title comes from a string resource and the tap target is NotificationResultActivity
        // rather than the fragment container; the payload carries only the message.
        String title = application.getString(R.string.review_approved_notification_msg);
        Intent notificationIntent = new Intent(service, NotificationResultActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("message", extras.getString("message"));
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", extras.getString("message"));
            doNotify(obj, notificationIntent, title, msg, Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"), extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

//performance report message
    private static void notifyUserForPerformanceReportMessage(Bundle extras)
    {
        final String title = "Performance Report";
        extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject obj = new JSONObject();
        try {
            // The message goes into the payload as the report title and into the body as "from
            // <message>".
            obj.put("title", extras.getString("message"));
            obj.put("id", extras.getString("id"));
            obj.put("fragment", "performanceReport");
            String msg = "from "+extras.getString("message");
            doNotify(obj, notificationIntent, title, msg,Utils.getNextNotificationId(service), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            Utils.incrementNotificationId(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Subscription confirmation message
    private static void notifyUserForSubscriptionConfirmedMessage(Bundle extras)
    {
        extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //check to make sure the user is still loged in
        String phone = extras.getString("user");
        // Only acts when the push names a user; the second check below ties the notification to
        // the current login.
        if(phone !=null && application.isLoggedIn()) {
            if(application == null)
             application = (RestClient) service.getApplication();
            String savedphone = application.loadSavedPreferences(service, "user_phone");
            // The push's user must match the saved user_phone, ignoring case; a push for a
            // different phone on this device is dropped.
            if(savedphone !=null && savedphone.equalsIgnoreCase(phone)) {
                final String title = service.getString(R.string.subscription_notification_msg);
                final String msg = extras.getString("message");
                // This intent gets no flags here because doNotify sets NEW_TASK and CLEAR_TASK
                // before building the PendingIntent.
                Intent notificationIntent1 = new Intent(service, FragmentContainerActivity.class);
                notificationIntent1.setAction(Long.toString(System.currentTimeMillis()));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fragment", "subscriptionHistoryView");
                    String m = "from " + extras.getString("message");
                    doNotify(obj, notificationIntent1, title, msg, Utils.getNextNotificationId(service),  extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
                    Utils.incrementNotificationId(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //Subscription addition message
    private static void notifyUserForSubscriptionAddedMessage(Bundle extras)
    {
        extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //check to make sure the user is still loged in
        String phone = extras.getString("user");
        // Same gate as the confirmed case: a pushed user, a logged-in session and a matching saved
        // user_phone are all required.
        if(phone !=null && application.isLoggedIn()) {
            if(application == null)
                application = (RestClient) service.getApplication();
            String savedphone = application.loadSavedPreferences(service, "user_phone");
            if(savedphone !=null &&savedphone.equalsIgnoreCase(phone)) {
                final String title = service.getString(R.string.subscription_notification_msg);
                String msg = extras.getString("message");
                Intent notificationIntent1 = new Intent(service, FragmentContainerActivity.class);
                notificationIntent1.setAction(Long.toString(System.currentTimeMillis()));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fragment", "subscriptionHistoryView");
                    doNotify(obj, notificationIntent1, title, msg, Utils.getNextNotificationId(service),  extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
                    Utils.incrementNotificationId(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //global topic message
    private static void notifyUserForGlobalContentMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", msg);
            String title, contentType = extras.getString("contentType");
            //build flavor name compared with the examday flavor
            if("jambite".equalsIgnoreCase("examday2"))
                title = "Update from Examday";
            else
                title = "Update from Jambite";
            // Subject forum content opens the forum topic and shows the forum name as the text;
            // other content opens the global view.
            if(contentType!=null && contentType.equals("SUBJECT_FORUM")) {
                obj.put("fragment", "subject_forum_topic");
                obj.put("subjectName", extras.getString("forumName"));
                // forumid must be numeric; otherwise parseInt throws, the catch prints it and no
                // notification is shown.
                obj.put("forumId", Integer.parseInt(extras.getString("forumid")));
                title = extras.getString("forumName");
            }
            else
                obj.put("fragment", "globalView");
            // Title and text are passed swapped relative to the other builders: the pushed message
            // becomes the notification title and the "Update from" line or forum name becomes its
            // text.
            doNotify(obj, notificationIntent, msg, title,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //liked message
    private static void notifyUserForLikingTopicMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                /*
                First get al posted likes from this user that are not read
                check if this particular like is contained in that list ie has been received before
                if it is, do nothing
                if its not, add it to list and show to the user
                 */

        // get posted likes from file
        String key = "like-"+extras.getString("entity_id")+"-"+extras.getString("entity_type");
        String[] postedLikes = getLikes(key);
        // Rewriting the deduplicated list keeps repeated ids from inflating the count returned by
        // addUnseenLike.
        postedLikes = removeDuplicates(postedLikes);
        String likes = convertArrayToString(postedLikes);
        Utils.putStringInPreferences(service, likes, key);
        List<String> list = Arrays.asList(postedLikes);

        //check if this Like is new or seen before
        if (!list.contains(extras.getString("vid"))) {
            //like is new add to file of unread posted likes
            int noLikes = addUnseenLike(key,extras.getString("vid"));
            String title;
            // One like names the liker, or "1 Person Liked" when no user name came; three likes
            // give "3 People liked  <msg>".
            if(noLikes == 1) {
                String user = extras.getString("user");
                if(user!=null && !user.trim().isEmpty())
                    title = user+" Liked "+msg;
                else
                    title = "1 Person Liked " + msg;
            }
            else
                title = noLikes +" People liked  " + msg;
            String contentType = extras.getString("contentType");
            notifyUserForLikedContent(key, contentType, title, extras, notificationIntent, noLikes, msg);
        }
    }

    //private discussion message
    private static void notifyUserForPrivateDiscussionMessage(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", extras.getString("topic"));
            obj.put("fragment", "private_discussion");
            obj.put("cid", extras.getString("cid"));
            doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Private Discussion
    private static void notifyUserForPrivateDiscussionMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", msg);
            obj.put("fragment", "private_discussion");
            doNotify(obj, notificationIntent, "Join service Private discussion", msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Course Discussion
    private static void notifyUserForCourseDiscussionMessage(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("course", extras.getString("courseId"));
            obj.put("courseTitle", extras.getString("courseTitle"));
            obj.put("title", msg);
            obj.put("fragment", "course_discussion");
            // The course id, not the topic nid, is the row id, so posts across every topic of one
            // course share a single stored notification.
            doNotify(obj, notificationIntent, "New post on "+extras.getString("courseTitle"), msg,Integer.parseInt(extras.getString("courseId")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //New Content message
    private static void notifyUserForNewContentMessage(Bundle extras)
    {
        // School updates are shown only when the push's username equals the saved user_phone,
        // ignoring case.
        String whosent = extras.getString("username");
        String loggedinuser = Utils.loadSavedPreferences(service, "user_phone");
        final String msg = extras.getString("message");
        //only notify when the message targets the logged in user
        if(loggedinuser !=null && loggedinuser.equalsIgnoreCase(whosent))
        {
            final String title = "Update for "+extras.getString("schoolName");
            Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            JSONObject obj = new JSONObject();
            try{
                obj.put("nid", extras.getString("nid"));
                obj.put("schoolId", extras.getString("schoolId"));
                obj.put("schoolName", extras.getString("schoolName"));
                obj.put("schoolAddress", extras.getString("schooladdress"));
                obj.put("schoolWebsite", extras.getString("schoolWebsite"));
                obj.put("schoolTelephone", extras.getString("schoolTelephone"));
                // schoolFavorite is fixed to true here, while the comment and like paths for
                // school forums send false.
                obj.put("schoolFavorite", true);
                obj.put("schoolCity", extras.getString("schoolCity"));
                obj.put("schoolState", extras.getString("schoolState"));
                obj.put("schoolReviewCount", extras.getString("schoolReviewCount"));
                obj.put("schoolReviewRating", extras.getString("schoolReviewRating"));
                obj.put("fragment", "updateView");
                doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    //comment
    private static void notifyUserForComment(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                /*
                First get al posted comments from this topic that are not read
                check if this particular comment is contained in that list ie has been received before
                if it is, do nothing
                if its not, add it to list and show to the user
                 */
        // get posted comments from file
        String[] postedComments = getCommentsAsArray(extras.getString("nid"));
        // Duplicates are removed and the cleaned list written back before the check, so a stored
        // "4,4,9" becomes two entries before counting.
        postedComments = removeDuplicates(postedComments);
        String comments = convertArrayToString(postedComments);
        Utils.putStringInPreferences(service, comments, extras.getString("nid"));
        List<String> list = Arrays.asList(postedComments);
        //check if this comment is new or seen before
        if (!list.contains(extras.getString("cid"))) {
            //comment is new add to file of unread posted comments
            int noComments = addUnreadComment(extras.getString("nid"), extras.getString("cid"));
            String title;
            // The count feeds the title: one unread comment gives "New comment on <msg>", three
            // give "3 comments on <msg>".
            if(noComments == 1)
                title = "New comment on " + msg;
            else
                title = noComments +" comments on " + msg;
            String contentType = extras.getString("contentType");
            String privatediscussion = extras.getString("isPrivate");
            // isPrivate "true" takes precedence over contentType; otherwise contentType picks the
            // screen, and any value not listed falls to the global update view.
            if(privatediscussion.equals("true"))
            {
                notifyUserForPrivateDiscussionMessage(title, extras, notificationIntent, noComments, msg);
            }
            else if(contentType.equals("SCHOOL_UPDATE"))
            {
               notifyUserForSchoolForumComment(title, extras, notificationIntent, noComments, msg );
            }
            else if(contentType.equals("SUBJECT_FORUM"))
            {
                notifyUserForsubjectForumContent(title, extras, notificationIntent, noComments, msg);
            }
            else if(contentType.equals("GENERAL_DISCUSSION"))
            {
                notifyUserForGeneralDiscusssionContent(title, extras, notificationIntent, noComments, msg);
            }
            else if(contentType.equals("COURSE_DISCUSSION"))
            {
                notifyUserForCourseDiscussionComment(title, extras, notificationIntent, noComments, msg);
            }
            else
            {
                notifyUserForGlobalUpdateComment(title, extras,notificationIntent, noComments, msg);
            }
        }
    }

    //Direct Message from user
    private static void notifyUserForDirectMessage(Bundle extras)
    {
        final String cred = Utils.loadCredentials(service.getApplicationContext());
        if(application == null)
            application = (RestClient) service.getApplication();
        // The thread id must be numeric, since parseInt on nid runs before the request is sent.
        application.apiService.getDirectMessageItem("Basic "+ cred, Integer.parseInt(extras.getString("nid")), new Callback<DirectMessageThreadRS>() {
            @Override
            public void success(DirectMessageThreadRS directMessageRSes, Response response) {
                if(directMessageRSes.getMessageResponse() != null )
                {
                    DirectMessaging.update(directMessageRSes.getMessageResponse(), cred, application.getDbHelper());
                    showDirectMessagingNotification(directMessageRSes, extras);
                }
            }
            @Override
            public void failure(RetrofitError error) {

            }});
    }

    //displayDirectMessaging Notification
    private static void showDirectMessagingNotification(DirectMessageThreadRS directMessageRSes, Bundle extras)
    {
        // The title is the pushed topic and the body the pushed message; the fetched thread goes
        // into the payload as Gson JSON under directMessagingString.
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //show user information of who last msgs

        final String title = extras.getString("topic");
        JSONObject obj = new JSONObject();
        try {
            Gson gson = new Gson();
            String directMessagingString = gson.toJson(directMessageRSes);
            obj.put("directMessagingString", directMessagingString);
            obj.put("fragment", "directmessage");
            obj.put("nid", extras.getString("nid"));
            doNotify(obj, notificationIntent, title, msg, Integer.parseInt(extras.getString("nid")) ,extras.getString("user"), extras.getString("userPhoto"), extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //course subscription expiration
    private static void notifyUserWhenCourseSubscriptionWouldSoonExpier(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        if(application == null)
            application = (RestClient) service.getApplication();
        application.apiService.loadCourse("Basic "+Utils.loadCredentials(service.getApplicationContext()), Integer.parseInt(extras.getString("course")), new Callback<CourseAndDiscussionRS>() {
            @Override
            public void success(CourseAndDiscussionRS result, Response response) {
                final JambiteCourseItemRS fti = result.getCourse();
                try {
                    JSONObject b = getCourseDetails(fti);
                    // Empty user fields and type "" send this through doNotify's
                    // non-direct-message path with the default icon, and the course id keeps one
                    // row per course.
                    doNotify(b, notificationIntent, "Subscription Expiration Notice", msg, Integer.parseInt(extras.getString("course")),"","","","");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(RetrofitError error) {

            }
        });




    }

    //course subscription renewal
    private static void notifyUserWhenCourseSubscriptionIsRenewed(Bundle extras)
    {
        final String msg = extras.getString("message");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        if(application == null)
            application = (RestClient) service.getApplication();
        application.apiService.loadCourse("Basic "+Utils.loadCredentials(service.getApplicationContext()), Integer.parseInt(extras.getString("course")), new Callback<CourseAndDiscussionRS>() {
            @Override
            public void success(CourseAndDiscussionRS result, Response response) {
                final JambiteCourseItemRS fti =  result.getCourse();
                try {
                    JSONObject b = getCourseDetails(fti);
                    doNotify(b, notificationIntent, "Subscription Renewal Notice", msg, Integer.parseInt(extras.getString("course")),"","","","");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Builds the payload for the course screen, with the whole course item serialised by Gson
     * under courseString.
     */
    private static JSONObject getCourseDetails(JambiteCourseItemRS fti) throws JSONException {
        final Gson gson = new Gson();
        JSONObject b = new JSONObject();
        b.put("fragment", "jambite_course");
        String courseString = gson.toJson(fti);
        b.put("courseString", courseString);
        return b;
    }

    /**
     * Marks the account verified locally before showing anything: the verification state is saved
     * as complete and the completed_verification preference is removed.
     */
    private static void notifyUserWhenManuallyVerified(Bundle extras)
    {
        //update current verification value
        application.savePreferences(service.getApplicationContext(), "current_verification_state", Integer.toString(Constants.VERIFICATION_STATE_COMPLETE));
        RestClient.deleteSavedPreferences(application.getApplicationContext(), "completed_verification");
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("fragment", "account_verified");
        notificationIntent.putExtras(bundle);
        // This notification is built directly rather than through doNotify, so it is not saved as
        // a row and never joins the unseen summary.
        PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(service.getApplicationContext())
                        .setSmallIcon(R.drawable.jambite_logo)
                        .setContentTitle("Your account has been verified")
                        .setContentText("Your accont has been verified and has been granted access to making posts on our discussion forums")
                        .setAutoCancel(true);
        notificationBuilder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("10001");
        }
        NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the low 32 bits of the current time in milliseconds, so each verification push
        // adds a separate notification.
        notificationManager.notify(Long.valueOf(System.currentTimeMillis()).intValue(), notificationBuilder.build());

    }


    //when a friend enrolls in a course
    private static void notifyUserWhenFriendEnrollsInCourse(Bundle extras)
    {
        // The display text is assembled locally, e.g. "Ana enrolled for Maths course", and used as
        // both title and body.
        final String msg = extras.getString("user")+" enrolled for "+extras.getString("courseTitle")+" course";
        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        if(application == null)
            application = (RestClient) service.getApplication();
        application.apiService.loadCourse("Basic "+Utils.loadCredentials(service.getApplicationContext()), Integer.parseInt(extras.getString("courseId")), new Callback<CourseAndDiscussionRS>() {
            @Override
            public void success(CourseAndDiscussionRS result, Response response) {
                final JambiteCourseItemRS fti =  result.getCourse();
                try {
                    JSONObject b = getCourseDetails(fti);
                    // The row id is the course id returned by the server, not the requested
                    // courseId.
                    doNotify(b, notificationIntent, msg, msg, result.getCourse().getId(),"","","","");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Builds the like payload for the screen that fits the liked item; numComments is not read
     * here.
     */
    private static void notifyUserForLikedContent(String key, String contentType, String title, Bundle extras, Intent notificationIntent, Integer numComments, String msg)
    {
        JSONObject obj = new JSONObject();
        String privateDiscussion = extras.getString("isPrivate");
        try {
            if(privateDiscussion!=null && privateDiscussion.equals("true")) {
                obj.put("nid", extras.getString("nid"));
                obj.put("title", extras.getString("topic"));
                obj.put("fragment", "private_discussion");
                // When the liked entity is a comment, its entity_id becomes the cid so the screen
                // can point at that comment; for other entities the pushed cid is used.
                if(extras.getString("entity_type").equals("comment"))
                    obj.put("cid", extras.getString("entity_id"));
                else
                    obj.put("cid", extras.getString("cid"));
            }
            else if(contentType.equals("SCHOOL_UPDATE"))
            {
                //check whether the notification is for a schoolupdate or discussion forum
                if(extras.getString("schoolId") != null) {
                    obj.put("nid", extras.getString("nid"));
                    obj.put("schoolId", extras.getString("schoolId"));
                    obj.put("schoolName", extras.getString("schoolName"));
                    obj.put("schoolAddress", extras.getString("schooladdress"));
                    obj.put("schoolWebsite", extras.getString("schoolWebsite"));
                    obj.put("schoolTelephone", extras.getString("schoolTelephone"));
                    obj.put("schoolFavorite", false);
                    obj.put("schoolCity", extras.getString("schoolCity"));
                    obj.put("schoolState", extras.getString("schoolState"));
                    obj.put("schoolReviewCount", extras.getString("schoolReviewCount"));
                    obj.put("schoolReviewRating", extras.getString("schoolReviewRating"));
                    obj.put("forumId", extras.getString("forumid"));
                    if(extras.getString("entity_type").equals("comment"))
                        obj.put("cid", extras.getString("entity_id"));
                    else
                        obj.put("cid", extras.getString("cid"));
                    obj.put("forumtitle", extras.getString("forumtitle"));
                    obj.put("fragment", "discussionView");
                }
                else{
                    obj.put("nid", extras.getString("nid"));
                    obj.put("title", extras.getString("topic"));
                    obj.put("fragment", "normal_topic_view");
                    if(extras.getString("entity_type").equals("comment"))
                        obj.put("cid", extras.getString("entity_id"));
                    else
                        obj.put("cid", extras.getString("cid"));
                }
            }
            else if(contentType.equals("SUBJECT_FORUM"))
            {
                obj.put("nid", extras.getString("nid"));
                obj.put("title", extras.getString("topic"));
                obj.put("fragment", "subject_forum_topic");
                obj.put("subjectName", extras.getString("forumName"));
                // forumid must be numeric here; a bad value throws and the catch below drops the
                // notification.
                obj.put("forumId", Integer.parseInt(extras.getString("forumid")));
                if(extras.getString("entity_type").equals("comment"))
                    obj.put("cid", extras.getString("entity_id"));
                else
                    obj.put("cid", extras.getString("cid"));
            }
            else if(contentType.equals("COURSE_DISCUSSION"))
            {
                obj.put("nid", extras.getString("nid"));
                obj.put("title", extras.getString("topic"));
                obj.put("fragment", "course_discussion");
                obj.put("course", extras.getString("courseId"));
                obj.put("courseTitle", extras.getString("courseTitle"));
                if(extras.getString("entity_type").equals("comment"))
                    obj.put("cid", extras.getString("entity_id"));
                else
                    obj.put("cid", extras.getString("cid"));
            }
            else
            {
                obj.put("nid", extras.getString("nid"));
                obj.put("title", extras.getString("topic"));
                obj.put("fragment", "globalView");
                if(extras.getString("entity_type").equals("comment"))
                    obj.put("cid", extras.getString("entity_id"));
                else
                    obj.put("cid", extras.getString("cid"));
            }
            // The preference key of the like list travels in the payload, so the opened screen
            // gets the key under which the seen likes were counted.
            obj.put("like-key", key);
            // The liked entity's id is the row id, so all likes on one entity share a single
            // stored notification.
            doNotify(obj, notificationIntent, title, msg, Integer.parseInt(extras.getString("entity_id")), extras.getString("user"), extras.getString("userPhoto"), extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comment payload for school content: with a schoolId it carries the school's details and
     * forum for the discussion view, otherwise only topic, title and cid for the normal topic
     * view.
     */
    private static void notifyUserForSchoolForumComment(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg )
    {
        //check whether the notification is for a schoolupdate or discussion forum
        if(extras.getString("schoolId") != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nid", extras.getString("nid"));
                obj.put("schoolId", extras.getString("schoolId"));
                obj.put("schoolName", extras.getString("schoolName"));
                obj.put("schoolAddress", extras.getString("schooladdress"));
                obj.put("schoolWebsite", extras.getString("schoolWebsite"));
                obj.put("schoolTelephone", extras.getString("schoolTelephone"));
                obj.put("schoolFavorite", false);
                obj.put("schoolCity", extras.getString("schoolCity"));
                obj.put("schoolState", extras.getString("schoolState"));
                obj.put("schoolReviewCount", extras.getString("schoolReviewCount"));
                obj.put("schoolReviewRating", extras.getString("schoolReviewRating"));
                obj.put("forumId", extras.getString("forumid"));
                obj.put("cid", extras.getString("cid"));
                obj.put("forumtitle", extras.getString("forumtitle"));
                obj.put("fragment", "discussionView");
                doNotify(obj, notificationIntent, title, msg, Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"), extras.getString("userId"), extras.getString("notificationType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            JSONObject obj = new JSONObject();
            try {
                obj.put("nid", extras.getString("nid"));
                obj.put("title", extras.getString("topic"));
                obj.put("fragment", "normal_topic_view");
                obj.put("cid", extras.getString("cid"));
                doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //subject forum
    private static void notifyUserForsubjectForumContent(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg )
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", extras.getString("topic"));
            obj.put("fragment", "subject_forum_topic");
            obj.put("subjectName", extras.getString("forumName"));
            // The subject forum screen receives forumId as a number, so a non-numeric forumid
            // throws and no notification is shown.
            obj.put("forumId", Integer.parseInt(extras.getString("forumid")));
            obj.put("cid", extras.getString("cid"));
            doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //course discussion
    private static void notifyUserForCourseDiscussionComment(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg )
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", extras.getString("topic"));
            obj.put("fragment", "course_discussion");
            obj.put("course", extras.getString("courseId"));
            obj.put("courseTitle", extras.getString("courseTitle"));
            obj.put("cid", extras.getString("cid"));
            doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //general discussion
    private static void notifyUserForGeneralDiscusssionContent(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg )
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", extras.getString("topic"));
            obj.put("fragment", "general_discussion_topic");
            obj.put("cid", extras.getString("cid"));
            doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //global update
    private static void notifyUserForGlobalUpdateComment(final String title, Bundle extras, Intent notificationIntent, Integer numComments, final String msg)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("nid", extras.getString("nid"));
            obj.put("title", extras.getString("topic"));
            obj.put("fragment", "globalView");
            obj.put("cid", extras.getString("cid"));
            doNotify(obj, notificationIntent, title, msg,Integer.parseInt(extras.getString("nid")), extras.getString("user"), extras.getString("userPhoto"),extras.getString("userId"), extras.getString("notificationType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a comment id to the topic's comma-joined list, saves it and returns the new length,
     * or 0 if the save reports failure. With "4,9" stored and "12" added the list becomes "4,9,12"
     * and, if Utils.convertStringToArray splits on these commas, the result is 3.
     */
    public static int addUnreadComment(String topicId, String commentId)
    {
        String commentList = Utils.getStringFromPreferences(service, null, topicId);

        if(commentList!=null)
            commentList += (commentList.trim().isEmpty() ? "" : ",")+commentId;
        else
            commentList = commentId;

        int numComments = 0;

        if(Utils.putStringInPreferences(service, commentList, topicId))
        {
            String[] comments = Utils.convertStringToArray(commentList);
            numComments = comments.length;
        }

        return numComments;
    }

    /**
     * Same append-and-count logic as addUnreadComment, applied to like ids under a like key; the
     * count sets the "N People liked" title.
     */
    public static int addUnseenLike(String key, String likeId)
    {
        String likeList = Utils.getStringFromPreferences(service, null, key);

        if(likeList!=null)
            likeList += (likeList.trim().isEmpty() ? "" : ",")+likeId;
        else
            likeList = likeId;

        int numComments = 0;

        if(Utils.putStringInPreferences(service, likeList, key))
        {
            String[] comments = Utils.convertStringToArray(likeList);
            numComments = comments.length;
        }

        return numComments;
    }

    /**
     * Joins items with commas and no trailing separator: ["4","9"] gives "4,9", and an empty array
     * gives "".
     */
    public static String convertArrayToString(String[] items)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < items.length; i++)
            sb.append(items[i]).append(i < items.length - 1 ? "," : "");

        return sb.toString();
    }

    /**
     * A topic with nothing stored is read as the empty string, so the caller always gets an array
     * rather than null.
     */
    public static String[] getCommentsAsArray(String topicId)
    {
        String commentList = Utils.getStringFromPreferences(service, null, topicId);
        if(commentList == null)
            commentList = "";
        return Utils.convertStringToArray(commentList);
    }

    public static String[] getLikes(String topicId)
    {
        String likeList = Utils.getStringFromPreferences(service, null, topicId);
        if(likeList == null)
            likeList = "";
        return Utils.convertStringToArray(likeList);
    }

    /**
     * Uses a HashSet, so order is not kept; ["3","5","3"] comes back with two entries in any
     * order.
     */
    public static String[] removeDuplicates(String[] arr) {
        Set<String> set = new HashSet<String>(Arrays.asList(arr));
        String[] ret = set.toArray(new String[0]);
        return ret;
    }

    //Notification content
    private static void notifyUserForNotificationContent(Bundle extras)
    {
        // The text comes from the push's notification body; with no body nothing is fetched or
        // shown.
        final String msg = extras.getString("gcm.notification.body");
        if(msg != null && !msg.isEmpty()) {
            final RestClient application = (RestClient) service.getApplication();
            final Bundle bundle = new Bundle();
            // content_id must be numeric for parseLong; the topic is fetched and the notification
            // is built only in the success callback.
            application.apiService.getTopicById("Basic "+ Utils.loadCredentials(service.getApplicationContext()), Long.parseLong(extras.getString("content_id")),"",new Callback<TopicItemWrapperRS>() {
                @Override
                public void success(final TopicItemWrapperRS result, Response response) {
                    if (result != null) {
                        // The fetched topic's title, name, body, picture and audio are passed as
                        // extras so the content screen can show them.
                        bundle.putString("title", result.getNode().getTitle());
                        bundle.putString("name", result.getNode().getName());
                        bundle.putString("body", result.getNode().getBody());
                        bundle.putString("picture", result.getNode().getImage());
                        bundle.putString("audio", result.getNode().getAudio());
                        Intent notificationIntent = new Intent(service, FragmentContainerActivity.class);
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        bundle.putString("fragment", "notification_content");
                        notificationIntent.putExtras(bundle);
                        PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(service.getApplicationContext())
                                        .setSmallIcon(R.drawable.jambite_logo_popup)
                                        .setContentTitle(msg)
                                        .setContentText(msg)
                                        .setAutoCancel(true);
                        notificationBuilder.setContentIntent(contentIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationBuilder.setChannelId("10001");
                        }
                        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Built outside doNotify, so no row is saved; the time-based id gives each
                        // content push its own notification.
                        notificationManager.notify(Long.valueOf(System.currentTimeMillis()).intValue(), notificationBuilder.build());
                    }
                }
                @Override
                public void failure(RetrofitError error) {
                }});
        }
    }
}
