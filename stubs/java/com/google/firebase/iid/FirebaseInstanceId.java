/*
 * Stand-in for Firebase instance-id, which no registry serves in a form that builds beside the
 * support library here. There is no push service behind it, so it holds no token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
