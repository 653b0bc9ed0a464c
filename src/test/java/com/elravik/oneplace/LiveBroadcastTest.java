/*
 * Drives the live-broadcast row at the top of a show's detail list in two cases. In the first, a
 * show on air now plays its live stream when tapped and records exactly one live hit on the stub
 * server. In the second, a show with an upcoming broadcast walks the calendar-reminder flow: the
 * reminder dialog, the WRITE_CALENDAR request, a denial without rationale, a denial with rationale
 * and finally a grant. The test hands each permission result to the fragment itself by calling
 * onRequestPermissionsResult. Expected texts and times are read from the same API the fragment
 * uses, so they follow the stub data.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.model.IndividualShowModel;

import org.junit.Test;

public class LiveBroadcastTest extends AppTestCase {
    /**
     * Passed as the permissions array of each result, so element 0 matches the permission the
     * fragment asked for.
     */
    private static final String[] CALENDAR = {Manifest.permission.WRITE_CALENDAR};

    @Test
    public void liveNowPlaysTheLiveStream() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(102));

        TextView live = row(list, 0).findViewById(R.id.fullepisode_label);
        assertEquals("Live Now", live.getText().toString());
        row(list, 0).findViewById(R.id.live_ep_container).performClick();
        idle();

        assertEquals("Morning Light Live Stream", playing(activity));
        waitUntil("the live hit", () -> server.hits("live", 5021) == 1);
    }

    @Test
    public void upcomingBroadcastAddsACalendarReminderOnceThePermissionIsGiven() {
        MainActivity activity = startMain();
        ListView list = openShow(activity, showId(103));
        MinistryDetailFragment fragment = (MinistryDetailFragment) shownFragment(activity);
        // Reads the upcoming broadcast straight from the API, so the expected dialog text and
        // event times are built from it rather than hard-coded.
        IndividualShowModel.NextLiveStream next = new OneplaceApi().showIndividual("103", -5).get(0).nextLiveStream;

        row(list, 0).findViewById(R.id.live_ep_container).performClick();
        AlertDialog reminder = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.live_broadcast_reminder, next.friendlyStartTime),
                ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(CALENDAR[0]));

        Dialog before = latestDialog();
        // With no rationale to show, a denial must open nothing new: latestDialog still returns
        // the same instance afterwards.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CALENDAR[0], false);
        fragment.onRequestPermissionsResult(MinistryDetailFragment.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR, CALENDAR,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(before == latestDialog());
        // With a rationale, the fragment must open a fresh dialog whose positive button asks again
        // under the same request code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CALENDAR[0], true);
        fragment.onRequestPermissionsResult(MinistryDetailFragment.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR, CALENDAR,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog again = (AlertDialog) latestDialog();
        assertTrue(again != before && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MinistryDetailFragment.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        fragment.onRequestPermissionsResult(MinistryDetailFragment.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR, CALENDAR,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        // The event spans one hour: a start of 1000 s gives a begin extra of 1,000,000 ms and an
        // end extra of (1000 + 3600) × 1000 = 4,600,000 ms.
        assertEquals(next.unixStartTimeInSec * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals((next.unixStartTimeInSec + 3600L) * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }
}
