// Stand-in for Google App Indexing (com.google.android.gms.appindexing), which no package registry
// serves: an action names what the user views, with its web and app links.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public final String type;
    public final String title;
    public final Uri webUrl;
    public final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }
}
