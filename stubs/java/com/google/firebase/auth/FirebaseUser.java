/*
 * Stand-in for Firebase Authentication (firebase-auth is not served): signs in with a Google id
 * token, whose user id it derives from the token, and keeps that user until sign-out.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return "firebase";
    }
}
