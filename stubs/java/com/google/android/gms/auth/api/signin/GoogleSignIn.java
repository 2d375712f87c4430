/*
 * Stand-in for Google Sign-In (play-services-auth, which needs Google Play services to finish): the
 * account chosen arrives in the sign-in result Intent as the extras "idToken" and "displayName".
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The account in the result, or a cancelled sign-in when the Intent holds none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra("idToken") : null;
        if (idToken == null || idToken.isEmpty()) {
            // Play services gives SIGN_IN_CANCELLED for a cancel; this stub gives CANCELED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken, data.getStringExtra("displayName")));
    }
}
