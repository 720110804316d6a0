/*
 * Declares the client side of the app's HTTP API as a Retrofit 1 interface, covering sign-in,
 * schools, exams, discussions, courses, flashcards and payments. Retrofit's RestAdapter builds the
 * implementation: each method maps one call to a relative path, sends the request asynchronously,
 * and passes the parsed body or a RetrofitError to the trailing Callback. Most methods take the
 * session token first and send it as the Authorization header; sign-in, registration,
 * verification, password reset and the onboarding lesson download do not. Annotations decide
 * whether each argument becomes a query parameter, form field, path segment or header. Boxed
 * arguments passed as null are left out of the request, while primitive arguments are always sent.
 */
package com.gardemex.jambite.client;

import com.gardemex.jambite.domain.SaveMissingSchoolsRS;
import com.gardemex.jambite.domain.SaveUserSchoolRS;
import com.gardemex.jambite.domain.SchoolName;
import com.gardemex.jambite.domain.SubscriptionHistory;
import com.gardemex.jambite.domain.TestSummary;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.domain.directory.Course;
import com.gardemex.jambite.domain.directory.ExamdayPq;
import com.gardemex.jambite.domain.directory.ExamdayPqAttachment;
import com.gardemex.jambite.domain.directory.ExamdaySchoolLevel;
import com.gardemex.jambite.domain.directory.ExamdaySchoolYear;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.domain.directory.SchoolDepartment;
import com.gardemex.jambite.domain.directory.SchoolFaculty;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.messaging.AnswerAndQuestionSummary;
import com.gardemex.jambite.messaging.BankItemRS;
import com.gardemex.jambite.messaging.ContentItem;
import com.gardemex.jambite.messaging.CourseAndDiscussionRS;
import com.gardemex.jambite.messaging.CourseCampaignWrapper;
import com.gardemex.jambite.messaging.CourseSubscriptionRS;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.gardemex.jambite.messaging.DirectMessageThreadRS;
import com.gardemex.jambite.messaging.ExamTypeItemRS;
import com.gardemex.jambite.messaging.ExamUpdateRS;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.FaceBookLoginRS;
import com.gardemex.jambite.messaging.FlagRS;
import com.gardemex.jambite.messaging.FlashCardCategoryRS;
import com.gardemex.jambite.messaging.FlashCardRS;
import com.gardemex.jambite.messaging.FlashSubjectItemWrapperRS;
import com.gardemex.jambite.messaging.FollowCountRs;
import com.gardemex.jambite.messaging.HomePageDataRS;
import com.gardemex.jambite.messaging.InviteCodeRS;
import com.gardemex.jambite.messaging.JambScoreRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleNote;
import com.gardemex.jambite.messaging.JambiteCourseModuleRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesWrapper;
import com.gardemex.jambite.messaging.LikeRS;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.MobileNetworkItemRS;
import com.gardemex.jambite.messaging.OfflineExamsRS;
import com.gardemex.jambite.messaging.PaymentPlanRS;
import com.gardemex.jambite.messaging.PerformanceRS;
import com.gardemex.jambite.messaging.PerformanceReportRS;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.QuizRS;
import com.gardemex.jambite.messaging.RegistrationRS;
import com.gardemex.jambite.messaging.SavedFlashCardRS;
import com.gardemex.jambite.messaging.SearchDTO;
import com.gardemex.jambite.messaging.SearchTagDTO;
import com.gardemex.jambite.messaging.ServerVersionRS;
import com.gardemex.jambite.messaging.SubjectForumRS;
import com.gardemex.jambite.messaging.SubjectItemRS;
import com.gardemex.jambite.messaging.SubscriptionItemRS;
import com.gardemex.jambite.messaging.TestSummaryMessageRS;
import com.gardemex.jambite.messaging.UserForumRS;
import com.gardemex.jambite.messaging.UserRS;
import com.gardemex.jambite.messaging.YearsItemRS;
import com.gardemex.jambite.messaging.directory.ReviewMessageRS;
import com.gardemex.jambite.messaging.gist.ForumRS;
import com.gardemex.jambite.messaging.gist.ForumTopicRS;
import com.gardemex.jambite.messaging.gist.PrivateDiscussionRS;
import com.gardemex.jambite.messaging.gist.SaveTopicRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.SchoolForumRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.messaging.gist.TopicRepliesRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.messaging.gist.UpdateItemWrapperRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesRS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import retrofit.http.Streaming;

/**
 * Every method returns void and reports only through its last Callback argument, so no call blocks
 * its caller, and each caller has to handle both the success and failure branches. The interface
 * holds no state, so calls are independent of one another and each carries its own token.
 */
public interface JambwebApi {

    /**
     * These are path and parameter-name strings. As interface fields they are implicitly public
     * static final, so the explicit modifiers used further down add nothing. The request
     * annotations below repeat each path as a literal instead of referring to these constants, so
     * editing a constant alone does not change any request made through this interface.
     */
    String FIREBASE_VERIFY_PATH = "/loginUser/verifyFirebaseUser";
    /**
     * This is the path that newFirebaseVerify posts to, and it differs from the one above only by
     * its suffix.
     */
    String NEW_FIREBASE_VERIFY_PATH = "/loginUser/verifyFirebaseUserNew";

    /**
     * This is the form-login path used by login, which posts the credentials in fields named
     * j_username and j_password.
     */
    String USER_LOGIN_PATH = "/j_spring_security_check";
    /**
     * This is the path fblogin calls with a GET. The token goes in the query under the name held
     * by FACE_BOOK_ACCESS_TOKEN_PARAMETER, not in a header.
     */
    String FACE_BOOK_LOGIN_PATH = "/j_spring_security_facebook_json";
    /**
     * This is the path used by verify, which posts the phone and the code received after
     * registration.
     */
    String VERIFY_PATH = "/loginUser/confirmRegistration";
    String DIGIT_VERIFY_PATH = "/loginUser/verifyTwitterDigitUser";
    /**
     * The reset and resend paths are plain GETs that take only a phone query and no token.
     */
    String RESEND_VERIFICATION_CODE_PATH = "/loginUser/resendVerificationCode.json";
    String RESET_PASSWORD_PATH = "/loginUser/resetPassword.json";
    /**
     * setUserSchool posts to this path with a single id field.
     */
    String USER_SCHOOL_SAVE_PATH = "/loginUser/registerCollege";
    /**
     * setUserMissingSchool posts to this path with name and location fields, whose keys are the
     * same strings as SCHOOL_NAME and SCHOOL_LOCATION.
     */
    String USER_MISSING_SCHOOL_PATH = "/school/registerNotFoundSchool";
    String USER_REGISTRATION_PATH = "/loginUser/register";
    String UPDATE_PROFILE_PATH = "/loginUser/updateProfile.json";
    String USER_PROFILE_PATH = "/loginUser/loadProfile";
    /**
     * loadContacts posts to this path, sending one phones field for each number in its list.
     */
    String LOAD_CONTACTS_PATH = "/loginUser/loadProfilesByNumber";
    String LOAD_USERS_BY_NAME_PATH = "/loginUser/searchUsersByName";
    String LOAD_FOLLOWERS_PATH = "/loginUser/followers";
    String LOAD_FOLLOWING_PATH = "/loginUser/following";
    /**
     * The block, unblock, follow and unfollow paths all take a uid query and answer with a
     * MessageRS.
     */
    String BLOCK_USER_PATH = "/loginUser/block";
    String UNBLOCK_USER_PATH = "/loginUser/unblock";
    String FOLLOW_USER_PATH = "/loginUser/follow";
    String UNFOLLOW_USER_PATH = "/loginUser/unfollow";
    /**
     * checkForExamUpdate sends a GET to this path with an optional exam id.
     */
    String GET_EXAM_UPDATE_PATH = "/exam/updatetime";
    String GET_SERVER_VERSION_PATH = "/version";
    /**
     * The school list and search endpoints below are paged with the max, offset and sortCriteria
     * names defined in MAX_PARAMETER, OFFSET_PARAMETER and SORT_PARAMETER.
     */
    String SCHOOL_LIST_PATH = "/school/list.json";
    String SCHOOL_SEARCH_PATH = "/school/search.json";
    String ALL_REVIEWS_PATH = "/schoolReview/list.json";
    String MY_REVIEWS_PATH = "/schoolReview/myReviews.json";
    String SAVE_REVIEWS_PATH = "/schoolReview/save";
    String UPDATE_REVIEWS_PATH = "/schoolReview/updateReview";
    /**
     * recommendReview calls this path with a review id and a recommend flag sent as a string.
     */
    String RECOMMEND_REVIEW_PATH = "/schoolReview/recommend.json";
    String COURSE_LIST_PATH = "/course/listBySchoolFaculty.json";
    String FACULTY_LIST_PATH = "/faculty/listBySchool.json";
    String QUIZ_LIST_PATH = "/exam/quizes";
    /**
     * This value matches, character for character, the query name registerDevice uses for the
     * device registration id, including its spelling.
     */
    String GCM_REGISTRATION_ID_PARAMETER = "registerationId";
    String GCM_REGISTRATION_PATH = "/gcm/registerGcmUser";
    /**
     * This value equals the query name fblogin sends the token under.
     */
    String FACE_BOOK_ACCESS_TOKEN_PARAMETER = "access_token";
    /**
     * The streaming exam download at this path returns raw bytes, not JSON.
     */
    public static final String DOWNLOAD_EXAM_PATH = "/exam/downloadExam";
    public static final String DOWNLOAD_EXAM_HISTORY_PATH = "/exam/userExamHistory";
    public static final String DOWNLOAD_ANSWER_AND_QUESTION_PATH= "/exam/answersAndQuestion";
    public static final String GET_FORUM_PATH = "/school/getForums";
    public static final String GET_FORUM_TOPICS_PATH = "/school/getTopics";
    public static final String GET_PRIVATE_TOPICS_PATH = "/discussion/privateDiscussions";
    public static final String GET_MY_FORUMS = "/discussion/myForums";
    public static final String GET_MY_DISCUSSIONS_PATH = "/discussion/myDiscussions";
    public static final String GET_GENERAL_TOPICS_PATH = "/discussion/getGeneralDiscussusions";
    public static final String GET_JAMB_SCORE_PATH = "/exam/getJambScore";
    /**
     * Both getUpdatesById and getTopicById call this path, and each parses the reply into its own
     * type.
     */
    public static final String GET_UPDATE_BY_ID_PATH = "/discussion/getContent";
    public static final String GET_UPDATES_PATH = "/discussion/getUpdates";
    public static final String GET_SHARED_CONTENT = "/discussion/getSharedContent";
    public static final String GET_TOPIC_REPLY_PATH = "/school/getTopicReply.json";
    public static final String GET_LEVEL_FROM_SCHOOL_PATH = "/school/getLevels";
    public static final String GET_DEPARTMENT_FROM_SCHOOL_PATH = "/school/getDepartments";
    public static final String GET_SUBJECT_BY_YEARS_PATH = "/exam/listByYear";
    public static final String GET_ALL_UPDATES_PATH = "/discussion/getAllUpdates";
    public static final String LOAD_WELCOME_MESSAGE_PATH = "/discussion/getWelcomeContent";
    public static final String SAVE_TOPIC_PATH = "/school/saveTopic";
    public static final String SAVE_TOPIC_REPLIES_PATH = "/discussion/saveTopicReply";
    public static final String TOPIC_MUTE_STATUS_PATH = "/discussion/mutestatus";
    public static final String TOPIC_MUTE_PATH = "/discussion/mute";
    public static final String TOPIC_UNMUTE_PATH = "/discussion/unmute";
    public static final String GET_TOPIC_REPLIES_PATH = "/discussion/getTopicReplies";
    public static final String GET_SCHOOL_FORUM_PATH = "/discussion/getSchoolForums";
    public static final String GET_ALL_EXAM_TYPES_PATH = "/exam/listExamType.json";
    public static final String SCHOOL_LIST_BY_EXAM_TYPE_PATH = "/exam/listAllSchoolThatHasExamsByType.json";
    public static final String GET_ALL_YEARS_BY_TYPE_PATH = "/year/listAllThatHasExamsByType.json";
    public static final String GET_ALL_YEARS_PATH = "/year/listAllThatHasExams.json";
    /**
     * The level and department names match the two query keys of getYearsWithPqForDeptAndLevel.
     */
    public static final String LEVEL_PARAMETER = "level";
    public static final String DEPARTMENT_PARAMETER = "department";
    /**
     * "id" is the most common query or field key in this interface. USER_SCHOOL_ID holds the same
     * string.
     */
    public static final String ID_PARAMETER = "id";
    public static final String YEAR_PARAMETER = "year";
    /**
     * The key is "school", not "schoolId". getSubjectByYearId, getUpdates, getAllYearsByType and
     * getSchoolReviews all send their school under this name.
     */
    public static final String SCHOOL_ID_PARAMETER = "school";
    /**
     * max gives the page size and offset gives how many rows to skip. For example, with max 20 the
     * third page is requested with offset 40.
     */
    public static final String MAX_PARAMETER = "max";
    public static final String SORT_PARAMETER = "sortCriteria";
    public static final String OFFSET_PARAMETER = "offset";
    /**
     * The subscription paths group by product: quiz, flashcard, course, course series and course
     * campaign each have their own subscribe endpoint.
     */
    public static final String QUIZ_PAYMENT_PATH = "/subscription/quizsubscribe";
    public static final String FLASHCARD_PAYMENT_PATH = "/subscription/flashcardsubscribe";
    public static final String GET_TAG_PERFORMANCE_PATH = "/tag/myTrendsPerTagAndExam";
    public static final String GET_OFFLINE_EXAMS = "/exam/loadExamsForDownload";
    /**
     * loadOfflineExamsWithType calls this path, which is the same as the one above except that it
     * takes no type query.
     */
    public static final String GET_OFFLINE_EXAMS_WITH_TYPE = "/exam/loadExamsForDownloadWithExamTypes";
    public static final String LOAD_ATTACHMENTS_FOR_EXAM = "/exam/loadAttachments";
    /**
     * loadCourseSeries fetches all series from this path in one unpaged call.
     */
    public static final String COURSES_SERIES_PATH = "/jambiteCourse/getAllCourseSeries";
    public static final String COURSE_SERIES_PAYMENT_PATH = "/subscription/courseseriessubscribe";
    /**
     * "type" is the key of the exam-type filter sent by getAllSchoolsByExamType,
     * getAllYearsByType, getSubjectByYearId and loadOfflineExams.
     */
    public static final String TYPE_PARAMETER = "type";

    //Online Classes
    public static final String COURSES_PATH = "/jambiteCourse/listCourses";
    /**
     * The college course list has its own path, apart from the general course list. Both are paged
     * by offset and return the same JambiteCourseRS.
     */
    public static final String COLLEGE_COURSES_PATH = "/jambiteCourse/listCollegeCourses";
    public static final String  RECOMMENDED_COURSES_PATH= "/jambiteCourse/loadUserRecommendedCourses";
    public static final String MY_COURSES_PATH = "/jambiteCourse/myCourses";
    public static final String MY_COLLEGE_COURSES_PATH = "/jambiteCourse/myCollegeCourses";
    public static final String COURSE_MODULE_PATH = "/jambiteCourse/listCourseModules";
    /**
     * This lesson path is downloaded as a raw stream by downloadFile. DOWNLOAD_COURSE_LESSON_PATH
     * instead returns the lesson as parsed JSON.
     */
    public static final String DOWNLOAD_LESSON_PATH = "/jambiteCourse/downloadLesson";
    /**
     * downloadPastQuestionOnboarding calls this path with no token and no parameters.
     */
    public static final String DOWNLOAD_ONBOARDING_PASTQUESTION_PATH ="/jambiteCourse/loadOnBoardingPastQuestionLesson";
    public static final String DOWNLOAD_COURSE_NOTE_PATH = "/jambiteCourse/downloadCourseNote";
    public static final String GET_COURSE_QUIZ = "/jambiteCourse/loadQuiz";
    public static final String COMPLETE_COURSE_PATH = "/jambiteCourse/completeCourse";
    public static final String SEEN_COURSE_LESSON_PATH = "/jambiteCourse/seenLesson";
    public static final String LOAD_MODULE_DISCUSSIONS = "/jambiteCourse/loadDiscussions";
    public static final String LOAD_COURSE = "/jambiteCourse/getCourseContent";
    /**
     * LOAD_COURSE returns content only, while this path returns content together with a page of
     * messages. Both parse into CourseAndDiscussionRS.
     */
    public static final String LOAD_COURSES_AND_DISCUSSION = "/jambiteCourse/getCourseContentAndMessages";
    public static final String LOAD_COURSE_DISCUSSIONS_PATH = "/discussion/loadCourseDiscussions";
    public static final String LOAD_COURSE_REVIEWS = "/jambiteCourse/loadCourseReviews";
    public static final String LOAD_CAMPAIGN = "/jambiteCourse/campaign";
    public static final String GET_PQ_FOR_COURSE = "/jambiteCourse/listPastQuestions";
    /**
     * Several methods share this course-subscription path: card payment, bank transfer, one-time
     * enrolment and time-based enrolment. What tells them apart is the set of form fields each one
     * sends.
     */
    public static final String COURSE_PAYMENT_PATH = "/subscription/coursesubscribe";
    public static final String COURSE_CAMPAIGN_PAYMENT_PATH = "/subscription/coursecampaignsubscribe";
    /**
     * Both the card and the bank campaign payments post to this path, sending the campaign as
     * campaign_id.
     */
    public static final String JAMBITE_COURSE_CAMPAIGN_PAYMENT_PATH = "/subscription/payForCourseCampaign";
    public static final String LOAD_COURSES_FOR_TAG = "/jambiteCourse/getRecommendedCourses";
    public static final String DOWNLOAD_COURSE_LESSON_PATH = "/jambiteCourse/loadLesson";
    public static final String SAVE_COURSE_REVIEW = "/jambiteCourse/saveReview";
    public static final String FOLLOW_COURSES_PATH = "/jambiteCourse/followCourse";
    public static final String REGISTER_FOR_UNAVAILABLE_COURSES_PATH = "/jambiteCourse/registerForComingSoonCourse";

    /**
     * These auto-renew toggles are GETs that take the course as a query value, not as form fields.
     */
    public static final String DISABLE_AUTO_RENEWAL_COURSE_SUBSCRIPTION =  "/subscription/disableautorenewcoursesubscription";
    public static final String ENABLE_AUTO_RENEWAL_COURSE_SUBSCRIPTION =  "/subscription/enableautorenewcoursesubscription";
    /**
     * Two searches, one by filter form and one by keyword, share this path.
     */
    public static final String SEARCH_COURSE_PATH = "/jambiteCourse/search";

    //Discussions
    public static final String LOAD_DIRECT_MESSAGES_PATH = "/discussion/loadDirectMessages";
    /**
     * LOAD_DIRECT_MESSAGE_FOR_USER_PATH finds a thread by the other user's uid, while
     * LOAD_DIRECT_MESSAGE_PATH finds it by thread id.
     */
    public static final String LOAD_DIRECT_MESSAGE_FOR_USER_PATH = "/discussion/loadDirectMessageForUser";
    public static final String LOAD_DIRECT_MESSAGE_PATH = "/discussion/loadDirectMessage";
    public static final String LOAD_DIRECT_MESSAGE_ITEM = "/discussion/loadDirectMessageItem";
    public static final String LOAD_DIRECT_MESSAGE_WITH_USERS_PATH = "/discussion/loadDirectMessageWithUserInfo";
    /**
     * sendDirectMessage replies into an existing thread through its nid.
     * SEND_DIRECT_MESSAGE_TO_USER_PATH addresses a user id instead.
     */
    public static final String SEND_DIRECT_MESSAGE_PATH = "/discussion/sendDirectMessage";
    public static final String SEND_DIRECT_MESSAGE_TO_USER_PATH = "/discussion/sendDirectMessageToUser";
    public static final String BLOCK_DIRECT_MESSAGE_USER_PATH = "/discussion/blockUserThatSentChatMessage";
    public static final String UNBLOCK_DIRECT_MESSAGE_USER_PATH = "/discussion/unBlockUserThatSentChatMessage";
    public static final String START_GROUP_MESSAGE_PATH = "/discussion/startGroupMessage";
    public static final String SAVE_COURSE_DISCUSSION_PATH = "/discussion/saveCourseDiscussion";
    public static final String LEAVE_DIRECT_MESSAGE_GROUP_CHAT_PATH = "/discussion/leaveGroupChat";

    public static final String SAVE_GENERAL_TOPIC_PATH = "/discussion/saveGeneralTopic";
    /**
     * Flagging and liking come in pairs of paths for comments and for nodes or topics. The dislike
     * paths are the ones the UNLIKE_* constants name.
     */
    public static final String FLAG_COMMENT = "/discussion/flagComment";
    public static final String UNFLAG_COMMENT = "/discussion/unflagComment";
    public static final String FLAG_NODE = "/discussion/flagNode";
    public static final String UNFLAG_NODE = "/discussion/unflagNode";
    public static final String LIKE_TOPIC = "/discussion/likeTopic";
    public static final String LIKE_COMMENT = "/discussion/likeComment";
    public static final String UNLIKE_COMMENT = "/discussion/dislikeComment";
    public static final String UNLIKE_TOPIC = "/discussion/dislikeTopic";
    public static final String FOLLOW_SUBJECT_FORUM_PATH = "/discussion/follow";
    public static final String UNFOLLOW_SUBJECT_FORUM_PATH = "/discussion/unfollow";
    public static final String SUBJECT_FORUM_PATH = "/subject/forums";
    /**
     * The three notification toggles each send a single integer status query.
     */
    public static final String TOGGLE_GENERAL_DISCUSSION_NOTIFICATION = "/discussion/toggleGeneralDiscussionNotification";
    public static final String TOGGLE_SCHOOL_FORUM_NOTIFICATION = "/discussion/toggleSchoolForumNotification";
    public static final String TOGGLE_SUBJECT_FORUM_NOTIFICATION = "/discussion/toggleSubjectForumNotification";

    //Learn
    public static final String FLASH_SUBJECT_PATH = "/flashcard/dict";
    public static final String FLASH_SUBJECT_CATEGORY_PATH = "/flashcard/listByDict";
    public static final String FLASH_SUBJECT_CARD_WORD = "/flashcard/loadCards";
    public static final String FLASH_SUBJECT_CARD_SAVED_WORD = "/flashcard/loadSavedWordInCards";
    public static final String FLASH_SUBJECT_CARD_ALL_SAVED_WORD = "/flashcard/loadSavedWords";
    public static final String FLASH_SUBJECT_CARD_RELOAD_WORD = "/flashcard/reloadCards";
    public static final String FLASH_CARD_SAVED_WORDS_SAVE = "/flashcard/updateSavedWords";
    public static final String FLASH_CARD_SAVE = "/flashcard/saveScore";
    public static final String LOAD_NEXT_WORDS_INCARD = "/flashcard/loadNextCards";

    //Telcos
    public static final String ADD_MONEY_TO_WALLET_PATH = "/subscription/addMoneyToAccount";
    public static final String GET_SUBSCRIPTION_HISTORY_PATH = "/subscription/history";
    /**
     * Both saveRechargeCard and subscribeForExplanation post to this explanation subscription
     * path.
     */
    public static final String PAYMENT_PATH = "/subscription/explanation_subscribe";
    public static final String BANK_LIST_PATH = "/subscription/getBanks";
    public static final String MOBILE_NETWORK_LIST_PATH = "/subscription/getMobileNetworks";
    public static final String GET_SUBSCRIPTION_PATH = "/subscription/status";
    public static final String GET_SUBSCRIPTION_PLAN_PATH = "/subscription/activeplans";
    public static final String OFFLINE_EXAM_SUBSCRIPTION_PATH = "/subscription/pqOfflineAccess";
    public static final String RATEAPP_PLAN_PATH = "/subscription/ratingsubscription";
    /**
     * The invite paths cover fetching the user's invite code and reporting an accepted invite. The
     * app-invite variant takes the same query parameters.
     */
    public static final String INVITECODE_PLAN_PATH = "/loginUser/inviteCode";
    public static final String INVITECODE_ACCEPTED_PATH = "/loginUser/inviteaccepted";
    public static final String INVITECODE_ACCEPTED_TLDR_PATH = "/loginUser/appinviteaccepted";
    public static final String SEND_PROMO_CODE = "/subscription/subscribeToServiceWithPromoCode";
    public static final String SET_USER_COURSE_SUBSCRIPTION_MODEL_PATH = "/loginUser/coursesubscriptionmodel";

    //Jambite Mobile portal
    public static final String UPLOAD_EXAM_RESULT_SUMMARY_PATH = "/exam/saveScore";
    public static final String SAVE_JAMB_REG_PATH = "/exam/saveJambRegNumber";
    /**
     * The course quiz score has its own path but the same fields as the plain exam result upload.
     */
    public static final String UPLOAD_COURSE_QUIZ_RESULT_SUMMARY_PATH = "/jambiteCourse/saveScore";
    public static final String GET_EXPLANATION_PATH = "/question/getExplanation";
    public static final String RATE_EXPLANATION_PATH = "/question/rateExplanation";
    public static final String CLEAR_EXPLANATION_PATH = "/question/clearExplanation";
    public static final String REPORT_QUESTION_PATH = "/question/reportQuestion";
    /**
     * This search path is shared by the discussion, learning and tag searches, which differ in the
     * parameters sent and in the result type parsed.
     */
    public static final String DO_SEARCH_PATH = "/search/index";
    public static final String PERFORMANCE_REPORT_PATH = "/exam/performanceReport";
    public static final String GET_QUESTIONS_BY_SUBJECT_PATH = "/question/list.json";
    /**
     * The path ends with a slash so that a school id can be appended directly. This mirrors the
     * /school/addToFavorite/{id} template that addFavoriteSchool fills; for example, id 42 gives
     * /school/addToFavorite/42.
     */
    public static final String ADD_TO_FAVORITE_PATH = "/school/addToFavorite/";
    public static final String REMOVE_FROM_FAVORITE_PATH = "/school/removeFromFavorite/";
    public static final String FAVORITE_SCHOOL_LIST_PATH = "/school/favorite.json";
    /**
     * The home page data and the dismiss call are token-only GETs.
     */
    public static final String GET_HOME_PAGE_DATA = "/loginUser/loadHomePageData";
    public static final String GET_DISMISS_PAGE_MESSAGE_DATA = "/loginUser/dismissHomePageGoalsMessage";
    /**
     * This path takes the department and level keys named by DEPARTMENT_PARAMETER and
     * LEVEL_PARAMETER.
     */
    public static final String GET_YEARS_WITH_PASTQUESTIONS_FOR_DEPTANDLEVEL_SCHOOL_PATH = "/exam/getYearsForWithExamForDepartmentAndLevel";
    public static final String IS_COURSES_AVAILABLE_PATH = "/jambiteCourse/courseAvailable";
    public static final String IS_COLLEGE_COURSES_AVAILABLE_PATH = "/jambiteCourse/collegeCourseAvailable";

    /**
     * getSchoolNames fetches every school name from this path in one unpaged call.
     */
    public static final String SCHOOL_NAMES_PATH = "/school/schoolList";
    /**
     * USER_SCHOOL_ID and ID_PARAMETER hold the same "id" string, and SCHOOL_NAME and
     * NAME_PARAMETER hold the same "name" string.
     */
    public static final String USER_SCHOOL_ID = "id";
    public static final String NAME_PARAMETER = "name";
    public static final String TITLE_PARAMETER = "title";
    public static final String PHONE_PARAMETER = "phone";
    public static final String CURRENT_PASSWORD_PARAMETER = "currentPassword";
    public static final String NEW_PASSWORD_PARAMETER = "newPassword";
    public static final String CONFIRM_PASSWORD_PARAMETER = "confirmPassword";
    /**
     * The field name keeps its mixed casing, and the path it holds is the one getFollowCount
     * calls.
     */
    public static final String LOAD_followCount_PATH = "/loginUser/followCount";
    public static final String LOAD_SCHOOL_FAVORITE_USERS_PATH = "/loginUser/loadUsersFollowingMyFavoriteSchools";
    public static final String INVITE_CONTACT_PATH = "/loginUser/saveInviteList";
    public static final String SCHOOL_NAME = "name";
    public static final String SCHOOL_LOCATION = "location";

    /**
     * subscribeToYoutubeChannel calls this path with a plain GET that carries only the token.
     */
    public static final String YOUTUBE_SUB_PATH = "/subscription/youtubechannel";

    public static final String USER_UPDATE_PASSWORD_PATH = "/loginUser/updatePassword.json";

    /**
     * This call posts a token and a phone as form fields and sends no Authorization header.
     * Because the body is form-encoded, a null phone is simply left out, and the body then holds
     * the token alone.
     */
    @FormUrlEncoded
    @POST("/loginUser/verifyFirebaseUser")
    @Headers( "Accept:application/json" )
    void firebaseVerify(@Field("token") String token,
                        @Field("phone") String phone,
                        Callback<LoginRS> callback);

    /**
     * Unlike firebaseVerify, this variant sends no phone field. It passes an authorization value
     * as a lowercase header name, which is fine because HTTP header names are case-insensitive,
     * alongside the token field.
     */
    @FormUrlEncoded
    @POST("/loginUser/verifyFirebaseUserNew")
    @Headers( "Accept:application/json" )
    void newFirebaseVerify(@Header("authorization") String authorization ,@Field("token") String token,
                           Callback<LoginRS> callback);

    /**
     * Here the authorization value is a form field, not a header, so it travels in the URL-encoded
     * body together with provider and phone. The reply is parsed as LoginRS, like the other
     * sign-in calls.
     */
    @FormUrlEncoded
    @POST("/loginUser/verifyTwitterDigitUser")
    @Headers( "Accept:application/json" )
    void digitVerify(@Field("authorization") String authorization,
                     @Field("provider") String provider,
                     @Field("phone") String phone,
                     Callback< LoginRS > callback);

    /**
     * The phone number is sent as the user name in j_username and the password in j_password. The
     * ajax value is passed through exactly as the caller gives it, and the Accept header asks for
     * a JSON body that is read as LoginRS.
     */
    @FormUrlEncoded
    @POST("/j_spring_security_check")
    @Headers( "Accept:application/json" )
    void login(@Field("j_username") String phone,
               @Field("j_password") String password,
               @Field("ajax") String ajax,
               Callback< LoginRS > callback);

    /**
     * This call confirms a registration from the phone and the code. It has the same field layout
     * and LoginRS result type as login, so callers of either receive the same kind of object.
     */
    @FormUrlEncoded
    @POST("/loginUser/confirmRegistration")
    @Headers( "Accept:application/json" )
    void verify(@Field("phone") String phone,
                @Field("code") String code,
                @Field("ajax") String ajax,
                Callback< LoginRS > callback);

    /**
     * This is a GET that takes no token and carries the phone in the query string. For example, a
     * phone argument of p gives ?phone=p, and a null phone sends the request with no query at all.
     */
    @GET("/loginUser/resendVerificationCode.json")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void resendVerificationCode(@Query("phone") String phone,
                                Callback<MessageRS> callback);

    /**
     * This call has the same shape as resendVerificationCode: no token, a phone query, and a
     * MessageRS reply.
     */
    @GET("/loginUser/resetPassword.json")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void resetPassword(@Query("phone") String phone,
                       Callback<MessageRS> callback);

    /**
     * This is a paged school search. For example, with max 20 the third page uses offset 40.
     * cacheControl is sent as a Cache-Control header so each call can state how an HTTP cache may
     * answer it, and a null value leaves the header out. Any null filter among type, level, name
     * and sort is dropped from the query.
     */
    @GET("/school/search.json")
    void searchSchool(@Header("Authorization") String authorization,
                      @Header("Cache-Control") String cacheControl,
                      @Query("type") String schoolType,
                      @Query("level") String level,
                      @Query("name") String name,
                      @Query("max") Integer schools_per_page,
                      @Query("offset") Integer offset,
                      @Query("sortCriteria") String sort,
                      Callback<List<School>> callback);

    /**
     * This lists schools with the same paging and Cache-Control handling as searchSchool but
     * without filters. A null max or offset is not sent, and the server's default applies.
     */
    @GET("/school/list.json")
    void getSchoolList(@Header("Authorization") String authorization,
                       @Header("Cache-Control") String cacheControl,
                       @Query("max") Integer schools_per_page,
                       @Query("offset") Integer offset,
                       @Query("sortCriteria") String sort,
                       Callback<List<School>> callback);

    /**
     * This fetches the full list of school names in one unpaged request.
     */
    @GET("/school/schoolList")
    void getSchoolNames(@Header("Authorization") String authorization,
                        Callback<List<SchoolName>> callback);

    /**
     * The school id is a primitive long, so it is always sent, and a value of 0 goes out as id=0.
     */
    @GET("/school/getDepartments")
    void getDepartmentFromSchool(@Header("Authorization") String authorization,
                                 @Query("id") long id,
                           Callback<List<SchoolDepartment>> callback);

    /**
     * No school id is sent here. The request carries only the token, even though the method name
     * mentions a school.
     */
    @GET("/school/getLevels")
    void getLevelsFromSchool(@Header("Authorization") String authorization,
                           Callback<List<ExamdaySchoolLevel>> callback);

    /**
     * This returns the exam types as a list. The type values it yields are the kind of string that
     * the type query of the calls below accepts.
     */
    @GET("/exam/listExamType.json")
    @Headers( "Accept:application/json" )
    void getAllExamTypes(@Header("Authorization") String authorization,
                                    Callback<List<ExamTypeItemRS>> callback);

    /**
     * The result is declared as an ArrayList rather than a List, so Retrofit's converter builds
     * that concrete type. A null type is dropped from the query.
     */
    @GET("/exam/listAllSchoolThatHasExamsByType.json")
    @Headers( "Accept:application/json" )
    void getAllSchoolsByExamType(@Header("Authorization") String authorization,
                                 @Query("type") String type,
                                 Callback<ArrayList<School>> callback);

    /**
     * type and school are both optional. A null school Long removes the school filter from the
     * query, leaving the type alone to narrow the years.
     */
    @GET("/year/listAllThatHasExamsByType.json")
    @Headers( "Accept:application/json" )
    void getAllYearsByType(@Header("Authorization") String authorization,
                                      @Query("type") String type,
                                      @Query("school") Long school,
                                      Callback<List<YearsItemRS>> callback);

    /**
     * This returns every year that has exams, with no type or school filter.
     */
    @GET("/year/listAllThatHasExams.json")
    @Headers( "Accept:application/json" )
    void getAllYears(@Header("Authorization") String authorization,
                                 Callback<List<YearsItemRS>> callback);

    /**
     * The year id is a primitive and is always sent. The exam type and school may be null, in
     * which case they are left out, so a call that passes only the year asks for its subjects
     * without those two filters.
     */
    @GET("/exam/listByYear")
    @Headers( "Accept:application/json" )
    void getSubjectByYearId(@Header("Authorization") String authorization,
                            @Query("id") long id,
                            @Query("type") String examType,
                            @Query("school") Long schoolId,
                            Callback<List<SubjectItemRS>> callback);

    /**
     * This returns the downloadable exams for one type, parsed into a single OfflineExamsRS
     * wrapper.
     */
    @GET("/exam/loadExamsForDownload")
    @Headers("Accept:application/json")
    void loadOfflineExams(@Header("Authorization") String authorization,
                          @Query("type") String type,
                          Callback<OfflineExamsRS> callback);

    /**
     * This uses the same wrapper type as loadOfflineExams but sends no type filter.
     */
    @GET("/exam/loadExamsForDownloadWithExamTypes")
    @Headers("Accept:application/json")
    void loadOfflineExamsWithType(@Header("Authorization") String authorization,
                                  Callback<OfflineExamsRS> callback);

    /**
     * The school id is required because it is a primitive, while a null offset is not sent, so
     * that request asks for the first page.
     */
    @GET("/discussion/getUpdates")
    @Headers("Accept:application/json")
    void getUpdates(@Header("Authorization") String authorization,
                         @Query("school") long schoolId,
                         @Query("offset") Integer offset,
                         Callback<UpdatesRS> callback);

    /**
     * offset, max and time are all boxed, so any of them passed as null is not sent. For example,
     * offset 0, max 10 and a null time send only offset=0&max=10.
     */
    @GET("/discussion/getAllUpdates")
    @Headers("Accept:application/json")
    void getAllUpdates(@Header("Authorization") String authorization,
                    @Query("offset") Integer offset,
                    @Query("max") Integer max,
                    @Query("time") Long timeGottenInvite,
                    Callback<UpdatesRS> callback);

    /**
     * This shares /discussion/getContent with getTopicById. It sends a required time value instead
     * of args and parses the reply as UpdateItemWrapperRS, so choosing the wrong one of the two
     * reads the same response into the other type.
     */
    @GET("/discussion/getContent")
    @Headers("Accept:application/json")
    void getUpdatesById(@Header("Authorization") String authorization,
                        @Query("id") long id,
                        @Query("time") long timeGottenInvite,
                        Callback<UpdateItemWrapperRS> callback);

    /**
     * This fetches a page of replies for node id. args is passed through unchanged, and a null
     * offset or max is left out.
     */
    @GET("/discussion/getTopicReplies")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void getTopicReplies(@Header("Authorization") String authorization,
                         @Query("id") long id,
                         @Query("args") String args,
                         @Query("offset") Integer offset,
                         @Query("max") Integer max,
                         Callback<TopicRepliesRS> callback);

    /**
     * Every argument except the token is a primitive, so the forum id, school id, offset and max
     * are always sent. A zero offset is sent as offset=0 rather than omitted.
     */
    @GET("/school/getTopics")
    @Headers("Accept:application/json")
    void getForumTopics(@Header("Authorization") String authorization,
                                 @Query("id") long id, @Query("school") long schoolId,
                                 @Query("offset") int offset,
                                 @Query("max") int max,
                                 Callback<ForumTopicRS> callback);

    /**
     * This returns the forums tied to the token's user as a flat list.
     */
    @GET("/discussion/myForums")
    @Headers("Accept:application/json")
    void getMyForums(@Header("Authorization") String authorization,
                     Callback<List<UserForumRS>> callback);

    /**
     * This pages the general discussions with primitive offset and max, so both values always
     * appear in the query.
     */
    @GET("/discussion/getGeneralDiscussusions")
    @Headers("Accept:application/json")
    void getGeneralTopics(@Header("Authorization") String authorization,
                          @Query("offset") int offset,
                          @Query("max") int max,
                          Callback<ForumTopicRS> callback);

    /**
     * This returns the forums for the given id, wrapped in a single ForumRS.
     */
    @GET("/school/getForums")
    @Headers("Accept:application/json")
    void getForums(@Header("Authorization") String authorization,
                   @Query("id") long id,
                   Callback<ForumRS> callback);

    /**
     * This is the single-reply counterpart of getTopicReplies. It sends no Accept header and no
     * paging, and it parses one TopicReplyRS.
     */
    @GET("/school/getTopicReply.json")
    void getTopicReply(@Header("Authorization") String authorization,
                    @Query("id") long id,
                    @Query("args") String args,
                    Callback<TopicReplyRS> callback);

    /**
     * This takes only the token and returns the welcome content in the same wrapper type as
     * getTopicById.
     */
    @GET("/discussion/getWelcomeContent")
    @Headers("Accept:application/json")
    void getWelcomeMessage(@Header("Authorization") String authorization,
                       Callback<TopicItemWrapperRS> callback);

    /**
     * This shares its path with getUpdatesById but sends args instead of time and parses the reply
     * as TopicItemWrapperRS.
     */
    @GET("/discussion/getContent")
    @Headers("Accept:application/json")
    void getTopicById(@Header("Authorization") String authorization,
                     @Query("id") long id,
                      @Query("args") String args,
                     Callback<TopicItemWrapperRS> callback);

    @FormUrlEncoded
    @POST("/discussion/getSharedContent")
    void getSharedContents(@Header("Authorization") String authorization,
                           @Field("url") ArrayList<String> url,
                                 Callback<List<ContentItem>> callback);

    /**
     * topicId is sent as a string id field, and a null value leaves it out. A null topicMedia
     * likewise leaves out the file field, so a text-only topic posts only title, body and whatever
     * id is given.
     */
    @FormUrlEncoded
    @POST("/school/saveTopic")
    @Headers("Accept:application/json")
    void saveTopic(@Header("Authorization") String authorization,
                   @Field("title") String topicTitle,
                   @Field("body") String topicContent,
                   @Field("id") String topicId,
                   @Field("file") String topicMedia,
                   Callback<SaveTopicRS> callback);

    /**
     * Unlike saveTopic, the course id here is a primitive int and is always sent. The title, body
     * and file fields follow the same null-means-absent rule.
     */
    @FormUrlEncoded
    @POST("/discussion/saveCourseDiscussion")
    @Headers("Accept:application/json")
    void saveCourseDiscussion(@Header("Authorization") String authorization,
                   @Field("id") int id,
                   @Field("title") String topicTitle,
                   @Field("body") String topicContent,
                   @Field("file") String topicMedia,
                   Callback<SaveTopicRS> callback);

    /**
     * This posts a topic with no id field at all and reuses the SaveTopicRS result type of
     * saveTopic and saveCourseDiscussion.
     */
    @FormUrlEncoded
    @POST("/discussion/saveGeneralTopic")
    @Headers("Accept:application/json")
    void saveGeneralTopic(@Header("Authorization") String authorization,
                           @Field("title") String topicTitle,
                           @Field("body") String topicContent,
                           @Field("file") String topicMedia,
                           Callback<SaveTopicRS> callback);

    /**
     * nid carries the node being replied to and args is passed through as given. The reply comes
     * back as SaveTopicReplyRS, not SaveTopicRS.
     */
    @FormUrlEncoded
    @POST("/discussion/saveTopicReply")
    @Headers("Accept:application/json")
    void saveTopicReplies(@Header("Authorization") String authorization,
                   @Field("nid") String nodeId,
                   @Field("args") String args,
                   @Field("body") String topicReply,
                   @Field("file") String topicMedia,
                   Callback<SaveTopicReplyRS> callback);

    /**
     * mute, mutestatus and unmute share one shape, a boxed id in the query. A null id sends the
     * request with no id at all.
     */
    @GET("/discussion/mute")
    @Headers("Accept:application/json")
    void mute(@Header("Authorization") String authorization,
              @Query("id") Long id,
              Callback<MessageRS> callback);

    /**
     * This reads the mute state through the same id query and MessageRS reply used by mute and
     * unmute.
     */
    @GET("/discussion/mutestatus")
    @Headers("Accept:application/json")
    void mutestatus(@Header("Authorization") String authorization,
                    @Query("id") Long id,
                    Callback<MessageRS> callback);

    /**
     * This is the counterpart of mute, using the same id query.
     */
    @GET("/discussion/unmute")
    @Headers("Accept:application/json")
    void unmute(@Header("Authorization") String authorization,
                @Query("id") Long id,
                Callback<MessageRS> callback);

    /**
     * This flags one comment. The comment id is a primitive and is always sent, and the reply is a
     * FlagRS.
     */
    @GET("/discussion/flagComment")
    @Headers( "Accept:application/json" )
    void flagComment(@Header("Authorization") String authorization,
                           @Query("id") long commentId,
                           Callback<FlagRS> callback);

    /**
     * This is the same as flagComment but targets a node id on the flagNode path.
     */
    @GET("/discussion/flagNode")
    @Headers( "Accept:application/json" )
    void flagNode(@Header("Authorization") String authorization,
                                  @Query("id") long nodeId,
                                  Callback<FlagRS> callback);

    /**
     * This reverses flagComment, using the same id and result type.
     */
    @GET("/discussion/unflagComment")
    @Headers( "Accept:application/json" )
    void unflagComment(@Header("Authorization") String authorization,
                           @Query("id") long commentId,
                           Callback<FlagRS> callback);

    /**
     * This reverses flagNode, using the same id and result type.
     */
    @GET("/discussion/unflagNode")
    @Headers( "Accept:application/json" )
    void unflagNode(@Header("Authorization") String authorization,
                      @Query("id") long nodeId,
                      Callback<FlagRS> callback);


    /**
     * The id is a boxed Integer, so a null id is dropped from the query. The reply is a LikeRS.
     */
    @GET("/discussion/likeTopic")
    @Headers( "Accept:application/json" )
    void likeTopic(@Header("Authorization") String authorization,
                   @Query("id") Integer id,
                   Callback<LikeRS> callback);

    /**
     * This is the same as likeTopic but on the likeComment path.
     */
    @GET("/discussion/likeComment")
    @Headers( "Accept:application/json" )
    void likeComment(@Header("Authorization") String authorization,
                     @Query("id") Integer id,
                     Callback<LikeRS> callback);

    /**
     * This reverses likeTopic on the dislikeTopic path, which is the path named by UNLIKE_TOPIC.
     */
    @GET("/discussion/dislikeTopic")
    @Headers( "Accept:application/json" )
    void dislikeTopic(@Header("Authorization") String authorization,
                      @Query("id") Integer id,
                      Callback<LikeRS> callback);

    /**
     * This reverses likeComment on the dislikeComment path, which is the path named by
     * UNLIKE_COMMENT.
     */
    @GET("/discussion/dislikeComment")
    @Headers( "Accept:application/json" )
    void dislikeComment(@Header("Authorization") String authorization,
                        @Query("id") Integer id,
                        Callback<LikeRS> callback);

    /**
     * This follows a forum by its boxed id. unFollowForum below takes the same argument.
     */
    @GET("/discussion/follow")
    @Headers( "Accept:application/json" )
    void followForum(@Header("Authorization") String authorization,
                     @Query("id") Long id,
                     Callback<MessageRS> callback);

    /**
     * This is the counterpart of followForum, with the same id query and MessageRS reply.
     */
    @GET("/discussion/unfollow")
    @Headers( "Accept:application/json" )
    void unFollowForum(@Header("Authorization") String authorization,
                       @Query("id") Long id,
                       Callback<MessageRS> callback);

    /**
     * This lists every subject forum in one unpaged call.
     */
    @GET("/subject/forums")
    @Headers( "Accept:application/json" )
    void listSubjectForums(@Header("Authorization") String authorization,
                           Callback<List<SubjectForumRS>> callback);

    /**
     * offset is a primitive int here, so it is always sent, and 0 requests the first page.
     */
    @GET("/discussion/privateDiscussions")
    @Headers("Accept:application/json")
    void getPrivateTopics(@Header("Authorization") String authorization,
                    @Query("offset") int offset,
                    Callback<PrivateDiscussionRS> callback);

    /**
     * This pages the user's discussions, sending both offset and max only when they are non-null.
     * cacheControl is sent as a header so callers can choose per call how a cache may answer.
     */
    @GET("/discussion/myDiscussions")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void geMyDiscussions(@Header("Authorization") String authorization,
                         @Header("Cache-Control") String cacheControl,
                           @Query("offset") Integer offset,
                           @Query("max") Integer MAX,
                           Callback<ForumTopicRS> callback);

    /**
     * This pages school forums by a boxed offset, and a null offset is left out.
     */
    @GET("/discussion/getSchoolForums")
    @Headers("Accept:application/json")
    void getScholForums(@Header("Authorization") String authorization,
                        @Query("offset") Integer offset,
                        Callback<SchoolForumRS> callback);

    /**
     * The school id is required because it is a primitive. The reviews come back as a plain list.
     */
    @GET("/schoolReview/list.json")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void getSchoolReviews(@Header("Authorization") String authorization,
                          @Query("school") long schoolId,
                          Callback<List<SchoolReview>> callback);

    /**
     * This returns the reviews owned by the token's user.
     */
    @GET("/schoolReview/myReviews.json")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void getMyReviews(@Header("Authorization")String authorization,
                      Callback<List<SchoolReview>> callback);

    @GET("/jambiteCourse/downloadLesson")
    @Streaming
        void downloadFile(@Header("Authorization") String authorization,
                          @Query("id") long id,
                          Callback<Response> callback);

    /**
     * Like downloadFile, this returns the unparsed exam bytes through a Response, with the body
     * streamed rather than buffered.
     */
    @GET("/exam/downloadExam")
    @Streaming
    void downloadExamFile(@Header("Authorization") String authorization,
                          @Query("id") long id,
                          Callback<Response> callback);

    /**
     * This pages the user's exam history. A null offset is left out.
     */
    @GET("/exam/userExamHistory")
    @Headers( "Accept:application/json" )
    void getExamHistory(@Header("Authorization") String authorization,
                                    @Query("offset") Integer offset, Callback<List<TestSummary>> callback);

    /**
     * This fetches the user's score record, taking only the token.
     */
    @GET("/exam/getJambScore")
    @Headers( "Accept:application/json" )
    void getJambScore(@Header("Authorization") String authorization, Callback<JambScoreRS> callback);

    /**
     * This returns the answers and questions for one id as a single summary object.
     */
    @GET("/exam/answersAndQuestion")
    @Headers( "Accept:application/json" )
    void getAnswersAndQuestions(@Header("Authorization") String authorization,
                                @Query("id") long id,
                                Callback<AnswerAndQuestionSummary> callback);

    /**
     * This lists courses for a faculty. The faculty id is required because it is a primitive, and
     * the two boxed Integer values are left out when null. No Accept header is sent.
     */
    @GET("/course/listBySchoolFaculty.json")
    void getFacultyCourses(@Header("Authorization") String authorization,
                            @Query("id") long id,
                            @Query("max") Integer offset,
                            @Query("offset") Integer max,
                            Callback<List<Course>> callback);

    /**
     * This lists a school's faculties using the same argument layout and query keys as
     * getFacultyCourses.
     */
    @GET("/faculty/listBySchool.json")
    void getSchoolFaculties(@Header("Authorization") String authorization,
                                    @Query("id") long id,
                                    @Query("max") Integer offset,
                                    @Query("offset") Integer max,
                                    Callback<List<SchoolFaculty>> callback);

    /**
     * This returns every question for the given id. The list type is the same QuestionItemRS list
     * that getCourseQuiz uses.
     */
    @GET("/question/list.json")
    @Headers( "Accept:application/json" )
    void getAllQuestionsBysubject(@Header("Authorization") String authorization,
                                         @Query("id") long id,
                                         Callback<List<QuestionItemRS>> callback);

    /**
     * The token travels as the access_token query string, not in any header, and the reply has its
     * own login type instead of LoginRS.
     */
    @GET("/j_spring_security_facebook_json")
    @Headers( "Accept:application/json" )
    void fblogin(@Query("access_token") String access_token,
                 Callback<FaceBookLoginRS> callback);

    /**
     * This registers the device for push messages. The id is sent under the registerationId query
     * name, and a null id sends no such parameter.
     */
    @GET("/gcm/registerGcmUser")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    void registerDevice(@Header("Authorization") String authorization,
                        @Query("registerationId") String registrationID,
                        Callback<MessageRS> callback);

    /**
     * All fifteen values are strings sent as form fields. Any null value is left out of the body,
     * so passing null for promo_code sends no promo_code field at all rather than an empty one.
     * This differs from registerUserOld only by the extra skip_verification_process field.
     */
    @FormUrlEncoded
    @POST("/loginUser/register")
    @Headers( "Accept:application/json" )
    void registerUser(@Field("email") String email,
                      @Field("firstName") String firstName,
                      @Field("lastName") String lastName,
                      @Field("schoolAttended") String schoolAttended,
                      @Field("phone") String phone,
                      @Field("username") String username,
                      @Field("country") String country,
                      @Field("photo") String photo,
                      @Field("fb_uid") String fbUid,
                      @Field("user_type") String userType,
                      @Field("isAdmin") String isAdmin,
                      @Field("verification_process") String verificationProcess,
                      @Field("pass") String pass,
                      @Field("promo_code") String promoCode,
                      @Field("skip_verification_process") String skipVerificationProcess,
                      Callback<RegistrationRS> callback);
    /**
     * This posts to the same register path as registerUser, with fourteen fields. It is identical
     * except that it has no skip_verification_process field.
     */
    @FormUrlEncoded
    @POST("/loginUser/register")
    @Headers( "Accept:application/json" )
    void registerUserOld(@Field("email") String email,
                      @Field("firstName") String firstName,
                      @Field("lastName") String lastName,
                      @Field("schoolAttended") String schoolAttended,
                      @Field("phone") String phone,
                      @Field("username") String username,
                      @Field("country") String country,
                      @Field("photo") String photo,
                      @Field("fb_uid") String fbUid,
                      @Field("user_type") String userType,
                      @Field("isAdmin") String isAdmin,
                      @Field("verification_process") String verificationProcess,
                      @Field("pass") String pass,
                      @Field("promo_code") String promoCode,
                      Callback<RegistrationRS> callback);

    /**
     * This sends the app's version string as versionNumber and parses the reply as
     * ServerVersionRS.
     */
    @GET("/version")
    @Headers({"Accept:application/json"})
    void checkForServerVersion(@Header("Authorization") String authorization,
                               @Query("versionNumber") String versionNumber,
                               Callback<ServerVersionRS> callback);

    /**
     * This asks when an exam was last updated. A null examId leaves the id query out.
     */
    @GET("/exam/updatetime")
    @Headers({ "Accept:application/json"})
    void checkForExamUpdate(@Header("Authorization") String authorization,
                            @Query("id") Long examId, Callback<ExamUpdateRS> callback);

    /**
     * This fetches the quiz listing as a single QuizRS wrapper.
     */
    @GET("/exam/quizes")
    @Headers({ "Accept:application/json" })
    void getQuizes(@Header("Authorization") String authorization, Callback<QuizRS> callback);

    /**
     * tagID, exam and year are all boxed, and each one passed as null is dropped. For example,
     * passing only the tag sends id and omits exam and year.
     */
    @GET("/tag/myTrendsPerTagAndExam")
    @Headers({ "Accept:application/json" })
    void getTagPerformance(@Header("Authorization") String authorization,
                        @Query("id") Long tagID,
                        @Query("exam") Long exam,
                        @Query("year")Long year,
                        Callback<PerformanceRS> callback);

    @FormUrlEncoded
    @POST("/schoolReview/save")
    @Headers( "Accept:application/json" )
    void saveReview(@Header("Authorization") String authorization,
                      @Field("reviewTitle") String reviewTitle,
                      @Field("expectionsMet") String expectionsMet,
                      @Field("expectionsNotMet") String expectionsNotMet,
                      @Field("advice") String advice,
                      @Field("faculties") String faculties,
                      @Field("coursesOffered") String coursesOffered,
                      @Field("teachingStaff") String teachingStaff,
                      @Field("corruption") String corruption,
                      @Field("educationalStandard") String educationalStandard,
                      @Field("schoolFees") String schoolFees,
                      @Field("extraCurricular") String extraCurricular,
                      @Field("dormsAndhostel") String dormsAndhostel,
                      @Field("offCampusHousing") String offCampusHousing,
                      @Field("surroundingAreas") String surroundingAreas,
                      @Field("school.id") long id,
                      Callback<ReviewMessageRS> callback);

    /**
     * Compared with saveReview, this sends a single reviewBody instead of the expectation and
     * advice fields, and it identifies the review by its own id rather than by school.id.
     */
    @FormUrlEncoded
    @POST("/schoolReview/updateReview")
    @Headers( "Accept:application/json" )
    void updateReview(@Header("Authorization") String authorization,
                      @Field("reviewTitle") String reviewTitle,
                      @Field("reviewBody") String reviewBody,
                      @Field("faculties") String faculties,
                      @Field("coursesOffered") String coursesOffered,
                      @Field("teachingStaff") String teachingStaff,
                      @Field("corruption") String corruption,
                      @Field("educationalStandard") String educationalStandard,
                      @Field("schoolFees") String schoolFees,
                      @Field("extraCurricular") String extraCurricular,
                      @Field("dormsAndhostel") String dormsAndhostel,
                      @Field("offCampusHousing") String offCampusHousing,
                      @Field("surroundingAreas") String surroundingAreas,
                      @Field("id") long id,
                      Callback<ReviewMessageRS> callback);

    /**
     * This marks a review as recommended or not. The choice goes as the string recommend query,
     * and the review id is always sent.
     */
    @GET("/schoolReview/recommend.json")
    void recommendReview(@Header("Authorization") String authorization,
                         @Query("id") long id,
                         @Query("recommend") String shouldRecommend,
                         Callback<MessageRS> callback);

    /**
     * This posts one required id field. The long argument is sent under the key id, whatever its
     * Java name.
     */
    @FormUrlEncoded
    @POST("/loginUser/registerCollege")
    void setUserSchool(@Header("Authorization") String authorization,
                      @Field("id") long userId,
                      Callback<SaveUserSchoolRS> callback);

    /**
     * name and location go in a form body, and the explicit Content-Type header states that
     * encoding.
     */
    @FormUrlEncoded
    @POST("/school/registerNotFoundSchool")
    @Headers({ "Accept:application/json", "Content-Type:application/x-www-form-urlencoded" })
    void setUserMissingSchool(@Header("Authorization") String authorization,
                                @Field("name") String schoolName,
                               @Field("location") String schoolLocation,
                               Callback<SaveMissingSchoolsRS> callback);

    @FormUrlEncoded
    @POST("/loginUser/updateProfile.json")
    @Headers( "Accept:application/json" )
    public void updateProfile(@Header("Authorization") String authorization,
                              @Field("country") String country,
                              @Field("schoolLevel") String schoolAttended,
                              @Field("email") String email,
                              @Field("firstName") String firstName,
                              @Field("lastName") String lastName,
                              @Field("schoolAttended") String schoolAppying,
                              @Field("gender") String gender,
                              @Field("state") String state,
                              @Field("town") String town,
                              @Field("birthday") String birthday,
                              @Field("bio") String bio,
                              @Field("schoolAppying") String schoolApplyingIn,
                              @Field("isPrivate") String status,
                              @Field("photo") String photo,
                              Callback<MessageRS> callback);

    /**
     * This loads one user's profile by uid. The uid is a primitive and is always sent.
     */
    @GET("/loginUser/loadProfile")
    @Headers( "Accept:application/json" )
    public void getUserProfile(@Header("Authorization") String authorization,
                               @Query("uid") long uid,
                               Callback<UserRS> callback);

    /**
     * Each phone in the list becomes its own phones field. For example, two numbers give
     * phones=a&phones=b, and the reply lists the matching users.
     */
    @FormUrlEncoded
    @POST("/loginUser/loadProfilesByNumber")
    public void loadContacts(@Header("Authorization") String authorization,
                    @Field("phones") ArrayList<String> phones,
                    Callback<List<UserContactRS>> callback);

    @GET("/loginUser/saveInviteList")
    @Headers({ "Accept:application/json", "Content-Type:application/x-www-form-urlencoded" })
    public void inviteFriends(@Header("Authorization") String authorization,
                              @QueryMap Map<String, String> contacts,
                              Callback<MessageRS> callback);

    /**
     * This fetches the user's invite code, taking only the token.
     */
    @GET("/loginUser/inviteCode")
    @Headers("Accept:application/json")
    void getinviteCode(@Header("Authorization") String authorization,
                       Callback<InviteCodeRS> callback);

    /**
     * This reports an accepted invite through code, type and timeGottenInvite. A null Long time is
     * left out, and no Accept header is sent.
     */
    @GET("/loginUser/inviteaccepted")
    void notifyInviteAccepted(@Header("Authorization") String authorization,
                              @Query("code") String code,
                              @Query("type") String type,
                              @Query("timeGottenInvite") Long timeGottenInvite,
                              Callback<MessageRS> callback);

    /**
     * This has the same parameters as notifyInviteAccepted but calls the appinviteaccepted path.
     */
    @GET("/loginUser/appinviteaccepted")
    void notifyInviteTldrAccepted(@Header("Authorization") String authorization,
                                  @Query("code") String code,
                                  @Query("type") String type,
                                  @Query("timeGottenInvite") Long timeGottenInvite,
                                  Callback<MessageRS> callback);

    /**
     * This loads the whole home page payload in one call, as a single HomePageDataRS.
     */
    @GET("/loginUser/loadHomePageData")
    @Headers("Accept:application/json")
    void getHomePageData(@Header("Authorization") String authorization, Callback<HomePageDataRS> callback);

    /**
     * This is a token-only GET that replies with a MessageRS.
     */
    @GET("/loginUser/dismissHomePageGoalsMessage")
    @Headers("Accept:application/json")
    void dismissHomePageMessageData(@Header("Authorization") String authorization, Callback<MessageRS> callback);

    /**
     * {id} in the path is replaced by the school id's decimal string. For example, 17 yields
     * /school/addToFavorite/17. The id is a primitive, so the placeholder is always filled.
     */
    @GET("/school/addToFavorite/{id}")
    public void addFavoriteSchool(@Header("Authorization") String authorization,
                                       @Path("id") long schoolID,
                                       Callback<MessageRS> callback);
    /**
     * This is the same as addFavoriteSchool but uses the removeFromFavorite template.
     */
    @GET("/school/removeFromFavorite/{id}")
    public void removeFavoriteSchool(@Header("Authorization") String authorization,
                                     @Path("id") long schoolID,
                                     Callback<MessageRS> callback);
    /**
     * This pages the favourites like getSchoolList. The timeGottenInvite argument is sent as the
     * currentTime query, and a null leaves it out.
     */
    @GET("/school/favorite.json")
    @Headers({ "Accept:application/json", "Content-Type:application/x-www-form-urlencoded" })
    void getFavoriteSchoolList(@Header("Authorization")String authorization,
                               @Header("Cache-Control") String cacheControl,
                               @Query("max") Integer schools_per_page,
                               @Query("offset") Integer offset,
                               @Query("sortCriteria") String sort,
                               @Query("currentTime")String timeGottenInvite,
                               Callback<List<School>> callback);

    /**
     * The uid is a primitive and is always sent. unblockUser, followUser and unfollowUser share
     * this same shape.
     */
    @GET("/loginUser/block")
    @Headers({"Accept:application/json" })
    public void blockUser(@Header("Authorization")String authorization,
                          @Query("uid")long uid,
                          Callback<MessageRS> callback);

    /**
     * This is the counterpart of blockUser.
     */
    @GET("/loginUser/unblock")
    @Headers({"Accept:application/json"})
    public void unblockUser(@Header("Authorization")String authorization,
                            @Query("uid")long uid,
                            Callback<MessageRS> callback);

    /**
     * This follows the user with the given uid. getFollowCount reports the resulting totals.
     */
    @GET("/loginUser/follow")
    @Headers({"Accept:application/json" })
    public void followUser(@Header("Authorization")String authorization,
                           @Query("uid")long uid,
                           Callback<MessageRS> callback);

    /**
     * This is the counterpart of followUser.
     */
    @GET("/loginUser/unfollow")
    @Headers({"Accept:application/json" })
    public void unfollowUser(@Header("Authorization")String authorization,
                             @Query("uid")long uid,
                             Callback<MessageRS> callback);

    /**
     * The keyword query carries the name text, and offset pages the results. Either one is left
     * out when null.
     */
    @GET("/loginUser/searchUsersByName")
    @Headers({"Accept:application/json" })
    public void searchUsersByName(@Header("Authorization")String authorization,
                                  @Query("offset")Integer offset,
                                  @Query("keyword")String uidName,
                                  Callback<List<UserContactRS>> callback);

    /**
     * offset is a primitive, so it is always sent, and 0 requests the first page of followers.
     */
    @GET("/loginUser/followers")
    @Headers({"Accept:application/json" })
    public void loadFollowers(@Header("Authorization")String authorization,
                              @Query("offset")int offset,
                              Callback<List<UserContactRS>> callback);
    /**
     * This mirrors loadFollowers for the users that the token's user follows.
     */
    @GET("/loginUser/following")
    @Headers({"Accept:application/json" })
    public void loadFollowing(@Header("Authorization")String authorization,
                              @Query("offset")int offset,
                              Callback<List<UserContactRS>> callback);

    /**
     * This returns the follow totals in one FollowCountRs.
     */
    @GET("/loginUser/followCount")
    @Headers({"Accept:application/json" })
    public void getFollowCount(@Header("Authorization")String authorization,
                               Callback<FollowCountRs> callback);

    /**
     * This pages the users who follow the current user's favourite schools, and a null offset is
     * left out.
     */
    @GET("/loginUser/loadUsersFollowingMyFavoriteSchools")
    @Headers({"Accept:application/json" })
    public void getSchoolFavoriteUsers(@Header("Authorization")String authorization,
                              @Query("offset")Integer offset,
                              Callback<List<UserContactRS>> callback);

    /**
     * This fetches one performance report by a boxed id. A null id is left out of the query.
     */
    @GET("/exam/performanceReport")
    @Headers({ "Accept:application/json" })
    public void getPerformanceReport(@Header("Authorization")String authorization,
                                     @Query("id") Long id,
                                     Callback<PerformanceReportRS> callback);

    /**
     * This fetches the explanation for the given id, parsed as an ExplanationItemRS.
     */
    @GET("/question/getExplanation")
    @Headers({ "Accept:application/json" })
    public void getExplanation(@Header("Authorization")String authorization,
                               @Query("id") Long id,
                               Callback<ExplanationItemRS> callback);

    /**
     * This sends a rating for an explanation. Both id and rating are boxed, so a null rating sends
     * only the id.
     */
    @GET("/question/rateExplanation")
    @Headers({ "Accept:application/json" })
    public void rateExplanation(@Header("Authorization")String authorization,
                                @Query("id") Long id,
                                @Query("rating") Integer rating,
                                Callback<MessageRS> callback);

    /**
     * This takes the same id argument as getExplanation but calls the clearExplanation path.
     */
    @GET("/question/clearExplanation")
    @Headers({ "Accept:application/json" })
    public void clearExplanation(@Header("Authorization")String authorization,
                                 @Query("id") Long id,
                                 Callback<MessageRS> callback);

    /**
     * This calls the reportQuestion path even though the method is named reportAnswer, and it
     * takes an id.
     */
    @GET("/question/reportQuestion")
    @Headers({ "Accept:application/json" })
    public void reportAnswer(@Header("Authorization")String authorization,
                             @Query("id") Long id,
                             Callback<MessageRS> callback);

    /**
     * /search/index serves three result shapes. The searchaction and itemTypes values choose what
     * the server returns, while the method chosen fixes the type Retrofit parses into, so the two
     * have to agree. This variant parses a list of UpdatesItemRS.
     */
    @GET("/search/index")
    @Headers({ "Accept:application/json" })
    public void doSearchDiscussion(@Header("Authorization")String authorization,
                                   @Query("query") String queryText,
                                   @Query("searchaction") String searchAction,
                                   @Query("offset") Integer offset,
                                   @Query("max") Integer SEARCH_PER_PAGE,
                                   Callback<List<UpdatesItemRS>> callback);

    /**
     * This adds the itemTypes and filter queries and parses a list of SearchDTO. Each of its
     * optional values is left out when null.
     */
    @GET("/search/index")
    @Headers({ "Accept:application/json" })
    public void doSearchLearning(@Header("Authorization")String authorization,
                                 @Query("query") String queryText,
                                 @Query("searchaction") String searchAction,
                                 @Query("itemTypes") String itemTypes,
                                 @Query("filter") String filter,
                                 @Query("offset") Integer offset,
                                 @Query("max") Integer SEARCH_PER_PAGE,
                                 Callback<List<SearchDTO>> callback);

    /**
     * This sends itemTypes but no filter and parses a list of SearchTagDTO from the same endpoint.
     */
    @GET("/search/index")
    @Headers({ "Accept:application/json" })
    public void doSearchTag(@Header("Authorization")String authorization,
                                 @Query("query") String queryText,
                                 @Query("searchaction") String searchAction,
                                 @Query("itemTypes") String itemTypes,
                                 @Query("offset") Integer offset,
                                 @Query("max") Integer SEARCH_PER_PAGE,
                                 Callback<List<SearchTagDTO>> callback);

    /**
     * This is the simplest of the three top-up variants: it posts transactionNumber, total and
     * paymentType. total is an int here but a long in addMoneyToWalletByRechargeCard.
     */
    @FormUrlEncoded
    @POST("/subscription/addMoneyToAccount")
    @Headers("Accept:application/json")
    public void addMoneyToWalletByAtm(@Header("Authorization")String authorization,
                                      @Field("transactionNumber") String transactionNumber,
                                      @Field("total") int total,
                                      @Field("paymentType") long paymentType,
                                      Callback<MessageRS> callback);

    /**
     * This is the same as addMoneyToWalletByAtm plus a boxed bank field, which is left out when
     * null.
     */
    @FormUrlEncoded
    @POST("/subscription/addMoneyToAccount")
    @Headers("Accept:application/json")
    public void addMoneyToWalletByBank(@Header("Authorization")String authorization,
                                       @Field("transactionNumber") String transactionNumber,
                                       @Field("total") int total,
                                       @Field("paymentType") long paymentType,
                                       @Field("bank") Integer bank,
                                       Callback<MessageRS> callback);
    /**
     * The card number goes under the key airtmes, alongside amount and network. This variant sends
     * no transactionNumber, and its total is a long.
     */
    @FormUrlEncoded
    @POST("/subscription/addMoneyToAccount")
    @Headers("Accept:application/json")
    public void addMoneyToWalletByRechargeCard(@Header("Authorization")String authorization,
                                               @Field("airtmes") String rechargeCardNumber,
                                               @Field("total") long total,
                                               @Field("paymentType") long paymentType,
                                               @Field("amount")String amount,
                                               @Field("network")String network,
                                               Callback<MessageRS> callback);

    /**
     * This returns the subscription history as an ArrayList, parsed directly into that concrete
     * type.
     */
    @GET("/subscription/history")
    @Headers("Accept:application/json")
    void getSubscriptionHistory(@Header("Authorization")String authorization,
                                Callback<ArrayList<SubscriptionHistory>> callback);

    /**
     * This returns the list of banks as BankItemRS items, in one unpaged call.
     */
    @GET("/subscription/getBanks")
    @Headers("Accept:application/json")
    void getAllBanks(@Header("Authorization")String authorization,
                                 Callback<List<BankItemRS>> callback);

    /**
     * This returns the list of mobile networks as MobileNetworkItemRS items.
     */
    @GET("/subscription/getMobileNetworks")
    @Headers("Accept:application/json")
    void getAllMobileNetworks(@Header("Authorization")String authorization,
                                   Callback<List<MobileNetworkItemRS>> callback);

    /**
     * This returns the current subscription as one SubscriptionItemRS.
     */
    @GET("/subscription/status")
    @Headers("Accept:application/json")
    void getActiveSubscription(@Header("Authorization")String authorization,
                               Callback<SubscriptionItemRS> callback);

    /**
     * This posts card payment fields to explanation_subscribe, the same path that
     * subscribeForExplanation uses with only total and plan. The set of fields sent is the
     * difference between the two.
     */
    @FormUrlEncoded
    @POST("/subscription/explanation_subscribe")
    @Headers("Accept:application/json")
    void saveRechargeCard(@Header("Authorization")String authorization,
                        @Field("transactionNumber") String transactionNumber,
                        @Field("airtmes") String rechargeCardNumber,
                        @Field("total") long total,
                        @Field("paymentType") long paymentType,
                        @Field("plan") String plan,
                        @Field("amount") String amount,
                        @Field("network") String network,
                        Callback<MessageRS> callback);

    /**
     * This has the same card fields as saveRechargeCard, posted to coursesubscribe with a boxed
     * course field that is left out when null.
     */
    @FormUrlEncoded
    @POST("/subscription/coursesubscribe")
    @Headers("Accept:application/json")
    void saveCourseRechargeCard(@Header("Authorization") String authorization,
                                @Field("transactionNumber") String transactionNumber,
                                @Field("airtmes") String rechargeCardNumber,
                                @Field("total") long total,
                                @Field("paymentType") long paymentType,
                                @Field("plan") String plan,
                                @Field("amount") String amount,
                                @Field("network") String network,
                                @Field("course") Integer course,
                                Callback<MessageRS> callback);

    /**
     * This is the quiz counterpart of saveCourseRechargeCard. The target goes as exam instead of
     * course.
     */
    @FormUrlEncoded
    @POST("/subscription/quizsubscribe")
    @Headers("Accept:application/json")
    void saveQuizRechargeCard(@Header("Authorization") String authorization,
                                @Field("transactionNumber") String transactionNumber,
                                @Field("airtmes") String rechargeCardNumber,
                                @Field("total") long total,
                                @Field("paymentType") long paymentType,
                                @Field("plan") String plan,
                                @Field("amount") String amount,
                                @Field("network") String network,
                                @Field("exam") Integer exam,
                                Callback<MessageRS> callback);

    /**
     * The last argument is sent as campaign_id even though its Java name is course, and it is a
     * primitive, so it is always present.
     */
    @FormUrlEncoded
    @POST("/subscription/payForCourseCampaign")
    @Headers("Accept:application/json")
    void saveRechargeCardCourseCampaign(@Header("Authorization") String authorization,
                                        @Field("transactionNumber") String transactionNumber,
                                        @Field("airtmes") String rechargeCardNumber,
                                        @Field("total") long total,
                                        @Field("paymentType") long paymentType,
                                        @Field("plan") String plan,
                                        @Field("amount") String amount,
                                        @Field("network") String network,
                                        @Field("campaign_id") long course,
                                        Callback<MessageRS> callback);

    /**
     * A bank transfer to coursesubscribe sends bank and course instead of the card, amount and
     * network fields. Each boxed field is left out when null.
     */
    @FormUrlEncoded
    @POST("/subscription/coursesubscribe")
    @Headers("Accept:application/json")
    void saveCourseBankTransfer(@Header("Authorization")String authorization,
                        @Field("transactionNumber") String transactionNumber,
                        @Field("total") long total,
                        @Field("paymentType") long paymentType,
                        @Field("plan") String plan,
                        @Field("bank") Integer bank,
                        @Field("course") Integer course,
                        Callback<MessageRS> callback);

    /**
     * This is the quiz counterpart of saveCourseBankTransfer, with exam in place of course.
     */
    @FormUrlEncoded
    @POST("/subscription/quizsubscribe")
    @Headers("Accept:application/json")
    void saveQuizBankTransfer(@Header("Authorization")String authorization,
                                @Field("transactionNumber") String transactionNumber,
                                @Field("total") long total,
                                @Field("paymentType") long paymentType,
                                @Field("plan") String plan,
                                @Field("bank") Integer bank,
                                @Field("exam") Integer exam,
                                Callback<MessageRS> callback);

    /**
     * This pays for a campaign without a bank field. total is an int, and campaign_id is a boxed
     * Long that is dropped when null.
     */
    @FormUrlEncoded
    @POST("/subscription/payForCourseCampaign")
    @Headers("Accept:application/json")
    void courseCampaignPaymentByBankAtm(@Header("Authorization")String authorization,
                               @Field("transactionNumber") String transactionNumber,
                               @Field("total") int total,
                               @Field("paymentType") long paymentType,
                               @Field("campaign_id") Long campaignId,
                               Callback<MessageRS> callback);

    /**
     * This is the same as courseCampaignPaymentByBankAtm plus a bank field.
     */
    @FormUrlEncoded
    @POST("/subscription/payForCourseCampaign")
    @Headers("Accept:application/json")
    void courseCampaignPaymentByBank(@Header("Authorization")String authorization,
                                     @Field("transactionNumber") String transactionNumber,
                                     @Field("total") int total,
                                     @Field("paymentType") long paymentType,
                                     @Field("bank") Integer bank,
                                     @Field("campaign_id") Long campaignId,
                                     Callback<MessageRS> callback);
    /**
     * This enrols in a campaign by its primitive id, which is always sent under the key campaign.
     */
    @FormUrlEncoded
    @POST("/subscription/coursecampaignsubscribe")
    @Headers("Accept:application/json")
    void enrollForCourseCampaign(@Header("Authorization")String authorization,
                                 @Field("campaign") int campaign,
                                 Callback<MessageRS> callback);

    /**
     * This posts only the course field to coursesubscribe. Other methods post to the same path but
     * add plan or payment fields.
     */
    @FormUrlEncoded
    @POST("/subscription/coursesubscribe")
    @Headers("Accept:application/json")
    void enrollForCourseOneTime(@Header("Authorization")String authorization,
                                @Field("course") int course,
                                Callback<MessageRS> callback);

    /**
     * This posts the series to the courseseriessubscribe path, using the field name course.
     */
    @FormUrlEncoded
    @POST("/subscription/courseseriessubscribe")
    @Headers("Accept:application/json")
    void enrollForCourseSeries(@Header("Authorization")String authorization,
                               @Field("course") int course,
                               Callback<MessageRS> callback);

    /**
     * This adds a plan to the coursesubscribe post. It parses the reply as CourseSubscriptionRS,
     * while the other methods that share this path parse a MessageRS.
     */
    @FormUrlEncoded
    @POST("/subscription/coursesubscribe")
    @Headers("Accept:application/json")
    void enrollForCourseTimeBased(@Header("Authorization")String authorization,
                                  @Field("course") int course,
                                  @Field("plan") long plan,
                                  Callback<CourseSubscriptionRS> callback);

    /**
     * This enrols in a flashcard product by its primitive card id.
     */
    @FormUrlEncoded
    @POST("/subscription/flashcardsubscribe")
    @Headers("Accept:application/json")
    void enrollForFlashcard(@Header("Authorization")String authorization,
                            @Field("card") int card,
                            Callback<MessageRS> callback);

    /**
     * Both total and plan are primitive ints, so both are always sent, and zero goes as 0.
     */
    @FormUrlEncoded
    @POST("/subscription/explanation_subscribe")
    @Headers("Accept:application/json")
    void subscribeForExplanation(@Header("Authorization")String authorization,
                                 @Field("total") int total,
                                 @Field("plan") int plan,
                                 Callback<MessageRS> callback);
    /**
     * This returns the active payment plans as an ArrayList of PaymentPlanRS.
     */
    @GET("/subscription/activeplans")
    @Headers("Accept:application/json")
    void getActivePlans(@Header("Authorization")String authorization,
                                    Callback<ArrayList<PaymentPlanRS>> callback);

    /**
     * This is a token-only GET on the rating subscription path.
     */
    @GET("/subscription/ratingsubscription")
    @Headers("Accept:application/json")
    void rateappnotification(@Header("Authorization")String authorization,
                             Callback<MessageRS> callback);

    /**
     * All exams travel as one exams string field. Its format is set entirely by the caller, so the
     * string is sent as given after URL-encoding.
     */
    @FormUrlEncoded
    @POST("/subscription/pqOfflineAccess")
    @Headers("Accept:application/json")
    void subscribeForOfflineExams(@Header("Authorization")String authorization,
                                  @Field("exams") String exams,
                                  Callback<MessageRS> callback);
    /**
     * This is a token-only GET with no Accept header, and its reply is read as a MessageRS.
     */
    @GET("/subscription/youtubechannel")
    void subscribeToYoutubeChannel(@Header("Authorization")String authorization,
                                   Callback<MessageRS> callback);
    /**
     * This sends regNumber and examDate as query strings to the saveJambRegNumber path. A null
     * value drops its parameter.
     */
    @GET("/exam/saveJambRegNumber")
    @Headers("Accept:application/json")
    void saveJambScore(@Header("Authorization")String authorization,
                                   @Query("regNumber") String regNumber,
                                   @Query("examDate") String examDate,
                                   Callback<MessageRS> callback);
    /**
     * This sends a promo code as the code query. A null code sends the request without it.
     */
    @GET("/subscription/subscribeToServiceWithPromoCode")
    @Headers("Accept:application/json")
    void sendPromoCode(@Header("Authorization")String authorization,
                       @Query("code") String code,
                       Callback<MessageRS> callback);
    /**
     * The model string selects the course subscription model and goes in the query. The token
     * parameter is still sent as the Authorization header.
     */
    @GET("/loginUser/coursesubscriptionmodel")
    @Headers("Accept:application/json")
    void setSubscriptionModel(@Header("Authorization")String token,
                              @Query("model") String model,
                       Callback<MessageRS> callback);

    /**
     * The three password values are posted as form fields in the body, so none of them appear in
     * the URL.
     */
    @FormUrlEncoded
    @POST("/loginUser/updatePassword.json")
    @Headers("Accept:application/json")
    void updatePassword(@Header("Authorization")String authorization,
                             @Field("currentPassword") String currentPassword,
                             @Field("newPassword") String newPassword,
                             @Field("confirmPassword") String confirmPassword,
                                    Callback<MessageRS> callback);

    /**
     * This is a token-only check whose answer arrives as a MessageRS.
     */
    @GET("/jambiteCourse/courseAvailable")
    @Headers("Accept:application/json")
    void checkIfCoursesAreAvailable(@Header("Authorization") String authorization,
                                    Callback<MessageRS> callback);

    /**
     * This is the college counterpart of checkIfCoursesAreAvailable.
     */
    @GET("/jambiteCourse/collegeCourseAvailable")
    @Headers("Accept:application/json")
    void checkIfCollegeCoursesAreAvailable(@Header("Authorization") String authorization,
                                           Callback<MessageRS> callback);

    /**
     * This pages the general course list. A null offset is left out, which requests the server's
     * first page.
     */
    @GET("/jambiteCourse/listCourses")
    @Headers("Accept:application/json")
    public void getCourseList(@Header("Authorization") String auth,
                              @Query("offset") Integer offset,
                              Callback<JambiteCourseRS> callback);

    /**
     * This is the same shape as getCourseList, scoped to the user's own courses.
     */
    @GET("/jambiteCourse/myCourses")
    @Headers("Accept:application/json")
    public void getMyCourseList(@Header("Authorization") String auth,
                                @Query("offset") Integer offset,
                                Callback<JambiteCourseRS> callback);

    /**
     * This is the user's college courses, using the same shape and result type.
     */
    @GET("/jambiteCourse/myCollegeCourses")
    @Headers("Accept:application/json")
    public void getMyCollegeCourseList(@Header("Authorization") String auth,
                                       @Query("offset") Integer offset,
                                       Callback<JambiteCourseRS> callback);

    /**
     * This is the recommended courses, using the same offset paging and result type.
     */
    @GET("/jambiteCourse/loadUserRecommendedCourses")
    @Headers("Accept:application/json")
    public void getRecommendedCourseList(@Header("Authorization") String auth,
                                         @Query("offset") Integer offset,
                                         Callback<JambiteCourseRS> callback);

    /**
     * The course id is a primitive int and is always sent. Only offset can be omitted, by passing
     * null.
     */
    @GET("/jambiteCourse/listCourseModules")
    @Headers("Accept:application/json")
    public void getCourseModule(@Header("Authorization") String auth,
                                @Query("id") int courseId,
                                @Query("offset") Integer offset,
                                Callback<JambiteCourseModuleRS> callback);

    /**
     * This returns a lesson as parsed JSON from loadLesson. downloadFile, by contrast, streams raw
     * bytes from downloadLesson.
     */
    @GET("/jambiteCourse/loadLesson")
    @Headers("Accept:application/json")
    public void downloadCourseLesson(@Header("Authorization") String auth,
                                     @Query("id") int lessonId,
                                     Callback<JambiteCourseModuleLessonItem> callback);

    /**
     * This returns one note, parsed as a JambiteCourseModuleNote, by its long id.
     */
    @GET("/jambiteCourse/downloadCourseNote")
    @Headers("Accept:application/json")
    public void downloadCourseNote(@Header("Authorization") String auth,
                                   @Query("id") long noteId,
                                   Callback<JambiteCourseModuleNote> callback);

    /**
     * This returns a course quiz as the same QuestionItemRS list type that
     * getAllQuestionsBysubject yields.
     */
    @GET("/jambiteCourse/loadQuiz")
    @Headers("Accept:application/json")
    public void getCourseQuiz(@Header("Authorization") String auth,
                              @Query("id") long quizId,
                              Callback<List<QuestionItemRS>> callback);

    /**
     * This follows a course by its boxed id, and a null id leaves the query empty.
     */
    @GET("/jambiteCourse/followCourse")
    @Headers("Accept:application/json")
    public void followCourse(@Header("Authorization") String auth,
                             @Query("id") Long courseId,
                             Callback<MessageRS> callback);

    /**
     * This has the same id handling as followCourse but calls the coming-soon registration path.
     */
    @GET("/jambiteCourse/registerForComingSoonCourse")
    @Headers("Accept:application/json")
    public void registerForComingSoonCourse(@Header("Authorization") String auth,
                                            @Query("id") Long courseId,
                                            Callback<MessageRS> callback);

    /**
     * course_id is always sent. A null rating is left out of the body, which then carries only
     * course_id and reviewBody.
     */
    @FormUrlEncoded
    @POST("/jambiteCourse/saveReview")
    @Headers("Accept:application/json")
    void saveCourseReview(@Header("Authorization") String auth,
                          @Field("course_id") long courseId,
                          @Field("reviewBody") String reviewBody,
                          @Field("rating") Integer rating,
                          Callback<MessageRS> callback);

    /**
     * This looks up a campaign by its title query and parses the reply as a CourseCampaignWrapper.
     */
    @GET("/jambiteCourse/campaign")
    @Headers("Accept:application/json")
    void loadCampaign(@Header("Authorization") String authorization, @Query("title") String title, Callback<CourseCampaignWrapper> callback);

    /**
     * tags is one string, and exam_id is a boxed Long that is dropped when null. The result is a
     * plain list of course items.
     */
    @GET("/jambiteCourse/getRecommendedCourses")
    @Headers("Accept:application/json")
    void loadRecommendedCourses(@Header("Authorization") String authorization, @Query("tags") String tags, @Query("exam_id") Long exam_id, Callback<List<JambiteCourseItemRS>> callback);

    /**
     * The course is a primitive long and is always sent. The enable call below takes the same
     * argument.
     */
    @GET("/subscription/disableautorenewcoursesubscription")
    @Headers("Accept:application/json")
    void doDisableAutoRenewalCourseSubscription(@Header("Authorization")String authorization,
                                                @Query("course") long course,
                                                Callback<MessageRS> callback);

    /**
     * This is the counterpart of doDisableAutoRenewalCourseSubscription.
     */
    @GET("/subscription/enableautorenewcoursesubscription")
    @Headers("Accept:application/json")
    void doEnableAutoRenewalCourseSubscription(@Header("Authorization")String authorization,
                                               @Query("course") long course,
                                               Callback<MessageRS> callback);

    /**
     * This call takes no token and no parameters, only the callback, and returns a lesson item
     * like downloadCourseLesson.
     */
    @GET("/jambiteCourse/loadOnBoardingPastQuestionLesson")
    @Headers("Accept:application/json")
    void downloadPastQuestionOnboarding(Callback<JambiteCourseModuleLessonItem> callback);

    /**
     * This marks a lesson as seen by its primitive int id.
     */
    @GET("/jambiteCourse/seenLesson")
    @Headers("Accept:application/json")
    public void seenCourseLesson(@Header("Authorization") String auth, @Query("id") int lessonId, Callback<MessageRS> callback);

    /**
     * This marks a course as complete by its primitive long id.
     */
    @GET("/jambiteCourse/completeCourse")
    @Headers("Accept:application/json")
    public void completeCourse(@Header("Authorization") String auth, @Query("id") long courseId, Callback<MessageRS> callback);

    /**
     * This is the college course list, with the same paging as getCourseList.
     */
    @GET("/jambiteCourse/listCollegeCourses")
    @Headers("Accept:application/json")
    public void getCollegeCourseList(@Header("Authorization") String auth,
                                     @Query("offset") Integer offset,
                                     Callback<JambiteCourseRS> callback);

    /**
     * id and offset are both primitive ints, so both are always sent. The reply reuses
     * ForumTopicRS.
     */
    @GET("/jambiteCourse/loadDiscussions")
    @Headers("Accept:application/json")
    public void getModuleDiscussions(@Header("Authorization") String auth,
                                     @Query("id") int id, @Query("offset") int offset,
                                     Callback<ForumTopicRS> callback);

    /**
     * Each list element becomes its own query pair. For example, payments [a, b] gives
     * payments=a&payments=b, and an empty list adds nothing. rating and offset are primitive, so
     * rating=0 is still sent.
     */
    @GET("/jambiteCourse/search")
    @Headers("Accept:application/json")
    public void searchCourseByForm(@Header("Authorization") String auth,
                                   @Query("payments") List<String> paymentOptions,
                                   @Query("sources") List<String> source,
                                   @Query("rating") int rating,
                                   @Query("offset") int offset,
                                   Callback<JambiteCourseRS>callback);

    /**
     * This shares the search path with searchCourseByForm but sends only a keyword and a primitive
     * offset.
     */
    @GET("/jambiteCourse/search")
    @Headers("Accept:application/json")
    public void searchCourseByKeyword(@Header("Authorization") String auth,
                                   @Query("keyword") String keyword,
                                   @Query("offset") int offset,
                                   Callback<JambiteCourseRS>callback);

    /**
     * The participants go as one userIds string, whose format the caller chooses. A null
     * topicMedia removes the file field.
     */
    @FormUrlEncoded
    @POST("/discussion/startGroupMessage")
    @Headers("Accept:application/json")
    void startGroupMessage(@Header("Authorization") String authorization,
                           @Field("userIds") String userIds,
                          @Field("body") String topicReply,
                          @Field("file") String topicMedia,
                          Callback<SaveTopicReplyRS> callback);

    /**
     * nid addresses an existing thread. A null nid, like a null body or file, is left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("/discussion/sendDirectMessage")
    @Headers("Accept:application/json")
    void sendDirectMessage(@Header("Authorization") String auth,
                           @Field("nid") Integer nodeId,
                           @Field("body") String topicReply,
                           @Field("file") String topicMedia,
                           Callback<SaveTopicReplyRS> callback);

    /**
     * This targets a user by userId instead of a thread nid. Otherwise it matches
     * sendDirectMessage, including the SaveTopicReplyRS reply.
     */
    @FormUrlEncoded
    @POST("/discussion/sendDirectMessageToUser")
    @Headers("Accept:application/json")
    void sendDirectMessageToUser(@Header("Authorization") String auth,
                           @Field("userId") Integer userId,
                           @Field("body") String topicReply,
                           @Field("file") String topicMedia,
                           Callback<SaveTopicReplyRS> callback);

    /**
     * status is a primitive int and is always sent. The school and subject toggles below share
     * this shape.
     */
    @GET("/discussion/toggleGeneralDiscussionNotification")
    @Headers("Accept:application/json")
    public void toggleGeneralDiscussionNotification(@Header("Authorization") String authorization,
                                                    @Query("status") int status,
                                                    Callback<MessageRS> callback);

    /**
     * This is the school forum version of the notification toggle.
     */
    @GET("/discussion/toggleSchoolForumNotification")
    @Headers("Accept:application/json")
    public void toggleSchoolForumNotification(@Header("Authorization") String authorization,
                                              @Query("status") int status,
                                              Callback<MessageRS> callback);

    /**
     * This is the subject forum version of the notification toggle.
     */
    @GET("/discussion/toggleSubjectForumNotification")
    @Headers("Accept:application/json")
    public void toggleSubjectForumNotification(@Header("Authorization") String authorization,
                                               @Query("status") int status,
                                               Callback<MessageRS> callback);

    /**
     * This returns the attachments for an exam id as a list. No Accept header is sent.
     */
    @GET("/exam/loadAttachments")
    public void loadAttachmentsForExam(@Header("Authorization") String authorization,
                                       @Query("id") long id,
                                       Callback<List<ExamdayPqAttachment>> callback);

    /**
     * The department and level ids are both required primitives, and the reply lists the years for
     * that pair.
     */
    @GET("/exam/getYearsForWithExamForDepartmentAndLevel")
    public void getYearsWithPqForDeptAndLevel(@Header("Authorization") String authorization,
                                               @Query("department") long departmentId,
                                               @Query("level") long levelId,
                                               Callback<List<ExamdaySchoolYear>> callback);

    /**
     * The course id is sent under the key cid, not id. The reply type is shared with
     * loadCourseAndMessages.
     */
    @GET("/jambiteCourse/getCourseContent")
    @Headers("Accept:application/json")
    public void loadCourse(@Header("Authorization") String authorization,
                                       @Query("cid") int courseId,
                                       Callback<CourseAndDiscussionRS> callback);

    /**
     * This is the same as loadCourse plus primitive max and offset. Both are always sent, and they
     * page the messages returned with the content.
     */
    @GET("/jambiteCourse/getCourseContentAndMessages")
    @Headers("Accept:application/json")
    public void loadCourseAndMessages(@Header("Authorization") String authorization,
                           @Query("cid") int courseId,
                           @Query("max") int max,
                           @Query("offset") int offset,
                           Callback<CourseAndDiscussionRS> callback);

    /**
     * This is on a /discussion path and uses the key id instead of cid. The boxed paging values
     * are left out when null, and the reply is the same CourseAndDiscussionRS.
     */
    @GET("/discussion/loadCourseDiscussions")
    @Headers({ "Accept:application/json", "Content-Type:application/json" })
    public void loadCourseDiscussion(@Header("Authorization") String authorization,
                                         @Query("id") int cid,
                                         @Query("offset") Integer offset,
                                         @Query("max") Integer max,
                                         Callback<CourseAndDiscussionRS> callback);

    /**
     * This fetches the reviews of one course by its long id, parsed as a JambiteCourseReviewRS.
     */
    @GET("/jambiteCourse/loadCourseReviews")
    @Headers("Accept:application/json")
    public void loadCourseReviews(@Header("Authorization") String authorization,
                                                       @Query("id") long courseId,
                                                       Callback<JambiteCourseReviewRS> callback);

    /**
     * This is a token-only call that returns every course series in one wrapper.
     */
    @GET("/jambiteCourse/getAllCourseSeries")
    @Headers("Accept:application/json")
    public void loadCourseSeries(@Header("Authorization") String authorization, Callback<JambiteCourseSeriesWrapper> callback);

    /**
     * This fetches the listPastQuestions entries for a course id as ExamdayPq items. No Accept
     * header is sent.
     */
    @GET("/jambiteCourse/listPastQuestions")
    public void getPastquestions(@Header("Authorization") String authorization,
                                 @Query("id") long courseId,
                                 Callback<List<ExamdayPq>> callback);

    /**
     * This pages the direct message list, and a null offset is left out.
     */
    @GET("/discussion/loadDirectMessages")
    @Headers("Accept:application/json")
    public void getDirectMessages(@Header("Authorization") String authorization, @Query("offset") Integer offset, Callback<List<DirectMessageRS>> callback);

    /**
     * This looks up a thread by the other user's uid. It is one of four methods here that parse a
     * DirectMessageThreadRS.
     */
    @GET("/discussion/loadDirectMessageForUser")
    @Headers("Accept:application/json")
    public void getDirectMessageThreadForUser(@Header("Authorization") String authorization,
                                              @Query("uid") Integer userId,
                                              @Query("offset") Integer offset,
                                              Callback<DirectMessageThreadRS> callback);

    /**
     * This looks up a thread by its own id, with optional offset paging.
     */
    @GET("/discussion/loadDirectMessage")
    @Headers("Accept:application/json")
    public void getDirectMessageThread(@Header("Authorization") String authorization,
                                       @Query("id") Integer nid,
                                       @Query("offset") Integer offset,
                                       Callback<DirectMessageThreadRS> callback);
    /**
     * This leaves a group chat given by its primitive id.
     */
    @GET("/discussion/leaveGroupChat")
    @Headers("Accept:application/json")
    public void leaveGroupChat(@Header("Authorization") String auth,
                               @Query("id") long id,
                               Callback<MessageRS> callback);

    /**
     * This fetches one message item by id. No Accept header is sent, and the reply is still parsed
     * as a DirectMessageThreadRS.
     */
    @GET("/discussion/loadDirectMessageItem")
    public void getDirectMessageItem(@Header("Authorization") String authorization,
                                       @Query("id") Integer id,
                                       Callback<DirectMessageThreadRS> callback);
    /**
     * This takes a thread id without paging and returns the thread along with user information.
     */
    @GET("/discussion/loadDirectMessageWithUserInfo")
    @Headers("Accept:application/json")
    public void getDirectMessageThreadWithUserInfos(@Header("Authorization") String authorization,
                                                    @Query("id") Integer nid,
                                                    Callback<DirectMessageThreadRS> callback);

    /**
     * This blocks the sender identified by a chat message id, not by a user id.
     */
    @GET("/discussion/blockUserThatSentChatMessage")
    @Headers({"Accept:application/json" })
    public void blockUserThatSentMessage(@Header("Authorization")String authorization,
                          @Query("id")long chatMessageId,
                          Callback<MessageRS> callback);

    /**
     * This is the counterpart of blockUserThatSentMessage.
     */
    @GET("/discussion/unBlockUserThatSentChatMessage")
    @Headers({"Accept:application/json" })
    public void unblockUserThatSentMessage(@Header("Authorization")String authorization,
                          @Query("id")long chatMessageId,
                          Callback<MessageRS> callback);

    /**
     * This pages the flashcard dictionaries by a boxed offset.
     */
    @GET("/flashcard/dict")
    @Headers("Accept:application/json")
    public void getFlashSubject(@Header("Authorization")String authorization,
                                @Query("offset") Integer offset,
                                Callback<List<FlashSubjectItemWrapperRS>> callback);

    /**
     * The second long is sent under the key exam. Both ids are always sent, and offset is left out
     * when null.
     */
    @GET("/flashcard/listByDict")
    @Headers("Accept:application/json")
    public void getFlashSubjectDict(@Header("Authorization")String authorization,
                                    @Query("id") long id,
                                    @Query("exam") long subject,
                                    @Query("offset") Integer offset,
                                    Callback<FlashCardCategoryRS> callback);

    /**
     * This takes the same id and exam keys as getFlashSubjectDict, without paging.
     */
    @GET("/flashcard/loadSavedWords")
    @Headers("Accept:application/json")
    public void getAllSavedFlashSubjectWords(@Header("Authorization")String authorization,
                                           @Query("id") long id,
                                           @Query("exam") long exam,
                                           Callback<SavedFlashCardRS> callback);

    /**
     * batch is a boxed Long, so passing null requests cards without naming a batch.
     */
    @GET("/flashcard/loadCards")
    @Headers("Accept:application/json")
    public void getFlashSubjectWords(@Header("Authorization") String authorization,
                                     @Query("id") long id,
                                     @Query("batch") Long batch,
                                     Callback<FlashCardRS> callback);

    /**
     * This has the same arguments as getFlashSubjectWords but calls the reloadCards path.
     */
    @GET("/flashcard/reloadCards")
    @Headers("Accept:application/json")
    public void reloadFlashSubjectWords(@Header("Authorization") String authorization,
                                        @Query("id") long id,
                                        @Query("batch") Long batch,
                                        Callback<FlashCardRS> callback);

    /**
     * In this call batchId is a primitive and is always sent, under the key batchId rather than
     * batch.
     */
    @GET("/flashcard/loadNextCards")
    @Headers("Accept:application/json")
    public void getNextFlashSubjectWords(@Header("Authorization") String authorization,
                                        @Query("id") long id,
                                        @Query("batchId") long batchId,
                                        Callback<FlashCardRS> callback);

    /**
     * This returns the saved words of one card set as a FlashCardRS.
     */
    @GET("/flashcard/loadSavedWordInCards")
    @Headers("Accept:application/json")
    public void getSavedFlashSubjectWords(@Header("Authorization") String authorization,
                                         @Query("id") long id,
                                         Callback<FlashCardRS> callback);

    /**
     * words, seen and status are each a single string. Their encoding is left to the caller, and
     * null ones are left out.
     */
    @FormUrlEncoded
    @POST("/flashcard/updateSavedWords")
    @Headers("Accept:application/json")
    void uploadSavedWordsScore(@Header("Authorization") String auth,
                        @Field("words") String words,
                        @Field("seen") String seen,
                        @Field("status") String status,
                        Callback<MessageRS> callback);

    /**
     * This is the same as uploadSavedWordsScore plus category, currentBatch and currentIndex. Each
     * of these is boxed, so a null value drops its field.
     */
    @FormUrlEncoded
    @POST("/flashcard/saveScore")
    @Headers("Accept:application/json")
    void uploadCardScore(@Header("Authorization") String auth,
                               @Field("category") Long category,
                               @Field("words") String words,
                               @Field("seen") String seen,
                               @Field("status") String status,
                               @Field("currentBatch") Long currentBatch,
                               @Field("currentIndex") Integer currentIndex,
                               Callback<MessageRS> callback);

    /**
     * This posts to /exam/saveScore like uploadResultSummary but adds a quiz field. A null quiz
     * makes the two requests identical.
     */
    @FormUrlEncoded
    @POST("/exam/saveScore")
    @Headers("Accept:application/json")
    void uploadQuizSummary(@Header("Authorization") String auth,
                          @Field("score") Long score,
                          @Field("exam") Long exam,
                          @Field("quiz") Long quiz,
                          @Field("questions") String questions,
                          @Field("answers") String answers,
                          @Field("totalTimeExamLasted") Long totalTimeExamLasted,
                          Callback<TestSummaryMessageRS> callback);

    /**
     * This sends the score, exam, questions, answers and duration. Any null value is left out of
     * the body.
     */
    @FormUrlEncoded
    @POST("/exam/saveScore")
    @Headers("Accept:application/json")
    void uploadResultSummary(@Header("Authorization") String auth,
                           @Field("score") Long score,
                           @Field("exam") Long exam,
                           @Field("questions") String questions,
                           @Field("answers") String answers,
                           @Field("totalTimeExamLasted") Long totalTimeExamLasted,
                           Callback<TestSummaryMessageRS> callback);

    /**
     * This has the same fields as uploadResultSummary but posts to the course score path. The
     * reply is the same TestSummaryMessageRS.
     */
    @FormUrlEncoded
    @POST("/jambiteCourse/saveScore")
    @Headers("Accept:application/json")
    void uploadCourseQuizResultSummary(@Header("Authorization") String auth,
                                     @Field("score") Long score,
                                     @Field("exam") Long exam,
                                     @Field("questions") String questions,
                                     @Field("answers") String answers,
                                     @Field("totalTimeExamLasted") Long totalTimeExamLasted,
                                     Callback<TestSummaryMessageRS> callback);

}
