/*
 * Checks the settings tab for a signed-out and a signed-in user. It covers the version line, the
 * Log In or Log Out label, the page each button opens in WebViewActivity, the store and app-invite
 * intents, and the sign-out confirmation. openSettings selects tab 4 and returns its fragment's
 * view. assertWebPage clicks one button and checks the target class and URL extra of the intent
 * that was started.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.utils.OPDatastore;

import org.junit.Test;

public class SettingsTest extends AppTestCase {

    @Test
    public void signedOutSettingsOpenTheirPagesRateShareAndShowTheVersion() {
        MainActivity activity = startMain();
        View settings = openSettings(activity);

        assertEquals(activity.getString(R.string.version_text, "4.4", 5080010), text(settings, R.id.version));
        assertEquals("Log In", text(settings, R.id.log_in_out));
        // While signed out, the log-in button opens the page behind forgot_pass_url.
        assertWebPage(activity, settings, R.id.log_in_out, R.string.forgot_pass_url);
        assertWebPage(activity, settings, R.id.terms_of_service, R.string.tos_url);
        assertWebPage(activity, settings, R.id.contact_us, R.string.contact_url);
        assertWebPage(activity, settings, R.id.privacy_options, R.string.ccpa_url);

        settings.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.elravik.oneplace", rate.getDataString());

        settings.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", share.getAction());
    }

    @Test
    public void signingOutNeedsConfirmation() {
        OPDatastore datastore = new OPDatastore(app);
        // The token and logged-in state are written before startMain, so the tab opens in its
        // signed-in form.
        datastore.setToken("tok-anna-5d2e9c41");
        datastore.setLoggedIn("tok-anna-5d2e9c41");
        MainActivity activity = startMain();
        View settings = openSettings(activity);
        assertEquals("Log Out", text(settings, R.id.log_in_out));

        settings.findViewById(R.id.log_in_out).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new OPDatastore(app).isLoggedIn());
        // The same settings view is checked again, so the label must change in place without the
        // tab being reopened.
        assertEquals("Log In", text(settings, R.id.log_in_out));
    }

    private static View openSettings(MainActivity activity) {
        activity.bottomNavigation.setCurrentItem(4);
        idle();
        return shownFragment(activity).getView();
    }

    private static void assertWebPage(MainActivity activity, View settings, int button, int url) {
        settings.findViewById(button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getString(url), page.getStringExtra("URL"));
    }

}
