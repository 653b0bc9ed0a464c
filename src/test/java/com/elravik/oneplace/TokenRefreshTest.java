package com.elravik.oneplace;

import com.elravik.oneplace.utils.InstanceIDListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void aNewPushTokenIsAccepted() {
        Robolectric.buildService(InstanceIDListenerService.class).create().get().onNewToken("t");
    }
}
