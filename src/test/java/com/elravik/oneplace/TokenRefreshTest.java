/*
 * Resolves an intent with Firebase's MESSAGING_EVENT action, limited to the app's package, through
 * the package manager to prove that InstanceIDListenerService is the service registered for it.
 * The test then creates that service and calls onNewToken, which passes as long as nothing throws.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elravik.oneplace.utils.InstanceIDListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void firebaseMessagingEventsReachTheServiceThatTakesANewToken() {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo handler = app.getPackageManager().resolveService(event, 0);
        assertNotNull("no service takes Firebase's messaging events", handler);
        assertEquals(InstanceIDListenerService.class.getName(), handler.serviceInfo.name);

        Robolectric.buildService(InstanceIDListenerService.class).create().get().onNewToken("t");
    }
}
