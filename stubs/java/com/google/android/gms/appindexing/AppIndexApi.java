// Stand-in for Google App Indexing (com.google.android.gms.appindexing), which no package registry
// serves: the calls that tell the index a view of content starts and ends.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {
    /**
     * Both calls return nothing here; in the library, start and end return a PendingResult of
     * Status.
     */
    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
