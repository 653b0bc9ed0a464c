/*
 * Exercises the inbox tab against a Firebase node that is read from a JSON file. It covers the
 * unread badge, opening a message, row recycling, deletion through the options dialog and removal
 * on the node itself. Each run copies the stub messages into a temporary file and points the
 * firebase.database.json property at that copy, so the test can change the data without touching
 * the stub. The property is cleared after each test so later tests do not read this node.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.fragment.MessagesFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MessagesTest extends AppTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void forgetTheNode() {
        System.clearProperty("firebase.database.json");
    }

    @Test
    public void messagesOnTheNodeAreCountedOpenedDeletedAndRemoved() throws Exception {
        File node = temp.newFile("messages.json");
        Files.copy(Paths.get("stubs/data/messages.json"), node.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("firebase.database.json", node.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = startMain();
        // Two unread messages give a badge of 2; opening the first one below drops it to 1.
        assertEquals("2", badge(activity));

        activity.bottomNavigation.setCurrentItem(3);
        idle();
        ListView list = messageList(activity);
        assertEquals(2, list.getAdapter().getCount());
        row(list, 0).performClick();
        idle();
        assertEquals("1", badge(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://www.ministry-app.example/offers/101", opened.getStringExtra("URL"));
        // Returning from the web page must not stack a second inbox, so exactly one
        // MessagesFragment may be attached afterwards.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MessagesFragment).count());

        list = messageList(activity);
        // Passes row 0's view, now read, as the recycled view for row 1. The assertion therefore
        // checks that a reused row gets the unread icon back instead of keeping the read one.
        View recycled = list.getAdapter().getView(1, row(list, 0), list);
        assertEquals(R.drawable.ic_message_unread,
                shadowOf(((ImageView) recycled.findViewById(R.id.message_image)).getDrawable()).getCreatedFromResId());
        row(list, 1).findViewById(R.id.list_item_options).performClick();
        AlertDialog options = (AlertDialog) latestDialog();
        // Option 0 removes row 1, leaving the single message whose title is checked below.
        options.getListView().performItemClick(options.getListView().getAdapter().getView(0, null, null), 0, 0);
        idle();
        list = messageList(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Christmas devotional offer", ((TextView) row(list, 0).findViewById(R.id.message_title_label)).getText());

        // Removes the last message on the node itself. After the tab is reselected, the list must
        // have no adapter at all rather than an empty one.
        FirebaseDatabase.getInstance().getReference("messages/101").removeValue();
        idle();
        activity.bottomNavigation.setCurrentItem(3);
        idle();
        assertEquals(null, messageList(activity).getAdapter());
    }

    private static String badge(MainActivity activity) {
        return ((TextView) activity.bottomNavigation.getViewAtPosition(3)
                .findViewById(R.id.bottom_navigation_notification)).getText().toString();
    }

    private static ListView messageList(MainActivity activity) {
        return shownFragment(activity).getView().findViewById(R.id.showlist);
    }
}
