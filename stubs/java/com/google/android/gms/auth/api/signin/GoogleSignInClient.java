/*
 * Stand-in for Google Sign-In (play-services-auth, which needs Google Play services to finish): the
 * account chosen arrives in the sign-in result Intent as the extras "idToken" and "displayName".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Opens the account chooser, which answers with the chosen account in its result. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }

    /**
     * Clears no account here, unlike Play services.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
