/*
 * When Firebase issues a new instance-ID token, passes it to the API manager's notifyPushToken,
 * ignoring null or empty tokens.
 */
package com.alriro.fcm;

import com.alriro.app.AlriRoApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DeviceTokenService extends FirebaseInstanceIdService
{
    @Override
    public final void onTokenRefresh()
    {
        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if ( refreshedToken != null && !refreshedToken.isEmpty() )
        {
            AlriRoApplication.getInstance().getApiManager().notifyPushToken( refreshedToken );
        }
    }
}
