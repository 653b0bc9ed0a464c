package com.elravik.oneplace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.model.ShowsModel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The README's start: opens the app in its host, Robolectric, against the stand-ins with the data
 * in stubs/, prints its first screen and writes a screenshot to target/start-screen.png. Not part
 * of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws IOException, InterruptedException {
        // Set ahead of startMain() so the messages file is in place when the app starts.
        System.setProperty("firebase.database.json", "stubs/data/messages.json");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startMain();
        ListView shows = activity.findViewById(R.id.showlist);
        waitUntil("the shows", () -> shows.getAdapter().getCount() > 0);
        // Picasso posts finished images to the main thread with a short delay, and the paused
        // looper's clock moves only when moved: let it run a few steps so that they arrive.
        for (int step = 0; step < 10; step++) {
            // The sleep gives real time to loading done off the main thread, which idleFor does
            // not wait on. Ten steps come to 1 s of real time and 3 s on the looper's clock.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }

        AHBottomNavigation tabs = activity.bottomNavigation;
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getItemsCount(); i++) {
            screen.append(i == tabs.getCurrentItem() ? " [" : " ").append(tabs.getItem(i).getTitle(activity))
                    .append(i == tabs.getCurrentItem() ? "]" : "");
        }
        // The badge of the tab at index 3, the fourth, is printed as the unread count.
        TextView badge = tabs.getViewAtPosition(3).findViewById(R.id.bottom_navigation_notification);
        screen.append("\nUnread messages: ").append(badge.getText());
        screen.append("\nShows:");
        for (int i = 0; i < shows.getAdapter().getCount(); i++) {
            ShowsModel show = (ShowsModel) shows.getAdapter().getItem(i);
            screen.append("\n  ").append(show.title).append(" - ").append(show.hostName);
        }
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
