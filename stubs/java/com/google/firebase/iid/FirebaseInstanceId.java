/*
 * Stand-in for Firebase instance-id, which no registry serves in a form that builds beside the
 * support library here. There is no push service behind it: it holds the token last handed to it
 * with setToken (none at first), as if the push service had issued that token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /**
     * The library has no public setter; its token comes only from the push service.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
