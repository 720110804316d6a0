/*
 * Shows an editable form prefilled from the fragment arguments with a review's title, body and ten
 * category ratings, checks that a title is present, and sends the edited review to the server
 * through the application's RestClient. onCreateView must run first: it binds the widgets, reads
 * the arguments and fetches rs, and onClick and editReview then use all of these. On a successful
 * reply the form's current values are packed into a new bundle and a UserViewReviewFragment
 * replaces this one. On a failed or rejected reply the errors are shown instead.
 */
package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.directory.ReviewMessageRS;
import com.gardemex.jambite.utils.Utils;

import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserEditReviewFragment extends Fragment implements View.OnClickListener{

    private TextView reviewTitle;
    private TextView reviewBody;

    private RatingBar ratingBarFacilities;
    private RatingBar ratingBarCourses;
    private RatingBar ratingBarTeaching;
    private RatingBar ratingBarCorruption;
    private RatingBar ratingBarEducation;
    private RatingBar ratingBarSchoolFees;
    private RatingBar ratingBarExtraCurriculum;
    private RatingBar ratingBarDormsAndhostel;
    private RatingBar ratingBarOffCampusHousing;
    private RatingBar ratingBarSurroundingAreas;

    /**
     * The submit button; editReview disables it and gives it a waiting label while the update
     * request is in flight, so a second tap cannot send a duplicate, and the reply re-enables it.
     */
    private Button editSummit;
    /**
     * Set in onCreateView from the Application; supplies apiService for the update request and
     * displayError for every message this form shows.
     */
    RestClient rs;
    /**
     * Arguments from the review screen, kept after onCreateView because editReview reads
     * "SchoolReviewID" from them and the success callback copies that id into the next screen's
     * bundle.
     */
    private Bundle bundle;

    ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reviews_edit_form,container,false);

        reviewTitle = (TextView) rootView.findViewById(R.id.reviewsFormTitle);

        reviewBody = (TextView) rootView.findViewById(R.id.advice);

        ratingBarFacilities = (RatingBar) rootView.findViewById(R.id.getRatingFacilities);
        ratingBarCourses = (RatingBar) rootView.findViewById(R.id.getRatingCoursesOffered);
        ratingBarTeaching = (RatingBar)rootView.findViewById(R.id.getRatingTeachingStaff);
        ratingBarCorruption = (RatingBar)rootView.findViewById(R.id.getRatingCorruption);
        ratingBarEducation = (RatingBar)rootView.findViewById(R.id.getRatingEducationalStandard);
        ratingBarSchoolFees = (RatingBar)rootView.findViewById(R.id.getRatingSchoolFees);
        ratingBarExtraCurriculum = (RatingBar)rootView.findViewById(R.id.getRatingExtraCurriculum);
        ratingBarDormsAndhostel = (RatingBar)rootView.findViewById(R.id.getRatingDormsandHostel);
        ratingBarOffCampusHousing = (RatingBar)rootView.findViewById(R.id.getRatingOffCampusHousing);
        ratingBarSurroundingAreas = (RatingBar)rootView.findViewById(R.id.getRatingSurroundingAreas);

        editSummit = (Button) rootView.findViewById(R.id.reviewSubmitbutton);

        // Arguments must be set before the fragment is shown. The keys read below are the ones
        // UserViewReviewFragment.onClick writes, and a missing float key reads as 0, so that bar
        // shows no stars.
        bundle = getArguments();

        reviewTitle.setText(bundle.getString("reviewTitle"));

        reviewBody.setText(bundle.getString("reviewBody"));

        ratingBarFacilities.setRating(bundle.getFloat("facilities"));
        ratingBarCourses.setRating(bundle.getFloat("coursesOffered"));
        ratingBarTeaching.setRating(bundle.getFloat("teachingStaff"));
        ratingBarCorruption.setRating(bundle.getFloat("corruption"));
        ratingBarEducation.setRating(bundle.getFloat("educationalStandard"));
        ratingBarSchoolFees.setRating(bundle.getFloat("schoolFees"));
        ratingBarExtraCurriculum.setRating(bundle.getFloat("extraCurriculum"));
        ratingBarDormsAndhostel.setRating(bundle.getFloat("dormsAndHostel"));
        ratingBarOffCampusHousing.setRating(bundle.getFloat("offCampus"));
        ratingBarSurroundingAreas.setRating(bundle.getFloat("surroundingAreas"));

        editSummit.setOnClickListener(this);
        reviewTitle.requestFocus();

        // The host activity's Application must be a RestClient, or this cast throws
        // ClassCastException.
        rs = (RestClient) getActivity().getApplication();
        return  rootView;
    }


    /**
     * Only the submit button is registered with this listener, so every call is a submit attempt:
     * problems are collected, then either all are shown or the review is sent.
     */
    @Override
    public void onClick(View v) {

        //List<String> to add errors
        List<String> errors = new LinkedList<String>();

        // is a review title
        if(reviewTitle.getText().toString() == null || reviewTitle.getText().toString().trim().length() == 0){
            // The title is trimmed before the length check, so a title of only spaces such as "
            // " counts as empty and is rejected.
            errors.add("The Title is required");
        }

        // Each error gets "<br />" after it, so the single title error reaches displayError as
        // "The Title is required<br />".
        if(errors.size() > 0){
            String error = "";
            for(String er : errors){
                error += er + "<br />";
            }
            rs.displayError(getActivity(),error);
        } else{

            // The arguments follow the fixed order editReview indexes: title, body, then the ten
            // ratings in form order. Each rating is cast to int, which drops any fraction, so 3.5
            // stars is sent as "3".
            this.editReview(reviewTitle.getText().toString(), reviewBody.getText().toString(),
                    Integer.toString((int)ratingBarFacilities.getRating()),
                    Integer.toString((int)ratingBarCourses.getRating()),
                    Integer.toString((int)ratingBarTeaching.getRating()),
                    Integer.toString((int)ratingBarCorruption.getRating()),
                    Integer.toString((int)ratingBarEducation.getRating()),
                    Integer.toString((int)ratingBarSchoolFees.getRating()),
                    Integer.toString((int)ratingBarExtraCurriculum.getRating()),
                    Integer.toString((int)ratingBarDormsAndhostel.getRating()),
                    Integer.toString((int)ratingBarOffCampusHousing.getRating()),
                    Integer.toString((int)ratingBarSurroundingAreas.getRating()));
        }
    }

    /**
     * Expects twelve strings in the order onClick builds them: params[0] is the title, params[1]
     * the body and params[2] to params[11] the ratings. Reordering or dropping one shifts every
     * field sent after it, and fewer than twelve throws ArrayIndexOutOfBoundsException.
     */
    public void editReview(String... params){
        //disable button
        editSummit.setEnabled(false);
        editSummit.setText("Please wait ....");

        // The credentials loaded by Utils are sent as a Basic authorization value. The review id
        // comes from the arguments, and Bundle.getLong gives 0 when the key is absent.
        rs.apiService.updateReview("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()),
                params[0],
                params[1],
                params[2],
                params[3],
                params[4],
                params[5],
                params[6],
                params[7],
                params[8],
                params[9],
                params[10],
                params[11],
                bundle.getLong("SchoolReviewID"),
                new Callback<ReviewMessageRS>() {

                    @Override
                    public void failure(RetrofitError error) {
                        //enable button
                        UserEditReviewFragment.this.editSummit.setEnabled(true);
                        // Restores the label that editReview replaced, so the user can submit
                        // again.
                        UserEditReviewFragment.this.editSummit.setText("Submit");

                        UserEditReviewFragment.this.rs.displayError(UserEditReviewFragment.this.getActivity(), error);
                    }

                    @Override
                    public void success(ReviewMessageRS result, Response response) {
                        // The reply can arrive after the fragment has left the screen; returning
                        // here keeps the code below from touching views and the fragment manager
                        // of a fragment whose UI is gone.
                        if (!Utils.isFragmentUIActive(UserEditReviewFragment.this)) {
                            return;
                        }
                        //enable button
                        UserEditReviewFragment.this.editSummit.setEnabled(true);
                        UserEditReviewFragment.this.editSummit.setText("Submit");

                        if (result.getSuccess()) {
                            // Keys here are the ones UserViewReviewFragment reads. The ratings are
                            // copied from the bars as floats, not truncated as they were for the
                            // request.
                            Bundle editReview = new Bundle();

                            editReview.putString("reviewTitle", reviewTitle.getText().toString());
                            // The body is the advice that UserViewReviewFragment shows.
                            editReview.putString("advice", reviewBody.getText().toString());
                            editReview.putFloat("ratingBarFacilities",  ratingBarFacilities.getRating());
                            editReview.putFloat("ratingBarCourses",  ratingBarCourses.getRating());
                            editReview.putFloat("ratingBarTeaching",  ratingBarTeaching.getRating());
                            editReview.putFloat("ratingBarCorruption",  ratingBarCorruption.getRating());
                            editReview.putFloat("ratingBarEducation",  ratingBarEducation.getRating());
                            editReview.putFloat("ratingBarSchoolFees",  ratingBarSchoolFees.getRating());
                            editReview.putFloat("ratingBarExtraCurriculum",  ratingBarExtraCurriculum.getRating());
                            editReview.putFloat("ratingBarDormsAndhostel",  ratingBarDormsAndhostel.getRating());
                            editReview.putFloat("ratingBarOffCampusHousing",  ratingBarOffCampusHousing.getRating());
                            editReview.putFloat("ratingBarSurroundingAreas",  ratingBarSurroundingAreas.getRating());

                            editReview.putLong("SchoolReviewID",  UserEditReviewFragment.this.bundle.getLong("SchoolReviewID"));

                            UserViewReviewFragment veiwReviewPage = new UserViewReviewFragment();
                            veiwReviewPage.setArguments(editReview);

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.replace(R.id.frame_container,veiwReviewPage);
                            // Added to the back stack, so Back returns to this form.
                            transaction.addToBackStack(null);
                            // The reply is asynchronous and can arrive after the activity has
                            // saved its state; commitAllowingStateLoss commits in that case
                            // instead of throwing IllegalStateException.
                            transaction.commitAllowingStateLoss();
                        } else {
                            // A reply with success false carries the server's error messages,
                            // which are joined with "<br />" in the same way as the local
                            // validation errors.
                            StringBuilder displayErrorBuilder = new StringBuilder();
                            for (String err : result.getErrors()) {
                                displayErrorBuilder.append(err).append("<br />");
                            }
                            UserEditReviewFragment.this.rs.displayError(UserEditReviewFragment.this.getActivity(), displayErrorBuilder.toString());
                        }
                    }
                });
    }
  }
