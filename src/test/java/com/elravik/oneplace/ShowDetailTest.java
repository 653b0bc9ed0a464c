/*
 * Exercises a show's detail list: a header at row 0 with the show, host, latest episode and offer,
 * episode rows below it, and a More archives footer. The tests cover autoplay of the latest
 * episode, following and unfollowing, which rows play freely and which need sign-in and a follow,
 * and share links. They also cover saving with downloads, the fallback to the activity intent when
 * the fragment has no arguments, and the donate and offer pages. chooseOption taps one entry of a
 * row's options dialog, where entry 0 saves and entry 1 shares. rebuilt waits for the fragment to
 * replace its list after a follow change.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.IndividualShow_EpisodesModel;
import com.elravik.oneplace.utils.DBHandler;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class ShowDetailTest extends AppTestCase {
    private static final String JAMES = "tok-james-8b71f0a3";
    private static final String DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK_URL";

    @Test
    public void showsHeaderRowsAndFooterAndAutoplaysTheLatestEpisodeOnlyWhenNothingPlays() {
        MainActivity activity = startMain();
        Bundle args = new Bundle();
        args.putString("SLUG", "grace-along-the-way");
        ListView list = openShow(activity, args);

        View header = row(list, 0);
        assertEquals("Grace Along the Way", text(header, R.id.show_title));
        assertEquals("Pastor Daniel Reyes", text(header, R.id.host_name));
        assertEquals("Salt and Light, Part 10", text(header, R.id.episode_label));
        assertEquals("Sun Feb 23, 2025", text(header, R.id.date_label));
        assertEquals("Walking Daily in Grace", text(header, R.id.offer_title_label));
        assertEquals("Request Yours", text(header, R.id.offer_button_text));
        assertEquals("Seasons of Waiting, Part 10", text(row(list, 2), R.id.episode_title_label));
        assertEquals("Sun Feb 16, 2025", text(row(list, 2), R.id.live_date_label));
        // Row 11 is the footer, a plain view group whose first child holds the label.
        assertEquals("More archives", ((TextView) ((ViewGroup) row(list, 11)).getChildAt(0)).getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_changer_container).getVisibility());
        assertEquals("Salt and Light, Part 10", playing(activity));
        waitUntil("the stream hit", () -> server.hits("stream", 10160) == 1);

        // With an episode already playing, opening another show must not start that show's latest
        // episode, so no stream hit is recorded for show 103.
        openShow(activity, showId(103));
        assertEquals("Salt and Light, Part 10", playing(activity));
        assertEquals(0, server.hits("stream", 10308));
    }

    @Test
    public void followButtonFollowsAndThenUnfollows() {
        signIn(JAMES);
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(101));
        DBHandler db = new DBHandler(app);

        row(list, 0).findViewById(R.id.follow_button).performClick();
        waitUntil("the follow", () -> server.followed(JAMES).contains(101) && db.isFollowing(101));
        // A follow makes the fragment build a new list, so the old ListView would not show the new
        // label; rebuilt returns the new list instead.
        list = rebuilt(activity, list);
        assertEquals("Unfollow", text(row(list, 0), R.id.follow_button));

        row(list, 0).findViewById(R.id.follow_button).performClick();
        waitUntil("the unfollow", () -> !server.followed(JAMES).contains(101) && !db.isFollowing(101));
        list = rebuilt(activity, list);
        assertEquals("Follow", text(row(list, 0), R.id.follow_button));
    }

    @Test
    public void followWhenSignedOutOpensTheSignInPage() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(103));

        row(list, 0).findViewById(R.id.follow_button).performClick();

        // While signed out, the follow button opens the sign-in page, carrying the action and the
        // show id.
        assertWebPage(shadowOf(activity).getNextStartedActivity(),
                "http://www.ministry-app.example/account/sign-in?action=follow&showId=103");
    }

    @Test
    public void threeNewestRowsPlayFreelyOlderOnesNeedSignInAndFollow() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(101));

        // Row 3 is the last row that plays without sign-in; row 4 is the first that needs it.
        row(list, 3).performClick();
        idle();
        assertEquals("The Good Shepherd, Part 10", playing(activity));
        waitUntil("the stream hit", () -> server.hits("stream", 10158) == 1);

        row(list, 4).performClick();
        assertWebPage(shadowOf(activity).getNextStartedActivity(),
                "http://www.ministry-app.example/account/sign-in?action=archive&showId=101");
        // The sign-in page is opened while a dialog stays on screen.
        assertTrue(latestDialog().isShowing());

        signIn(JAMES);
        // Now signed in but not following, row 4 asks to follow. The positive button follows show
        // 101 and then plays that row's episode.
        row(list, 4).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the follow and the stream hit", () -> server.followed(JAMES).contains(101)
                && server.hits("stream", 10157) == 1);
        assertEquals("A Letter to Philippi, Part 10", playing(activity));
    }

    @Test
    public void headerShareAndRowShareSendAppInvitesWithTheEpisodeLink() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(101));

        row(list, 0).findViewById(R.id.share_button).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
        // The header shares the latest episode; option 1 on row 3 shares that row's own episode
        // instead.
        assertEquals(Uri.parse("http://www.ministry-audio.example/ministries/grace-along-the-way/listen/salt-and-light-part-10-10160.html"),
                invite.getParcelableExtra(DEEP_LINK));

        chooseOption(list, 3, 1);
        invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.ministry-audio.example/ministries/grace-along-the-way/listen/the-good-shepherd-part-10-10158.html"),
                invite.getParcelableExtra(DEEP_LINK));
    }

    @Test
    public void aSavedRowDownloadsThatEpisodeEvenIfAnotherIsTappedAndAFailedOneSavesNothing() {
        signIn(JAMES);
        // Following show 101 locally lets the save option download without asking to follow first.
        new DBHandler(app).addShow(new FollowModel(101));
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(101));
        DBHandler db = new DBHandler(app);

        chooseOption(list, 3, 0);
        waitUntil("the download", () -> notification(2468) != null);
        // Row 4's options are opened while row 3 is still downloading; the saved entry must still
        // be row 3's episode.
        row(list, 4).findViewById(R.id.list_item_options).performClick();
        waitUntil("the saved broadcast", () -> db.checkIfIdExistsInDB(10158));
        assertEquals("The Good Shepherd, Part 10", db.getAllSavedBroadcasts().get(0).title);
        assertTrue(server.playlist(JAMES).contains(10158));

        // The header takes row 0, so list row 5 is detailshowlist_episodes index 4. Its URL is
        // pointed at a missing file so that save fails.
        List<IndividualShow_EpisodesModel> episodes = ReflectionHelpers.getField(shownFragment(activity), "detailshowlist_episodes");
        episodes.get(4).encodedFileUrl = server.baseUrl() + "media/gone.mp3";
        chooseOption(list, 5, 0);
        waitUntil("the failed download", () -> "Download failed".equals(notificationText(2468)));
        // Only the earlier successful save may remain.
        assertEquals(1, db.getAllSavedBroadcasts().size());
    }

    @Test
    public void aDetailWithoutArgumentsShowsTheShowOfTheActivityIntent() {
        MainActivity activity = startMain(new Intent(app, MainActivity.class).putExtra("SHOWID", 102));
        // The fragment is created without arguments, so it has to take SHOWID 102 from the
        // activity's intent.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, new MinistryDetailFragment()).commit();
        waitUntil("the show", () -> shownList(activity) != null && shownList(activity).getCount() > 0);
        assertEquals("Morning Light", text(row(shownList(activity), 0), R.id.show_title));
    }

    @Test
    public void donateAndOfferOpenTheirPages() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(102));

        row(list, 0).findViewById(R.id.donate_button).performClick();
        assertWebPage(shadowOf(app).getNextStartedActivity(), "http://www.ministry-app.example/ministries/morning-light/donate");
        row(list, 0).findViewById(R.id.offer_button_text).performClick();
        assertWebPage(shadowOf(app).getNextStartedActivity(), "http://www.ministry-app.example/ministries/morning-light/offer");
    }

    private static void chooseOption(ListView list, int position, int option) {
        row(list, position).findViewById(R.id.list_item_options).performClick();
        AlertDialog options = (AlertDialog) latestDialog();
        // The option index is passed as both the position and the id of the click.
        options.getListView().performItemClick(options.getListView().getAdapter().getView(option, null, null), option, option);
        idle();
    }

    private static ListView rebuilt(MainActivity activity, ListView old) {
        // Waits for a ListView instance different from the old one that already has rows.
        waitUntil("the rebuilt view", () -> shownList(activity) != old && shownList(activity).getCount() > 0);
        return shownList(activity);
    }

    private static void assertWebPage(Intent intent, String url) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
    }
}
