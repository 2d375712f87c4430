/*
 * Stand-in for Firebase Authentication (firebase-auth is not served): signs in with a Google id
 * token, whose user id it derives from the token, and keeps that user until sign-out.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
