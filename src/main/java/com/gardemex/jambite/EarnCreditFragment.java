/*
 * Builds the view with the saved invite code, or with a placeholder, and only when no usable saved
 * code exists does it ask the server for one. A good reply is saved to preferences even if the
 * view has gone, so the next visit skips the request. The view is touched only while the
 * fragment's UI is active. The arguments bundle is passed on unchanged to the invite screen.
 */
package com.gardemex.jambite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.messaging.InviteCodeRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The drawer's invite item: how inviting friends earns credit, the user's invite code (saved at
 * login under "invite_code", else asked of the server and saved), and the way to the invites.
 */
public class EarnCreditFragment extends TopNavigationFragment {

    /**
     * The application object, cast to RestClient, giving the API service, preferences and error
     * display.
     */
    RestClient rs;
    /**
     * The arguments, or an empty bundle, handed as they are to TellAFriendFragment.
     */
    private Bundle bundle;
    private TextView inviteCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments() == null ? new Bundle() : getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.earn_credit_fragment, container, false);
        inviteCode = (TextView) rootView.findViewById(R.id.earnCreditCode);
        Button invite = (Button) rootView.findViewById(R.id.earnCreditInvite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TellAFriendFragment frag = new TellAFriendFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });

        String code = rs.loadSavedPreferences(rs, "invite_code");
        // A saved code counts only when it is not blank and is not the text "null" in any letter
        // case.
        if (code != null && !code.trim().isEmpty() && !"null".equalsIgnoreCase(code)) {
            inviteCode.setText(code);
        } else {
            inviteCode.setText(R.string.earn_credit_getting_code);
            loadInviteCode();
        }
        getActivity().setTitle(getString(R.string.buttonInvite));
        return rootView;
    }

    /**
     * Asks the server for the code with the saved credentials as Basic authorization.
     */
    public void loadInviteCode() {
        rs.apiService.getinviteCode("Basic " + Utils.loadCredentials(rs), new Callback<InviteCodeRS>() {
            @Override
            public void failure(RetrofitError error) {
                // Skipped once the fragment's UI is no longer active, because the captured views
                // would be stale.
                if (Utils.isFragmentUIActive(EarnCreditFragment.this)) {
                    inviteCode.setText(R.string.earn_credit_no_code);
                    rs.displayError(getActivity(), getString(R.string.could_not_get_invite_code));
                }
            }

            @Override
            public void success(InviteCodeRS result, Response response) {
                // A null body and a blank code are both treated as no code: nothing is saved and
                // the no-code text is shown.
                String code = result == null ? null : result.getCode();
                if (code != null && !code.trim().isEmpty()) {
                    rs.savePreferences(rs, "invite_code", code);
                }
                if (Utils.isFragmentUIActive(EarnCreditFragment.this)) {
                    if (code != null && !code.trim().isEmpty()) {
                        inviteCode.setText(code);
                    } else {
                        inviteCode.setText(R.string.earn_credit_no_code);
                    }
                }
            }
        });
    }

    /**
     * This screen has nothing to search or reload, so both menu items are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }
}
