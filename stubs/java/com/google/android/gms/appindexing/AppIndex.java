// Stand-in for Google App Indexing (com.google.android.gms.appindexing), which no package registry
// serves. API plugs a local client into Play services' GoogleApiClient; AppIndexApi keeps the
// actions under way on it, as there is no index to report them to.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unlike Google's App Indexing library, where start and end each return a pending result of the
 * call, here they return nothing: each only adds the action to, or removes it from, the set kept
 * by the client under CLIENT_KEY, and disconnecting the client empties that set.
 */
public final class AppIndex {
    /** Client side of the stand-in: connects at once, there being no service to bind. */
    static final class IndexClient implements Api.zzb {
        boolean connected;
        final Set<Action> started = new LinkedHashSet<>();

        @Override public void zza(GoogleApiClient.zza callbacks) {
            connected = true;
            callbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS));
        }
        @Override public void disconnect() { connected = false; started.clear(); }
        @Override public boolean isConnected() { return connected; }
        @Override public void zza(zzp account, Set<Scope> scopes) { }
        @Override public boolean zzmE() { return false; }
        @Override public boolean zznb() { return false; }
        @Override public Intent zznc() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder zzoT() { return null; }
    }

    static final Api.zzc<IndexClient> CLIENT_KEY = new Api.zzc<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.zza<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                                       GoogleApiClient.ConnectionCallbacks callbacks,
                                       GoogleApiClient.OnConnectionFailedListener failed) {
                    return new IndexClient();
                }
            }, CLIENT_KEY);

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            IndexClient c = client.zza(CLIENT_KEY);
            if (c != null) c.started.add(action);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            IndexClient c = client.zza(CLIENT_KEY);
            if (c != null) c.started.remove(action);
        }
    };
}
