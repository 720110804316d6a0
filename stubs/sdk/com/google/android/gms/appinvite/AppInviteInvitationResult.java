// Stand-in for Google App Invites (play-services-appinvite, not served): the answer to an invitation look-up.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result {
    Intent getInvitationIntent();
}
