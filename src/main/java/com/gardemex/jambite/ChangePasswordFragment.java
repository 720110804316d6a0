/*
 * Shows a change-password form with current, new and confirm fields, checks that each is filled,
 * and sends all three to the server through the RestClient apiService. A success rebuilds the
 * stored Basic credential from the user's phone and the new password, then replaces this fragment
 * with HomeLandingFragment. A refusal or failure shows its errors through displayError. The
 * fragment also hides the search and refresh toolbar items and maps the home button to a back
 * press.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener{

    RestClient application;
    Bundle bundle;

    private TextView currentPassword;
    private TextView newPassword;
    private TextView confirmNewPassword;
    ProgressDialog progressDialog;
    private Button summit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The activity's application must be a RestClient, otherwise this cast throws
        // ClassCastException.
        application = (RestClient) getActivity().getApplication();

        bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //set toolbar option menu
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.user_changepassword, container, false);

        currentPassword = (TextView) rootView.findViewById(R.id.currentPassword);
        newPassword = (TextView) rootView.findViewById(R.id.newPassword);
        confirmNewPassword = (TextView) rootView.findViewById(R.id.enterConfirmPassword);

        // Focus goes to the current-password field when the form opens.
        currentPassword.setFocusableInTouchMode(true);

        currentPassword.requestFocus();

        summit = (Button) rootView.findViewById(R.id.buttonChangePassword);
        summit.setOnClickListener(this);

        getActivity().setTitle("Change Password");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // All empty fields are collected before anything is shown, and trim makes a field holding
        // only spaces count as empty. Messages are joined with "<br />"; for example, empty new
        // and confirm fields give "New password field is required<br />Confirm password field is
        // required<br />".
        List<String> errors = new LinkedList<>();

        if( currentPassword.getText().toString() == null ||
                currentPassword.getText().toString().trim().length() == 0 ){
            errors.add("current password field is required");
        }
        if(newPassword.getText().toString() == null || newPassword.getText().toString().trim().length() == 0){
            errors.add("New password field is required");

        }
        if( confirmNewPassword.getText().toString() == null ||
                confirmNewPassword.getText().toString().trim().length() == 0 ){
            errors.add("Confirm password field is required");
        }
        if( errors.size() > 0 ){
            String error = "";
            for(String er: errors){
                error += er + "<br />";
            }
            application.displayError(getActivity(), error);
        }
        else{

            // The untrimmed texts are passed in the order current, new, confirm, which
            // userChangePassword reads as params[0] to params[2].
            userChangePassword(currentPassword.getText().toString(),newPassword.getText().toString(),confirmNewPassword.getText().toString());

        }

    }

    /**
     * Expects at least three strings; with fewer, reading params[2] throws
     * ArrayIndexOutOfBoundsException. The spinner cannot be cancelled by the user and is closed in
     * both callbacks.
     */
    public void userChangePassword(String... params) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        application.apiService.updatePassword("Basic " +
                Utils.loadCredentials(getActivity().getApplicationContext()), params[0], params[1], params[2],new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                application.displayError(getActivity(), error);
            }

            @Override
            public void success(MessageRS account, Response response) {
                progressDialog.cancel();

                if(account.getSuccess()) {

                    Toast.makeText(getActivity().getApplicationContext(),"Your New password is successfully updated",Toast.LENGTH_LONG).show();
                    //modify the users credential present in the shared preference with new user details.
                    String credentials = application.getCurrentUser().getPhone() + ":" + newPassword.getText().toString();
                    // The new credential is "phone:newPassword" Base64-encoded with NO_WRAP, so it
                    // holds no line break for later "Basic " headers; it replaces the value stored
                    // under "credentials".
                    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    application.savePreferences(getActivity().getApplicationContext(), "credentials", base64EncodedCredentials);

                    // The hosting activity must be a FragmentContainerActivity; it swaps in a
                    // HomeLandingFragment with empty arguments.
                    HomeLandingFragment homeFragment = new HomeLandingFragment();
                    Bundle b = new Bundle();
                    homeFragment.setArguments(b);
                    ((FragmentContainerActivity) getActivity()).replaceFragment(homeFragment);

                }else{
                    // Server errors are joined with "<br />" in the same format as the local
                    // validation messages.
                    StringBuilder displayErrorBuilder = new StringBuilder();
                    for(String err: account.getErrors()){
                        displayErrorBuilder.append(err).append("<br />");
                    }
                    application.displayError(getActivity(), displayErrorBuilder.toString());
                }
            }
        });

    }

    /**
     * Writes to the default shared preferences; commit() writes synchronously and returns only
     * after the write.
     */
    public void savePreferences(String key, String value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Called because setHasOptionsMenu(true) is set in onCreateView. It hides the search and
     * refresh items, which must exist in the menu or findItem returns null.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().onBackPressed();
                return true;

            case R.id.action_submit:

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The argument is used as the preference key; a missing key yields an empty string rather than
     * null.
     */
    public String loadSavedPreferences(String value) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String name = sharedPreferences.getString(value, "");
        return name;
    }

}
