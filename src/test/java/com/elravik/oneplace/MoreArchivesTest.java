/*
 * Covers the archive list reached from the footer row of show 101's detail list: its fifty
 * episodes, playback, the save and share options, and what a viewer who does not follow the show
 * must do first. Each test signs in with a token; the ANNA token plays rows directly, while the
 * JAMES token is asked to follow first. openArchives does the navigation and returns only once the
 * list has rows. choose taps one entry of a row's options dialog, where entry 0 saves and entry 1
 * shares.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.fragment.MoreArchivesFragment;
import com.elravik.oneplace.model.MoreArchivesModel;
import com.elravik.oneplace.utils.DBHandler;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class MoreArchivesTest extends AppTestCase {
    private static final String ANNA = "tok-anna-5d2e9c41";
    private static final String JAMES = "tok-james-8b71f0a3";

    @Test
    public void footerOpensFiftyArchivedEpisodesAndAFollowerPlaysOne() {
        signIn(ANNA);
        MainActivity activity = startMain();
        ListView list = openArchives(activity);

        // Fifty rows with episode titles at rows 0 and 49 means the archive list carries neither a
        // header nor a footer.
        assertEquals(50, list.getCount());
        assertEquals("Salt and Light, Part 10", title(list, 0));
        assertEquals("Seasons of Waiting, Part 2", title(list, 49));
        row(list, 20).performClick();
        idle();

        assertEquals("The Good Shepherd, Part 7", playing(activity));
        // Playing the row must report exactly one stream hit for the episode; a second hit fails
        // the check.
        waitUntil("the stream hit", () -> server.hits("stream", 10140) == 1);
    }

    @Test
    public void optionsSaveTheEpisodeAndShareItsLink() {
        signIn(ANNA);
        MainActivity activity = startMain();
        ListView list = openArchives(activity);

        choose(list, 20, 0);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Oneplace Downloads/The Good Shepherd, Part 7.mp3");
        // One save must produce all of these: a saved-broadcast row, a playlist entry on the
        // server and a non-empty file under Downloads/Oneplace Downloads.
        waitUntil("the saved broadcast", () -> new DBHandler(app).checkIfIdExistsInDB(10140));
        assertTrue(server.playlist(ANNA).contains(10140));
        assertTrue(file.length() > 0);

        choose(list, 20, 1);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
        assertEquals(Uri.parse("http://www.ministry-app.example/ministries/grace-along-the-way/listen/the-good-shepherd-part-7-10140.html"),
                invite.getParcelableExtra("com.google.android.gms.appinvite.DEEP_LINK_URL"));
    }

    @Test
    public void aDownloadKeepsItsEpisodeWhenAnotherRowIsTappedAndAFailedOneSavesNothing() {
        signIn(ANNA);
        MainActivity activity = startMain();
        ListView list = openArchives(activity);
        DBHandler db = new DBHandler(app);

        choose(list, 20, 0);
        // Row 21's options are opened while row 20 is still downloading; the saved entry must
        // still carry row 20's title.
        waitUntil("the download", () -> notification(111) != null);
        row(list, 21).findViewById(R.id.list_item_options).performClick();
        waitUntil("the saved broadcast", () -> db.checkIfIdExistsInDB(10140));
        assertEquals("The Good Shepherd, Part 7", db.getAllSavedBroadcasts().get(0).title);

        // The test relies on archiveList indexes matching list rows, so entry 22 is the episode
        // behind row 22. Pointing its URL at a missing file makes that download fail.
        List<MoreArchivesModel> archive = ReflectionHelpers.getField(shownFragment(activity), "archiveList");
        archive.get(22).encodedFileUrl = server.baseUrl() + "media/gone.mp3";
        choose(list, 22, 0);
        waitUntil("the failed download", () -> "Download failed".equals(notificationText(111)));
        // Only the earlier successful save may remain after the failed one.
        assertEquals(1, db.getAllSavedBroadcasts().size());
    }

    @Test
    public void aRowOfAShowNotFollowedPlaysAfterTheFollow() {
        signIn(JAMES);
        MainActivity activity = startMain();
        ListView list = openArchives(activity);

        // For a viewer who does not follow show 101, the tap opens a dialog; its positive button
        // follows the show and then plays the episode.
        row(list, 20).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the follow and the stream hit", () -> server.followed(JAMES).contains(101)
                && server.hits("stream", 10140) == 1);
        assertTrue(new DBHandler(app).isFollowing(101));
        assertEquals("The Good Shepherd, Part 7", playing(activity));
    }

    private ListView openArchives(MainActivity activity) {
        Bundle args = new Bundle();
        args.putInt("SHOWID", 101);
        ListView detail = openShow(activity, args);
        // The last row of the detail list is the footer that opens the archive.
        row(detail, detail.getCount() - 1).performClick();
        idle();
        assertTrue(shownFragment(activity) instanceof MoreArchivesFragment);
        ListView list = shownFragment(activity).getView().findViewById(R.id.showlist);
        // The archive fills in after the fragment is shown, so the list is returned only once it
        // has rows.
        waitUntil("the archive", () -> list.getCount() > 0);
        return list;
    }

    private static void choose(ListView list, int position, int option) {
        row(list, position).findViewById(R.id.list_item_options).performClick();
        AlertDialog options = (AlertDialog) latestDialog();
        // The option index is passed as both the position and the id of the click.
        options.getListView().performItemClick(options.getListView().getAdapter().getView(option, null, null), option, option);
        idle();
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.episode_title_label)).getText().toString();
    }
}
