/*
 * Displays one review read entirely from its arguments: a title, three text sections, ten category
 * ratings and whether the review is approved. A recommend checkbox, shown only for approved
 * reviews, sends each change of its state to the server through RestClient and is rolled back if
 * the request fails. For the user's own reviews, an edit button repackages the shown values under
 * the keys UserEditReviewFragment reads and replaces this fragment with that form. onCreate must
 * run before onCreateView, because the bundle and rs it loads are used by every later method.
 */
package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserViewReviewFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Arguments saved in onCreate. Besides the values on screen, they supply the review "id" for
     * recommend and edit requests and the school fields passed on to the review list.
     */
    private Bundle bundle;

    private TextView reviewTitle;
    private TextView reviewexpectionsMet;
    private TextView reviewExpectionsNotMet;
    private TextView reviewAdvice;

    private RatingBar facilities;
    private RatingBar coursesOffered;
    private RatingBar teachingStaff;
    private RatingBar corruption;
    private RatingBar educationalStandard;
    private RatingBar schoolFees;
    private RatingBar extraCurriculum;
    private RatingBar dormsAndHostel;
    private RatingBar offCampus;
    private RatingBar surroundingAreas;

    private CheckBox reviewCheckBox;

    private static final String TAG = "UserViewReviewActivity";

    /**
     * Container that receives the not-approved message when the review is unapproved.
     */
    RelativeLayout rLayout;
    /**
     * Taken from the Application in onCreate; provides apiService for recommend requests and
     * displayError for messages.
     */
    RestClient rs;

    private Button school_info;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Reading the arguments and the RestClient here makes them ready before onCreateView and
        // the callbacks use them.
        bundle = this.getArguments();
        rs = (RestClient) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed for the system to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.reviews_show,container,false);

        reviewTitle = (TextView) rootView.findViewById(R.id.reviewShowTitle);

        reviewexpectionsMet = (TextView) rootView.findViewById(R.id.reviewShowExpectionsMet);

        reviewExpectionsNotMet = (TextView) rootView.findViewById(R.id.reviewShowExpectionsNotMet);

        reviewAdvice = (TextView) rootView.findViewById(R.id.reviewShowadvice);

        facilities = (RatingBar) rootView.findViewById(R.id.showRatingFacilities);
        coursesOffered = (RatingBar) rootView.findViewById(R.id.showRatingCoursesOffered);
        teachingStaff = (RatingBar)rootView.findViewById(R.id.showRatingTeachingStaff);
        corruption = (RatingBar)rootView.findViewById(R.id.showRatingCorruption);
        educationalStandard = (RatingBar)rootView.findViewById(R.id.showRatingEducationalStandard);
        schoolFees = (RatingBar)rootView.findViewById(R.id.showRatingSchoolFees);
        extraCurriculum = (RatingBar)rootView.findViewById(R.id.showRatingExtraCurriculum);
        dormsAndHostel = (RatingBar)rootView.findViewById(R.id.showRatingDormsandHostel);
        surroundingAreas = (RatingBar)rootView.findViewById(R.id.showRatingSurroundingAreas);
        offCampus = (RatingBar)rootView.findViewById(R.id.showRatingOffCampusHousing);

        rLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);

        reviewCheckBox = (CheckBox)rootView.findViewById(R.id.reviewCheckbox);
        // The listener stays attached except briefly during a failure rollback, so every toggle by
        // the user sends a request.
        reviewCheckBox.setOnCheckedChangeListener(this);

        // Only the user's own reviews, opened from MyReviewListFragment, offer the edit form.
        Button edit = (Button) rootView.findViewById(R.id.editReviewButton);
        // A missing "myReview" key reads as false, so the button is GONE unless the caller sets it
        // to true.
        edit.setVisibility(bundle.getBoolean("myReview") ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(this);

        reviewTitle.setText(bundle.getString("reviewTitle"));

        reviewexpectionsMet.setText(bundle.getString("expectionsMet"));

        reviewExpectionsNotMet.setText(bundle.getString("expectionsNotMet"));

        reviewAdvice.setText(bundle.getString("advice"));

        facilities.setRating(bundle.getFloat("ratingBarFacilities"));
        coursesOffered.setRating(bundle.getFloat("ratingBarCourses"));
        teachingStaff.setRating(bundle.getFloat("ratingBarTeaching"));
        corruption.setRating(bundle.getFloat("ratingBarCorruption"));
        educationalStandard.setRating(bundle.getFloat("ratingBarEducation"));
        schoolFees.setRating(bundle.getFloat("ratingBarSchoolFees"));
        extraCurriculum.setRating(bundle.getFloat("ratingBarExtraCurriculum"));
        dormsAndHostel.setRating(bundle.getFloat("ratingBarDormsAndhostel"));
        surroundingAreas.setRating(bundle.getFloat("ratingBarSurroundingAreas"));
        offCampus.setRating(bundle.getFloat("ratingBarOffCampusHousing"));

        // A missing "approved" key reads as false, which takes the unapproved branch.
        Boolean approved = bundle.getBoolean("approved");

        if(approved){
            reviewCheckBox.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout, and a message
            // is added to rLayout instead.
            reviewCheckBox.setVisibility(View.INVISIBLE);
            TextView msg = new TextView(this.getActivity().getApplicationContext());
            msg.setText(R.string.not_approved_msg);
            msg.setTextColor(getResources().getColor(R.color.unapproved_text));
            rLayout.addView(msg);
        }

        // Clears the activity title while this review is shown.
        getActivity().setTitle(null);

        return  rootView;
    }

    /**
     * Sends the new state as "true" or "false" together with the "id" argument. Each toggle is a
     * separate request.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.recommendedReview(bundle.getLong("id"), Boolean.toString(isChecked));
    }

    /**
     * Called only from onCheckedChanged. checked is the state just set, and the failure callback
     * inverts it to roll the checkbox back.
     */
    private void recommendedReview(long id, final String checked){
        this.rs.apiService.recommendReview("Basic " + Utils.loadCredentials(this.getActivity().getApplicationContext()),
                id,
                checked, new Callback<MessageRS>() {
                    // A failure is logged, the checkbox goes back to its previous state without
                    // sending another request, and the error is shown.
                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        // The stack trace is printed in every case, but the rollback touches
                        // views, so it is skipped once the fragment's UI is gone.
                        if (!Utils.isFragmentUIActive(UserViewReviewFragment.this)) {
                            return;
                        }
                        reviewCheckBox.setOnCheckedChangeListener(null);
                        // parseBoolean inverts the state that was sent, so a failed "true" request
                        // unchecks the box.
                        reviewCheckBox.setChecked(!Boolean.parseBoolean(checked));
                        reviewCheckBox.setOnCheckedChangeListener(UserViewReviewFragment.this);
                        UserViewReviewFragment.this.rs.displayError(UserViewReviewFragment.this.getActivity(), error);
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        // A reply with success false only shows its errors; the checkbox keeps the
                        // state the user chose.
                        if(!result.getSuccess()){
                            StringBuilder displayErrorBuilder = new StringBuilder();
                            for (String err : result.getErrors()) {
                                displayErrorBuilder.append(err).append("<br />");
                            }
                            UserViewReviewFragment.this.rs.displayError(UserViewReviewFragment.this.getActivity(), displayErrorBuilder.toString());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only editReviewButton is handled; clicks on other views have no effect.
        switch (v.getId())
        {
            case R.id.editReviewButton:

                Bundle showReview = new Bundle();
                // These keys match what UserEditReviewFragment.onCreateView reads. The ratings
                // pass as floats, and the form truncates them only when it submits.
                showReview.putString("reviewTitle", reviewTitle.getText().toString());

                showReview.putString("expectionsMet", reviewexpectionsMet.getText().toString());
                showReview.putString("expectionsNotMet",  reviewExpectionsNotMet.getText().toString());
                // The edit form shows and sends the advice as its one body, "reviewBody".
                showReview.putString("reviewBody",  reviewAdvice.getText().toString());
                showReview.putFloat("facilities", facilities.getRating());
                showReview.putFloat("coursesOffered", coursesOffered.getRating());
                showReview.putFloat("teachingStaff", teachingStaff.getRating());
                showReview.putFloat("corruption", corruption.getRating());
                showReview.putFloat("educationalStandard", educationalStandard.getRating());
                showReview.putFloat("schoolFees", schoolFees.getRating());
                showReview.putFloat("extraCurriculum", extraCurriculum.getRating());
                showReview.putFloat("dormsAndHostel", dormsAndHostel.getRating());
                showReview.putFloat("offCampus", offCampus.getRating());
                showReview.putFloat("surroundingAreas", surroundingAreas.getRating());
                showReview.putLong("school.id", bundle.getLong("schoolID"));
                // The lists give the review's id as "id".
                showReview.putLong("SchoolReviewID",  bundle.getLong("id"));

                ((FragmentContainerActivity)this.getActivity()).setHomeActive(false);

                UserEditReviewFragment fragment = new UserEditReviewFragment();
                fragment.setArguments(showReview);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container,fragment);
                // Added to the back stack, so Back from the edit form returns to this review.
                transaction.addToBackStack(null);
                transaction.commit();

                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The shared school menu is inflated and four of its items are hidden for this screen.
        inflater.inflate(R.menu.school_menu, menu);
        if(menu != null){
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
            menu.findItem(R.id.action_contact_school).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_view_reviews).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        switch (item.getItemId()){
            // The Up arrow acts as Back and pops the back stack entry that opened this review.
            case android.R.id.home:
                this.getActivity().onBackPressed();
                handled = true;
                break;

            // Passes the school details from this fragment's arguments on to a ReviewListFragment;
            // any key missing from the arguments passes on as null, 0 or false.
            case R.id.action_view_reviews:
                Bundle bun = new Bundle();
                bun.putLong("schoolID", bundle.getLong("schoolID"));
                bun.putString("school_name", bundle.getString("school_name"));
                bun.putString("website", bundle.getString("website"));
                bun.putInt("reviewCount", bundle.getInt("reviewCount"));
                bun.putInt("reviewRating", bundle.getInt("reviewRating"));
                bun.putString("telephone", bundle.getString("telephone"));
                bun.putString("address", bundle.getString("address"));
                bun.putString("city_state", bundle.getString("city_state"));
                bun.putBoolean("favorite", bundle.getBoolean("favorite"));

                ReviewListFragment ReviewListActivityfragment = new ReviewListFragment();
                ((FragmentContainerActivity)this.getActivity()).setHomeActive(false);

                ReviewListActivityfragment.setArguments(bun);

                FragmentManager fmg = getFragmentManager();
                FragmentTransaction transaction1 = fmg.beginTransaction();
                transaction1.replace(R.id.frame_container,ReviewListActivityfragment);
                transaction1.addToBackStack(null);
                transaction1.commit();

                handled = true;
                break;

            default:
                // Any other item goes to the base Fragment, which returns false so the activity or
                // another fragment can handle it.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
