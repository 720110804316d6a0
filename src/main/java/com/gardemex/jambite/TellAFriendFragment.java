/*
 * Offers three ways to invite friends: Google app invites, Facebook app invites, and phone
 * contacts. The Google and Facebook buttons call doInvite, which shows a blocking spinner and asks
 * the REST service for an invite code. When the code arrives, the success callback builds a deep
 * link that carries the code and its issue time, then opens the matching invite UI. The phone
 * button switches straight to UserContactFragment. Every button also logs the same Firebase event
 * with a different inviteType, and Back replaces this screen with EarnCreditFragment, passing on
 * the original arguments.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.messaging.InviteCodeRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TellAFriendFragment extends Fragment implements IndexActivity.BackClickedCallbacks {
    private static String TAG = TellAFriendFragment.class.getSimpleName();
    /**
     * Arguments received at creation; passed unchanged to UserContactFragment and
     * EarnCreditFragment so both screens get the same inputs.
     */
    private Bundle bundle;
    RestClient rs;
    LinearLayout google, phone, facebook;
    TextView invite_description;
    /**
     * REQUEST_INVITE is the request code matched in onActivityResult; the two type values are what
     * doInvite's callback compares to choose the flow, 0 for Facebook and 1 for Google.
     */
    private static final int REQUEST_INVITE = 0,
            FACEBOOK_INVITE_TYPE = 0,
            GOOGLE_INVITE_TYPE = 1;
    /**
     * Recreated on every openDialogInvite call.
     */
    private CallbackManager sCallbackManager;
    private String  previewImageUrl;
    String appname;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        bundle = getArguments();
        // The application object is cast to RestClient; it supplies apiService for the invite-code
        // request and displayError for messages to the user.
        rs = ((RestClient) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and can hide the search and refresh actions
        // while this screen is shown.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.tell_friend, container, false);
        google = (LinearLayout) rootView.findViewById(R.id.googleInvite);
        invite_description = (TextView) rootView.findViewById(R.id.inviteDescription);
        invite_description.setText(getString(R.string.title_invite_description));
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the code fetch; the Google invite UI opens later, from the request's
                // success callback, while the analytics event below is logged right away.
                doInvite(GOOGLE_INVITE_TYPE);
                //Creates the bundle used for the analytics on firebase for the google invite
                Bundle params = new Bundle();
                params.putString("inviteType", "Google");
                params.putInt("value",1);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                String modifiedName = getString(R.string.friends_invite);
                // The event name is the friends_invite string with each space turned into an
                // underscore and then lowercased, e.g. a value "Tell Friends" becomes
                // "tell_friends"; all three buttons log this one name and differ only in the
                // inviteType parameter.
                modifiedName = modifiedName.replaceAll(" ", "_");
                modifiedName = modifiedName.toLowerCase();
                mFirebaseAnalytics.logEvent(modifiedName, params);

            }
        });
        facebook = (LinearLayout) rootView.findViewById(R.id.facebookInvite);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the Google button, but success leads to openDialogInvite because of
                // the Facebook type.
                doInvite(FACEBOOK_INVITE_TYPE);
                //Creates the bundle used for the analytics on firebase for facebook invite
                Bundle params = new Bundle();
                params.putString("inviteType", "Facebook");
                params.putInt("value",1);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                String modifiedName = getString(R.string.friends_invite);
                modifiedName = modifiedName.replaceAll(" ", "_");
                modifiedName = modifiedName.toLowerCase();
                mFirebaseAnalytics.logEvent(modifiedName, params);

            }
        });
        phone = (LinearLayout) rootView.findViewById(R.id.phoneInvite);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                UserContactFragment frag = new UserContactFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

                //Creates the bundle used for the analytics on firebase for phone invite
                Bundle params = new Bundle();
                params.putString("inviteType", "phone");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                params.putInt("value",1);
                String modifiedName = getString(R.string.friends_invite);
                modifiedName = modifiedName.replaceAll(" ", "_");
                modifiedName = modifiedName.toLowerCase();
                mFirebaseAnalytics.logEvent(modifiedName, params);

            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_menu_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_submit is consumed without doing anything; home sets the activity's home flag
        // back to true; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_submit:
                break;
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onInviteClicked(String code,Long timeGottenInvite) {
        // The condition compares two fixed strings that differ, so it is false and the second
        // branch builds the intent.
        if("jambite".equalsIgnoreCase("examday2")) {
            /*
             * Inviting the user with required information included in the message: Download app, learn the app to say app name and accept the App invite with text "Accept invite"
             */

            Intent eintent = new AppInviteInvitation.IntentBuilder(getString(R.string.download_examday)).setMessage(getString(R.string.download_examday)).setDeepLink(Uri.parse("https://invite-secondary.example?code=" + code+"&timeGottenInvite="+timeGottenInvite)).setCustomImage(Uri.parse(getResources().getString(R.string.invite_image_url_examday))).setCallToActionText("Accept invite").build();
            try {
                startActivityForResult(eintent, REQUEST_INVITE);
            } catch (Exception e) {
                rs.displayError(getActivity(), getString(R.string.could_not_invite_google_contact));
            }
        }else {
            // The deep link carries the invite code and its issue time as query parameters, e.g.
            // code "Q4" and 2000 give ?code=Q4&timeGottenInvite=2000; a null Long would appear as
            // the text null.
            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.download_jambite)).setMessage(getString(R.string.download_jambite)).setDeepLink(Uri.parse("https://invite-primary.example?code=" + code+"&timeGottenInvite="+timeGottenInvite)).setCustomImage(Uri.parse(getResources().getString(R.string.invite_image_url))).setCallToActionText("Accept invite").build();
            // If the invite activity can't be started, for example when no app handles the intent,
            // the exception is caught and could_not_invite_google_contact is shown instead of
            // crashing.
            try {
                startActivityForResult(intent, REQUEST_INVITE);
            } catch (Exception e) {
                rs.displayError(getActivity(), getString(R.string.could_not_invite_google_contact));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_INVITE:
                // Only results for REQUEST_INVITE are handled; the ids of the sent invitations are
                // read from resultCode and data.
                AppInviteInvitation.getInvitationIds(resultCode, data);
                break;
        }
    }

    public void doInvite(final int type) {
        // A new non-cancelable spinner is made on each call and covers the screen until the
        // request returns, so another invite button can't be pressed meanwhile.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.getting_invite_code));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        // The request authenticates with an HTTP Basic header built from what
        // Utils.loadCredentials returns; the callbacks run later, after this method has returned.
        rs.apiService.getinviteCode("Basic " + Utils.loadCredentials(getActivity()),new Callback<InviteCodeRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // The dialog is cancelled before the UI check so it closes even when the
                        // fragment is no longer active; after that, nothing touching the activity
                        // runs unless Utils.isFragmentUIActive reports it active.
                        progressDialog.cancel();
                        if (!Utils.isFragmentUIActive(TellAFriendFragment.this)) {
                            return;
                        }
                        rs.displayError(getActivity(), getString(R.string.could_not_get_invite_code));
                    }

                    @Override
                    public void success(InviteCodeRS invitecodeRS, Response response) {
                        progressDialog.cancel();
                        if (!Utils.isFragmentUIActive(TellAFriendFragment.this)) {
                            return;
                        }
                        // The type captured from doInvite picks the invite flow; a value other
                        // than the two constants only closes the dialog.
                        if (type == FACEBOOK_INVITE_TYPE)
                            openDialogInvite(invitecodeRS.getCode(),invitecodeRS.getTimeGottenInvite());
                        else if (type == GOOGLE_INVITE_TYPE)
                            onInviteClicked(invitecodeRS.getCode(),invitecodeRS.getTimeGottenInvite());
                    }
                }

                );
    }

    public void openDialogInvite(String code,Long timeGottenInvite) {
        String appLinkUrl = "";
        String previewImageUrl;
        // As in onInviteClicked, this literal comparison is false, so the second link and image
        // are used.
        if("jambite".equalsIgnoreCase("examday2")) {
            appLinkUrl = "https://fb.me/YOUR_SECONDARY_APP_LINK_ID?code=" + code+"&timeGottenInvite="+timeGottenInvite;
            previewImageUrl = getResources().getString(R.string.invite_image_url_examday);
        }else {
            appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID?code=" + code+"&timeGottenInvite="+timeGottenInvite;
            previewImageUrl = getResources().getString(R.string.invite_image_url);
        }
        sCallbackManager = CallbackManager.Factory.create();
        // Only shows the invite when the Facebook AppInviteDialog is available
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(getActivity(), content);
        }
    }

    @Override
    public void onBackPressedCallback() {
        // Back from this screen replaces it with EarnCreditFragment through the container
        // activity, again with the same arguments.
        EarnCreditFragment frag = new EarnCreditFragment();
        frag.setArguments(bundle);
        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
    }



}
