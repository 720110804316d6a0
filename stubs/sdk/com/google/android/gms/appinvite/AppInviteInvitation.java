// Stand-in for Google App Invites (play-services-appinvite, not served): builds the invite intent for Google Play services.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builder setters accept a message and call-to-action text of any length, where the library's
 * IntentBuilder throws IllegalArgumentException past its limits.
 */
public final class AppInviteInvitation {

    private static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK && result != null && result.getStringArrayExtra(EXTRA_INVITATION_IDS) != null) {
            return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        }
        return new String[0];
    }

    public static final class IntentBuilder {

        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE")
                .setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra("com.google.android.gms.appinvite.CUSTOM_IMAGE", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("com.google.android.gms.appinvite.CALL_TO_ACTION", text);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
