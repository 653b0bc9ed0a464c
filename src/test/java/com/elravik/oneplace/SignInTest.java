/*
 * Checks that WebViewActivity signs the user in only when a page on the app's own host finishes
 * loading with a userToken in its URL. The activity starts with the "URL" extra, and the test then
 * calls the web view client's onPageFinished directly for three URLs, reading an OPDatastore after
 * each call. The token, the logged-in flag and the finish are asserted at once. The profile fields
 * are instead polled for in the oneplace_datastore preferences, because the test does not expect
 * them to be there yet.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.utils.OPDatastore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestCase {

    @Test
    public void aPageWithUserTokenSignsTheUserInAndStoresTheirDetails() {
        String signIn = app.getString(R.string.forgot_pass_url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("URL", signIn)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(signIn, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        OPDatastore datastore = new OPDatastore(app);

        // A sign-in step without userToken leaves the user signed out and the activity open.
        client.onPageFinished(webView, "http://www.ministry-app.example/account/sign-in?step=2");
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(datastore.isLoggedIn());
        assertNull(datastore.getToken());
        // The right token on another host is ignored, so the host is checked and not only the
        // query parameter.
        client.onPageFinished(webView, "http://elsewhere.example/account/signed-in?userToken=tok-james-8b71f0a3");
        idle();
        assertFalse(activity.isFinishing());
        assertNull(datastore.getToken());

        // There is no idle() before these asserts, so storing the token and finishing with
        // RESULT_OK must happen within onPageFinished itself.
        client.onPageFinished(webView, "http://www.ministry-app.example/account/signed-in?userToken=tok-james-8b71f0a3");
        assertEquals("tok-james-8b71f0a3", datastore.getToken());
        assertTrue(datastore.isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences stored = app.getSharedPreferences("oneplace_datastore", Context.MODE_PRIVATE);
        waitUntil("the user's details", () -> stored.contains("email"));
        assertEquals("james.doyle@mail.example", stored.getString("email", null));
        assertEquals("James", stored.getString("firstName", null));
        assertEquals("Doyle", stored.getString("lastName", null));
    }
}
