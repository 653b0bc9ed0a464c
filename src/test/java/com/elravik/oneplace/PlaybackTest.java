/*
 * Plays one episode through MainActivity.SendBroadcast and checks the mini player, the expanded
 * player dialog, control of the bound service by media button together with its notification, and
 * saving the playing episode. Each play first registers the URL with ShadowMediaPlayer as 600000
 * ms long, then sends the broadcast and waits until the service reports playing. The save tests
 * branch on sign-in and follow state. A signed-in user who does not follow the show is asked to
 * follow first, a signed-in follower downloads directly, and a signed-out user is sent to the
 * sign-in page.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.utils.DBHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

public class PlaybackTest extends AppTestCase {
    private static final String JAMES = "tok-james-8b71f0a3";
    private static final String ANNA = "tok-anna-5d2e9c41";
    /**
     * Id of the playback notification, whose first action switches between Pause and Play.
     */
    private static final int PLAYBACK = 2470;

    private MainActivity playEpisode() {
        return play(startMain());
    }

    private MainActivity play(MainActivity activity) {
        String url = server.baseUrl() + "media/10160.mp3";
        // Registers the media the shadow player reports for this URL: 600000 ms, which the
        // expanded player shows as 10:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity.SendBroadcast("Salt and Light, Part 10", url, server.baseUrl() + "images/101.png",
                "2025-02-23T06:00:00", 10160, "full", 101, "Pastor Daniel Reyes", "1700", "Grace Along the Way");
        waitUntil("playback", () -> boundService.isPng());
        return activity;
    }

    @Test
    public void mediaBroadcastShowsTheMiniPlayerAndItsControlsDriveTheService() {
        MainActivity activity = playEpisode();

        assertEquals(View.VISIBLE, activity.mediaContainer.getVisibility());
        assertEquals("Salt and Light, Part 10", activity.nowplayingTV.getText().toString());
        assertEquals("Sun Feb 23, 2025", activity.dateTV.getText().toString());
        assertEquals(600000, boundService.getDur());

        activity.playpauseBTN.performClick();
        assertFalse(boundService.isPng());
        activity.playpauseBTN.performClick();
        assertTrue(boundService.isPng());

        activity.forwardBTN.performClick();
        idle();
        // A single forward tap from the start must move the position by at least 15000 ms.
        assertTrue(boundService.getPosn() >= 15000);
    }

    @Test
    public void expandedPlayerShowsTimesAndRewinds() {
        MainActivity activity = playEpisode();
        activity.forwardBTN.performClick();
        idle();
        activity.forwardBTN.performClick();
        idle();

        activity.mediaContainer.performClick();
        // Advances the main looper clock by 200 ms, so work the expanded player posts with a delay
        // runs before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = latestDialog();
        assertEquals("10:00", ((TextView) dialog.findViewById(R.id.duration)).getText().toString());
        // The two forward taps put the position at 30000 ms. Since 30000 of 600000 is 5 percent,
        // this shows as 0:30 and as seek-bar progress 5.
        assertEquals("0:30", ((TextView) dialog.findViewById(R.id.current_position)).getText().toString());
        assertEquals(5, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
        assertEquals("Salt and Light, Part 10",
                ((TextView) dialog.findViewById(R.id.archive_title_expanded)).getText().toString());

        dialog.findViewById(R.id.rewind_expanded).performClick();
        idle();
        // One rewind from 30000 ms must land between 15000 ms and 29999 ms.
        assertTrue(boundService.getPosn() >= 15000 && boundService.getPosn() < 30000);
        dialog.findViewById(R.id.play_expanded).performClick();
        assertFalse(boundService.isPng());
    }

    @Test
    public void pauseFromAMediaButtonReachesMainActivityAndTheNotificationFollows() {
        MainActivity activity = startMain();
        // Robolectric's media session service relays nothing to controllers: the test does its part.
        MediaSessionCompat session = ReflectionHelpers.getField(boundService, "mediaSession");
        shadowOf((MediaController) session.getController().getMediaController()).setMetadata(
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Salt and Light, Part 10").build());
        play(activity);
        assertEquals("Pause", notification(PLAYBACK).actions[0].title.toString());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // The pause arrives as a MEDIA_BUTTON intent passed straight to onStartCommand. It has to
        // reach both the activity's button, which switches to the play icon, and the notification
        // action, which switches to Play.
        boundService.onStartCommand(button, 0, 1);
        idle();

        assertFalse(boundService.isPng());
        assertEquals(R.drawable.ic_play, shadowOf(activity.playpauseBTN.getDrawable()).getCreatedFromResId());
        assertEquals("Play", notification(PLAYBACK).actions[0].title.toString());

        activity.playpauseBTN.performClick();
        idle();
        assertTrue(boundService.isPng());
        assertEquals("Pause", notification(PLAYBACK).actions[0].title.toString());
    }

    @Test
    public void saveInTheExpandedPlayerFollowsTheShowThenDownloadsTheEpisode() {
        signIn(JAMES);
        MainActivity activity = playEpisode();

        activity.mediaContainer.performClick();
        latestDialog().findViewById(R.id.save_button).performClick();
        AlertDialog followRequired = (AlertDialog) latestDialog();
        // The JAMES token is signed in but does not follow show 101, so save first asks to follow.
        // The positive button follows the show, adds the episode to the playlist and downloads it.
        followRequired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the saved broadcast", () -> activity.db.checkIfIdExistsInDB(10160));

        assertTrue(server.followed(JAMES).contains(101));
        assertTrue(activity.db.isFollowing(101));
        assertEquals(List.of(10160), server.playlist(JAMES));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Oneplace Downloads/Salt and Light, Part 10.mp3");
        // The saved row stores the local file path, not the stream URL.
        assertEquals(saved.getPath(), activity.db.getAllSavedBroadcasts().get(0).encodedFileUrl);
        waitUntil("the download", () -> saved.length() > 0 && server.hits("download", 10160) == 1);
        // Notification 2469 carries the download status; the failure test below reads it too.
        assertEquals("Download Complete", notificationText(2469));
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNotSaved() {
        signIn(ANNA);
        // Following show 101 locally lets save go straight to the download.
        new DBHandler(app).addShow(new FollowModel(101));
        MainActivity activity = startMain();
        String gone = server.baseUrl() + "media/gone.mp3";
        // The missing file still plays through the shadow player, so only the download fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gone), new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity.SendBroadcast("Salt and Light, Part 10", gone, server.baseUrl() + "images/101.png",
                "2025-02-23T06:00:00", 10160, "full", 101, "Pastor Daniel Reyes", "1700", "Grace Along the Way");
        waitUntil("playback", () -> boundService.isPng());

        activity.mediaContainer.performClick();
        latestDialog().findViewById(R.id.save_button).performClick();
        waitUntil("the failed download", () -> "Download failed".equals(notificationText(2469)));
        // A failed download must leave no saved row.
        assertFalse(activity.db.checkIfIdExistsInDB(10160));
    }

    @Test
    public void saveWhenSignedOutOpensTheSignInPageAndSendsNothingWithoutAToken() {
        // The follow is recorded locally but no token is set. Save must therefore open the sign-in
        // page, with the episode id formatted into its URL.
        new DBHandler(app).addShow(new FollowModel(101));
        MainActivity activity = playEpisode();

        activity.mediaContainer.performClick();
        latestDialog().findViewById(R.id.save_button).performClick();
        assertEquals(String.format(app.getString(R.string.login_playlist_url), 10160),
                shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        finishBackgroundWork();
        // Once background work has run, no toast may have been shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
