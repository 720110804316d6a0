/*
 * Lets the user turn general discussion notifications on or off with a single switch. onCreate
 * loads the saved status, where "1" means on, into generalNotification, and the switch starts from
 * that value. A change sends the new status to the server. Success stores it in preferences;
 * failure puts the field and the switch back to the previous value. generalNotification is the
 * shared state that keeps the switch, the request and the stored preference in step.
 */
package com.gardemex.jambite;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends TopNavigationFragment {
    private Bundle bundle;

    RestClient rs;
    /**
     * Defaults to on when no valid saved status exists.
     */
    boolean generalNotification = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
        rs = ((RestClient) getActivity().getApplication());
        try {
            // A missing or non-numeric saved value makes parseInt throw; the exception is dropped
            // and the default stays true.
            generalNotification = Integer.parseInt(rs
                    .loadSavedPreferences(getActivity(),
                            "general_discussion_notification_status")) == 1;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.settings, container, false);
        SwitchCompat generalNotificationSwitch = (SwitchCompat) rootView
                .findViewById(R.id.generalNotificationSwitch);
        generalNotificationSwitch.setChecked(generalNotification);
        generalNotificationSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // This check stops a second request when the failure handler resets the
                        // switch. For example, the user turns it off: the field becomes false and
                        // 0 is sent; on failure the field becomes true and setChecked(true) calls
                        // back here with true, which matches, so nothing is sent.
                        if (isChecked == generalNotification) {
                            return;
                        }
                        generalNotification = isChecked;
                        toggleGeneralNotification(generalNotification ? 1 : 0);
                    }
                });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only items already in the host's menu are hidden; this fragment inflates none.
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The submit item is consumed with no action.
            case R.id.action_submit:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The status is 1 for on and 0 for off, and it is sent with a Basic authorization header built
     * from the stored credentials.
     */
    public void toggleGeneralNotification(final int status) {
        rs.apiService.toggleGeneralDiscussionNotification(
                "Basic "
                        + Utils.loadCredentials(getActivity()
                        .getApplicationContext()), status,
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // Goes back to the previous value: a failed 1 leaves the switch off, and a
                        // failed 0 leaves it on.
                        generalNotification = status != 1;
                        View view = getView();
                        // getView is null once the view is destroyed, so in that case only the
                        // field is reset.
                        if (view != null) {
                            ((SwitchCompat) view.findViewById(R.id.generalNotificationSwitch))
                                    .setChecked(generalNotification);
                        }
                    }

                    @Override
                    public void success(MessageRS message, Response arg1) {
                        // The local preference changes only after the server accepts the change.
                        // On failure it keeps the old value, and the switch is set back to that
                        // value.
                        rs.savePreferences(getActivity(),
                                "general_discussion_notification_status",
                                Integer.toString(status));
                    }
                });
    }
}
