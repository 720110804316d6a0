/*
 * Holds the string keys under which the app saves and reads values, the fixed values compared
 * against them, integer status codes and one shared date formatter. Nothing here has behaviour.
 * Each value matters only when other code writes it and reads it back, so renaming a key string no
 * longer finds values saved under the old spelling.
 */
package com.gardemex.jambite.utils;

import java.text.SimpleDateFormat;

/**
 * Application wide constants
 */
public class Constants {

    final public static String FACEBOOK_INVITE_CODE_PREFS = "facebook_invite_code";
    /**
     * The two answer values differ in case, lower-case "yes" against capitalised "No", and string
     * equals is case-sensitive, so comparisons should use these constants rather than retyped
     * literals.
     */
    final public static String PREF_YOUTUBE_SUBSCRIBE = "youtube_subscription";
    final public static String PREF_YOUTUBE_SUBSCRIBE_OPTION_YES= "yes";
    final public static String PREF_YOUTUBE_SUBSCRIBE_OPTION_NO= "No";
    /**
     * The rate option key takes one of the three answer values below. The rate time key and the
     * thank-you status key, whose values are "done" or "pending", are separate entries.
     */
    final public static String PREF_RATE_OPTION = "rate_option";
    final public static String RATE_OPTION_LATER = "later";
    final public static String RATE_OPTION_NEVER = "never";
    final public static String RATE_OPTION_OK = "ok";
    final public static String PREF_RATE_TIME = "rate_time";
    final public static String PREF_RATE_THANKYOU = "rate_thanks_status";
    final public static String RATE_THANKS_DONE = "done";
    final public static String RATE_THANKS_PENDING = "pending";

    /**
     * The verification process key holds one of the two process values that follow, "firebase" or
     * "non_firebase".
     */
    public final static String VERIFICATION_PROCESS_KEY = "verification_process";
    public final static String FIREBASE_VERIFICATION_PROCESS = "firebase";
    public final static String NON_FIREBASE_VERIFICATION_PROCESS = "non_firebase";

    public static final String SUBJECT_FORUM_NOTIFICATION_STATUS = "subject_forum_notification_status";
    public static final String SCHOOL_FORUM_NOTIFICATION_STATUS = "school_forum_notification_status";
    public static final String GENERAL_DISCUSSION_NOTIFICATION_STATUS = "general_discussion_notification_status";

    /** Used for determining whether or not to show the tour */
    public static final String SHOWN_TOUR_KEY = "shown_tour_key";

    /**
     * Result codes run -1, 0, 1 for error, insufficient balance and success. The course
     * subscription codes further down use the same three numbers, so a bare value does not tell
     * which kind of subscription produced it.
     */
    public final static int SUBSCRIPTION_ERROR_STATUS = -1;
    public final static int SUBSCRIPTION_INSUFFICIENT_BALANCE_STATUS = 0;
    public final static int SUBSCRIPTION_SUCCESS_STATUS = 1;

    /**
     * Keys for the stored subscription fields. The two notified-status keys are separate flags,
     * one for soon-to-expire and one for already-expired.
     */
    public static final  String SUBSCRIPTION_EXIRATION_DAY = "subscription_expire";
    public static final  String SUBSCRIPTION_START_DATE = "subscription_start";
    public static final  String SUBSCRIPTION_STATUS = "subscription_status";
    public static final  String SUBSCRIPTION_DURATION = "subscription_duration";
    public static final  String SUBSCRIPTION_AMOUNT = "subscription_amount";
    public static final  String SUBSCRIPTION_DAYS_LEFT = "subscription_days";
    public static final  String SUBSCRIPTION_PLAN = "subscription_plan";
    public static final  String SUBSCRIPTION_DESCRIPTION = "subscription_description";
    public static final String SUBSCRIPTION_SOON_EXPIRE_NOTIFIED_STATUS = "subscription_soon_expire_notification";
    public static final  String SUBSCRIPTION_EXPIRED_ALREADY_NOTIFIED_STATUS = "subscription_expiration_notification";
    /**
     * Holds "None", the same text as NO_SUBSCRIPTION below, so either constant matches the same
     * stored status.
     */
    public final static String SUBSCRIPTION_NONE_STATUS = "None";

    public static final  String USER_BANNED = "user_banned";

    /**
     * ACTIVE_SUBSCRIPTION and SUBSCRIPTION_ACTIVE_STATUS are both "Active". Every status string
     * here starts with a capital letter, which matters for exact comparisons.
     */
    public final static String ACTIVE_SUBSCRIPTION = "Active";
    public final static String SUBSCRIPTION_ACTIVE_STATUS = "Active";
    public final static String EXPIRED_SUBSCRIPTION = "Expired";
    public final static String NO_SUBSCRIPTION = "None";
    public final static String BADMODE_SUBSCRIPTION = "Badmode";
    public final static String SUBSCRIPTION_PENDING_STATUS = "Pending";

    /**
     * Verification states are the consecutive integers 0 through 8 and are kept under the current
     * verification state key. Because they are plain ints, nothing limits a stored value to this
     * range.
     */
    public final static int VERIFICATION_STATE_NOT_INITIALISED = 0;
    public final static int VERIFICATION_STATE_NOT_VERIFIED = 1;
    public final static int VERIFICATION_STATE_SENDING_CODE = 2;
    public final static int VERIFICATION_STATE_VERIFYING_WITH_FIREBASE = 3;
    public final static int VERIFICATION_STATE_VERIFYING_WITH_SERVER = 4;
    public final static int VERIFICATION_STATE_COMPLETE = 5;
    public final static int VERIFICATION_STATE_ERROR = 6;
    public final static int VERIFICATION_STATE_CANNOT_VERIFY = 7;
    public final static int VERIFICATION_STATE_NONE = 8;

    public final static String CURRENT_VERIFICATION_STATE_KEY = "current_verification_state";

    /**
     * Plan names and course pricing kinds are single capitalised words such as "Week" and
     * "Onetime", to be compared exactly.
     */
    public static final  String WEEK_PLAN = "Week";
    public static final  String MONTH_PLAN = "Month";
    public static final  String PROMO_PLAN = "Promo";
    public final static  String ONE_TIME_COURSE_PRICING = "Onetime";
    public final static  String TIME_BASED_COURSE_PRICING = "Timebased";

	/* ECommerce Constants */
    public static final String ECOMMERCE_ITEM_TYPE = "itemType";
    /**
     * The item type, name and id constants are camel-case field names. The course, campaign,
     * explanation and credit constants are item type values, and some of them contain spaces.
     */
    public static final String ECOMMERCE_ITEM_NAME = "itemName";
    public static final String ECOMMERCE_COURSE_TYPE = "Course";
    public static final String ECOMMERCE_COURSE_CAMPAIGN_TYPE = "Course Campaign";
    public static final String ECOMMERCE_EXPLANTION_TYPE = "Explanations";
    public static final String ECOMMERCE_ITEM_ID = "itemId";
    public static final String ECOMMERCE_CREDIT_ITEM = "Load Wallet";

    public static final String REVENUE_CHANNEL_ATM = "AtmCard";
    public static final String REVENUE_CHANNEL_RECHARGECARD = "Airtime";
    public static final String REVENUE_CHANNEL_BANK = "BankTransfer";

    public static final String SMS_JAMBITESENDER = "Jambite";

    public static final String  WALLET_BALANCE = "wallet_balance";

    /**
     * University selection states are the strings "1", "0" and "2", not ints, so they are compared
     * with equals. "2" marks that nothing has been set.
     */
    public final static String SELECTED_UNIVERSITY_FOUND = "1";
    public final static String SELECTED_UNIVERSITY_NOTFOUND = "0";
    public final static String SELECTED_UNIVERSITY_NOTSET = "2";

    public static final String SELECTED_UNIVERSITY_NAME = "myschool_name";
    public static final String SELECTED_UNIVERSITY_LOCATION = "my_location";
    public static final String SELECTED_UNIVERSITY_PREF = "university_pref";
    public static final String SELECTED_UNIVERSITY_ID = "myschool_id";

    /**
     * Key under which the onboarding video path is kept.
     */
    public static final String PASTQUESTION_ONBOARDING_VIDEO = "onboarding_pastquestion_video_path";

    /** Whether or not the user has seen the Onboading Video yet */
    public static final String SHOWN_PASTQUESTION_ONBOARDING = "yes";

    /*
    COURSE SUBSCRITION STATUS
     */
    public final static int COURSE_SUBSCRIPTION_ERROR_STATUS = -1;
    /**
     * Same -1, 0, 1 scheme as the subscription status codes above.
     */
    public final static int COURSE_SUBSCRIPTION_INSUFFICIENT_BALANCE_STATUS = 0;
    public final static int COURSE_SUBSCRIPTION_SUCCESS_STATUS = 1;

    /**
     * Pattern "MMM dd, yyyy" gives an abbreviated month name, a two-digit day, a comma and a
     * four-digit year. No locale is passed, so month names follow the default locale.
     */
    public static final SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");

}
