/*
 * Verifies the user's phone number with Firebase phone authentication, then confirms the resulting
 * Firebase ID token with the app's own server. onCreate wires the buttons and the
 * PhoneAuthProvider callbacks, then either starts sending an SMS code or settles into a
 * not-verified state, depending on the inherited currentState. A code, typed or auto-retrieved,
 * becomes a PhoneAuthCredential that signs in to FirebaseAuth. The signed-in user's freshly
 * fetched ID token is then sent to firebaseVerify on the API service. Each step sets currentState
 * and calls updateUI, which enables or disables the inputs and shows or cancels one reused
 * progress dialog.
 */
package com.gardemex.jambite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.ImageLoader;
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
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FirebaseVerificationActivity  extends VerificationActivity {


    /**
     * Session id from onCodeSent or onCodeAutoRetrievalTimeOut. It stays null until one of them
     * fires, and the verify button treats null as an expired session.
     */
    private String mVerificationId;
    private FirebaseAuth mAuth;
    /**
     * Built once in onCreate and passed to both verifyPhoneNumber calls, so every Firebase outcome
     * of sending or resending arrives through these callbacks.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Token handed over in onCodeSent and passed back by resendVerificationCode; null if no code
     * has been sent since this instance was created.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private boolean isBound;
    private Bundle bundle;
    Uri uri;
    /**
     * Loaded from the "password" preference in onCreate and handed to goToHomePage after the
     * server accepts the token; it is separate from the typed code read in the verify handler.
     */
    String code;
    private Button summit;
    private Button resend;
    private Button inviteToWhatsApp;
    private Button helpButton;
    private Button login;
    private Button verify;

    EditText verificationCode;
    String vcode;
    LinearLayout layout;
    private Button resendCode;
    ImageLoader imageLoader;
    /**
     * Single dialog created lazily by initiateDialog and reused by every busy state; onDestroy
     * dismisses it and sets it to null.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.FirebaseVerificationActivity");
         super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_verification);
        bundle = getIntent().getExtras();

        inviteToWhatsApp = (Button) findViewById(R.id.invitetowhatsapp);

        inviteToWhatsApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the invite URL from string resources in whichever app handles ACTION_VIEW
                // for it.
                uri = Uri.parse(getString(R.string.inviteUrlUnverifiedUsersWhatsApp));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        verificationCode = (EditText) findViewById(R.id.verificationCode);
        //verify
        verify = (Button) findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = verificationCode.getText().toString();
                // The session check comes first, so even a typed code is refused until a callback
                // has supplied a verification id.
                if(mVerificationId == null) {
                    application.displayError(FirebaseVerificationActivity.this, "It seems your verification session has expired. please kindly click the Resend button for your code to be sent to you again before completing your verification.");
                } else  if(code == null || code.isEmpty()) {
                    application.displayError(FirebaseVerificationActivity.this, "Please enter your verification code");
                } else {
                    // The state is set before the request starts, so updateUI disables the inputs
                    // and shows the dialog, and the code can't be submitted twice while sign-in
                    // runs.
                    currentState = Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE;
                    updateUI();
                    verifyPhoneNumberWithCode(mVerificationId, code);
                }
            }
        });

        login = (Button) findViewById(R.id.login);
        //login
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLogin();

            }
        });


        resendCode = (Button) findViewById(R.id.resendCode);

        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as verify: the inputs are locked and the sending dialog is shown
                // until onCodeSent, onVerificationFailed or the timeout callback sets
                // NOT_VERIFIED.
                currentState = Constants.VERIFICATION_STATE_SENDING_CODE;
                updateUI();
                resendVerificationCode(phone, mResendToken);

            }
        });


        mAuth = FirebaseAuth.getInstance();
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                // The timeout callback also carries the verification id, so storing it here keeps
                // manual entry possible once auto-retrieval has stopped.
                mVerificationId = s;
                System.out.println("time out " + mVerificationId);

                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                // The state is stored as a string under "current_verification_state", for example
                // "3" if the constant were 3, so it must be parsed back as an int wherever it is
                // read.
                application.savePreferences(getApplicationContext(), "current_verification_state", Integer.toString(currentState));
                updateUI();
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                application.savePreferences(getApplicationContext(), "current_verification_state", Integer.toString(currentState));
                // If a typed code is already being verified, the auto-retrieved credential is
                // ignored, so sign-in is not started a second time for the same session.
                if(currentState != Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE) {
                    currentState = Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE;
                    updateUI();
                    signInWithPhoneAuthCredential(phoneAuthCredential);
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                System.out.println("verification failed ");
                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                application.savePreferences(getApplicationContext(), "current_verification_state", Integer.toString(currentState));
                updateUI();
                // Any other FirebaseException only resets the UI to NOT_VERIFIED, with no message
                // shown.
                if(e instanceof FirebaseAuthInvalidCredentialsException) {
                    application.displayError(FirebaseVerificationActivity.this, "Could not complete your verification. your phone number seems to be invalid");
                } else if(e instanceof FirebaseTooManyRequestsException) {
                    application.displayError(FirebaseVerificationActivity.this, "Could not complete your verification. You can try the Manual Verification process via Whatsup option below to be able to complete your verification process");
                }
            }

            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                System.out.println("code sent  " + s);
                currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                application.savePreferences(getApplicationContext(), "current_verification_state", Integer.toString(currentState));
                updateUI();

                // Overwrites the id and token on every send, so a resend replaces the session that
                // verify and the next resend will use.
                mVerificationId = s;
                mResendToken = forceResendingToken;
            }
        };

        code = application.loadSavedPreferences(getApplicationContext(), "password");

        // NOT_INITIALISED starts a fresh send. Any other state except COMPLETE collapses to
        // NOT_VERIFIED, so a send or verification interrupted mid-way leaves the user free to type
        // a code or resend.
        if (currentState == Constants.VERIFICATION_STATE_NOT_INITIALISED) {
            currentState = Constants.VERIFICATION_STATE_SENDING_CODE;
            startPhoneNumberVerification(phone);
        } else if(currentState != Constants.VERIFICATION_STATE_COMPLETE) {
            currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
        }


        // For a fresh send this shows the sending dialog, because currentState was set to
        // SENDING_CODE just above.
        updateUI();


    }

    /**
     * Sends the Firebase ID token and the inherited phone to the server. A transport failure sets
     * ERROR and stores "loggedin" as false. A reply with success set goes to the home page with
     * the saved code, and any other reply returns to NOT_VERIFIED with the server's message.
     */
    private void  verifyWithServer(String token) {
        application.apiService.firebaseVerify(token, phone, new Callback<LoginRS>() {
            @Override
            public void failure(RetrofitError cause) {
                currentState = Constants.VERIFICATION_STATE_ERROR;
                updateUI();
                application.savePreferences(application.getApplicationContext(), "loggedin", Boolean.FALSE.toString());

                application.displayError(FirebaseVerificationActivity.this, cause);
            }

            @Override
            public void success(LoginRS result, Response response) {
                // The state is not changed at this point, so this repaint keeps the
                // VERIFYING_WITH_SERVER dialog up until a branch below moves on.
                updateUI();
                if(result.getSuccess()) {
                    goToHomePage(result, code);

                } else {

                    currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                    updateUI();
                    try {

                        // The message is shown only while the activity is not destroyed, and any
                        // exception thrown while showing it is discarded.
                        if (!destroyed)
                            application.displayError(FirebaseVerificationActivity.this, result.getMessage());
                    } catch ( Exception e)
                    {}
                }
            }
        });
    }



    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.FirebaseVerificationActivity");
        super.onResume();
        // Repaints from currentState so the views match any state change that callbacks made while
        // the activity was paused.
        updateUI();
    }

    @Override
    protected void onDestroy() {

        // The dialog is dismissed before super.onDestroy so its window doesn't outlive the
        // activity; nulling it makes initiateDialog build a fresh one if it is called again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        super.onDestroy();

    }

    /**
     * Only configures the dialog and never shows it; callers call show themselves. Making it
     * non-cancelable stops the user from dismissing it while a request is still running.
     */
    private void initiateDialog(String msg) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(FirebaseVerificationActivity.this);
        }
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
    }





    @Override
    public void onPause() {
        super.onPause();

    }



    /**
     * The three busy states (sending, verifying with Firebase, verifying with the server) disable
     * the code field and both buttons and show the dialog. NOT_INITIALISED, NOT_VERIFIED, COMPLETE
     * and ERROR enable them, and every one of those except NOT_INITIALISED also cancels any dialog
     * showing. The destroyed checks keep dialog calls away from a finished activity.
     */
    private void updateUI() {
        switch (currentState) {
            case Constants.VERIFICATION_STATE_NOT_INITIALISED:
                enableViews(verificationCode,  verify, resendCode);
                break;
            case Constants.VERIFICATION_STATE_NOT_VERIFIED:
                enableViews(verificationCode,  verify, resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                break;
            case Constants.VERIFICATION_STATE_SENDING_CODE:
                disableViews(verificationCode, verify, resendCode);
                initiateDialog("Sending your verification code. Please wait...");
                if (!destroyed)
                progressDialog.show();
                break;
            case Constants.VERIFICATION_STATE_VERIFYING_WITH_FIREBASE:
                disableViews(verificationCode, verify, resendCode);
                initiateDialog("Please wait...");
                if (!destroyed)
                progressDialog.show();
                break;

            case Constants.VERIFICATION_STATE_VERIFYING_WITH_SERVER:
                disableViews(verificationCode, verify, resendCode);
                initiateDialog("Please wait...");
                if (!destroyed)
                progressDialog.show();
                break;
            case Constants.VERIFICATION_STATE_COMPLETE:
                enableViews(verificationCode, verify, resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                break;
            case Constants.VERIFICATION_STATE_ERROR:
                enableViews(verificationCode, verify, resendCode);
                if (!destroyed && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                break;
            // Unknown states leave the views and the dialog as they are.
            default:
                break;
        }

    }


    /**
     * Signs in with either a typed or an auto-retrieved credential. On success it fetches an ID
     * token and moves on to server verification, and any failure at either step returns the UI to
     * NOT_VERIFIED.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    System.out.println("is successful");

                    FirebaseUser user = task.getResult().getUser();
                    // Passing true forces a token refresh, so the server gets a newly issued token
                    // rather than a cached one.
                    user.getToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {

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

                    // A failed sign-in, for example a wrong code, re-enables the inputs so the
                    // user can try again or resend.
                    currentState = Constants.VERIFICATION_STATE_NOT_VERIFIED;
                    updateUI();
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                    }
                }
            }
        });
    }

    /**
     * Pairs the stored session id with the typed code; Firebase checks whether they match only
     * when signInWithCredential runs.
     */
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Same request as startPhoneNumberVerification, plus the resend token, so Firebase sends a new
     * SMS for the existing session. The one-second timeout means onCodeAutoRetrievalTimeOut can
     * fire almost at once.
     */
    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                1,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks

    }

    /**
     * Starts the first SMS send. With a one-second auto-retrieval timeout, the timeout callback
     * usually arrives soon after onCodeSent, and both set NOT_VERIFIED.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                1,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }


    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.FirebaseVerificationActivity");
        super.onStart();

        mAuth.getCurrentUser();
    }


    /**
     * Null entries are skipped, so enableViews and disableViews accept views that findViewById did
     * not find in the layout.
     */
    private void enableViews(View... views) {
        for (View v : views) {
            if (v != null)v.setEnabled(true);
        }
    }

    private void disableViews(View... views) {
        for (View v : views) {
            if (v != null)v.setEnabled(false);
        }
    }

}
