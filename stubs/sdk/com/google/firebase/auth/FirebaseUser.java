// Stand-in for Firebase Auth (not served): a signed-in user; never made here, as phone sign-in never succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {
    public abstract Task<GetTokenResult> getToken(boolean forceRefresh);
}
