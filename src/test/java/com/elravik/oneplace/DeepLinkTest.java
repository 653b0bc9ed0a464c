/*
 * Tests how MainActivity routes incoming intents. Ministry links open MinistryDetailFragment for
 * their show, and an unknown slug goes to WebViewActivity with the URL. Episode links, with or
 * without a query, start the episode and open its show, and onNewIntent switches to another
 * episode. DummyNotificationActivity passes notification extras on to MainActivity. Each case
 * pumps the main looper until the stub server's answers have reached the screen, then asserts.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elravik.oneplace.activity.DummyNotificationActivity;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.utils.DBHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class DeepLinkTest extends AppTestCase {
    /**
     * The episode link follows .../listen/<title>-<episodeId>.html, here with id 10130, the
     * episode the assertions expect.
     */
    private static final String SHOW = "http://www.ministry-app.example/ministries/grace-along-the-way/";
    private static final String EPISODE = SHOW + "listen/salt-and-light-part-5-10130.html";

    @Test
    public void showAndListenLinksOpenTheValidatedShowAndOthersOpenInTheBrowser() {
        signIn("tok-anna-5d2e9c41");
        // Show 101 is stored as followed before startup, so the first row of the opened show reads
        // Unfollow.
        new DBHandler(app).addShow(new FollowModel(101));
        // The show page and its bare listen/ path must both resolve by slug to the same show.
        for (String link : new String[]{SHOW, SHOW + "listen/"}) {
            MainActivity activity = startMain(link(link));
            waitUntil("the show from " + link, () -> shownFragment(activity) instanceof MinistryDetailFragment
                    && shownList(activity) != null && shownList(activity).getCount() > 0);
            assertEquals("grace-along-the-way", shownFragment(activity).getArguments().getString("SLUG"));
            assertEquals("Unfollow", text(row(shownList(activity), 0), R.id.follow_button));
        }

        String unknown = "http://www.ministry-app.example/ministries/no-such-ministry/";
        // A slug the server does not recognise is handed to the in-app browser rather than a show
        // screen.
        MainActivity activity = startMain(link(unknown));
        waitUntil("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(unknown, page.getStringExtra("URL"));
    }

    @Test
    public void episodeAndInvitationLinksPlayTheEpisodeAndOpenItsShow() {
        // The invitation_id query must not change which episode plays.
        for (String link : new String[]{EPISODE, EPISODE + "?invitation_id=x"}) {
            assertPlaysEpisode10130(startMain(link(link)));
        }

        MainActivity activity = startMain(link(EPISODE));
        assertPlaysEpisode10130(activity);
        // onNewIntent is protected, so it is called by reflection to deliver a second link to the
        // running activity.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                link("http://www.ministry-app.example/ministries/open-bible-hour/listen/romans-part-1-10301.html")));
        // The romans link belongs to show 103, and the mini player switches to that episode's
        // title.
        waitUntil("the second episode's show", () -> shownFragment(activity).getArguments().getInt("SHOWID") == 103);
        assertEquals("Romans: Righteousness by Faith, Part 1", playing(activity));
    }

    @Test
    public void aNotificationOpensTheShowOrPlaysTheEpisode() {
        // The dummy activity must pass its extra on to MainActivity unchanged.
        Intent forShow = startedByNotification("show", "103");
        assertEquals(MainActivity.class.getName(), forShow.getComponent().getClassName());
        MainActivity activity = startMain(forShow);
        Fragment shown = shownFragment(activity);
        assertEquals(MinistryDetailFragment.class, shown.getClass());
        assertEquals(103, shown.getArguments().getInt("SHOWID"));

        assertPlaysEpisode10130(startMain(startedByNotification("episode", "10130")));
    }

    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity.class);
    }

    private Intent startedByNotification(String key, String id) {
        DummyNotificationActivity dummy = Robolectric.buildActivity(DummyNotificationActivity.class,
                new Intent(app, DummyNotificationActivity.class).putExtra(key, id)).setup().get();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // dummy's own launch.
        Intent started = shadowOf(dummy).getNextStartedActivity();
        assertEquals(id, started.getStringExtra(key));
        return started;
    }

    private static void assertPlaysEpisode10130(MainActivity activity) {
        View miniPlayer = activity.findViewById(R.id.media_changer_container);
        // Waits until both the mini player and the detail fragment are shown, then checks the
        // episode's title and that show 101 is the one opened.
        waitUntil("the episode", () -> miniPlayer.getVisibility() == View.VISIBLE
                && shownFragment(activity) instanceof MinistryDetailFragment);
        assertEquals("Salt and Light, Part 5", playing(activity));
        assertEquals(101, shownFragment(activity).getArguments().getInt("SHOWID"));
    }
}
