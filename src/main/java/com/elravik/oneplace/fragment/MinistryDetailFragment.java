/*
 * Drives a show's detail screen as a single ListView: row 0 is a header built from the loaded
 * show, the middle rows are its episodes, and the last row opens more archives. onCreateView takes
 * the show id from the arguments or the host intent, logs a view event to Firebase Analytics and
 * the Facebook App Events logger, and starts background loads that fill detailshowlist and
 * detailshowlist_episodes for the adapter. Taps copy one episode into the shared detail_ fields,
 * which the follow, playlist, download and play steps then read. Playing an episode is a broadcast
 * carrying media extras. Follow state is checked against a local DBHandler table, which is synced
 * from the server when the user is logged in, and a pending "SAVE" or "PLAY" action runs once a
 * follow succeeds.
 */
package com.elravik.oneplace.fragment;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.IndividualShowModel;
import com.elravik.oneplace.model.IndividualShow_EpisodesModel;
import com.elravik.oneplace.model.PlaylistEpisodesModel;
import com.elravik.oneplace.utils.DBHandler;
import com.elravik.oneplace.utils.OPDatastore;
import com.elravik.oneplace.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Expects to live inside MainActivity, since onCreateView, onResume, onStop and the live-stream
 * tap all cast getActivity() to it. A ClassCastException results if any other activity hosts it.
 */
public class MinistryDetailFragment extends Fragment {
    /**
     * Used both when requesting calendar write access and when filtering results in
     * onRequestPermissionsResult. Any result carrying a different code is ignored there, so this
     * value and the request must stay in step.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 12345;
    /**
     * Request code passed with the share invitation intents that are started for a result, both
     * from the header share button and from an episode's option menu.
     */
    private static final int REQUEST_INVITE = 0;

    //Notification variables
    int id = 2468;
    /**
     * Every DownloadFileAsync shares this manager and builder and posts under the same id field,
     * so a second download started before the first ends rewrites the same notification's title
     * and text rather than adding a new one.
     */
    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;

    View rootView;

    /**
     * Read from MainActivity at the end of onCreateView. The episode task's onPostExecute compares
     * it with View.GONE to decide on autoplay, and because that callback runs on the main thread
     * after onCreateView returns, the value is already set when it is read.
     */
    Integer visibility;
    public DBHandler db;
    /**
     * Starts as the argument or intent value. When the screen was opened by slug, the show task
     * overwrites it with the loaded show's id, so code that runs before that load sees the
     * original value.
     */
    Integer showId;
    /**
     * Holds the loaded show. The header reads entry 0, and most handlers use get(0) for title,
     * host, image and slug. An empty list keeps the adapter's count at zero.
     */
    ArrayList<IndividualShowModel> detailshowlist = new ArrayList<>();
    /**
     * Episodes in list order. Adapter position p, counting the header at 0, maps to index p - 1,
     * so position 1 shows episode 0.
     */
    ArrayList<IndividualShow_EpisodesModel> detailshowlist_episodes = new ArrayList<>();
    public ArrayList<PlaylistEpisodesModel> playlistModel = new ArrayList<>();
    /**
     * Filled by whichever follow-sync task onCreateView starts. addAll appends, and the list is
     * replaced on each onCreateView, so one view creation never holds two server results.
     */
    public ArrayList<FollowModel> followlist;
    ListAdapter listAdapter;
    OneplaceApi api;
    OPDatastore opDatastore;
    ListView listView;
    /**
     * Shared by FollowShow and UnFollowShow. Each creates a new non-cancelable dialog in
     * onPreExecute and dismisses it in onPostExecute, so the field always points at the most
     * recently started one.
     */
    ProgressDialog progressDialog;

    /**
     * These detail_ fields hold the episode most recently tapped, either as a row or through its
     * option menu. AddToPlaylist, FollowShow's pending action, DownloadFileAsync and direct
     * playback read them later, so a new tap in the meantime changes what those steps act on.
     */
    Integer detail_epId;
    /**
     * Episode index for the row being bound or tapped, computed as list position minus one for the
     * header.
     */
    Integer newPosition;
    String detail_title;
    String detail_fileURL;
    String detail_imageURL;
    String detail_liveDate;
    String detail_epType;
    String detail_duration;
    String detail_hostname;
    String detail_ministry_title;
    String detail_slug;

    /**
     * Set only when a download completes. It is rebuilt from the captured title so that it matches
     * the file name written in doInBackground.
     */
    String audioPath;
    /**
     * Either "SAVE" or "PLAY", set when the user agrees in a follow-required dialog. FollowShow's
     * onPostExecute runs the matching step for the current detail_ fields after a successful
     * follow.
     */
    String action;

    Bundle b;
    Util util;

    static final int LOGIN_RESULT_CODE = 1;

    /**
     * Both loggers get one reused bundle each. Every log site clears the bundle before its single
     * putInt, so each event carries exactly one key with the value 1.
     */
    private AppEventsLogger facebooklogger;
    private FirebaseAnalytics firebaseAnalytics;
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();

    /**
     * Assigned near the end of onCreateView and used later to pause playback before a live stream
     * starts.
     */
    private MainActivity mainActivity;

    /**
     * Sets everything up in order: notification builder, analytics, fresh lists and helpers, the
     * show id, view-event logging, inflation, the two load tasks, the follow sync, the adapter,
     * and finally the visibility read. The follow and unfollow tasks detach and reattach the
     * fragment, which runs this method again and reloads everything from scratch.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Show screen animation trigger
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        //Setup notification Builder
        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts as an indeterminate "Download in progress" notification. DownloadFileAsync later
        // sets its title and text per episode.
        mBuilder = new NotificationCompat.Builder(getActivity());
        mBuilder.setContentText("Download in progress").setSmallIcon(R.drawable.ic_oneplace_message_logo);

        //Facebook Analytics
        facebooklogger = AppEventsLogger.newLogger(getActivity());

        //Google Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Reassigned on every view creation, even though the field initializers already create
        // lists. After a detach and reattach, the reloaded data therefore goes into empty lists
        // instead of being appended to the old rows.
        detailshowlist = new ArrayList<>();
        detailshowlist_episodes = new ArrayList<>();
        followlist = new ArrayList<>();
        playlistModel = new ArrayList<>();

        // Fresh helpers are created per view. ListAdapter reads the fragment's lists directly and
        // keeps no copy of its own.
        api = new OneplaceApi();
        opDatastore = new OPDatastore(getActivity());
        listAdapter = new ListAdapter();
        db = new DBHandler(getActivity());
        util = new Util();

        // getArguments() returns null when no arguments were set, and the resulting
        // NullPointerException sends control to the intent fallback. If arguments exist but lack
        // "SHOWID", Bundle.getInt returns 0 without throwing, so the intent is not consulted.
        try {
            // Use the show id from the fragment arguments if they are set
            showId = getArguments().getInt("SHOWID");
        } catch (Exception e) {
            // Otherwise load the show id from the activity's intent
            showId = getActivity().getIntent().getIntExtra("SHOWID", 0);
        }

        // The show id itself is the bundle key. For show 42, the "Show_View" event carries {"42":
        // 1}. The Facebook event below uses the same key under the name "Show View".
        firebaseBundle.clear();
        firebaseBundle.putInt(showId.toString(), 1);
        firebaseAnalytics.logEvent("Show_View", firebaseBundle);

        facebookBundle.clear();
        facebookBundle.putInt(showId.toString(), 1);
        facebooklogger.logEvent("Show View", facebookBundle);

        // The layout must contain a ListView with id showlist. All rows, including the header and
        // the footer, are rendered by ListAdapter inside it.
        rootView = inflater.inflate(R.layout.show_detailview_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.showlist);
        // The show task and the episode task run on their own and each calls notifyDataSetChanged
        // when done. The rows wait for the show, then add the episodes.
        new GetIndividualShowsTask().execute(detailshowlist);
        // Each task receives the current list object, but its doInBackground replaces the
        // parameter with the API result, and its onPostExecute then copies that result into the
        // field. Nothing is added to the list off the main thread.
        new GetIndividualShows_EpisodeTask().execute(detailshowlist_episodes);

        //Sync the user's followed shows with the local DB when logged in
        if (opDatastore.isLoggedIn()) {
            //DB is empty = insert all
            //DB has some = add the missing ones
            if (db.getShowsCount() < 1) {
                // An empty local table gets every followed show inserted without checks. Otherwise
                // the compare task inserts only the ids that are missing and never removes any.
                new getShowsUserFollowingInsertDB().execute(followlist);
            } else {
                new getShowsUserFollowingCompareToDB().execute(followlist);
            }
        }

        // The adapter reports zero rows until both load tasks have delivered non-empty lists, so
        // the list starts out blank.
        listView.setAdapter(listAdapter);

        // Cast kept for later use by the live-stream tap, which calls pause() on the host.
        mainActivity = (MainActivity) getActivity();

        //grab visibility from MainActivity
        visibility = mainActivity.getVisibility();

        return rootView;
    }

    /**
     * Adds nothing beyond the superclass behavior, since all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Hides the host's action bar while this screen is visible. onStop shows it again, so both
     * must stay paired or the bar stays hidden after leaving.
     */
    @Override
    public void onResume() {
        ((MainActivity) getActivity()).getSupportActionBar().hide();
        super.onResume();
    }

    @Override
    public void onStop() {
        ((MainActivity) getActivity()).getSupportActionBar().show();
        super.onStop();
    }

    /**
     * Receives the answer to the calendar permission requested from the header's
     * upcoming-broadcast dialog. On a grant it builds the same calendar insert as the
     * already-granted branch there, using show 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        System.out.println("RequestCode " + requestCode);
        // Any request code other than the calendar one, including invitation or login results,
        // returns at once.
        if (requestCode != MY_PERMISSIONS_REQUEST_WRITE_CALENDAR) return;

        // An empty grantResults array, which occurs when the request is interrupted, takes the
        // denial branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Long unixStartTimeSeconds = detailshowlist.get(0).nextLiveStream.unixStartTimeInSec;
            // The start is stored in seconds and Date needs milliseconds. For a start of 1,000,000
            // s the event begins at 1,000,000,000 ms and ends 3600 s later at 1,003,600,000 ms.
            Date startDate = new Date(unixStartTimeSeconds * 1000L);

            Long unixEndTimeSeconds = detailshowlist.get(0).nextLiveStream.unixStartTimeInSec + 3600L;
            Date endDate = new Date(unixEndTimeSeconds * 1000L);

            // Broadcasts are assumed to be 1 hour in length.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // An ACTION_EDIT intent with the calendar event item type opens the calendar's event
            // editor prefilled with these extras. The user still confirms the save there.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
            intent.putExtra(CalendarContract.Events.TITLE, "Live Broadcast by " + detailshowlist.get(0).title);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, "Host: " + detailshowlist.get(0).hostName);
            // Asks for an alert-style reminder 15 minutes before the event begins.
            intent.putExtra(CalendarContract.Reminders.MINUTES, 15);
            intent.putExtra(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            startActivity(intent);

        } else {
            // The rationale dialog appears only when the system says to explain, which is after a
            // denial without "don't ask again". A permanent denial falls through and shows
            // nothing.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_CALENDAR)){

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage("In order to be reminded about upcoming broadcasts, Oneplace must have your permission to access your calendar.").setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Repeats the request through the activity with the same request code.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
                    }
                })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Toast.makeText(getActivity(), "Permission denied to access your calendar", Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    //Method to send broadcast
    private void SendBroadcast(String title, String fileUrl, String imageUrl, String liveDate, Integer episodeId, String episodeType, Integer showId, String hostName, String duration, String ministry, String slug, Integer fastForward) {
        // The receiver matches on this action string and reads each "Media Details - ..." extra by
        // exact key, so renaming any key here requires the same change on the receiving side.
        Intent intent = new Intent();
        intent.setAction("com.elravik.oneplace.mediabroadcastreceiver");
        intent.putExtra("Media Details - Title", title);
        intent.putExtra("Media Details - File", fileUrl);
        intent.putExtra("Media Details - Image", imageUrl);
        intent.putExtra("Media Details - Date", liveDate);
        intent.putExtra("Media Details - EpisodeId", episodeId);
        intent.putExtra("Media Details - Type", episodeType);
        intent.putExtra("Media Details - ShowId", showId);
        intent.putExtra("Media Details - HostName", hostName);
        intent.putExtra("Media Details - Duration", duration);
        intent.putExtra("Media Details - Ministry", ministry);
        intent.putExtra("Media Details - Slug", slug);
        // Takes View.VISIBLE for recorded episodes and View.INVISIBLE for live streams, as the
        // callers pass it.
        intent.putExtra("Media Details - Fast Forward", fastForward);
        // Sent as an ordinary broadcast through the host activity, so any registered receiver for
        // this action gets it.
        getActivity().sendBroadcast(intent);
    }

    //Asynctask to download file
    private class DownloadFileAsync extends AsyncTask<String, Integer, String> {
        // The episode as it was when the download started; a later row tap changes the detail_ fields.
        private final String title = detail_title, liveDate = detail_liveDate, duration = detail_duration;
        /**
         * Image, ministry title, host and slug are not captured here. onPostExecute reads them
         * from the detail_ fields when the download finishes.
         */
        private final Integer epId = detail_epId;

        /**
         * Runs on the main thread before the transfer. It shows an indeterminate bar titled with
         * the captured episode title.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBuilder.setContentTitle(title);
            mBuilder.setContentText("Download in progress");
            mBuilder.setProgress(100, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
        }

        @Override
        protected String doInBackground(String... arg) {
            // Takes two arguments: the file URL first and the title second, and the title becomes
            // the file name.
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(arg[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Expect the response code to be 200 (SC_OK): success.
                int responseCode = connection.getResponseCode();
                // Any status other than 200 ends the task early with a message, the notification
                // steps below are skipped, and onPostExecute reports the failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The message is returned as the task result. Because it is not the exact
                    // success string, onPostExecute treats it as a failure.
                    return "Server returned HTTP " + responseCode
                            + " " + connection.getResponseMessage();
                }

                // The file size, if it is known.
                int fileLength = connection.getContentLength();

                // Append a .mp3 ending to the file name
                String newFileName = arg[1] + ".mp3";
                // File location in Environment.DIRECTORY_DOWNLOADS
                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Oneplace Downloads");
                // Create the directory; log an error if it was not created.
                if (!path.mkdirs()) {
                    // File.mkdirs returns false when the folder already exists, so this log line
                    // also appears on every download after the first, and the download continues
                    // regardless.
                    Log.e("Detail", "Directory not created!");
                }
                // The file within the directory
                File file = new File(path, newFileName);
                // Canonical paths resolve ".." and links. A title such as "../x" lands outside the
                // "Oneplace Downloads" folder and fails this prefix check, and the catch below
                // then reports a failed save.
                if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                    throw new IOException("File name leaves the download directory: " + newFileName);
                }
                // The response body is copied to the file in 4096-byte chunks until read returns
                // -1.
                input = connection.getInputStream();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                int total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Reports a whole-number percentage, for example 8192 bytes of 81920 gives 10.
                    // A content length of 0 makes this division throw ArithmeticException, which
                    // the catch turns into the failure result. The values reach onProgressUpdate,
                    // which only calls super.
                    publishProgress(total * 100 / fileLength);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Either stream may still be null if the failure came before it was opened. Both
                // are handed to Util.closeQuietly here.
                util.closeQuietly(output, input);
                return "Failed to save episode";
            }
            // Reached only when the copy finishes. onPostExecute then clears the bar and writes
            // the final text.
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
            return "This episode has been saved!";
        }

        /**
         * The published percentages stop here and never reach the notification.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the main thread. The text decides the outcome, so the success string returned
         * above and the one compared here must match exactly.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mBuilder.setProgress(0, 0, false);
            // Any other result, whether an HTTP status message or the generic failure, shows
            // "Download failed" and a toast, and no database row is written.
            if (!result.equals("This episode has been saved!")) {
                mBuilder.setContentText("Download failed");
                mNotifyManager.notify(id, mBuilder.build());
                Toast.makeText(getActivity(), "Failed to save episode", Toast.LENGTH_SHORT).show();
                return;
            }
            mBuilder.setContentText("Download Complete");
            mNotifyManager.notify(id, mBuilder.build());
            Toast.makeText(getActivity(), "Download complete", Toast.LENGTH_SHORT).show();
            //Path of the saved file
            audioPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Oneplace Downloads/" + title + ".mp3";
            // The saved-broadcast row is added only when no row with this episode id exists yet,
            // so downloading the same episode twice leaves a single entry.
            if (!db.checkIfIdExistsInDB(epId)) {
                // Combines the start-time snapshot of title, date, duration and id with values
                // read at finish time: the detail_ image, ministry, host, slug and the current
                // showId.
                db.addSavedBroadcast(title, liveDate, detail_imageURL, audioPath, duration, detail_ministry_title, detail_hostname, showId, epId, detail_slug);
            }
        }
    }

    /**
     * Loads the show record used by the header and by most handlers through get(0). It uses raw
     * ArrayList types, so elements are cast to IndividualShowModel where needed.
     */
    private class GetIndividualShowsTask extends AsyncTask<ArrayList, Integer, ArrayList> {
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            try {
                //CHECKS IF SLUG NOT NULL
                if (getArguments() != null && getArguments().getString("SLUG") != null) {
                    String slug = getArguments().getString("SLUG");
                    // A "SLUG" argument takes priority over showId. The same choice is made in the
                    // episode task, so both load the same show.
                    params[0] = api.showIndividual(slug, -5);
                    // A detail opened by slug learns its show id from the show.
                    showId = ((IndividualShowModel) params[0].get(0)).showId;
                } else {
                    // Used when there is no arguments bundle or no slug in it. showId is then the
                    // value found by onCreateView.
                    params[0] = api.showIndividual(showId.toString(), -5);
                }
            } catch (Exception e) {
                // When the call throws, params[0] is still the fragment's own empty list. The
                // addAll in onPostExecute then adds nothing, and the screen stays blank without an
                // error message.
                e.printStackTrace();
            }
            // Returns either the API list or the untouched parameter list, and onPostExecute
            // appends whichever it gets.
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            // Appends on the main thread and notifies. The adapter shows rows only once the
            // episode list is also non-empty.
            detailshowlist.addAll(result);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the episode list by slug or by showId, following the same rule as the show task. The
     * autoplay decision is made here, after the episodes arrive.
     */
    private class GetIndividualShows_EpisodeTask extends AsyncTask<ArrayList, Integer, ArrayList> {
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            try {
                //CHECKS IF SLUG NOT NULL
                if (getArguments() != null && getArguments().getString("SLUG") != null) {
                    String slug = getArguments().getString("SLUG");
                    // Also takes -5, the same second argument the show call uses.
                    params[0] = api.showIndividualEpisodes(slug, -5);
                } else {
                    params[0] = api.showIndividualEpisodes(showId.toString(), -5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same failure fallback applies as in the show task: the empty list is returned
            // and nothing is added.
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            // Whichever task finishes second makes the adapter's count non-zero, and the notify
            // here or in the show task then draws the rows.
            detailshowlist_episodes.addAll(result);
            listAdapter.notifyDataSetChanged();

            //When the main activity reports GONE visibility, autoplay the latest episode
            if (visibility == View.GONE && !detailshowlist.isEmpty()) {
                // Autoplay reports the hit for the show's latestEpisodeId, while the broadcast
                // below plays episode 0 of the loaded list.
                new StreamHitAsync().execute(detailshowlist.get(0).latestEpisodeId);
                // The show title is used as the bundle key for the "Autoplay" event on both
                // analytics services.
                firebaseBundle.clear();
                firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                firebaseAnalytics.logEvent("Autoplay", firebaseBundle);

                facebookBundle.clear();
                facebookBundle.putInt(detailshowlist.get(0).title, 1);
                facebooklogger.logEvent("Autoplay", facebookBundle);
                // Recorded episodes show the fast-forward button. The live-stream path hides it.
                SendBroadcast(detailshowlist_episodes.get(0).title, detailshowlist_episodes.get(0).encodedFileUrl, detailshowlist.get(0).imageUrl, detailshowlist_episodes.get(0).liveDate, detailshowlist_episodes.get(0).episodeId, detailshowlist_episodes.get(0).episodeType, showId, detailshowlist.get(0).hostName, detailshowlist_episodes.get(0).durationSeconds, detailshowlist.get(0).title, detailshowlist.get(0).slug, View.VISIBLE);
            }
        }
    }

    /**
     * Lays out episode count plus two rows. For 5 episodes the count is 7: position 0 is the
     * header, positions 1 to 5 are episodes 0 to 4, and position 6 is the footer.
     */
    public class ListAdapter extends BaseAdapter {
        /**
         * One holder field is reused for every getView call. It is set from a new holder or from
         * the recycled view's tag before each bind, so it is valid only during the current call.
         */
        private ViewHolder vh;

        /**
         * Three types let ListView recycle header, episode and footer views separately, so a
         * recycled view always matches the layout its type expects.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * With 3 episodes, position 0 gives type 0, positions 1 to 3 give type 1, and position 4,
         * which equals size + 1, gives type 2.
         */
        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header and the last position is the footer that opens more
            // archives. Everything between is an episode row.
            if (position == 0) {
                return 0;
            } else if (position == detailshowlist_episodes.size() + 1) {
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Because both lists must be non-empty, a show with no episodes shows no header either.
         */
        @Override
        public int getCount() {
            // The header reads the show, so the rows wait for both the show and its episodes.
            return detailshowlist.isEmpty() || detailshowlist_episodes.isEmpty() ? 0 : detailshowlist_episodes.size() + 2;
        }

        /**
         * ListView row taps are not used here, since every row sets its own click listeners in
         * getView.
         */
        @Override
        public Object getItem(int i) {
            return detailshowlist_episodes.get(i);
        }

        /**
         * The position itself serves as the id, since rows have no stable identity.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a layout and fills its holder only when no recycled view is given, then binds
         * data and sets listeners on every call, since the view may have last shown a different
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The type computed here selects the inflation case and the binding case, so both
            // switches must agree on 0 for header, 1 for episode and 2 for footer.
            final int type = getItemViewType(position);

            // A null convertView means ListView has no recycled view of this type, so a layout is
            // inflated. Otherwise the holder comes from the tag.
            if (convertView == null) {

                switch (type) {
                    case 0:
                        // The header layout must provide every id read below. A missing id leaves
                        // a null holder field, and binding then throws.
                        convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.show_detailview_header, parent, false);
                        vh = new ViewHolder();
                        // The typefaces are loaded from the app assets each time a header or
                        // episode row is inflated, not on binds of recycled views.
                        Typeface robotoM = Typeface.createFromAsset(getActivity().getAssets(),
                                "fonts/Roboto-Medium.ttf");
                        Typeface robotoR = Typeface.createFromAsset(getActivity().getAssets(),
                                "fonts/Roboto-Regular.ttf");
                        vh.headerImage = (ImageView) convertView.findViewById(R.id.header_image);
                        vh.header_episodeTitle = (TextView) convertView.findViewById(R.id.episode_label);
                        vh.header_episodeTitle.setTypeface(robotoM);
                        vh.hostname = (TextView) convertView.findViewById(R.id.host_name);
                        vh.hostname.setTypeface(robotoR);
                        vh.date = (TextView) convertView.findViewById(R.id.date_label);
                        vh.date.setTypeface(robotoR);
                        vh.showTitle = (TextView) convertView.findViewById(R.id.show_title);
                        vh.showTitle.setTypeface(robotoM);
                        vh.offerImage = (ImageView) convertView.findViewById(R.id.offer_image);
                        vh.offerTitle = (TextView) convertView.findViewById(R.id.offer_title_label);
                        vh.offerTitle.setTypeface(robotoM);
                        vh.offerBTN = (Button) convertView.findViewById(R.id.offer_button_text);
                        vh.offerDescrp = (TextView) convertView.findViewById(R.id.offer_descr_text);
                        vh.offerDescrp.setTypeface(robotoR);
                        vh.followBtn = (Button) convertView.findViewById(R.id.follow_button);
                        vh.shareBtn = (Button) convertView.findViewById(R.id.share_button);
                        vh.donateBtn = (Button) convertView.findViewById(R.id.donate_button);
                        vh.offerContainer = (LinearLayout) convertView.findViewById(R.id.offer_container);
                        vh.latestContainer = (RelativeLayout) convertView.findViewById(R.id.latest_episode_container);
                        vh.latest_liveBTN = (TextView) convertView.findViewById(R.id.display_indicator);
                        vh.liveContainer = (RelativeLayout) convertView.findViewById(R.id.live_ep_container);
                        vh.live_label = (TextView) convertView.findViewById(R.id.fullepisode_label);
                        // The tag keeps the holder with the view, so a recycled view skips the
                        // findViewById calls.
                        convertView.setTag(vh);
                        break;
                    case 1:
                        // Episode rows need only the title, the date and the options area, and the
                        // remaining holder fields stay null.
                        convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.show_detailview_listitem, parent, false);
                        vh = new ViewHolder();
                        Typeface medium = Typeface.createFromAsset(getActivity().getAssets(),
                                "fonts/Roboto-Medium.ttf");
                        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(),
                                "fonts/Roboto-Regular.ttf");

                        vh.episodeTitleTV = (TextView) convertView.findViewById(R.id.episode_title_label);
                        vh.episodeTitleTV.setTypeface(medium);
                        vh.liveDateTitleTV = (TextView) convertView.findViewById(R.id.live_date_label);
                        vh.liveDateTitleTV.setTypeface(regular);
                        vh.quickFeatures = (RelativeLayout) convertView.findViewById(R.id.list_item_options);
                        convertView.setTag(vh);
                        break;
                    case 2:

                        // The footer has no bound children. Its holder exists only so that the tag
                        // is set consistently.
                        convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.show_detailview_footer, parent, false);
                        vh = new ViewHolder();
                        convertView.setTag(vh);
                        break;
                    default:
                        break;
                }

            } else {
                // The tag is the holder stored when this recycled view was inflated, and because
                // of the view types it has the right fields filled.
                vh = (ViewHolder) convertView.getTag();
            }

            // Case 0 binds the show header and its buttons, case 1 binds one episode row, and case
            // 2 wires the footer to open the archives.
            switch (type) {
                case 0:
                    // Picasso loads the show image and the offer image asynchronously into the
                    // header, reusing position 0 as the index into detailshowlist.
                    Picasso.with(getActivity()).load(detailshowlist.get(position).imageUrl).into(vh.headerImage);
                    Picasso.with(getActivity()).load(detailshowlist.get(position).offer.offer_imageUrl).into(vh.offerImage);
                    vh.hostname.setText(detailshowlist.get(position).hostName);
                    vh.header_episodeTitle.setText(detailshowlist.get(position).latestEpisodeTitle);
                    vh.showTitle.setText(detailshowlist.get(position).title);
                    vh.offerTitle.setText(detailshowlist.get(position).offer.offer_title);
                    vh.offerBTN.setText(detailshowlist.get(position).offer.buttonText);
                    // Html.fromHtml renders the markup in the offer description as styled text.
                    vh.offerDescrp.setText(Html.fromHtml(detailshowlist.get(position).offer.description));

                    // The null check comes first, so a missing start time never reaches intValue.
                    // A reminder is offered only for a show with live streams and a positive start
                    // time.
                    if (detailshowlist.get(position).nextLiveStream.unixStartTimeInSec != null &&
                            detailshowlist.get(position).hasLiveStreams &&
                            detailshowlist.get(position).nextLiveStream.unixStartTimeInSec.intValue() > 0) {
                        // The live container is made visible only in these branches, and the
                        // live-now branch below can also enable it.
                        vh.liveContainer.setVisibility(View.VISIBLE);
                        // The tap leads to a confirmation dialog, and the OK button leads to a
                        // calendar event, after a permission request if one is needed.
                        vh.liveContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The friendly start time fills the placeholder in the
                                // live_broadcast_reminder string resource.
                                builder.setMessage(String.format(getString(R.string.live_broadcast_reminder), detailshowlist.get(position).nextLiveStream.friendlyStartTime))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Check for access to write to the calendar
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                                    // On Android 6.0 and later, WRITE_CALENDAR is a
                                                    // runtime permission. Without it the fragment asks
                                                    // and stops here, and the event is created later in
                                                    // onRequestPermissionsResult.
                                                    if (ContextCompat.checkSelfPermission(getActivity(),
                                                            android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                                                        // The result arrives in onRequestPermissionsResult.
                                                        requestPermissions(new String[]{android.Manifest.permission.WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
                                                    } else {

                                                        // Builds the same one-hour event as
                                                        // onRequestPermissionsResult, but for the show at
                                                        // this position, which is 0 for the header.
                                                        Long unixStartTimeSeconds = detailshowlist.get(position).nextLiveStream.unixStartTimeInSec;
                                                        Date startDate = new Date(unixStartTimeSeconds * 1000L);

                                                        Long unixEndTimeSeconds = detailshowlist.get(position).nextLiveStream.unixStartTimeInSec + 3600L;
                                                        Date endDate = new Date(unixEndTimeSeconds * 1000L);
                                                        // Broadcasts are assumed to be 1 hour in length.
                                                        Intent intent = new Intent(Intent.ACTION_EDIT);
                                                        intent.setType("vnd.android.cursor.item/event");
                                                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                                                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                                                        intent.putExtra(CalendarContract.Events.TITLE, "Live Broadcast by " + detailshowlist.get(position).title);
                                                        intent.putExtra(CalendarContract.Events.DESCRIPTION, "Host: " + detailshowlist.get(position).hostName);
                                                        intent.putExtra(CalendarContract.Reminders.MINUTES, 15);
                                                        intent.putExtra(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                                                        startActivity(intent);

                                                    }
                                                } else {
                                                        // Before Android 6.0 the permission is granted at
                                                        // install time, so the event editor opens directly.
                                                        Long unixStartTimeSeconds = detailshowlist.get(position).nextLiveStream.unixStartTimeInSec;
                                                        Date startDate = new Date(unixStartTimeSeconds * 1000L);

                                                        Long unixEndTimeSeconds = detailshowlist.get(position).nextLiveStream.unixStartTimeInSec + 3600L;
                                                        Date endDate = new Date(unixEndTimeSeconds * 1000L);
                                                        // Broadcasts are assumed to be 1 hour in length.
                                                        Intent intent = new Intent(Intent.ACTION_EDIT);
                                                        intent.setType("vnd.android.cursor.item/event");
                                                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                                                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                                                        intent.putExtra(CalendarContract.Events.TITLE, "Live Broadcast by " + detailshowlist.get(position).title);
                                                        intent.putExtra(CalendarContract.Events.DESCRIPTION, "Host: " + detailshowlist.get(position).hostName);
                                                        intent.putExtra(CalendarContract.Reminders.MINUTES, 15);
                                                        intent.putExtra(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                                                        startActivity(intent);
                                                    }
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                builder.show();
                            }
                        });
                    }

                    // When a stream is live now, this listener replaces the reminder listener set
                    // above, so the tap plays the stream instead of offering a reminder.
                    if (detailshowlist.get(position).liveNowStream.unixStartTimeInSec != null && detailshowlist.get(position).hasLiveStreams) {
                        vh.liveContainer.setVisibility(View.VISIBLE);
                        // Overwrites the label, which otherwise keeps the text from the layout.
                        vh.live_label.setText("Live Now");
                        // Pauses current playback, logs the stream, reports a live hit, then
                        // broadcasts the stream's URL for the player.
                        vh.liveContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.pause();
                                firebaseBundle.clear();
                                // The key combines both ids: show 7 with stream 3 gives
                                // "showId-7-liveStreamId-3".
                                firebaseBundle.putInt("showId-" + detailshowlist.get(0).showId + "-" + "liveStreamId-" + detailshowlist.get(0).liveNowStream.liveStreamId, 1);
                                firebaseAnalytics.logEvent("LiveStream", firebaseBundle);
                                facebookBundle.clear();
                                facebookBundle.putInt("showId-" + detailshowlist.get(0).showId + "-" + "liveStreamId-" + detailshowlist.get(0).liveNowStream.liveStreamId, 1);
                                facebooklogger.logEvent("LiveStream", facebookBundle);

                                // The live hit goes to its own endpoint through
                                // LiveStreamHitAsync, separate from the episode hits.
                                new LiveStreamHitAsync().execute(detailshowlist.get(0).liveNowStream.liveStreamId);
                                // Live streams hide fast-forward and pass empty type and duration.
                                // The date is the next stream's start in seconds, as text.
                                SendBroadcast(detailshowlist.get(0).title + " Live Stream", detailshowlist.get(0).liveNowStream.liveStreamUrl, detailshowlist.get(0).imageUrl, String.valueOf(detailshowlist.get(0).nextLiveStream.unixStartTimeInSec), detailshowlist.get(0).latestEpisodeId, "", detailshowlist.get(0).showId, detailshowlist.get(0).hostName, "", detailshowlist.get(0).title, detailshowlist.get(0).slug, View.INVISIBLE);
                            }
                        });
                    }
                    //SETS THE DATE FORMAT FOR THE SHOW VIEW FROM "yyyy-MM-dd'T'HH:mm:ss" to "EEE MMM d, yyyy"
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    // Turns "yyyy-MM-dd'T'HH:mm:ss" into "EEE MMM d, yyyy" in the US locale. When
                    // parsing fails, the label keeps its previous text, which for a recycled view
                    // may be old.
                    String episodeDate = detailshowlist.get(position).latestEpisodeLiveDate;
                    try {
                        Date date = inputFormat.parse(episodeDate);
                        String newDate = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US).format(date);
                        vh.date.setText(newDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The position is 0 in the header, so the tap plays episode 0 of the loaded
                    // list, while the hit uses the show's latestEpisodeId.
                    vh.latestContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new StreamHitAsync().execute(detailshowlist.get(position).latestEpisodeId);
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Play", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Play", facebookBundle);
                            // Fast-forward is VISIBLE because this is a recorded episode, and the
                            // show's own id and host travel with it.
                            SendBroadcast(detailshowlist_episodes.get(position).title, detailshowlist_episodes.get(position).encodedFileUrl, detailshowlist.get(position).imageUrl, detailshowlist_episodes.get(position).liveDate, detailshowlist_episodes.get(position).episodeId, detailshowlist_episodes.get(position).episodeType, showId, detailshowlist.get(position).hostName, detailshowlist_episodes.get(position).durationSeconds, detailshowlist.get(position).title, detailshowlist.get(position).slug, View.VISIBLE);

                        }
                    });

                    // Opens the show's donate page in WebViewActivity after logging "Donate" under
                    // the show title.
                    vh.donateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Donate", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Donate", facebookBundle);
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("URL", detailshowlist.get(position).donateUrl);
                            // FLAG_ACTIVITY_NEW_TASK lets the view's context start the activity
                            // even when that context is not an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);

                        }
                    });

                    // Builds a Google Play services app invite whose deep link combines the show
                    // slug, the episode title passed through util.parseEpisodeTitle, and the
                    // episode id, here for episode 0.
                    vh.shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Share", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Share", facebookBundle);
                            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                                    .setMessage("Please listen to this broadcast from " + detailshowlist.get(0).hostName + " on the Oneplace app!")
                                    .setDeepLink(Uri.parse(String.format("http://www.ministry-audio.example/ministries/%s/listen/%s-%s.html", detailshowlist.get(0).slug, util.parseEpisodeTitle(detailshowlist_episodes.get(position).title), detailshowlist_episodes.get(position).episodeId)))
                                    .setCustomImage(Uri.parse(detailshowlist.get(0).imageUrl))
                                    .setCallToActionText("Open")
                                    .build();
                            // Started for a result under REQUEST_INVITE.
                            startActivityForResult(intent, REQUEST_INVITE);
                        }
                    });

                    // The text switches to unfollow only in this direction. After a follow or
                    // unfollow, the fragment is rebuilt, so the button is inflated fresh with the
                    // layout's default text and this check runs again.
                    if (opDatastore.isLoggedIn() && db.isFollowing(showId)) {
                        vh.followBtn.setText(R.string.unfollow);
                    }

                    // Logs "Follow" on every tap, then follows or unfollows according to the local
                    // table when logged in, or opens the sign-in page when not.
                    vh.followBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            //Follow or unfollow on click option for adding the show to the user's following archive
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Follow", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Follow", facebookBundle);
                            //check if user is logged in or not
                            //if user is logged in check if user is following
                            //   when following and unfollow button clicked, we unfollow
                            //   when unfollow and follow button clicked, we follow
                            //if user logged in
                            if (opDatastore.isLoggedIn()) {
                                // The local table decides the direction, so it must be in sync
                                // with the server. The tasks called here update it only after the
                                // server reports success.
                                if (!db.isFollowing(showId)) {
                                    // Passes the token and the show id as text, the two arguments
                                    // FollowShow and UnFollowShow forward to the API.
                                    new FollowShow().execute(opDatastore.getToken(), detailshowlist.get(position).showId.toString());
                                } else {
                                    new UnFollowShow().execute(opDatastore.getToken(), detailshowlist.get(position).showId.toString());

                                }
                            }
                            //if user is not logged in redirect log in screen
                            if (!opDatastore.isLoggedIn()) {
                                // Runs only when the user is logged out, logging a sign-in attempt
                                // from this screen before the login page opens.
                                firebaseBundle.clear();
                                firebaseBundle.putInt("show_view", 1);
                                firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                                facebookBundle.clear();
                                facebookBundle.putInt("show_view", 1);
                                facebooklogger.logEvent("Sign In Attempt", facebookBundle);

                                Intent activityIntent = new Intent(getActivity(), WebViewActivity.class);
                                // The login_follow_url resource is formatted with the show id, so
                                // it must contain one matching placeholder.
                                activityIntent.putExtra("URL", String.format(getString(R.string.login_follow_url), detailshowlist.get(position).showId));
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Started for a result under LOGIN_RESULT_CODE.
                                startActivityForResult(activityIntent, LOGIN_RESULT_CODE);
                            }
                        }
                    });

                    // The offer button and the whole offer container below both log "Offers" and
                    // open the same offer URL.
                    vh.offerBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Offers", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Offers", facebookBundle);
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("URL", detailshowlist.get(position).offer.url);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);

                        }
                    });

                    vh.offerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Offers", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Offers", facebookBundle);
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("URL", detailshowlist.get(position).offer.url);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);
                        }
                    });

                    break;
                // Episode rows bind title and date, then set two listeners: one for the options
                // area and one for the whole row.
                case 1:

                    // Removes the header offset: position 3 shows episode 2.
                    newPosition = position - 1;
                    vh.episodeTitleTV.setText(detailshowlist_episodes.get(newPosition).title);

                    //SETS THE DATE FORMAT FOR THE EPISODE VIEW FROM "yyyy-MM-dd'T'HH:mm:ss" TO "EEE MMM d, yyyy"
                    SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    // The episode date gets the same format change as the header date, and a parse
                    // failure again leaves the old text.
                    String episodeDate2 = detailshowlist_episodes.get(newPosition).liveDate;
                    try {
                        Date date2 = inputFormat2.parse(episodeDate2);
                        String newDate2 = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US).format(date2);
                        vh.liveDateTitleTV.setText(newDate2);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Copies this row's episode into the detail_ fields before showing the menu,
                    // so the menu's save and share actions, and any later follow or download, act
                    // on it.
                    vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Recomputed from the captured position rather than read from
                            // newPosition, which holds whichever row was bound last.
                            newPosition = position - 1;
                            detail_epId = detailshowlist_episodes.get(newPosition).episodeId;
                            detail_title = detailshowlist_episodes.get(newPosition).title;
                            detail_fileURL = detailshowlist_episodes.get(newPosition).encodedFileUrl;
                            detail_imageURL = detailshowlist.get(0).imageUrl;
                            detail_liveDate = detailshowlist_episodes.get(newPosition).liveDate;
                            detail_epType = detailshowlist_episodes.get(newPosition).episodeType;
                            detail_duration = detailshowlist_episodes.get(newPosition).durationSeconds;
                            detail_hostname = detailshowlist.get(0).hostName;
                            detail_ministry_title = detailshowlist.get(0).title;
                            detail_slug = detailshowlist.get(0).slug;
                            // The items come from the show_detailview_listitem_options array:
                            // index 0 saves the episode and index 1 shares it.
                            AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));
                            builder.setTitle(R.string.option)
                                    .setItems(R.array.show_detailview_listitem_options, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int menuItem) {
                                            // The chosen index maps to save (0) or share (1), and
                                            // other values do nothing.
                                            switch (menuItem) {
                                                case 0:
                                                    firebaseBundle.clear();
                                                    firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                    firebaseAnalytics.logEvent("Download", firebaseBundle);

                                                    facebookBundle.clear();
                                                    facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                    facebooklogger.logEvent("Download", facebookBundle);

                                                    //here is where we want to check if the user is logged in
                                                    //if so, check whether the user is following the show
                                                    //if the user is NOT following, present the following required message
                                                    //if the user IS following, just add to the playlist
                                                    if (opDatastore.isLoggedIn()) {
                                                        // Saving requires following. An unfollowed show gets
                                                        // a dialog whose "Yes" follows with action "SAVE",
                                                        // while a followed show goes straight to the
                                                        // playlist save.
                                                        if (!db.isFollowing(showId)) {
                                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                                            alertDialogBuilder.setTitle("Following Required");
                                                            alertDialogBuilder.setMessage("In order to save this episode, you are required to follow this show. Would you like to follow this show?");
                                                            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Marks the save as pending, and FollowShow runs
                                                                    // AddToPlaylist after the follow succeeds.
                                                                    action = "SAVE";
                                                                    firebaseBundle.clear();
                                                                    firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                                    firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                                    facebookBundle.clear();
                                                                    facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                                    facebooklogger.logEvent("Follow", facebookBundle);
                                                                    new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                                                }
                                                            });
                                                            // A null listener only closes the dialog, so nothing
                                                            // is saved or followed.
                                                            alertDialogBuilder.setNegativeButton("Cancel", null);
                                                            alertDialogBuilder.show();
                                                        } else {
                                                            // AddToPlaylist receives the token, the episode id
                                                            // as text and the episode type. On success it starts
                                                            // the file download and reports the download hit.
                                                            new AddToPlaylist().execute(opDatastore.getToken(), detail_epId.toString(), detail_epType);
                                                        }
                                                    } else {
                                                        // A logged-out user gets the sign-in page with the
                                                        // playlist URL, and at the same moment a follow
                                                        // prompt when the local table lacks the show.
                                                        firebaseBundle.clear();
                                                        firebaseBundle.putInt("http://www.ministry-audio.example/account/sign-in?action=playlist-episode", 1);
                                                        firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

                                                        facebookBundle.clear();
                                                        facebookBundle.putInt("http://www.ministry-audio.example/account/sign-in?action=playlist-episode", 1);
                                                        facebooklogger.logEvent("Open In App Browser", facebookBundle);

                                                        firebaseBundle.clear();
                                                        firebaseBundle.putInt("show_view", 1);
                                                        firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                                                        facebookBundle.clear();
                                                        facebookBundle.putInt("show_view", 1);
                                                        facebooklogger.logEvent("Sign In Attempt", facebookBundle);
                                                        // The login_playlist_url resource is formatted with
                                                        // the episode id.
                                                        Intent activityIntent = new Intent(getActivity(), WebViewActivity.class);
                                                        activityIntent.putExtra("URL", String.format(getString(R.string.login_playlist_url), detail_epId));
                                                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivityForResult(activityIntent, LOGIN_RESULT_CODE);
                                                        if (!db.isFollowing(showId)) {

                                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                                            alertDialogBuilder.setTitle("Following Required");
                                                            alertDialogBuilder.setMessage("In order to save this episode, you are required to follow this show. Would you like to follow this show?");
                                                            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    action = "SAVE";
                                                                    firebaseBundle.clear();
                                                                    firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                                    firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                                    facebookBundle.clear();
                                                                    facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                                    facebooklogger.logEvent("Follow", facebookBundle);
                                                                    new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                                                }
                                                            });
                                                            alertDialogBuilder.setNegativeButton("Cancel", null);
                                                            alertDialogBuilder.show();
                                                        } else if (opDatastore.isLoggedIn()) {
                                                            // No token yet, so nothing is sent now; once signed in, the user saves again.
                                                            new AddToPlaylist().execute(opDatastore.getToken(), detail_epId.toString(), detail_epType);
                                                        }
                                                    }
                                                    break;
                                                // Shares the tapped episode, using position minus
                                                // one for the header, unlike the header share, which
                                                // uses episode 0.
                                                case 1:
                                                    firebaseBundle.clear();
                                                    firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                    firebaseAnalytics.logEvent("Share", firebaseBundle);

                                                    facebookBundle.clear();
                                                    facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                    facebooklogger.logEvent("Share", facebookBundle);
                                                    // The deep link has the same shape as in the header
                                                    // share, built from the slug, the parsed title and
                                                    // the episode id.
                                                    Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                                                            .setMessage("Please listen to this broadcast from " + detailshowlist.get(0).hostName + " on the Oneplace app!")
                                                            .setDeepLink(Uri.parse(String.format("http://www.ministry-audio.example/ministries/%s/listen/%s-%s.html", detailshowlist.get(0).slug, util.parseEpisodeTitle(detailshowlist_episodes.get(position - 1).title), detailshowlist_episodes.get(position - 1).episodeId)))
                                                            .setCustomImage(Uri.parse(detailshowlist.get(0).imageUrl))
                                                            .setCallToActionText("Open")
                                                            .build();
                                                    startActivityForResult(intent, REQUEST_INVITE);
                                                    break;
                                                default:
                                            }
                                        }
                                    });
                            builder.create().show();
                        }
                    });

                    // A row tap copies the episode into the detail_ fields, logs
                    // "Play_From_Archive", then plays it or first asks for login and a follow.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newPosition = position - 1;
                            detail_epId = detailshowlist_episodes.get(newPosition).episodeId;
                            detail_title = detailshowlist_episodes.get(newPosition).title;
                            detail_fileURL = detailshowlist_episodes.get(newPosition).encodedFileUrl;
                            detail_imageURL = detailshowlist.get(0).imageUrl;
                            detail_liveDate = detailshowlist_episodes.get(newPosition).liveDate;
                            detail_epType = detailshowlist_episodes.get(newPosition).episodeType;
                            detail_duration = detailshowlist_episodes.get(newPosition).durationSeconds;
                            detail_hostname = detailshowlist.get(0).hostName;
                            detail_ministry_title = detailshowlist.get(0).title;
                            detail_slug = detailshowlist.get(0).slug;
                            firebaseBundle.clear();
                            firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                            firebaseAnalytics.logEvent("Play_From_Archive", firebaseBundle);

                            facebookBundle.clear();
                            facebookBundle.putInt(detailshowlist.get(0).title, 1);
                            facebooklogger.logEvent("Play From Archive", facebookBundle);

                            // The first three episodes (indexes 0 to 2, positions 1 to 3) always
                            // play. Position 4, index 3, and every later one needs login and a
                            // follow first.
                            if (newPosition > 2) {
                                //Archived: check if user is logged in or not
                                //If user is logged in check if user is following
                                //if user is following, go ahead and play
                                //if user is not following, add follow option in alert dialog

                                //If user is not logged in, redirect to login screen

                                //if user is logged in
                                if (opDatastore.isLoggedIn()) {
                                    //check if not following show
                                    if (!db.isFollowing(showId)) {
                                        // present alert if NOT follwing
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                        // "Yes" follows the show with action "PLAY", and
                                        // FollowShow starts playback once the follow succeeds.
                                        alertDialogBuilder.setTitle("Following Required");
                                        alertDialogBuilder.setMessage("To listen to older episodes, you are required to follow this show. Would you like to follow this show?");
                                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Marks playback as pending for FollowShow's
                                                // onPostExecute.
                                                action = "PLAY";
                                                firebaseBundle.clear();
                                                firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                facebookBundle.clear();
                                                facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                facebooklogger.logEvent("Follow", facebookBundle);
                                                new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                            }
                                        });
                                        alertDialogBuilder.setNegativeButton("Cancel", null);
                                        alertDialogBuilder.show();
                                    } else {
                                        // play if user is already following
                                        new StreamHitAsync().execute(detail_epId);
                                        // A followed show counts a stream hit and broadcasts the
                                        // episode with fast-forward visible.
                                        SendBroadcast(detail_title, detail_fileURL, detail_imageURL, detail_liveDate, detail_epId, detail_epType, showId, detail_hostname, detail_duration, detail_ministry_title, detail_slug, View.VISIBLE);
                                    }
                                } else {

                                    // A logged-out user gets the sign-in page and, when the show
                                    // is not in the local table, a follow prompt as well.
                                    firebaseBundle.clear();
                                    firebaseBundle.putInt("http://www.ministry-audio.example/account/sign-in?action=archive", 1);
                                    firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

                                    facebookBundle.clear();
                                    facebookBundle.putInt("http://www.ministry-audio.example/account/sign-in?action=archive", 1);
                                    facebooklogger.logEvent("Open In App Browser", facebookBundle);

                                    firebaseBundle.clear();
                                    firebaseBundle.putInt("show_view", 1);
                                    firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                                    facebookBundle.clear();
                                    facebookBundle.putInt("show_view", 1);
                                    facebooklogger.logEvent("Sign In Attempt", facebookBundle);

                                    Intent activityIntent = new Intent(getActivity(), WebViewActivity.class);
                                    // The login_archive_url resource is formatted with the show
                                    // id.
                                    activityIntent.putExtra("URL", String.format(getString(R.string.login_archive_url), showId));
                                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(activityIntent, LOGIN_RESULT_CODE);

                                    // Also offer to follow the show if the user is not following
                                    if (!db.isFollowing(showId)) {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                        alertDialogBuilder.setTitle("Following Required");
                                        alertDialogBuilder.setMessage("To listen to older episodes, you are required to follow this show. Would you like to follow this show?");
                                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                action = "PLAY";
                                                firebaseBundle.clear();
                                                firebaseBundle.putInt(detailshowlist.get(0).title, 1);
                                                firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                facebookBundle.clear();
                                                facebookBundle.putInt(detailshowlist.get(0).title, 1);
                                                facebooklogger.logEvent("Follow", facebookBundle);
                                                new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                            }
                                        });
                                        alertDialogBuilder.setNegativeButton("Cancel", null);
                                        alertDialogBuilder.show();
                                    } else if (opDatastore.isLoggedIn()) {
                                        // play if user is already following and signed in; else the user taps again once signed in
                                        new StreamHitAsync().execute(detail_epId);
                                        // Runs only if the user is logged in by now and the show
                                        // is already followed.
                                        SendBroadcast(detail_title, detail_fileURL, detail_imageURL, detail_liveDate, detail_epId, detail_epType, showId, detail_hostname, detail_duration, detail_ministry_title, detail_slug, View.VISIBLE);
                                    }
                                }


                            } else {

                                // The episode plays directly because it is among the first three.
                                new StreamHitAsync().execute(detail_epId);
                                SendBroadcast(detail_title, detail_fileURL, detail_imageURL, detail_liveDate, detail_epId, detail_epType, showId, detail_hostname, detail_duration, detail_ministry_title, detail_slug, View.VISIBLE);
                            }
                        }
                    });

                    break;
                case 2:
                    // Opens MoreArchivesFragment in the host's R.id.frame, handing over the show's
                    // id, image, host, title and slug as arguments.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MoreArchivesFragment moreArchivesFragment = new MoreArchivesFragment();
                            Bundle b = new Bundle();
                            // Sends the loaded show's id, which for a screen opened by slug may
                            // differ from the showId it started with.
                            b.putInt("SHOWID", detailshowlist.get(0).showId);
                            b.putString("IMAGEURL", detailshowlist.get(0).imageUrl);
                            b.putString("HOSTNAME", detailshowlist.get(0).hostName);
                            b.putString("MINISTRY", detailshowlist.get(0).title);
                            b.putString("SLUG", detailshowlist.get(0).slug);
                            moreArchivesFragment.setArguments(b);
                            FragmentTransaction ft;
                            ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.frame, moreArchivesFragment);
                            // The transaction goes on the back stack, so Back returns to this
                            // detail screen.
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });

                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * A single holder type covers all three layouts, and only the fields for the inflated row
         * type are filled.
         */
        public class ViewHolder {
            private TextView header_episodeTitle, hostname, date, showTitle, offerTitle, episodeTitleTV, liveDateTitleTV, latest_liveBTN, offerDescrp, live_label;
            private ImageView headerImage, offerImage;
            private RelativeLayout quickFeatures, latestContainer, liveContainer;
            private Button followBtn, shareBtn, donateBtn, offerBTN;
            private LinearLayout offerContainer;
        }
    }

    //asynctask to report a stream hit to the stream endpoint
    private class StreamHitAsync extends AsyncTask<Integer, Integer, String> {

        /**
         * Reports one stream hit for the given episode id. The returned text goes to
         * onPostExecute, which does nothing with it.
         */
        @Override
        protected String doInBackground(Integer... params) {
            String result = api.streamHit(params[0]);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * The result is not checked, so a failed hit shows nothing to the user.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    //asynctask to report a live stream hit to the live stream endpoint
    private class LiveStreamHitAsync extends AsyncTask<Integer, Integer, String> {

        /**
         * Sends the live stream id to the live endpoint, and that result is not checked either.
         */
        @Override
        protected String doInBackground(Integer... params) {
            String result = api.streamHitLive(params[0]);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    //Two methods for checking IF USER IS FOLLOWING and INSERTING USERS SHOWS TO DB
    private class getShowsUserFollowingInsertDB extends AsyncTask<ArrayList, Integer, ArrayList> {
        /**
         * Fetches the followed shows for the stored token with the argument "default", as the
         * compare task does.
         */
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            params[0] = api.getShowsUserFollowing(opDatastore.getToken(), "default");
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            //store every followed show in the local db
            followlist.addAll(result);
            // Each row is inserted inside its own try, so one failed insert does not stop the
            // rest.
            for (int i = 0; i < followlist.size(); i++) {
                try {
                    System.out.println("Adding record to DB " + i + " " + followlist.get(i).showId);
                    Log.d("Insert: ", "Inserting ..");
                    db.addShow(new FollowModel(followlist.get(i).showId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used when the local table already has rows. Server shows that are missing locally get added,
     * and local rows are never deleted here.
     */
    private class getShowsUserFollowingCompareToDB extends AsyncTask<ArrayList, Integer, ArrayList> {
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            // The server list is fetched with the same arguments as in the insert task.
            params[0] = api.getShowsUserFollowing(opDatastore.getToken(), "default");
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            //check db for whether each followed show is stored
            //if NOT stored, add it
            followlist.addAll(result);
            // Looks up each server show in the local table and inserts only the missing ones, so
            // duplicates are avoided.
            for (int i = 0; i < followlist.size(); i++) {
                try {
                    System.out.println("Database Following: " + db.isFollowing(followlist.get(i).showId) + " value: " + followlist.get(i).showId);
                    // The same isFollowing check guards the header's follow button, so this keeps
                    // that button in step with the server.
                    if (!db.isFollowing(followlist.get(i).showId)) {
                        db.addShow(new FollowModel(followlist.get(i).showId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Asynctasks to follow or unfollow the show from within the detail view
    private class FollowShow extends AsyncTask<String, Integer, String> {
        /**
         * Takes the token and the show id as text. A modal, non-cancelable dialog blocks the
         * screen until the server answers.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Following...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs the follow call off the main thread, and the returned text decides success.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = api.followShow(params[0], params[1]);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the exact text "SUCCESS" counts as a follow, and any other reply shows a
            // failure toast without touching the local table.
            if (result.equals("SUCCESS")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Follow successful", Toast.LENGTH_SHORT).show();

                // Detaching and reattaching with commitNow rebuilds the view at once through
                // onCreateView, restarting both loads. The header is drawn only after those loads
                // finish, by which time the addShow below has run and the button shows the new
                // state.
                getFragmentManager().beginTransaction().detach(MinistryDetailFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(MinistryDetailFragment.this).commitNow();
                // Records the follow locally so that isFollowing answers true for later saves,
                // archive plays and the header.
                db.addShow(new FollowModel(showId));

                // If an "Action" is pending, save or play the episode now that the show is followed.
                if (action != null) {
                    // A null action means the follow came from the header button, so nothing
                    // further runs.
                    switch (action) {
                        case "SAVE":
                            // Completes a save the user started before following, using the
                            // detail_ episode fields.
                            new AddToPlaylist().execute(opDatastore.getToken(), detail_epId.toString(), detail_epType);

                            break;
                        case "PLAY":
                            // Completes the archive playback the user asked for, with fast-forward
                            // visible.
                            new StreamHitAsync().execute(detail_epId);
                            SendBroadcast(detail_title, detail_fileURL, detail_imageURL, detail_liveDate, detail_epId, detail_epType, showId, detail_hostname, detail_duration, detail_ministry_title, detail_slug, View.VISIBLE);
                            break;
                    }
                }

            } else {
                // The dialog is dismissed on both branches, so the screen never stays blocked.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Follow failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the token and the show id as text. It mirrors FollowShow but with no pending action.
     */
    private class UnFollowShow extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Unfollowing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = api.unfollowShow(params[0], params[1]);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("SUCCESS")) {
                // The local row is deleted before the rebuild, so the rebuilt header finds the
                // show unfollowed and keeps the follow text.
                db.deleteShow(new FollowModel(Integer.valueOf(showId)));
                // Rebuilds the view with the same detach and attach steps as FollowShow, reloading
                // show and episodes.
                getFragmentManager().beginTransaction().detach(MinistryDetailFragment.this).commitNow();
                getFragmentManager().beginTransaction().attach(MinistryDetailFragment.this).commitNow();
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Unfollow successful", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Unfollow failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Asynctask to save episode to playlist endpoint
    private class AddToPlaylist extends AsyncTask<String, Integer, String> {
        /**
         * Takes the token, the episode id as text and the episode type. The local lookup happens
         * off the main thread, alongside the network call.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Integer.valueOf throws NumberFormatException on non-numeric text. An episode already
            // in the saved-broadcast table skips the server call and returns "EXISTS".
            if (!db.checkIfIdExistsInDB(Integer.valueOf(params[1]))) {
                return api.addPlaylistEpisode(params[0], params[1], params[2]);
            } else {
                // Reaching this return means no server call was made for an episode already stored
                // locally.
                return "EXISTS";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("SUCCESS")) {
                // Downloads the detail_ episode as it stands now, using its URL and its title as
                // the file name, after the server accepts the playlist entry.
                new DownloadFileAsync().execute(detail_fileURL, detail_title);
                // Reports the download for the same episode id.
                new DownloadHitAsync().execute(detail_epId);

            } else if (!result.equals("EXISTS")) {
                Toast.makeText(getActivity(), "Failed to save episode", Toast.LENGTH_SHORT).show();
            }
            // Any reply other than "SUCCESS" or "EXISTS" already showed the failure toast, so this
            // toast is reached only for "EXISTS".
            if (result.equals("EXISTS")) {
                Toast.makeText(getActivity(), "This episode has already been saved!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reports one download hit for an episode id, and the reply is not used.
     */
    private class DownloadHitAsync extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Runs in the background after a successful playlist save, in parallel with the file
            // download.
            String result = api.downloadHit(params[0]);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
