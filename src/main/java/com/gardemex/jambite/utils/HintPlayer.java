/*
 * Plays chained onboarding tooltips for the home, past question, discussion and payment screens.
 * Each public play method reads a per-screen flag through the application object and starts a
 * chain when the flag is null or empty, or when a replay is requested. Dismissing each tooltip
 * opens the next and passes on the views the later steps need. Only the last step saves "1" under
 * the screen's key, so leaving a chain early leaves the flag unset and the whole chain plays again
 * next time.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.view.View;

import com.gardemex.jambite.messaging.RestClient;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class HintPlayer {

    /**
     * The activity's application must be a RestClient, or the cast throws ClassCastException. With
     * replay set to true the saved flag is ignored and the chain always starts.
     */
    public static void playHomePageHint(
            final Activity app,
            final View hamburgerView,
            final View refreshView,
            final View hintView,
            boolean replay
    ){
        RestClient rs = (RestClient) app.getApplication();
        String hint = rs.loadSavedPreferences(rs, "home_page_hint");
        // A saved "1" with replay false skips the chain. A null flag, an empty flag or replay true
        // starts it at the menu tooltip.
        if(hint == null || hint.isEmpty() || replay){
            // hint has not been played, so lets play it
            showHintForHamburger(app,hamburgerView,refreshView, hintView );
        }
    }

    /**
     * First of three home tooltips: menu, then refresh, then hint. refreshView and hintView are
     * carried here only so the later steps can target them.
     */
    private static void showHintForHamburger(
            final Activity app,
            final View hamburgerView,
            final View refreshView,
            final View hintView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("App Menu")
                .setContentText("Click here to open menu")
                .setTargetView(hamburgerView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    // Runs on dismissal, so the refresh tooltip appears only after this one
                    // closes.
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForRefresh(app,refreshView,hintView);
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Second home step. It keeps hintView and passes it to the final tooltip.
     */
    private static void showHintForRefresh(final Activity app,
                                         final View refreshView,
                                           final View hintView){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Refresh Menu")
                .setContentText("Click here to refresh the page")
                .setTargetView(refreshView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForHint(app, hintView);
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Final home step. Only this step's dismissal writes the home flag.
     */
    private static void showHintForHint(final Activity app, final View hintView){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Hint Menu")
                .setContentText("Click here to replay hints")
                .setTargetView(hintView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                       // here we should wrap up
                        RestClient rs = (RestClient) app.getApplication();
                        // Stores "1", which a later playHomePageHint call without replay reads as
                        // non-empty, so the chain is skipped.
                        rs.savePreferences(rs, "home_page_hint", "1");
                    }
                })
                .build();

        mGuideView.show();
    }



    /**
     * Same pattern for the past question screen, with five tooltips in this order: test type,
     * year, subject, questions with explanations, search.
     */
    public static void playPastQuestionPageHint(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView,
            boolean replay
    ){
        RestClient rs = (RestClient) app.getApplication();
        String hint = rs.loadSavedPreferences(rs, "past_question_page_hint");
        if(hint == null || hint.isEmpty() || replay){
            // hint has not been played, so lets play it
            showHintForSelectTestType(app,testTypeView, testYearView, testSubjectView, questionWithExplanationView,searchView );
        }
    }

    /**
     * Every step of this chain receives all five views and forwards all of them, though each step
     * targets only one. The argument order must stay the same in every call, or a later tooltip
     * points at the wrong view.
     */
    private static void showHintForSelectTestType(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView)
    {
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Select Exam Type")
                .setContentText("Click this to view list of different exam type options")
                .setTargetView(testTypeView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForSelectYear(app,testTypeView, testYearView, testSubjectView, questionWithExplanationView, searchView);
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Second past question step, targeting testYearView and then moving on to the subject step.
     */
    private static void showHintForSelectYear(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Year Options")
                .setContentText("Click this to View all availabale years for a selected exam type")
                .setTargetView(testYearView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForSelectSubject(app,testTypeView, testYearView, testSubjectView, questionWithExplanationView, searchView);
                    }
                })
                .build();

        mGuideView.show();
    }


    /**
     * Third step, targeting testSubjectView.
     */
    private static void showHintForSelectSubject(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Subject Options")
                .setContentText("Click this to view all avaliable subject for a select year")
                .setTargetView(testSubjectView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForQuestionWithExplanation(app,testTypeView, testYearView, testSubjectView, questionWithExplanationView, searchView);
                    }
                })
                .build();

        mGuideView.show();
    }


    /**
     * Fourth step, targeting questionWithExplanationView before the closing search tooltip.
     */
    private static void showHintForQuestionWithExplanation(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("View Explanations")
                .setContentText("Click this option if you wish to see only the exams that has explanations")
                .setTargetView(questionWithExplanationView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForSearch(app,testTypeView, testYearView, testSubjectView, questionWithExplanationView, searchView);
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Last past question step. Its dismissal, and no earlier one, writes the flag.
     */
    private static void showHintForSearch(
            final Activity app,
            final View testTypeView,
            final View testYearView,
            final View testSubjectView,
            final View questionWithExplanationView,
            final View searchView
        ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Search App")
                .setContentText("Click on this to search for other learning contents on the app")
                .setTargetView(searchView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        RestClient rs = (RestClient) app.getApplication();
                        // Stores "1" under the same key that playPastQuestionPageHint reads.
                        rs.savePreferences(rs, "past_question_page_hint", "1");
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Discussion chain: profile picture, like, camera, submit. Unlike the past question chain,
     * each step forwards only the views still to come.
     */
    public static void playDiscussionPageHint(
            final Activity app,
            final View profilepixView,
            final View likeView,
            final View cameraView,
            final View submitView,
            boolean replay
    ){
        RestClient rs = (RestClient) app.getApplication();
        String discussion_hint = rs.loadSavedPreferences(rs,"discussion_page_hint");
        // Entry is at the profile picture step, not at the notification toggle step.
        if (discussion_hint == null || discussion_hint.isEmpty() || replay){
            showHintForProfilePix(app, profilepixView, likeView,cameraView,submitView);
        }

    }


    /**
     * Highlights the notification toggle, then on dismissal continues into the profile picture
     * step and the rest of the discussion chain.
     */
    private static void showHintForNotificationToggle(
            final Activity app,
            final View notificationToggleView,
            final View profilepixView,
            final View likeView,
            final View cameraView,
            final View submitView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Notification Toggle")
                .setContentText("Click here to turn on/off notification for this post")
                .setTargetView(notificationToggleView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForProfilePix(app, profilepixView,likeView,cameraView,submitView);
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Forwards everything except profilepixView, since no later step needs it.
     */
    private static void showHintForProfilePix(
            final Activity app,
            final View profilepixView,
            final View likeView,
            final View cameraView,
            final View submitView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Profile Picture")
                .setContentText("Click here to see profile picture")
                .setTargetView(profilepixView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForLikeButton(app,likeView,cameraView,submitView);
                    }
                })
                .build();

        mGuideView.show();
    }


    /**
     * Like step. On dismissal it goes to the camera tooltip, passing on cameraView and submitView.
     */
    private static void showHintForLikeButton(
            final Activity app,
            final View likeView,
            final View cameraView,
            final View submitView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Like")
                .setContentText("Click here to like post")
                .setTargetView(likeView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForCameraIcon(app,cameraView,submitView);
                    }
                })
                .build();

        mGuideView.show();
    }


    /**
     * Camera step. On dismissal it goes to the submit tooltip, passing on only submitView.
     */
    private static void showHintForCameraIcon(
            final Activity app,
            final View cameraView,
            final View submitView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Attach Image")
                .setContentText("Click here to take a picture or attach image")
                .setTargetView(cameraView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // otherwise we will show the other one
                        showHintForSubmitButton(app,submitView);
                    }
                })
                .build();

        mGuideView.show();
    }


    /**
     * Last discussion step. Its dismissal saves "1" under the key playDiscussionPageHint reads.
     */
    private static void showHintForSubmitButton(
            final Activity app,
            final View submitView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Submit")
                .setContentText("Click here to submit your comment")
                .setTargetView(submitView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        RestClient rs = (RestClient) app.getApplication();
                        rs.savePreferences(rs, "discussion_page_hint", "1");
                    }
                })
                .build();

        mGuideView.show();
    }

    /**
     * Unlike the other play methods there is no replay parameter, so once the flag is saved this
     * method never shows the payment tooltip again.
     */
    public static void playPaymentPageHint(
            final Activity app,
            final View networksView
    ){
        RestClient rs = (RestClient) app.getApplication();
        String hint = rs.loadSavedPreferences(rs, "payment_page_hint");
        if(hint == null || hint.isEmpty()){
            // hint has not been played, so lets play it
            showHintForSelectPaymentType(app,networksView);
        }
    }

    /**
     * Single-step chain targeting networksView. Its dismissal saves "1" under payment_page_hint.
     */
    private static void showHintForSelectPaymentType(
            final Activity app,
            final View networksView
    ){
        GuideView mGuideView = new GuideView.Builder(app)
                .setTitle("Submit")
                .setContentText("Click here to submit your comment")
                .setTargetView(networksView)
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        RestClient rs = (RestClient) app.getApplication();
                        rs.savePreferences(rs, "payment_page_hint", "1");
                    }
                })
                .build();

        mGuideView.show();
    }
}
