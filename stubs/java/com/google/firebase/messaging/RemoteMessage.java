/*
 * Stand-in for Firebase messaging's RemoteMessage (no served Firebase build fits beside the support
 * library here). It carries a push message's data bundle: `a` is the bundle as delivered and `b`
 * the map of its data entries, which the app builds from `a` on first use, as the library does.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public final Bundle a;
    /**
     * No getData() here fills it, unlike Firebase; null until set.
     */
    public Map<String, String> b;

    public RemoteMessage(Bundle bundle) {
        this.a = bundle;
    }
}
