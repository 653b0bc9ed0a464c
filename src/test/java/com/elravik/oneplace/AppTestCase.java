/*
 * Base for Robolectric tests of MainActivity. Before each test it starts ApiStubServer with port 0
 * and puts the server's baseUrl in the oneplace.api.url system property. After each test it drains
 * AsyncTask's pool and then stops the server. startMain sets up a real MusicService and registers
 * its binder, so the activity's bindService connects to that instance, then builds the activity
 * through its full lifecycle. The other helpers read what the screens show: the fragment in
 * R.id.frame, its show list, the mini player's title, notifications and dialogs. waitUntil pumps
 * the main looper while background work completes.
 */
package com.elravik.oneplace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.stub.ApiStubServer;
import com.elravik.oneplace.utils.MusicService;
import com.elravik.oneplace.utils.OPDatastore;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in API server and plays the host's part (Facebook's init provider, the bound
 * MusicService) before a test opens MainActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiStubServer server;
    protected Application app;
    protected MusicService boundService;

    @Before
    public void startStandIns() {
        // Both the server and the property are set before any screen starts, so code that reads
        // oneplace.api.url reaches this test's server.
        server = ApiStubServer.start(0);
        System.setProperty("oneplace.api.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void stopStandIns() {
        // The screens' AsyncTasks finish before the server stops, so none lands in the next test.
        finishBackgroundWork();
        server.stop();
    }

    protected static void finishBackgroundWork() {
        // Zero active threads together with an empty queue means no task is running or waiting.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // A last idle delivers the results that the finished tasks posted to the main looper.
        idle();
    }

    protected MainActivity startMain(Intent intent) {
        // setupService runs onCreate. Registering the binder under MusicService's ComponentName
        // lets MainActivity's bindService hand back boundService itself.
        boundService = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), boundService.onBind(null));
        // setup runs create, start, postCreate, resume and visible; idle then runs whatever those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected MainActivity startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work has brought the condition about. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Each pass idles before it checks, so a condition met by work the looper has just run is
        // seen before the ten-second deadline fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 10 ms sleep lets background threads move on between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The row as the list's adapter builds it, with the app's own listeners on it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, rather than handing
        // back a recycled one.
        return list.getAdapter().getView(position, null, list);
    }

    protected void signIn(String token) {
        OPDatastore datastore = new OPDatastore(app);
        datastore.setToken(token);
        // Both keys are set, because isLoggedIn reads a different key from getToken.
        datastore.setLoggedIn(token);
    }

    protected static Bundle showId(int id) {
        Bundle args = new Bundle();
        // The tests read the show back from the detail fragment under SHOWID.
        args.putInt("SHOWID", id);
        return args;
    }

    /** Opens the show's detail as the screens do and waits for its rows. */
    protected static ListView openShow(MainActivity activity, Bundle args) {
        MinistryDetailFragment fragment = new MinistryDetailFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
        // Waits for the view and at least one row, since getCount stays zero until the list is
        // filled.
        waitUntil("the show", () -> shownList(activity) != null && shownList(activity).getCount() > 0);
        return shownList(activity);
    }

    protected static ListView shownList(MainActivity activity) {
        View view = shownFragment(activity).getView();
        // Null until the fragment's view exists. A fragment must already be in R.id.frame, or this
        // throws.
        return view == null ? null : (ListView) view.findViewById(R.id.showlist);
    }

    /** The mini player's title. */
    protected static String playing(MainActivity activity) {
        return activity.nowplayingTV.getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The notification the app last posted under this id, or null. */
    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** That notification's text, or null while there is none. */
    protected String notificationText(int id) {
        Notification notification = notification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    protected static Dialog latestDialog() {
        // Idles first, so a dialog shown by posted work is counted.
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
