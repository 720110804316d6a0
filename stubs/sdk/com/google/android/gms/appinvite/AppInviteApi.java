// Stand-in for Google App Invites (play-services-appinvite, not served): looks up the invitation that opened the app.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface AppInviteApi {
    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient apiClient, Activity currentActivity, boolean launchDeepLink);
}
