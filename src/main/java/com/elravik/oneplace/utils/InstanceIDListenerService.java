/*
 * Registered as the app's Firebase messaging service, so each registration token Firebase issues
 * arrives in onNewToken and is passed to the private sendRegistrationToServer helper.
 */
package com.elravik.oneplace.utils;

import com.google.firebase.messaging.FirebaseMessagingService;

public class InstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";

    /**
     * Firebase calls this when a token is first created and again whenever it is replaced.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        sendRegistrationToServer(refreshedToken);
    }

    // Currently a no-op; the token is not sent anywhere.
    private void sendRegistrationToServer(String token) {
    }
}
