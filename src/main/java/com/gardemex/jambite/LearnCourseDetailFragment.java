/*
 * Shows the detail page for one course, built from the fragment's argument Bundle, and sends the
 * user on to enrolment, preview, the course modules, the full review list or a tutor profile.
 * onCreate reads the flags and the parsed pricing plans once from the arguments. onCreateView uses
 * them to set the text, the cost line and which cards and buttons are visible. onResume clears and
 * reloads the reviews from the server and sets the buttons again from the "subStatus" argument.
 * Enrolment, coming-soon registration and auto-renewal calls go through the application's
 * RestClient with Basic credentials, and a successful call writes the new state back into the same
 * Bundle, which is also handed as arguments to every fragment opened from here.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.gist.CourseReviewListFragment;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCoursePlanItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewItemRS;
import com.gardemex.jambite.messaging.JambiteCourseReviewRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles clicks on the enroll and preview buttons through onClick. It also acts as the activity's
 * back-press handler: it registers itself in onResume and unregisters in onDestroyView, so the
 * activity only calls it while its views exist.
 */
public class LearnCourseDetailFragment extends Fragment implements View.OnClickListener,
        IndexActivity.BackClickedCallbacks {

    private ListView topicListView;

    private static final String TAG = "TopicListFragment";

    private Spinner spinner;

    private TableRow table;
    private TextView noItem;

    private ImageView error;
    LinearLayout loadingReviews;

    CardView reviewHolder,subscriptionHolder;
    LinearLayout viewAllText;
    private TextView courseCost,courseAim,subjectForum,courseModule,courseQuiz,courseTutor,courseRequirement,courseDescription,courseTitle,enrolled ;
    TextView emptyMessage;
    LinearLayout reviews;
    ProgressBar loadingSearch;
    RatingBar reviewRatingBar;

    TextView ratingTotal,averageRating;
    private Bundle bundle;

    private ImageView tutorImage;
    private ImageView courseImage;
    LinearLayout courseImageHolder;
    private Button enrollButton,previewButton;
    private CardView relatedHolder;
    private LinearLayout relatedListHolder;

    ImageLoader imageLoader;

    JambiteCourseItemRS course;
    /**
     * Holds the pricing mode read from saved preferences; only the exact value "Timebased",
     * together with a non-empty plan list, switches the cost display to plan labels.
     */
    String coursePricingConfig;
    /**
     * Holds the plans parsed from the "plans" JSON argument; onCreate replaces a null result with
     * an empty list, so later code can loop over it without a null check.
     */
    ArrayList<JambiteCoursePlanItemRS> plans;

    /** The progress dialog. */
    ProgressDialog progressDialog;


    /** The rs object */
    RestClient rs;

    LinearLayout button_view;

    ScrollView scrollView1;

    int replyOffset = 0;
    boolean stillMoreReplies = false;
    private List<JambiteCourseModuleItemRS> forumItemList = new ArrayList<>();
    Boolean isTopicStillLoading = Boolean.FALSE;
    Boolean isCategoryStillLoading = Boolean.FALSE;
    public int index = -1;

    /** boolean to hold not available */
    boolean notAvailable = false;

    /**
     * Starts from the argument of the same name and becomes true after a successful coming-soon
     * registration; onResume reads it to hide the enroll button and show the enrolled label.
     */
    boolean registeredForNotAvailableCourse = false;

    /**
     * The preview button appears only when this is true, the course is not free and the
     * subscription status is not "Active".
     */
    private boolean canPreview = false;

    private boolean isFree = false;

    /**
     * Copy of the "subStatus" argument, compared case-insensitively with "Active" in several
     * places, so the argument must be present; enrollForCourse sets it to "Active" after success.
     */
    private String status;
    private boolean hasExam;
    private int forumId;
    private int top = 0;

    ArrayList<JambiteCourseReviewItemRS> courseReviewList;
    private long rowId;
    private Menu optionsMenu;


    public LearnCourseDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object is cast to RestClient, so the app's application class must be
        // RestClient; it supplies apiService, saved preferences, profile opening and error display
        // for the rest of this class.
        rs = (RestClient) getActivity().getApplication();
        this.bundle = getArguments();
        // A TypeToken keeps the generic element type so Gson builds JambiteCoursePlanItemRS
        // objects. When the "plans" argument is absent, getString yields null and Gson returns
        // null, which the next check turns into an empty list.
        this.plans = (ArrayList<JambiteCoursePlanItemRS>) gson.fromJson(bundle.getString("plans"),new TypeToken<ArrayList<JambiteCoursePlanItemRS>>(){}.getType());
        if(this.plans == null){
            this.plans = new ArrayList<JambiteCoursePlanItemRS>();
        }
        // equals is called on this value on the next line, so the stored preference has to come
        // back as a non-null string.
        this.coursePricingConfig = rs.loadSavedPreferences(rs, getString(R.string.COURSE_PRICING_CONFIG_KEY));
        // For example, "Timebased" with two plans gives true and the cost card lists plan labels.
        // "Timebased" with no plans, or any other mode, gives false and falls back to the one-time
        // amount or the enrolled text.
        this.useplan = this.coursePricingConfig.equals("Timebased") && this.plans.size() > 0;
        // Bundle.getBoolean returns false for a missing key, so every flag read here defaults to
        // false when the caller leaves it out.
        disableAutoRenewSubscription = bundle.getBoolean("disableAutoRenewSubscription");
        canPreview = bundle.getBoolean("isCanPreview");
        notAvailable = bundle.getBoolean("notAvailable");
        hasExam = bundle.getBoolean("courseHasExam");
        registeredForNotAvailableCourse = bundle.getBoolean("registeredForNotAvailableCourse");
        // The instance is retained across configuration changes, so onCreate is not rerun. The
        // flags and plans set up here carry over, and onCreateView rebuilds the views and the
        // progress dialog from them.
        setRetainInstance(true);
        imageLoader = new ImageLoader(getActivity()
                .getApplicationContext());
        courseReviewList = new ArrayList<JambiteCourseReviewItemRS>();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Builds an analytics event name by turning spaces and colons into underscores and
        // lowercasing. For example, "Visited: Course Page" becomes "visited__course_page", because
        // the colon and the following space each become an underscore.
        String event_name = getString(R.string.visited_course_detail_page).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
        Bundle b = new Bundle();
        // Each visit is logged with a "value" parameter of 1, the same shape used for the preview
        // and enrolment events below.
        b.putInt("value", 1);
        mFirebaseAnalytics.logEvent(event_name, b);
   
    }

    @Override
    public void onDestroyView() {
        // Clearing the callback here means a back press arriving between view teardown and the
        // next onResume is not routed into a fragment whose views are gone.
        super.onDestroyView();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
    }

    @Override
    public void onBackPressedCallback() {
        // Only the presence of the key matters; its value is never read. Without it, back leads to
        // the course list, which gets the same Bundle as its arguments.
        if (this.bundle.containsKey("go_back_on_back_press")) {
            ((FragmentContainerActivity) getActivity()).goBack();
        } else {
            LearnCourseListFragment frag = new LearnCourseListFragment();
            frag.setArguments(this.bundle);
            ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
        }

    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // Enables the options menu so that onCreateOptionsMenu runs and hides the review-menu
        // items this screen does not use.
        this.setHasOptionsMenu(true);
        System.out.println("on create view  fragment");

        View rootView = inflater.inflate(R.layout.learn_course_detail,
                container, false);

        // The dialog is built again on each view creation because it is tied to the current
        // activity. enrollForCourse and registerForComingSoonCourse both show it and cancel it in
        // their callbacks.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        courseTitle=(TextView) rootView.findViewById(R.id.courseTitle);
        // The title is uppercased before it is converted to HTML, so "courseTitle" must be present
        // in the arguments.
        courseTitle.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(this.bundle.getString("courseTitle").toUpperCase())));

        courseDescription=(TextView) rootView.findViewById(R.id.description);
        enrolled=(TextView) rootView.findViewById(R.id.enrolled);
        courseDescription=(TextView) rootView.findViewById(R.id.description);


        reviewRatingBar=(RatingBar)rootView.findViewById(R.id.reviewRatingBar);
        // The rating arrives as a string. A missing value makes parseFloat throw a
        // NullPointerException and a non-numeric one throws NumberFormatException, so callers must
        // pass a number such as "4.5".
        float rating=Float.parseFloat(this.bundle.getString("rating"));
        reviewRatingBar.setRating(rating);

        reviews = (LinearLayout)rootView.findViewById(R.id.courseReviewList);
        emptyMessage = (TextView)rootView.findViewById(R.id.emptyMessage);
        loadingSearch = (ProgressBar) rootView.findViewById(R.id.loadingSearch);
        reviewHolder = (CardView)rootView.findViewById(R.id.reviewHolder);
        loadingReviews=(LinearLayout)rootView.findViewById(R.id.loadingReviews);
        viewAllText=(LinearLayout)rootView.findViewById(R.id.allReviewText);
        error = (ImageView) rootView.findViewById(R.id.error);

        viewAllReviews=(RelativeLayout)rootView.findViewById(R.id.viewAllReviews);
        // The review list receives the shared Bundle, including the "rateTotal" that addview
        // overwrites with the number of loaded reviews.
        viewAllReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CourseReviewListFragment frag = new CourseReviewListFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });


        averageRating=(TextView) rootView.findViewById(R.id.ratingNumber);
        averageRating.setText(this.bundle.getString("rating"));

        // Shows the caller-supplied total until the reviews load; addview then replaces it with
        // the size of the server's list.
        int totalRating=this.bundle.getInt("rateTotal");
        ratingTotal=(TextView) rootView.findViewById(R.id.totalRating);
        ratingTotal.setText(""+totalRating);

        this.subscriptionPlanLabel = (TextView)rootView.findViewById(R.id.subscriptionPlanLabel);
        this.autoRenewalSwitch = (android.support.v7.widget.SwitchCompat) rootView.findViewById(R.id.autoRenewalSwitch);
        this.autoRenewalHint = (TextView)rootView.findViewById(R.id.autoRenewalHint);
        courseDescription.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(this.bundle.getString("courseDescription"))));

        button_view=(LinearLayout)rootView.findViewById(R.id.button_view);

        scrollView1 = (ScrollView) rootView.findViewById(R.id.scrollView1);

        courseTutor=(TextView) rootView.findViewById(R.id.tutorName);
        courseTutor.setText(this.bundle.getString("courseTutor"));
        tutorImage=(ImageView)rootView.findViewById(R.id.tutorImage);
        String profilePic=this.bundle.getString("courseTutorPicture");
        if (profilePic!=null) {
            // The tutor photo URL is the base URL, then the profile-photo path resource, then the
            // picture name. With no picture argument, the image view keeps its layout default.
            String picturePath = getString(R.string.base_url)+getString(R.string.loginuser_loadprofile_photo)+profilePic;
            imageLoader.DisplayImage(picturePath, tutorImage);
        }
        tutorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tutor uid is stored in the Bundle as an int and widened to Long for
                // openProfile.
                rs.openProfile(bundle.getString("courseTutor"), Long.valueOf(bundle.getInt("tutorUid")), getActivity(), bundle.getString("courseTutorPicture"), imageLoader);
                    }
        });

        courseCost=(TextView) rootView.findViewById(R.id.cost);
        isFree = this.bundle.getBoolean("isFree");
        this.status = this.bundle.getString("subStatus");
        // The time left is in milliseconds. For example, 86,400,000 ms becomes 86,400 seconds
        // added to now, and getRelativeTimeSpanString turns that one-day-ahead instant into a
        // relative phrase for the cost line.
        this.subscriptionTimeLeft = this.bundle.getLong("subscriptionTimeLeft");
        // The expiry text is computed only under the same condition that later shows it, an active
        // subscription with plan pricing, so expiryDate is never printed while still null.
        if(this.status.equalsIgnoreCase("Active") && this.useplan){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, (int) (this.subscriptionTimeLeft/1000));
            this.expiryDate = DateUtils.getRelativeTimeSpanString(cal.getTime().getTime()).toString();
        }
        if(this.status.equalsIgnoreCase("Active")){
            this.subscriptionPlanLabel.setText(getString(R.string.courseSubscriptionStatus));
            if(this.useplan){
                autoRenewalHint.setVisibility(View.VISIBLE);
                autoRenewalSwitch.setVisibility(View.VISIBLE);
                // The switch shows auto-renewal as on, the inverse of the disable flag. It is set
                // before the listener is attached, so this first setChecked does not trigger a
                // server call.
                autoRenewalSwitch.setChecked(!this.disableAutoRenewSubscription);
                autoRenewalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Turning the switch on gives b = true, so the disable flag becomes false
                        // and toggleAutoRenewalSubscription(0) enables renewal; turning it off
                        // sends 1 and disables it.
                        disableAutoRenewSubscription = !b;
                        toggleAutoRenewalSubscription(disableAutoRenewSubscription ? 1 : 0);
                    }
                });
                courseCost.setVisibility(View.VISIBLE);
                courseCost.setText("Your access to this course would expire " + this.expiryDate);
            }
            else{
                courseCost.setText("You have enrolled for this course ");
                autoRenewalHint.setVisibility(View.GONE);
                autoRenewalSwitch.setVisibility(View.GONE);
            }
        }
        else{
            autoRenewalHint.setVisibility(View.GONE);
            autoRenewalSwitch.setVisibility(View.GONE);
            this.subscriptionPlanLabel.setText(getString(R.string.courseSubscriptionPlan));
            if(isFree){
                courseCost.setText("This is a free course");
            }
            else{
                // Plan labels are joined with no separator inside one html wrapper, so any spacing
                // or line breaks have to come from the labels' own markup.
                if(this.useplan){
                    StringBuilder cost = new StringBuilder();
                    cost.append("<html>");
                    for(JambiteCoursePlanItemRS plan: this.plans){
                        cost.append(plan.getLabel());
                    }
                    cost.append("</html>");
                    courseCost.setText(Html.fromHtml(cost.toString()));
                }
                else {
                    // Html.fromHtml converts the entity prefix to its character. String
                    // concatenation then flattens the result to plain text, followed by the
                    // integer "amount" argument.
                    courseCost.setText("One time Payment : " + Html.fromHtml("&#8358;" + Integer.toString(this.bundle.getInt("amount"))));
                }
            }
        }
        courseAim=(TextView) rootView.findViewById(R.id.aim);
        courseAim.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(this.bundle.getString("courseLearn"))));

        courseRequirement=(TextView) rootView.findViewById(R.id.requirement);
        courseRequirement.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(this.bundle.getString("courseRequirement"))));


        this.relatedHolder = (CardView)rootView.findViewById(R.id.relatedHolder);
        this.relatedListHolder = (LinearLayout)rootView.findViewById(R.id.relatedListHolder);
        
        enrollButton =(Button) rootView.findViewById(R.id.enroll);
        enrollButton.setOnClickListener(this);

        previewButton =(Button) rootView.findViewById(R.id.preview);
        previewButton.setOnClickListener(this);

        // These track whether either button ends up visible; the check after the branches uses
        // them to decide whether the bottom button bar and its reserved margin are needed.
        boolean enrollVisible = true;
        boolean previewVisible = false;

        // A course that is not yet available shows the coming-soon banner and hides the content,
        // review, subscription and cost cards. The enroll button stays visible only for users who
        // are not yet registered, and onResume gives it the pre-register label.
        if (notAvailable){
            if (registeredForNotAvailableCourse){
                this.enrolled.setVisibility(View.VISIBLE);
                enrollButton.setText(R.string.pre_register);
                enrollButton.setVisibility(View.GONE);
            }else{
                this.enrolled.setVisibility(View.GONE);
                enrollButton.setVisibility(View.VISIBLE);
            }
        	LinearLayout comingSoon=(LinearLayout)rootView.findViewById(R.id.comingSoon);
            comingSoon.setVisibility(View.VISIBLE);

            CardView aimCard=(CardView)rootView.findViewById(R.id.aimCard);
            aimCard.setVisibility(View.GONE);

            CardView instructorCard=(CardView)rootView.findViewById(R.id.instructorCard);
            instructorCard.setVisibility(View.GONE);

            CardView requirementCard=(CardView)rootView.findViewById(R.id.requirementCard);
            requirementCard.setVisibility(View.GONE);

            CardView related_holder=(CardView)rootView.findViewById(R.id.relatedHolder);
            related_holder.setVisibility(View.GONE);

            // These locals shadow the fields of the same name but look up the same view ids, so
            // the fields point at the same views.
            CardView reviewHolder=(CardView)rootView.findViewById(R.id.reviewHolder);
            reviewHolder.setVisibility(View.GONE);

            CardView subscriptionHolder=(CardView)rootView.findViewById(R.id.subscriptionHolder);
            subscriptionHolder.setVisibility(View.GONE);

            LinearLayout loadingReviews=(LinearLayout)rootView.findViewById(R.id.loadingReviews);
            loadingReviews.setVisibility(View.GONE);

            RelativeLayout costCard=(RelativeLayout)rootView.findViewById(R.id.costCard);
            costCard.setVisibility(View.GONE);
        }else{

            CardView subscriptionHolder=(CardView)rootView.findViewById(R.id.subscriptionHolder);
            subscriptionHolder.setVisibility(View.VISIBLE);

            CardView aimCard=(CardView)rootView.findViewById(R.id.aimCard);
            aimCard.setVisibility(View.VISIBLE);

            CardView instructorCard=(CardView)rootView.findViewById(R.id.instructorCard);
            instructorCard.setVisibility(View.VISIBLE);

            CardView requirementCard=(CardView)rootView.findViewById(R.id.requirementCard);
            requirementCard.setVisibility(View.VISIBLE);

            // One row is inflated per related course title and added to the holder. The card is
            // hidden when the list is missing or empty. Each call of onCreateView starts from a
            // fresh layout, so rows are not added twice.
            if (bundle.getStringArrayList("relatedCourseTitles")!=null && bundle.getStringArrayList("relatedCourseTitles").size()>0){
                ArrayList<String> relatedCourses = bundle.getStringArrayList("relatedCourseTitles");
                for (String relatedCourse: relatedCourses){
                	// Inflating with a null parent ignores the row's root layout params, which is
                	// why addView passes wrap-content params explicitly.
                	View view = inflater.inflate(R.layout.learning_course_related_courses_row, null);
                	Button nameView = (Button)view.findViewById(R.id.courseName);
                    nameView.setText(relatedCourse);
                    relatedListHolder.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    
                }
                relatedHolder.setVisibility(View.VISIBLE);
            }else{
                relatedHolder.setVisibility(View.GONE);
            }

            CardView reviewHolder=(CardView)rootView.findViewById(R.id.reviewHolder);
            reviewHolder.setVisibility(View.VISIBLE);

            LinearLayout loadingReviews=(LinearLayout)rootView.findViewById(R.id.loadingReviews);
            loadingReviews.setVisibility(View.VISIBLE);


            RelativeLayout costCard=(RelativeLayout)rootView.findViewById(R.id.costCard);
            costCard.setVisibility(View.VISIBLE);
            // An active subscriber gets "go to course" in place of enroll and never sees preview;
            // onClick checks the same status to choose the target.
            if (status.equalsIgnoreCase("Active")){
                enrollButton.setText(R.string.goto_course);
                previewButton.setVisibility(View.GONE);
            } else {

                if(canPreview && !isFree) {
                    previewButton.setVisibility(View.VISIBLE);
                    previewVisible = true;
                }
                else {
                    previewButton.setVisibility(View.GONE);
                    previewVisible = false;
                }
                
                enrollButton.setText(R.string.enroll);
                // Only the exact string "yes" hides the enroll button. Any other value or a
                // missing key keeps it, and previewVisible alone then decides whether the bar
                // stays.
                if(this.bundle.getString("disablePayment") != null && this.bundle.getString("disablePayment").equals("yes")) {
                	enrollButton.setVisibility(View.GONE);
                    enrollVisible = false;
                }
            }
        }      

        // setMargins takes pixels. A bottom margin of 85 leaves room for the button bar so it does
        // not cover the end of the scrolled content; the margin is zero when both buttons are
        // hidden. The params are edited in place before the view is attached, so they apply at
        // first layout.
        if(!enrollVisible && !previewVisible) {
            button_view.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView1.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
        else {
            button_view.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView1.getLayoutParams();
            params.setMargins(0, 0, 0, 85);
        }

        return rootView;

    }

    @SuppressWarnings("unused")
    public void toggleAutoRenewalSubscription(int status) {
        if(status == 1) {
            rs.apiService.doDisableAutoRenewalCourseSubscription("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                    this.bundle.getLong("courseId"), new Callback<MessageRS>() {

                @Override
                public void failure(RetrofitError arg0) {
                    return;
                }

                @Override
                public void success(MessageRS arg0, Response arg1) {
                    return;
                }

            });
        }
        else{
            rs.apiService.doEnableAutoRenewalCourseSubscription("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                    this.bundle.getLong("courseId"), new Callback<MessageRS>() {

                @Override
                public void failure(RetrofitError arg0) {
                    return;
                }

                @Override
                public void success(MessageRS arg0, Response arg1) {
                    return;
                }

            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is emptied first because each resume loads the reviews again; without this,
        // returning to the screen would add the rows a second time. The card stays hidden until a
        // successful load with at least one review shows it.
        reviews.removeAllViews();
        reviewHolder.setVisibility(View.GONE);
        // Courses that are not yet available have no reviews to show, so nothing is fetched and
        // the review card stays hidden.
        if (!notAvailable)
            loadCourseReviews();

        // Reading the status again from the Bundle picks up "Active" written by a successful
        // enrolment, including one done in a fragment that shared this Bundle, so the button reads
        // "go to course" on return.
        this.status = this.bundle.getString("subStatus");
        if (enrollButton!=null){
            if (notAvailable){
                // A registered user sees the enrolled label and no button; otherwise the button is
                // relabelled for pre-registration, the case onCreateView left unlabelled.
                if (registeredForNotAvailableCourse){
                    this.enrolled.setVisibility(View.VISIBLE);
                    enrollButton.setVisibility(View.GONE);
                }else{
                    this.enrolled.setVisibility(View.GONE);
                    enrollButton.setText(R.string.pre_register);
                    enrollButton.setVisibility(View.VISIBLE);
                }
            }else{
                if (status.equalsIgnoreCase("Active")){
                    enrollButton.setText(R.string.goto_course);
                    previewButton.setVisibility(View.GONE);

                } else {
                    if(canPreview && !isFree) {
                        previewButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        previewButton.setVisibility(View.GONE);
                    }
                    
                    enrollButton.setText(R.string.enroll);
                    
                    if(this.bundle.getString("disablePayment") != null && this.bundle.getString("disablePayment").equals("yes")) {
                    	enrollButton.setVisibility(View.GONE);
                    }
                }
            }        	
        }
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
    }


    @Override
    public void onSaveInstanceState(Bundle saved_instance) {
        super.onSaveInstanceState(saved_instance);
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    RelativeLayout viewAllReviews;

    /**
     * Milliseconds of subscription left, from the "subscriptionTimeLeft" argument; onCreateView
     * converts it to seconds for the expiry phrase.
     */
    long subscriptionTimeLeft;
    TextView autoRenewalHint;
    SwitchCompat autoRenewalSwitch;
    TextView subscriptionPlanLabel;
  /**
   * Initialised with the field declarations, before onCreate, so it is ready for the plan parsing
   * there.
   */
  Gson gson = new Gson();
    boolean useplan = false;
    /**
     * Set only for active plan-based subscriptions; otherwise it stays null and is not displayed.
     */
    String expiryDate = null;
    Date dt = null;
    /**
     * Starts from the argument of the same name and is flipped by the auto-renewal switch listener
     * before each server call.
     */
    boolean disableAutoRenewSubscription = false;

    @Override
    public void onClick(View v) {
        // The checks run in order, and the first match wins: not available leads to registration,
        // active leads to the course, free leads to direct enrolment, and anything else opens the
        // paid enrolment screen. For example, a free course the user is already active on goes
        // straight to the course.
        if (v.getId()==R.id.enroll){
            if (notAvailable){
                    registerForComingSoonCourse();
            }else if (this.status.equalsIgnoreCase("Active")){
                goToCourse();
            } else if(isFree) {
                enrollForCourse();
            } else {
                EnrollCourseDetailFragment frag = new EnrollCourseDetailFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
            }
        } else {

            // Only the enroll and preview buttons use this listener, so every other click here is
            // a preview. It logs an event and opens the module list with the same Bundle.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            String event_name = getString(R.string.previewed_a_course).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
            Bundle b = new Bundle();
            b.putInt("value", 1);
            mFirebaseAnalytics.logEvent(event_name, b);

            LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
            frag.setArguments(bundle);
            ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
        }

    }

    private void goToCourse() {
        // Opens the module list with the shared Bundle; used by the enroll button for active users
        // and after a successful free enrolment.
        LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
        frag.setArguments(bundle);
        ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu, then inflates the shared review menu and hides its search, add-review,
        // add-topic and refresh items, none of which apply to this page.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.review_menu, menu);
        if (menu !=null){
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_add_review).setVisible(false);
            menu.findItem(R.id.action_add_topic).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);

        }
    }

    public void onBackPressed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enrols in a free course in one call using the int "course" argument. Both callbacks cancel
     * the progress dialog before checking whether the UI is still active, so the dialog is not
     * left on screen when the fragment has gone.
     */
    public void enrollForCourse() {
        progressDialog.show();
        rs.apiService.enrollForCourseOneTime("Basic "
                + Utils.loadCredentials(getActivity().getApplicationContext()),
                this.bundle.getInt("course"), new Callback<MessageRS>() {

                    @Override
                    public void failure(RetrofitError arg0) {
                        progressDialog.cancel();
                        // Returns before any dialog is shown when Utils.isFragmentUIActive reports
                        // false, since getActivity would then be needed for a dialog that cannot
                        // appear.
                        if(!Utils.isFragmentUIActive(LearnCourseDetailFragment.this)) {
                            return;
                        }
                        rs.displayError(getActivity(), arg0);
                    }
                    @Override
                    public void success(MessageRS result, Response arg1) {
                        progressDialog.cancel();
                        if(!Utils.isFragmentUIActive(LearnCourseDetailFragment.this)) {
                            return;
                        }
                        if (result != null) {

                            // Status 1 means enrolled, 0 means refused with a two-button dialog
                            // whose buttons both only dismiss it, and any other status shows the
                            // server's error. A null result shows nothing.
                            if (result.getStatus() == 1) {


                                String event_name = getString(R.string.courseEnrollment).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
                                Bundle b = new Bundle();
                                // The analytics event for enrolment carries the course title next
                                // to the usual value of 1.
                                b.putString("course", bundle.getString("courseTitle").toString());
                                b.putInt("value", 1);
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                mFirebaseAnalytics.logEvent(event_name, b);



                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Enrollment Successful");
                                builder.setCancelable(false);
                                builder.setMessage("You have successfully enrolled for  this course");
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                enrollButton.setText(R.string.goto_course);
                                                status = "Active";
                                                // Writing "Active" into the shared Bundle is what
                                                // onResume and later fragments read, so the enrolled
                                                // state survives leaving and coming back without a
                                                // reload.
                                                bundle.putString("subStatus", "Active");
                                                dialog.cancel();
                                                goToCourse();
                                            }
                                        }
                                );
                                builder.show();
                            } else if (result.getStatus() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Enrollment Not Successful");
                                builder.setMessage("Sorry you cannot enroll for this course. Pls contact admin");
                                builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            } else {
                                rs.displayError(getActivity(), result.getError());
                            }
                        }
                    }
                });
    }

    public void registerForComingSoonCourse() {
        progressDialog.show();
        // Registers interest in a course that is not yet available; the int "course" argument is
        // widened to long for this call.
        rs.apiService.registerForComingSoonCourse("Basic "
                        + Utils.loadCredentials(getActivity().getApplicationContext()),
                (long)this.bundle.getInt("course"), new Callback<MessageRS>() {

                    @Override
                    public void failure(RetrofitError arg0) {
                        progressDialog.cancel();
                        if(!Utils.isFragmentUIActive(LearnCourseDetailFragment.this)) {
                            return;
                        }
                        rs.displayError(getActivity(),arg0);
                    }

                    @Override
                    public void success(MessageRS result, Response arg1) {
                        progressDialog.cancel();
                        // The flag and the Bundle are updated before the UI check, so the
                        // registration is remembered for onResume even when the confirmation
                        // dialog cannot be shown. A null result or a non-1 status without a result
                        // shows nothing.
                        if (result != null && result.getStatus() == 1) {
                                enrolled.setVisibility(View.VISIBLE);
                                enrollButton.setVisibility(View.GONE);
                                registeredForNotAvailableCourse = true;
                                bundle.putBoolean("registeredForNotAvailableCourse", true);
                                if(!Utils.isFragmentUIActive(LearnCourseDetailFragment.this)) {
                                    return;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Enrollment Successful");
                                builder.setCancelable(false);
                                builder.setMessage("This course is not available at the moment. We would notify you when this course becomes available");
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                                builder.show();
                            } else if (result != null) {
                            rs.displayError(getActivity(),result.getError());
                            }
                    }
                });
    }

    public void loadCourseReviews(){
        // Fetches all reviews for the long "courseId". The loadingReviews panel also serves as the
        // placeholder: its spinner is hidden and its message set when the fetch fails or returns
        // no reviews.
        rs.apiService.loadCourseReviews("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), bundle.getLong("courseId"), new Callback<JambiteCourseReviewRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                loadingReviews.setVisibility(View.VISIBLE);
                loadingSearch.setVisibility(View.GONE);
                emptyMessage.setText(" Sorry! an error occurred while loading reviews.");
                error.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(JambiteCourseReviewRS result, Response response) {
                if(!Utils.isFragmentUIActive(LearnCourseDetailFragment.this)) {
                    return;
                }
                // Only a result flagged successful is drawn; an unsuccessful one leaves the panel
                // showing its loading spinner.
                if(result.getSuccess()) {
                    addview(result);
                    // With at least one review the placeholder is hidden and the card shown. With
                    // none, the card stays hidden and the placeholder shows the empty message in
                    // place of the spinner.
                    if (result.getReviews().size() > 0) {
                        loadingReviews.setVisibility(View.GONE);
                        reviewHolder.setVisibility(View.VISIBLE);
                    } else {
                        reviewHolder.setVisibility(View.GONE);
                        loadingReviews.setVisibility(View.VISIBLE);
                        loadingSearch.setVisibility(View.GONE);
                        emptyMessage.setText(" No review for this course yet");
                    }
                }
            }
        });
    }

    public void addview(final JambiteCourseReviewRS result){
        // Row views are inflated through the activity's base-context inflater with no parent, and
        // added to the reviews container further down.
        LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int count = 0;
        int b;
        // The "view all" link appears when there are five or more reviews, the same number of rows
        // this method draws.
        if(result.getReviews().size()>4){
            viewAllText.setVisibility(View.VISIBLE);
        }
        // Overwrites "rateTotal" with the number of loaded reviews, so the header count and the
        // review list fragment both match what the server returned.
        bundle.putInt("rateTotal", result.getReviews().size());
        ratingTotal.setText("" + result.getReviews().size());

        // Sums the ratings; b then holds the truncated integer mean. For example, ratings 5, 4 and
        // 4 give count 13 and 13 / 3 = 4.
        for (int i = 0; i<result.getReviews().size(); i++){
            count = count+result.getReviews().get(i).getRating();

        }
        if(count > 0) {
            b = count / result.getReviews().size();
        }
        // Shows at most five reviews; stops at the first missing or failing one
        for(int i = 0; i<=4; i++) {
            try {

                View v = null;

                v = inflater.inflate(R.layout.course_detail_rating_row, null);

                TextView userName = (TextView) v.findViewById(R.id.user);
                TextView topicBody = (TextView) v.findViewById(R.id.description);
                RatingBar ratingBar = (RatingBar)v.findViewById(R.id.ratingBar);
                final ImageView picture=(ImageView) v.findViewById(R.id.picture);

                userName.setText(result.getReviews().get(i).getUsername());
                topicBody.setText(result.getReviews().get(i).getReviewBody());

                ratingBar.setRating(result.getReviews().get(i).getRating());

                if (result.getReviews().get(i).getPicture() != null && !result.getReviews().get(i).getPicture().isEmpty()) {
                    // Review photos use a fixed path string appended to the base URL, while the
                    // tutor photo above uses a string resource for the path.
                    String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + result.getReviews().get(i).getPicture();
                    imageLoader.DisplayImage(picturePath, picture);
                }
                // The click handler captures the row's own index, so tapping a row's picture opens
                // the profile of the review drawn in that row.
                final int finalI = i;
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String picturePath = null;
                        if (result.getReviews().get(finalI).getPicture() != null && !result.getReviews().get(finalI).getPicture().isEmpty()) {
                             picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + result.getReviews().get(finalI).getPicture();
                        }
                        // picturePath stays null when the review has no picture, and openProfile
                        // receives it that way.
                        rs.openProfile(result.getReviews().get(finalI).getUsername(), Long.valueOf(result.getReviews().get(finalI).getUid()), getActivity(), picturePath, imageLoader);
                    }
                });



                final View finalV = v;

                // When the caller is already on the UI thread, runOnUiThread runs the Runnable at
                // once, so rows are added in index order.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reviews.addView(finalV, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                });
            } catch (Exception e) {
                // With three reviews, get(3) throws IndexOutOfBoundsException on the fourth pass,
                // and this break ends the loop after three rows.
                break;
            }
        }
    }
}
