/*
 * Shows the signed-in user's profile from application.getCurrentUser(), along with the saved
 * wallet balance and follow counts, the profile picture and a JAMB registration section. Buttons
 * and menu items open other screens through FragmentContainerActivity.replaceFragment. onCreate
 * reads the arguments and the saved balance, and registers this fragment for status callbacks.
 * onCreateView then binds the views, fills them from saved preferences and starts the follow-count
 * and JAMB-score requests. Each Retrofit callback checks Utils.isFragmentUIActive before it
 * touches a view, because a response can arrive after the fragment is no longer shown.
 * onStatusGottenCallback refreshes the balance text whenever the host activity reports a status
 * fetch.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.directory.MyReviewListFragment;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.gist.MyDiscussionListFragment;
import com.gardemex.jambite.messaging.FollowCountRs;
import com.gardemex.jambite.messaging.JambScoreRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserViewProfileFragment extends TopNavigationFragment implements IndexActivity.StatusCallbacks {

    /**
     * The Application object cast to RestClient. It supplies saved preferences, the current user,
     * the database helper and the apiService that every network call here goes through.
     */
    RestClient application;
    /**
     * Arguments given to this fragment. They are read for "ntid" in onCreate, and their "app"
     * value is passed on to the edit-profile and change-password screens.
     */
    private Bundle bundle;

    private TextView email;
    private TextView name;
    private TextView country;
    private TextView schoolAttended;
    private ImageView profileImage;
    private TextView followers;
    private TextView following;
    private TextView gender;
    private TextView state;
    private TextView town;
    private TextView bio;
    private TextView birthday;
    private TextView schoolLevel;
    private TextView schoolApplying;
    TextView universityLabel;
    TextView university;
    RelativeLayout universityLayout;
    private TextView schoolfollowinglabel;
    Button editUniversityButton;
    TextView scoreheader;
    LinearLayout enterjambScore;
    LinearLayout jambScore;
    LinearLayout loadingjambScore;
    private TextView profileBal;
    TextView jambReg;
    TextView jambYear;
    TextView jambResultNotReady;
    TextView schoolapply;
    TextView schoolAttendedlabel;
    TextView schoollevellabel;
    private FloatingActionButton editButton;
    Button verify;
    private CheckBox facebookCheckBox;

    // Progress Dialog
    ProgressDialog progressDialog;

    Button buttonEnterNumber;
    /**
     * Promo-code dialog, built once per view in onCreateView. The registration click handler
     * declares a local Dialog with the same name, which hides this field inside that handler.
     */
    Dialog dialog;
    EditText promoCodeEditText;
    Button promoButton;
    Button enterPromoButton;
    Button loadWalletButton;
    /**
     * Wallet balance parsed from the "wallet_balance" preference. It is null when that preference
     * is missing or is not a number, and both places that display it show a zero amount for null.
     */
    private Double balance;

    ImageLoader imageLoader;

    String subscriptionStatusString = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity's Application must be a RestClient, or this cast throws
        // ClassCastException before anything else is set up.
        application = (RestClient) getActivity().getApplication();
        imageLoader = new ImageLoader(getActivity().getApplicationContext());

        bundle = getArguments();

        try {
            // A missing preference makes parseDouble throw NullPointerException and a malformed
            // one throws NumberFormatException. Both are caught and leave balance null.
            balance = Double.parseDouble(application.loadSavedPreferences(getActivity(), "wallet_balance"));
        } catch (Exception e) {
            balance = null;
        }

        // update notification object
        if (bundle.getLong("ntid") > 0) {
            // Bundle.getLong returns 0 for an absent key, so arguments without "ntid" skip this
            // block. When an id is given, the stored notification is marked seen and written back
            // through the same database helper.
            NotificationObject notification = NotificationObject.findById(bundle.getLong("ntid"), application.getDbHelper());
            if (notification != null) {
                notification.setSeen(true);
                NotificationObject.update(notification, application.getDbHelper());
            }
        }

        ((FragmentContainerActivity) getActivity()).setStatusRetrievedCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.userprofile_view, container, false);

        email = (TextView) rootView.findViewById(R.id.profileEmail);
        name = (TextView) rootView.findViewById(R.id.profileName);
        country = (TextView) rootView.findViewById(R.id.profileCountry);
        schoolAttended = (TextView) rootView.findViewById(R.id.profileSchool);
        profileImage = (ImageView) rootView.findViewById(R.id.imageView1);

        followers = (TextView) rootView.findViewById(R.id.followersCount);
        following = (TextView) rootView.findViewById(R.id.followingCount);
        // Counts stored under these two preference keys are shown at once, and followCount
        // overwrites them when its response comes back. Both keys must be present, otherwise the
        // views keep their layout text. The followers view takes "totalFollowing" and the
        // following view takes "totalFollowed", the same pairing that followCount uses.
        if (application.loadSavedPreferences(getActivity(), "totalFollowed") != null
                && application.loadSavedPreferences(getActivity(), "totalFollowing") != null) {
            followers.setText(application.loadSavedPreferences(getActivity(), "totalFollowing"));
            following.setText(application.loadSavedPreferences(getActivity(), "totalFollowed"));
        }

        gender = (TextView) rootView.findViewById(R.id.gender);
        state = (TextView) rootView.findViewById(R.id.state);
        town = (TextView) rootView.findViewById(R.id.town);
        bio = (TextView) rootView.findViewById(R.id.bio);
        birthday = (TextView) rootView.findViewById(R.id.birthday);
        schoolLevel = (TextView) rootView.findViewById(R.id.profileSchoolLevel);
        schoolApplying = (TextView) rootView.findViewById(R.id.schoolApplying);
        universityLabel = (TextView) rootView.findViewById(R.id.universityLabel);
        university = (TextView) rootView.findViewById(R.id.university);
        universityLayout = (RelativeLayout) rootView.findViewById(R.id.universityLayout);
        verify = (Button) rootView.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseVerificationFragment frag = new FirebaseVerificationFragment();
                Bundle b = new Bundle();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });

        // isVerified decides which badge goes in the right-hand drawable slot next to the name,
        // and hides the verify button once the user is verified.
        if (application.isVerified()) {
            verify.setVisibility(View.GONE);
            name.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verified_user_24dp,0);
        }
        else {
            verify.setVisibility(View.VISIBLE);
            name.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_unverified_24dp, 0);
        }
        editUniversityButton = (Button) rootView.findViewById(R.id.editUniversityButton);
        editUniversityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SchoolSelectionFragment fragment = new SchoolSelectionFragment();
                Bundle lbundle = new Bundle();
                lbundle.putString("edit_profile", "yes");
                fragment.setArguments(lbundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
            }
        });

        facebookCheckBox = (CheckBox) rootView.findViewById(R.id.facebookCheckbox);

        // The JAMB score section is only set up outside the examday2 build
        if (!"jambite".equalsIgnoreCase("examday2")) {
            // These three layouts are the states of the JAMB section: loading, the entry form, and
            // the saved registration number. getJambResult and the save handler switch between
            // them.
            loadingjambScore = ((LinearLayout) rootView.findViewById(R.id.loadingjambScore));
            enterjambScore = ((LinearLayout) rootView.findViewById(R.id.enterjambScore));
            jambScore = ((LinearLayout) rootView.findViewById(R.id.jambScore));

            // A single non-cancelable spinner is built here and reused by the registration save
            // and by sendPromoCode. Each of them sets its own message before showing it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.sending_registration_id));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }

        // Runs after followers and following are bound, because the callback writes into those
        // views.
        followCount();

        profileBal = (TextView) rootView.findViewById(R.id.profileBal);
        if (balance == null) {
            // Html.fromHtml turns the character entity into its symbol. A null balance shows zero,
            // and any other balance shows whole units only, because intValue drops the fraction:
            // 1234.56 is displayed as 1234.0.
            profileBal.setText(Html.fromHtml("&#8358;" + "0.0"));
        } else {
            profileBal.setText(Html.fromHtml("&#8358;" + Integer.toString(balance.intValue()) + ".0"));
        }

        // The promo dialog is created once per view and reused. The enter button clears its text
        // before each show, so an earlier code is not carried over.
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.promo_code_form);
        dialog.setTitle("Enter promo code");

        promoCodeEditText = (EditText) dialog.findViewById(R.id.promoCodeEditText);
        promoButton = (Button) dialog.findViewById(R.id.promoButton);
        promoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = promoCodeEditText.getText().toString();

                // An empty code shows an error and sends nothing, leaving the dialog open for
                // another try.
                if (code == null || code.isEmpty()) {
                    application.displayError(getActivity(), "Enter your promo code");
                } else {
                    sendPromoCode(code);
                }
            }
        });


        enterPromoButton = (Button) rootView.findViewById(R.id.enterPromoButton);
        enterPromoButton.setVisibility(View.GONE);
        enterPromoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promoCodeEditText.setText("");
                dialog.show();
            }
        });


        loadWalletButton = (Button) rootView.findViewById(R.id.loadWalletButton);
        loadWalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadWalletFragment frag = new LoadWalletFragment();
                Bundle b = new Bundle();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

            }
        });

        editButton = (FloatingActionButton) rootView.findViewById(R.id.editProfileButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                // The edit screen receives the school and level as they are currently displayed,
                // not re-read from the user object, plus the "app" argument.
                // UserViewProfileFragment.this is needed there because the local bundle hides the
                // field.
                UserEditProfileFragment userEditProfileActivity = new UserEditProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putString("SchoolAttended", schoolAttended.getText().toString());
                bundle.putString("SchoolLevel", schoolLevel.getText().toString());
                bundle.putString("app", UserViewProfileFragment.this.bundle.getString("app"));
                userEditProfileActivity.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(userEditProfileActivity);

            }
        });

        if (!"jambite".equalsIgnoreCase("examday2")) {
            // In this branch the university row is hidden, and the JAMB registration entry is
            // wired to buttonEnterNumber.
            universityLabel.setVisibility(View.GONE);
            universityLayout.setVisibility(View.GONE);

            buttonEnterNumber = (Button) rootView.findViewById(R.id.buttonEnterNumber);
            buttonEnterNumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every click builds a fresh registration dialog, so text typed into an
                    // earlier one is not kept.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.enter_jamb_registration);
                    dialog.setTitle("");


                    // The message is reset here because sendPromoCode may have changed the shared
                    // progress dialog's text.
                    progressDialog.setMessage(getResources().getString(R.string.sending_registration_id));

                    final TextView reg = (TextView) dialog.findViewById(R.id.regId);
                    final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.dateOfRegistration);

                    // if button is clicked, send registration code to server
                    Button save = (Button) dialog.findViewById(R.id.sendButton);
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty registration id shows an error and returns before anything
                            // is sent. The dialog stays open.
                            if (reg.getText() == null || reg.getText().toString().isEmpty()) {
                                application.displayError(getActivity(), getResources().getString(R.string.enter_registration_id));
                                return;
                            }

                            // DatePicker.getMonth is zero-based, and the deprecated Date(int, int,
                            // int) constructor takes years since 1900 and a zero-based month.
                            // Subtracting 1900 from the year and passing the month unchanged
                            // therefore gives the picked day, which is then formatted with the
                            // date_format resource pattern.
                            int month = datePicker.getMonth();
                            int year = datePicker.getYear();
                            int day = datePicker.getDayOfMonth();
                            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format));
                            String formatedDate = sdf.format(new Date(year - 1900, month, day));
                            final String regId = reg.getText().toString();
                            // The entry dialog closes before the request goes out. If the request
                            // fails, the user has to reopen it and type the id again.
                            dialog.cancel();
                            progressDialog.show();
                            application.apiService.saveJambScore(
                                    "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                                    regId, formatedDate,
                                    new Callback<MessageRS>() {
                                        @Override
                                        public void failure(RetrofitError error) {
                                            if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                                                progressDialog.cancel();
                                                application.displayError(getActivity(),
                                                        getResources().getString(R.string.could_not_send_registration_id));

                                            }
                                        }

                                        @Override
                                        public void success(MessageRS result, Response response) {
                                            if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                                                progressDialog.cancel();
                                                // On server success the entry form gives way to the
                                                // saved-number view, showing the id that was sent.
                                                // Otherwise the server's message is shown and the
                                                // form stays visible.
                                                if (result.getSuccess()) {
                                                    enterjambScore.setVisibility(View.GONE);
                                                    jambScore.setVisibility(View.VISIBLE);
                                                    jambReg.setText(getResources().getString(R.string.registration_number) + regId);

                                                    application.displayError(getActivity(),
                                                            getResources().getString(R.string.registration_number_saved));
                                                } else {
                                                    application.displayError(getActivity(),
                                                            result.getMessage());
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            buttonEnterNumber = (Button) rootView.findViewById(R.id.buttonEnterNumber);
            schoolapply = (TextView) rootView.findViewById(R.id.schoolapply);
            schoolApplying.setVisibility(View.GONE);
            schoolapply.setVisibility(View.GONE);
            buttonEnterNumber.setVisibility(View.GONE);
            scoreheader = (TextView) rootView.findViewById(R.id.jambScoreHeader);
            loadingjambScore = (LinearLayout) rootView.findViewById(R.id.loadingjambScore);
            schoolAttendedlabel = (TextView) rootView.findViewById(R.id.schoolLabel);
            schoollevellabel = (TextView) rootView.findViewById(R.id.schoolLevel);
            schoolfollowinglabel = (TextView) rootView.findViewById(R.id.profileSchool);
            schoolAttendedlabel.setVisibility(View.GONE);
            schoollevellabel.setVisibility(View.GONE);
            schoolfollowinglabel.setVisibility(View.GONE);
            scoreheader.setVisibility(View.GONE);
            loadingjambScore.setVisibility(View.GONE);
            schoolAttended.setVisibility(View.GONE);
            schoolLevel.setVisibility(View.GONE);
            enterPromoButton.setVisibility(View.GONE);
            // The saved "myschool_name" preference fills the university field only when it is
            // non-empty.
            String uni = application.loadSavedPreferences(application, "myschool_name");
            if (uni != null && !uni.isEmpty()) {
                university.setText(uni);
            }
        }


        // jambReg and the other result views are bound before getJambResult runs, because its
        // callbacks write into them.
        if (!"jambite".equals("examday2")) {
            jambYear = ((TextView) rootView.findViewById(R.id.jambYear));
            jambReg = ((TextView) rootView.findViewById(R.id.jambReg));
            jambResultNotReady = ((TextView) rootView.findViewById(R.id.jambResultNotReady));
            getJambResult();
        } else {
            jambYear = ((TextView) rootView.findViewById(R.id.jambYear));
            jambReg = ((TextView) rootView.findViewById(R.id.jambReg));
            jambResultNotReady = ((TextView) rootView.findViewById(R.id.jambResultNotReady));
            jambYear.setVisibility(View.GONE);
            jambReg.setVisibility(View.GONE);
            jambResultNotReady.setVisibility(View.GONE);

        }
        // The checkbox appears only when "is_facebook_user" is "true" in any letter case. It is
        // checked only when "post_to_facebook_timeline" is also "true".
        String post_to_facebook_timeline = Utils.loadSavedPreferences(getActivity().getApplicationContext(), "post_to_facebook_timeline");
        String is_facebook_user = Utils.loadSavedPreferences(getActivity().getApplicationContext(), "is_facebook_user");
        if (is_facebook_user != null && is_facebook_user.equalsIgnoreCase("true")) {
            facebookCheckBox.setChecked(post_to_facebook_timeline != null && post_to_facebook_timeline.equalsIgnoreCase("true"));
        } else {
            facebookCheckBox.setVisibility(View.GONE);
        }

        // Each optional field is set only when non-empty, so the layout's own text stays
        // otherwise. The name is always set, with two spaces between the parts, and string
        // concatenation turns a null part into the text "null".
        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getEmail()))
            email.setText(application.getCurrentUser().getEmail());

        name.setText(application.getCurrentUser().getFirstName() + "  " + application.getCurrentUser().getLastName());
        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getCountry()))
            country.setText(application.getCurrentUser().getCountry());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getSchoolAttended()))
            schoolAttended.setText(application.getCurrentUser().getSchoolAttended());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getSchoolLevel()))
            schoolLevel.setText(application.getCurrentUser().getSchoolLevel());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getGender()))
            gender.setText(application.getCurrentUser().getGender());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getTown()))
            town.setText(application.getCurrentUser().getTown());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getBio()))
            bio.setText(application.getCurrentUser().getBio());

        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getState()))
            state.setText(application.getCurrentUser().getState());

        // Only schoolApplying is parsed as HTML, so any markup it contains is rendered instead of
        // shown as text.
        if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getSchoolApplying()))
            schoolApplying.setText(Html.fromHtml(application.getCurrentUser().getSchoolApplying()));

        // The birthday is formatted with the date_format_second resource pattern, which is
        // separate from the one used when sending the registration date.
        if (application.getCurrentUser().getBirthday() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_second));
            birthday.setText(sdf.format(application.getCurrentUser().getBirthday()));
        }
        getActivity().setTitle("Profile");
        // The picture is loaded through ImageLoader from the saved "profile_pic" value, and only
        // when that value exists.
        String profilePic = Utils.loadSavedPreferences(getActivity().getApplicationContext(), "profile_pic");
        profileImage.setTag("200");
        if (profilePic != null) {
            imageLoader.DisplayImage(profilePic, profileImage);
        }

        // The event name is derived from the viewProfile string: spaces and colons become
        // underscores and letters are lowercased. A label such as "View Profile: Me" would become
        // "view_profile__me". Each view of the screen logs the event with a value of 1.
        String eventName = (getString(R.string.viewProfile).replaceAll(" ", "_").toLowerCase() ).replaceAll(":", "_").toLowerCase();
        Bundle fBundle = new Bundle();
        fBundle.putInt("value", 1);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(eventName, fBundle);
        return rootView;
    }

    /**
     * Requests follow counts with Basic credentials. On success the counts are saved through
     * saveFollowCountDetails and shown. On failure the saved counts are shown instead, or both
     * views are blanked when either saved key is missing.
     */
    public void followCount() {

        application.apiService.getFollowCount("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<FollowCountRs>() {

            @Override
            public void success(FollowCountRs result, Response response) {
                if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                    application.saveFollowCountDetails(getActivity().getApplicationContext(), result);
                    // Concatenating with an empty string turns the counts into text for setText.
                    followers.setText("" + result.getTotalFollowing());
                    following.setText("" + result.getTotalFollowed());
                }
            }

            @Override
            public void failure(RetrofitError error) {

                if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                    if (application.loadSavedPreferences(getActivity(), "totalFollowed") != null
                            && application.loadSavedPreferences(getActivity(), "totalFollowing") != null) {
                        followers.setText(application.loadSavedPreferences(getActivity(), "totalFollowing"));
                        following.setText(application.loadSavedPreferences(getActivity(), "totalFollowed"));
                    } else {
                        followers.setText("");
                        following.setText("");
                    }
                }
            }
        });
    }

    /**
     * Sends a promo code using the shared progress dialog, which must already have been built in
     * onCreateView.
     */
    public void sendPromoCode(String code) {
        progressDialog.setMessage("Please wait....");
        progressDialog.show();

        application.apiService.sendPromoCode(
                "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                code,
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                            progressDialog.cancel();
                            // On failure the RetrofitError itself goes to displayError, while
                            // success uses the server's message text.
                            application.displayError(getActivity(), error);
                        }
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                            progressDialog.cancel();
                            // The server's message is shown on either outcome. The dialog is
                            // hidden only on success, so a rejected code can be edited and sent
                            // again.
                            application.displayError(getActivity(),
                                    result.getMessage());
                            if (result.getSuccess()) {
                                dialog.hide();
                            }
                        }
                    }
                });
    }


    /**
     * Decodes the file at full size and then scales it to exactly 100 by 100, ignoring the aspect
     * ratio. A 400 by 200 image comes out squashed to a square.
     */
    public void decodeFile(String filePath) {
        Bitmap b = BitmapFactory.decodeFile(filePath, null);
        b = Bitmap.createScaledBitmap(b, 100, 100, true);
        profileImage.setImageBitmap(b);
    }

    /**
     * Asks the server for the stored JAMB registration. Both callbacks hide the loading layout and
     * then show either the entry form or the registration view.
     */
    public void getJambResult() {
        application.apiService.getJambScore(
                "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                new Callback<JambScoreRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                            loadingjambScore.setVisibility(View.GONE);
                            jambScore.setVisibility(View.VISIBLE);
                            // On failure the registration view is shown with an error line in
                            // place of a number, so the user does not see the entry form.
                            jambReg.setText(getResources().getString(R.string.could_not_load_registration));
                        }
                    }

                    @Override
                    public void success(JambScoreRS result, Response response) {
                        if (Utils.isFragmentUIActive(UserViewProfileFragment.this)) {
                            loadingjambScore.setVisibility(View.GONE);
                            // A null registration number means none is stored, so the entry form
                            // appears. Otherwise the number is shown after the registration_number
                            // label.
                            if (result.getRegNumber() == null) {
                                enterjambScore.setVisibility(View.VISIBLE);
                            } else {
                                jambScore.setVisibility(View.VISIBLE);
                                jambReg.setText(getResources().getString(R.string.registration_number) + result.getRegNumber());
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // profile_menu supplies these items, and four of them are hidden for this screen.
        inflater.inflate(R.menu.profile_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
            menu.findItem(R.id.action_edit_profile).setVisible(false);
            menu.findItem(R.id.myReviews_menu).setVisible(false);
        }

        // A "login_with_fb" value of "true", in any letter case, hides the change-password item.
        String login_with_fb = Utils.loadSavedPreferences(getActivity().getApplicationContext(), "login_with_fb");
        if (login_with_fb != null && !login_with_fb.isEmpty()) {
            if (login_with_fb.equalsIgnoreCase("true")) {
                menu.findItem(R.id.change_password_menu).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Logout asks for confirmation first, and only the positive button calls Logout. This case
        // returns the superclass result straight away, because the user's answer arrives later
        // through the listener.
        switch (item.getItemId()) {
            case R.id.logout_menu:

                DialogInterface.OnClickListener clickList = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                FragmentContainerActivity lg = (FragmentContainerActivity) getActivity();
                                lg.Logout();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to logout?")
                        .setPositiveButton("Yes", clickList)
                        .setNegativeButton("No", clickList)
                        .show();


                return super.onOptionsItemSelected(item);

            case R.id.myDiscussion_menu:
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                // The discussion and review lists both receive the saved "profile_pic" value as
                // their "profilePic" argument.
                MyDiscussionListFragment myDiscussionListActivity = new MyDiscussionListFragment();
                Bundle dbundle = new Bundle();
                dbundle.putString("profilePic", Utils.loadSavedPreferences(getActivity().getApplicationContext(), "profile_pic"));
                myDiscussionListActivity.setArguments(dbundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(myDiscussionListActivity);
                return true;


            case R.id.myReviews_menu:
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                MyReviewListFragment myReviewListActivity = new MyReviewListFragment();
                Bundle mbundle = new Bundle();
                mbundle.putString("profilePic", Utils.loadSavedPreferences(getActivity().getApplicationContext(), "profile_pic"));
                myReviewListActivity.setArguments(mbundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(myReviewListActivity);
                return true;


            case R.id.change_password_menu:
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                ChangePasswordFragment fragment = new ChangePasswordFragment();
                Bundle cbundle = new Bundle();
                // Change password receives the "app" argument this fragment was given.
                cbundle.putString("app", bundle.getString("app"));
                fragment.setArguments(cbundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called through the registration made in onCreate. It re-reads the balance and formats it
     * with Double.toString, so 1234.5 shows as 1234.5 here, whereas onCreateView would show
     * 1234.0. A null balance shows 0.00.
     */
    @Override
    public void onStatusGottenCallback() {
        if (Utils.isFragmentUIActive(this)) {
            try {
                balance = Double.parseDouble(application.loadSavedPreferences(getActivity(), "wallet_balance"));
            } catch (Exception e) {
                balance = null;
            }

            if (balance == null) {
                profileBal.setText(Html.fromHtml("&#8358;" + "0.00"));
            } else {
                profileBal.setText(Html.fromHtml("&#8358;" + Double.toString(balance)));
            }
        }
    }
}
