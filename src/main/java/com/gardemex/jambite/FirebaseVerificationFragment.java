/*
 * Runs phone-number verification for the stored user phone. Firebase phone auth sends an SMS code,
 * and the resulting credential signs the user into Firebase. A freshly issued ID token is then
 * fetched and sent to the app's server, whose reply decides whether verification is complete. A
 * single currentState field drives all of this: each step sets it and calls updateUI, which
 * enables or disables the code field and buttons and shows or cancels a progress dialog. Several
 * transitions persist the state under "current_verification_state", and onCreate reads it back so
 * a recreated screen resumes where it stopped.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FirebaseVerificationFragment extends Fragment {

    RestClient application;
    LinearLayout layout;
    ImageLoader imageLoader;
    public String phone;
    String code, vcode;
    private Bundle bundle;
    Uri uri;
    /**
     * The state value that updateUI switches on; onCreate replaces this initial value with the
     * persisted state before anything reads it.
     */
    public int currentState = Constants.VERIFICATION_STATE_NOT_INITIALISED;
    /**
     * Set in onDestroy; updateUI checks it before showing or cancelling the dialog, because
     * Firebase and server callbacks can still arrive after the fragment is destroyed.
     */
    boolean destroyed = false;
    private boolean isBound;
    /**
     * Created lazily by initiateDialog and reused for every waiting state; onDestroy dismisses it
     * and drops the reference.
     */
    ProgressDialog progressDialog;

    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Only onCodeSent assigns this, so it stays null until a code has actually been sent, and a
     * resend before that passes a null token.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Set by onCodeSent and by the auto-retrieval timeout; the verify button refuses to build a
     * credential while it is null.
     */
    private String mVerificationId;

    private Button verify, inviteToWhatsApp,helpButton,summit, resend, resendCode;

    EditText verificationCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        application = (RestClient) getActivity().getApplication();
        // Restores the persisted verification state and the phone number that every Firebase
        // request below uses.
        currentState = application.loadVerificationState();
        phone = application.loadSavedPreferences(application,"userphone");
        System.out.println("user phone = " + phone);

        mAuth = FirebaseAuth.getInstance();
        // Every outcome of both the first request and any resend arrives through these callbacks,
        // and each one is turned into a currentState change plus a UI refresh.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {

                // Persists the state as it stood before this callback changes it.
                application.savePreferences(application,"current_verification_state", Integer.toString(currentState));
                // Skips a second sign-in when a completion arrives while a credential is already
                // being checked. The sign-in also needs an active fragment UI, because its
                // listener is bound to the activity.
                if (currentState != Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE){
                    currentState = Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE;
                    updateUI();
                    if (credential != null && Utils.isFragmentUIActive(FirebaseVerificationFragment.this))
                        signInWithPhoneAuthCredential(credential);
                }
            }
            @Override
            public void onVerificationFailed(FirebaseException e) {
                System.out.println("verification failed ");
                // Any failure returns to the not-verified state so the user can retry or resend.
                // Only the two exception types below get a specific message; other errors are only
                // printed.
                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                application.savePreferences(application,"current_verification_state", Integer.toString(currentState));
                updateUI();
                e.printStackTrace();
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    application.displayError(getActivity(), "Could not complete your verification. your phone number seems to be invalid");
                }

                else if (e instanceof FirebaseTooManyRequestsException) {
                    application.displayError(getActivity(), "Could not complete your verification. You can try the Manual Verification process via Whatsup option below to be able to complete your verification process");
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                System.out.println("code sent  " + verificationId);
                // The code is on its way, so the user must type it: this state re-enables the
                // inputs and cancels the spinner started for the sending state.
                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                application.savePreferences(application,"current_verification_state", Integer.toString(currentState));
                updateUI();
                // Save verification ID and resending token so we can use them later

                mVerificationId = verificationId;
                mResendToken = token;
            }


            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {

                // Save verification ID so we can use it later
                mVerificationId = verificationId;
                System.out.println("time out " + mVerificationId);
                // With the 1-second timeout given to verifyPhoneNumber, this fires soon after the
                // code is sent and leaves the user to type the code by hand. The refreshed ID
                // keeps the verify button usable.
                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                application.savePreferences(application,"current_verification_state", Integer.toString(currentState));
                updateUI();

            }
        };
        code = application.loadSavedPreferences(application,"password");
        // Request a new code for states 0, 1 and 8; any other state except 5 falls back to 1
        if (currentState == Constants.VERIFICATION_STATE_NOT_INITIALISED || currentState == Constants.VERIFICATION_STATE_NOT_VERIFIED || currentState == Constants.VERIFICATION_STATE_NONE){
            // Only the state is set here, with no updateUI call, because the views do not exist
            // yet; the updateUI call at the end of onCreateView then shows the sending spinner.
            currentState = Constants.VERIFICATION_STATE_SENDING_CODE;
            startPhoneNumberVerification(phone);

        }
        else if (currentState != Constants.VERIFICATION_STATE_COMPLETE){
            currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firebase_verification_nologin, container, false);

        inviteToWhatsApp = (Button)rootView.findViewById(R.id.invitetowhatsapp);
        inviteToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invite link from resources in whatever app handles ACTION_VIEW for it.
                // This is the manual route the too-many-requests error message points users to.
                uri = Uri.parse(getString(R.string.inviteUrlUnverifiedUsersWhatsApp));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        verificationCode = (EditText) rootView.findViewById(R.id.verificationCode);
        verify = (Button) rootView.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // This local variable shadows the field named code. The checks run in order, so an
              // expired session is reported before an empty entry.
              String code = verificationCode.getText().toString();
                if (mVerificationId == null) {
                    application.displayError(getActivity(), "It seems your verification session has expired. please kindly click the Resend button for your code to be sent to you again before completing your verification." );
                }
                else if (code == null || code.trim().isEmpty()) {
                    application.displayError(getActivity(), "Please enter your verification code");
                }
                else {
                    // The state moves to verifying before the credential is built, so the inputs
                    // are locked and the spinner is up while Firebase checks the code.
                    currentState = Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE;
                    updateUI();
                    verifyPhoneNumberWithCode(mVerificationId, code);
                }
            }
        });

        resendCode = (Button) rootView.findViewById(R.id.resendCode);
        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend goes through the same mCallbacks, so its result returns via onCodeSent
                // or onVerificationFailed exactly like the first request.
                currentState = Constants.VERIFICATION_STATE_SENDING_CODE;
                updateUI();
                resendVerificationCode(phone, mResendToken);
            }
        });
        updateUI();

        return rootView;
    }

    /**
     * Sends the Firebase ID token to the app server with the stored Basic credentials. The
     * server's success flag, not Firebase, decides whether the state becomes complete.
     */
    private void verifyWithServer(String verificationSenderId) {
        application.apiService.newFirebaseVerify("Basic " + Utils.loadCredentials(application.getApplicationContext()),verificationSenderId, new Callback<LoginRS>() {
            @Override
            public void failure(RetrofitError error) {
                // A network or HTTP failure moves to the error state, which re-enables the inputs,
                // and sets the stored logged-in flag to false.
                currentState = Constants.VERIFICATION_STATE_ERROR;
                updateUI();
                application.savePreferences(application.getApplicationContext(), "loggedin", Boolean.FALSE.toString());
                application.displayError(getActivity(), error);
            }

            @Override
            public void success(LoginRS result, Response response) {
                updateUI();
                if (result.getSuccess()) {
                    // Only this path persists the complete state; on a later onCreate that value
                    // skips requesting a new code and leaves the state as it is.
                    currentState = Constants.VERIFICATION_STATE_COMPLETE;
                    application.savePreferences(application,"current_verification_state", Integer.toString(currentState));
                    // When the fragment is no longer attached there is nothing to navigate, so
                    // persisting the state is the only effect.
                    if (!Utils.isFragmentUIActive(FirebaseVerificationFragment.this)) {

                    } else {
                        FragmentContainerActivity  activity = (FragmentContainerActivity ) getActivity();
                        // goBack leaves the verification screen; if it throws, the home landing
                        // fragment replaces this one instead.
                        try {
                            activity.goBack();
                            application.displayError(activity, "Your account has been successfully verified");
                        }
                        catch (Exception e){
                            HomeLandingFragment frag = new HomeLandingFragment();
                            Bundle arguments = new Bundle();
                            frag.setArguments(arguments);
                            ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
                        }

                    }
                } else {
                    // When the server rejects the token, the state returns to not-verified so the
                    // user can retry, and the server's message is shown only while the fragment is
                    // alive.
                    currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                    updateUI();

                     try {
                         if(!destroyed && Utils.isFragmentUIActive(FirebaseVerificationFragment.this))
                             application.displayError(getActivity(), result.getMessage());
                    }
                    catch(Exception e){

                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onDestroy(){
        // Set before the dialog is dismissed so that any callback running after this point skips
        // its dialog calls in updateUI.
        destroyed=true;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        super.onDestroy();
    }
    /**
     * Builds the dialog only while the fragment's UI is active. Otherwise progressDialog can stay
     * null, which is why every show in updateUI checks for null first.
     */
    private void initiateDialog(String message) {
        if (progressDialog == null && Utils.isFragmentUIActive(this))
            progressDialog = new ProgressDialog(getActivity());
        if  (Utils.isFragmentUIActive(this)) {
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Maps currentState onto the views. The three waiting states (sending, verifying with
     * Firebase, verifying with the server) disable the code field and both buttons and show a
     * non-cancellable spinner. The other states enable them and cancel the spinner, and an unknown
     * value changes nothing.
     */
    private void updateUI(){
        switch(currentState){
            case Constants.VERIFICATION_STATE_NOT_INITIALISED:
                enableViews(verificationCode,verify,resendCode);
            break;
            case Constants.VERIFICATION_STATE_NOT_VERIFIED:
                enableViews(verificationCode,verify,resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
            break;
            case Constants.VERIFICATION_STATE_SENDING_CODE:
                disableViews(verificationCode,verify,resendCode);
                initiateDialog("Sending your verification code. Please wait...");
                if (!destroyed && progressDialog != null )
                        progressDialog.show();
            break;
            case Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE:
                disableViews(verificationCode,verify,resendCode);
                initiateDialog("Please wait...");
                if (!destroyed && progressDialog != null )
                        progressDialog.show();
            break;
            case Constants.VERIFICATION_STATE_VERIFYING_WITH_SERVER:
                disableViews(verificationCode,verify,resendCode);
                initiateDialog("Please wait...");
                if (!destroyed && progressDialog != null )
                        progressDialog.show();
            break;
            case Constants.VERIFICATION_STATE_COMPLETE:
                enableViews(verificationCode,verify,resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
            break;
            case Constants.VERIFICATION_STATE_ERROR:
                enableViews(verificationCode,verify,resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
            break;
            default:
            break;
        }
    }

    /**
     * Signs in and then fetches a freshly forced ID token for the server, moving to state 4. A
     * failed sign-in or token fetch returns to state 1 so the user can try again.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, fetch the user's ID token for server verification
                            System.out.println("is successful");
                            FirebaseUser user = task.getResult().getUser();
                            // Passing true forces a token refresh instead of returning a cached
                            // one, so the server receives a newly issued token.
                            user.getToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if(task.isSuccessful()){
                                        String idToken = task.getResult().getToken();
                                        System.out.println("token received");
                                        currentState = Constants.VERIFICATION_STATE_VERIFYING_WITH_SERVER;
                                        updateUI();
                                        verifyWithServer(idToken);
                                    } else {
                                        System.out.println("could not get token");
                                        currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                                        updateUI();
                                    }
                                }
                            });
                        } else {
                            // Every failed sign-in, whether from an invalid code or any other
                            // cause, ends in the same not-verified state.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                            currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                            updateUI();
                        }
                    }
                });
    }


    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        // Builds a credential only from a non-blank verification ID and code; otherwise nothing
        // happens.
        if (verificationId != null && !verificationId.trim().isEmpty() && code != null && !code.trim().isEmpty()) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            if (credential != null)
                signInWithPhoneAuthCredential(credential);
        }
    }


    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        // Makes the same request as startPhoneNumberVerification, but passes the resend token from
        // onCodeSent so Firebase sends a new SMS for the pending number.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                1L,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Makes the first SMS request; the 1-second value is the auto-retrieval timeout, after which
     * onCodeAutoRetrievalTimeOut runs.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                1L,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }


    @Override
    public void onStart() {
        super.onStart();
        mAuth.getCurrentUser();

    }

    /**
     * updateUI may run while these view fields are still null, so null entries are skipped rather
     * than dereferenced.
     */
    private void enableViews(View... views) {
        for (View v : views) {
            if(v!=null)
            v.setEnabled(true);
        }
    }

    private void disableViews(View... views) {
        for (View v : views) {
            if(v!=null)
            v.setEnabled(false);
        }
    }

}
