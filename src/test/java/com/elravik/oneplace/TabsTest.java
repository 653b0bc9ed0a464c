/*
 * Exercises MainActivity's tabs and toolbar search from end to end: the All Ministries list and
 * featured pager, the Following tab signed in and out, toolbar search, and the Saved tab's
 * playback and delete. Each test starts the activity, signing in first where a token matters. It
 * then waits for a list to reach an exact row count, because rows arrive asynchronously. Follow
 * choices are checked by polling server.followed(token). Every path that opens a show ends in
 * assertDetailOf, which expects a MinistryDetailFragment whose SHOWID argument is that show's id.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.fragment.SearchFragment;
import com.elravik.oneplace.utils.DBHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class TabsTest extends AppTestCase {
    /**
     * ANNA starts with two followed shows and JAMES with none, which the Following tab tests rely
     * on.
     */
    private static final String ANNA = "tok-anna-5d2e9c41";
    private static final String JAMES = "tok-james-8b71f0a3";

    @Test
    public void allMinistriesListsTheShowsAndARowOpensItsDetail() {
        MainActivity activity = startMain();
        ListView list = loadedList(activity, R.id.showlist, 6);

        assertEquals("Faith at Work", text(row(list, 0), R.id.title_label));
        assertEquals("Ruth Okafor", text(row(list, 4), R.id.host_label));
        row(list, 4).performClick();
        assertDetailOf(activity, 102);
    }

    @Test
    public void aFeaturedPagerImageOpensItsShow() {
        MainActivity activity = startMain();
        ViewPager pager = shownFragment(activity).getView().findViewById(R.id.featured_pager);
        // The pager creates its page views after the fragment shows, so the test waits for any
        // child before looking. The adapter still reports all three featured shows, and the page
        // is then found by title.
        waitUntil("featured pages", () -> pager.getChildCount() > 0);

        assertEquals(3, pager.getAdapter().getCount());
        View page = pageShowing(pager, "Grace Along the Way");
        page.findViewById(R.id.show_image).performClick();
        assertDetailOf(activity, 101);
    }

    @Test
    public void allMinistriesRowOptionsFollowOnTheServerAndShareTheShowLink() {
        signIn(JAMES);
        MainActivity activity = startMain();
        ListView list = loadedList(activity, R.id.showlist, 6);

        // Option 0 of a row's menu follows the show. The request is not awaited by chooseOption,
        // so the server's follow set for JAMES is polled for show 104, the show in row 2.
        chooseOption(row(list, 2), 0);
        waitUntil("follow on the server", () -> server.followed(JAMES).contains(104));

        // Option 1 shares: the next started activity carries row 1's show link in the app invite
        // deep-link extra.
        chooseOption(row(list, 1), 1);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.ministry-app.example/ministries/grace-along-the-way/",
                String.valueOf(invite.getExtras().get("com.google.android.gms.appinvite.DEEP_LINK_URL")));
    }

    @Test
    public void toolbarSearchListsMatchesThatFollowAndOpenTheirDetail() {
        signIn(JAMES);
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The search item is expanded before its SearchView is used, and setQuery with submit true
        // runs the search as a submitted query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("grace", true);
        idle();

        // Submitting swaps in SearchFragment. The query "grace" matches two shows, and the second
        // one, show 105, is followed and then opened from its row.
        assertTrue(shownFragment(activity) instanceof SearchFragment);
        ListView list = loadedList(activity, R.id.searchlist, 2);
        assertEquals("Grace Along the Way", text(row(list, 0), R.id.title_label));

        chooseOption(row(list, 1), 0);
        waitUntil("follow on the server", () -> server.followed(JAMES).contains(105));
        row(list, 1).performClick();
        assertDetailOf(activity, 105);
    }

    @Test
    public void followingTabListsTheSignedInUsersShowsAndARowOpensItsDetail() {
        signIn(ANNA);
        MainActivity activity = startMain();
        // Item 1 of the bottom navigation is the Following tab; idle lets the fragment change run
        // before the list is looked up.
        activity.bottomNavigation.setCurrentItem(1);
        idle();
        ListView list = loadedList(activity, R.id.followinglist, 2);

        assertEquals("Grace Along the Way", text(row(list, 0), R.id.title_label));
        row(list, 1).performClick();
        assertDetailOf(activity, 103);
    }

    @Test
    public void followingTabExplainsWhenThereIsNothingToList() {
        MainActivity activity = startMain();
        activity.bottomNavigation.setCurrentItem(1);
        idle();
        assertEquals(app.getString(R.string.following_empty_signed_out), shownEmptyText(activity));

        signIn(JAMES);
        // After signing in, the test leaves tab 1 and comes back so the tab is shown again under
        // the new sign-in. JAMES follows nothing, so the wait is for the signed-in empty message.
        activity.bottomNavigation.setCurrentItem(0);
        activity.bottomNavigation.setCurrentItem(1);
        waitUntil("the empty answer", () -> app.getString(R.string.following_empty_none).equals(shownEmptyText(activity)));
    }

    @Test
    public void savedTabPlaysASavedFileAndDeletesIt() throws Exception {
        // Sets up a saved download by hand: a three-byte file in the public Downloads folder, a
        // MediaPlayer shadow entry saying it lasts 1,680,000 ms, and a DBHandler row whose
        // duration is the same 1680 seconds.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Oneplace Downloads");
        folder.mkdirs();
        File file = new File(folder, "Rest for the Weary, Part 2.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1680000, 0));
        new DBHandler(app).addSavedBroadcast("Rest for the Weary, Part 2", "2024-01-14T06:00:00", server.baseUrl() + "images/101.png",
                file.getPath(), "1680", "Grace Along the Way", "Pastor Daniel Reyes", 101, 10102, "grace-along-the-way");
        MainActivity activity = startMain();
        // Item 2 is the Saved tab, which lists the DBHandler row with its stored date reformatted
        // for display.
        activity.bottomNavigation.setCurrentItem(2);
        idle();
        ListView list = shownFragment(activity).getView().findViewById(R.id.savedlist);
        assertEquals("Sun Jan 14, 2024", text(row(list, 0), R.id.date_label));

        // Clicking the row shows the media changer bar with the episode title; the wait then
        // covers playback starting in the bound service.
        row(list, 0).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_changer_container).getVisibility());
        assertEquals("Rest for the Weary, Part 2", ((TextView) activity.findViewById(R.id.media_changer_title)).getText().toString());
        waitUntil("the saved file playing", () -> boundService.isPng());

        // The Saved row's menu is a framework AlertDialog, not the appcompat one chooseOption
        // expects. Its option 0 removes the database row, the file on disk and the list row
        // together.
        row(list, 0).findViewById(R.id.quick_features).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(0, null, null), 0, 0);
        assertTrue(new DBHandler(app).getAllSavedBroadcasts().isEmpty());
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Waits for exactly count rows, so a list that gets more rows fails just like one that gets
     * too few.
     */
    private static ListView loadedList(MainActivity activity, int id, int count) {
        ListView list = shownFragment(activity).getView().findViewById(id);
        waitUntil(count + " rows", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Returns null while the empty text is hidden, so a caller comparing it against a message
     * keeps waiting until the text is visible.
     */
    private static String shownEmptyText(MainActivity activity) {
        TextView empty = shownFragment(activity).getView().findViewById(R.id.following_empty_text);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    /**
     * Searches the page views the pager has created instead of indexing them, so the test does not
     * depend on the order in which they were added.
     */
    private static View pageShowing(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.show_title))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + title);
    }

    /**
     * Opens the row's quick_features menu, takes the latest dialog as an appcompat AlertDialog and
     * clicks item which with a freshly built view, passing which as both position and id; idle
     * then lets the chosen action start.
     */
    private static void chooseOption(View row, int which) {
        row.findViewById(R.id.quick_features).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(which, null, null), which, which);
        idle();
    }

    /**
     * Idles first so the fragment transaction started by the click has run before the shown
     * fragment is read.
     */
    private static void assertDetailOf(MainActivity activity, int showId) {
        idle();
        Fragment shown = shownFragment(activity);
        assertTrue(shown instanceof MinistryDetailFragment);
        assertEquals(showId, shown.getArguments().getInt("SHOWID"));
    }
}
