/*
 * Stand-in for Google Sign-In (play-services-auth, which needs Google Play services to finish): the
 * account chosen arrives in the sign-in result Intent as the extras "idToken" and "displayName".
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;

    GoogleSignInAccount(String idToken, String displayName) {
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
