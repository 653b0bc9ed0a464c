/*
 * Shows the archived episodes of one show in a list, fetched once in the background, and lets the
 * user play, save or share each one. A tap on a row or on its options area copies that row's
 * episode into the shared archive_ fields. Play, save and the follow request read those fields
 * later, so the shared action field tells FollowShow which step to resume after a follow succeeds.
 * Playing counts a stream hit and sends a media broadcast. Saving adds the episode to the user's
 * playlist on the server, then downloads the audio into the public Downloads folder with a
 * progress notification and records it in the local database. Both paths need a logged-in user who
 * follows the show; otherwise a sign-in page or a follow prompt comes first.
 */
package com.elravik.oneplace.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.MoreArchivesModel;
import com.elravik.oneplace.utils.DBHandler;
import com.elravik.oneplace.utils.OPDatastore;
import com.elravik.oneplace.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MoreArchivesFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult for both sign-in pages, the playlist one and
     * the archive one.
     */
    static final int LOGIN_RESULT_CODE = 1;
    View rootView;
    ListView listView;
    ListAdapter listAdapter;
    /**
     * Created in FollowShow.onPreExecute and dismissed in its onPostExecute on both success and
     * failure.
     */
    ProgressDialog progressDialog;
    /**
     * The manager and the builder are shared by every download, so each download overwrites the
     * builder's title, text and progress before posting.
     */
    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;
    /**
     * Notification id used for every download. Posting again under the same id replaces the
     * earlier notification, so only the latest download's status is shown.
     */
    int id = 111;
    /**
     * Backing list for ListAdapter. It is filled only by GetMoreArchivesTask.onPostExecute, on the
     * main thread.
     */
    ArrayList<MoreArchivesModel> archiveList = new ArrayList<MoreArchivesModel>();
    OneplaceApi api;
    OPDatastore opDatastore;
    /**
     * The archive_ fields hold the episode from the most recent tap. action is "PLAY" or "SAVE"
     * and is set just before each FollowShow is started from this class.
     */
    String archive_title, archive_fileURL, archive_liveDate, archive_epType, archive_duration, archive_slug, action,
            imageUrl, hostName, archive_ministry_title;
    /**
     * showId comes from the fragment arguments, or from the activity's intent when reading the
     * arguments throws.
     */
    Integer archive_epId, showId;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    public DBHandler db;
    /**
     * Both bundles are reused for every event and cleared before each put, so each event carries
     * exactly one key with the value 1.
     */
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();
    /**
     * Request code for the share invitation activity.
     */
    private static final int REQUEST_INVITE = 0;
    /**
     * Set by DownloadFileAsync.onPostExecute to the path of the most recently saved file.
     */
    String audioPath;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder starts with only text and an icon; DownloadFileAsync sets the title and
        // progress per download.
        mBuilder = new NotificationCompat.Builder(getActivity());
        mBuilder.setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_oneplace_message_logo);


        facebooklogger = AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Replaced on each view creation, so a recreated view starts from an empty list before the
        // fetch appends to it.
        archiveList = new ArrayList<MoreArchivesModel>();
        api = new OneplaceApi();
        opDatastore = new OPDatastore(getActivity());
        db = new DBHandler(getActivity());
        listAdapter = new ListAdapter();

        // When the fragment has no arguments, getArguments() returns null and the first getInt
        // throws. The catch then reads the same five keys from the activity's intent, with showId
        // defaulting to 0.
        try
        {
            showId = this.getArguments().getInt("SHOWID");
            imageUrl = this.getArguments().getString("IMAGEURL");
            hostName = this.getArguments().getString("HOSTNAME");
            archive_ministry_title = this.getArguments().getString("MINISTRY");
            archive_slug = this.getArguments().getString("SLUG");
        }
        catch (Exception e)
        {
            showId = getActivity().getIntent().getIntExtra("SHOWID", 0);
            imageUrl = getActivity().getIntent().getStringExtra("IMAGEURL");
            hostName = getActivity().getIntent().getStringExtra("HOSTNAME");
            archive_ministry_title = getActivity().getIntent().getStringExtra("MINISTRY");
            archive_slug = getActivity().getIntent().getStringExtra("SLUG");
        }

        firebaseBundle.clear();
        // The parameter key joins slug and show id; for example, slug "daily" with show 42 gives
        // the key "daily-42".
        firebaseBundle.putInt(archive_slug+"-"+showId, 1);
        firebaseAnalytics.logEvent("Archive_View", firebaseBundle);

        facebookBundle.clear();
        facebookBundle.putInt(archive_slug+"-"+showId, 1);
        facebooklogger.logEvent("Archive View", facebookBundle);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.more_archives_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.showlist);
        // AsyncTask delivers onPostExecute on the main thread after this method returns, so
        // attaching the adapter on the next line still happens before any result is added.
        new GetMoreArchivesTask().execute(archiveList);
        listView.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Hides the action bar while the fragment is resumed; onStop shows it again. Both casts
        // require the host activity to be a MainActivity.
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        ((MainActivity) getActivity()).getSupportActionBar().show();
        super.onStop();
    }

    /**
     * Packs one episode into an implicit broadcast with this fragment's media action, using ten
     * extras keyed "Media Details - …". Both play paths and FollowShow's "PLAY" case call it after
     * a stream hit has been started.
     */
    public void SendBroadcast(String arc_title, String arc_fileURL,
                              String image, String date, Integer epID, String type,
                              Integer show_Id, String host, String duration, String ministry) {
        Intent intent = new Intent();
        intent.setAction("com.elravik.oneplace.mediabroadcastreceiver");
        intent.putExtra("Media Details - Title", arc_title);
        intent.putExtra("Media Details - File", arc_fileURL);
        intent.putExtra("Media Details - Image", image);
        intent.putExtra("Media Details - Date", date);
        intent.putExtra("Media Details - EpisodeId", epID);
        intent.putExtra("Media Details - Type", type);
        intent.putExtra("Media Details - ShowId", show_Id);
        intent.putExtra("Media Details - HostName", host);
        intent.putExtra("Media Details - Duration", duration);
        intent.putExtra("Media Details - Ministry", ministry);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Reports one download of the given episode id to the API off the main thread; the returned
     * string is not used.
     */
    private class DownloadHitAsync extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return api.downloadHit(params[0]);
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

    /**
     * Fetches the show's archive list off the main thread and appends it to archiveList when done.
     */
    private class GetMoreArchivesTask extends AsyncTask<ArrayList, Integer, ArrayList> {
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            // The argument slot is replaced by the list the API returns. archiveList itself
            // changes only in onPostExecute, where the adapter is refreshed.
            params[0] = api.moreArchives(showId, 0, 50);

            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            // Appends to any existing entries rather than replacing them, then
            // notifyDataSetChanged redraws the list.
            archiveList.addAll(result);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads one episode's audio file from aurl[0] and names the file from aurl[1]. It reports
     * progress in a notification and, on success, records the episode as saved.
     */
    private class DownloadFileAsync extends AsyncTask<String, Integer, String> {
        // The episode as it was when the download started; a later row tap changes the archive_ fields.
        private final String title = archive_title, liveDate = archive_liveDate, duration = archive_duration;
        private final Integer epId = archive_epId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBuilder.setContentTitle(title);
            mBuilder.setContentText("Download in progress");
            // Progress starts out indeterminate (max 100, value 0, indeterminate true) until
            // onPostExecute clears it.
            mBuilder.setProgress(100, 0, true);
            mNotifyManager.notify(id, mBuilder.build());
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            FileOutputStream output = null;

            try {
                URL url = new URL(aurl[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                // Any non-200 response stops the task before a file is created, and onPostExecute
                // reports the failure.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                }

                // Used only to turn the running byte total into a percentage.
                int lenghtOfFile = urlConnection.getContentLength();

                // The file name is the episode title plus ".mp3"; for example, a title of "Grace"
                // gives "Grace.mp3".
                String title_editted = aurl[1] + ".mp3";

                File musicDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Oneplace Downloads");

                // mkdirs also returns false when the folder already exists, so this message is
                // logged on repeat downloads too. The code continues either way, and a folder that
                // truly cannot be made surfaces as an exception when the file is opened.
                if (!musicDirectory.mkdirs()) {
                    Log.e("Detail", "Directory not created!");
                }

                File outputFile = new File(musicDirectory, title_editted);

                // Rejects titles whose resolved path leaves the download folder. For example,
                // "../x" resolves to Downloads/x.mp3, which lacks the "Oneplace Downloads/"
                // prefix, so the task returns an error before writing anything.
                if (!outputFile.getCanonicalPath().startsWith(musicDirectory.getCanonicalPath() + File.separator)) {
                    return "Invalid file name: " + title_editted;
                }

                input = urlConnection.getInputStream();

                output = new FileOutputStream(outputFile);

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                int total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                    // Percentage of the reported length; for example, 2048 bytes read of 8192
                    // gives 2048 * 100 / 8192 = 25.
                    publishProgress(total * 100 / lenghtOfFile);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during connect, open or copy lands here. Whichever streams were
                // opened are closed, and both may still be null.
                new Util().closeQuietly(output, input);
                return "Failed to save episode";
            }

            // onPostExecute compares against this exact string, so the two must stay identical for
            // the success branch to run.
            return "This episode has been saved!";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A status other than the saved message ends with a failure notice and no saved row. The
         * saved path is rebuilt from the episode's title, which the caller passed as aurl[1].
         */
        @Override
        protected void onPostExecute(String status) {
            // A max and value of 0 with indeterminate false removes the progress bar from the
            // notification.
            mBuilder.setProgress(0, 0, false);
            if (!status.equals("This episode has been saved!")) {
                mBuilder.setContentText("Download failed");
                mNotifyManager.notify(id, mBuilder.build());
                Toast.makeText(getActivity(), "Failed to save episode", Toast.LENGTH_SHORT).show();
                return;
            }
            mBuilder.setContentText("Download Complete");
            mNotifyManager.notify(id, mBuilder.build());
            Toast.makeText(getActivity(), "Download complete", Toast.LENGTH_SHORT).show();
            audioPath = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS) + "/Oneplace Downloads/" + title + ".mp3";
            // The saved row is added only when no row with this episode id exists yet, so a repeat
            // download does not add a second entry.
            if(!db.checkIfIdExistsInDB(epId))
            {
                db.addSavedBroadcast(title, liveDate, imageUrl, audioPath,
                        duration, archive_ministry_title, hostName, showId, epId, archive_slug);
            }
        }
    }

    /**
     * Adds an episode to the user's playlist. params are the token, the episode id as a string,
     * and the episode type.
     */
    private class AddToPlaylist extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String status = null;
            // If the local database already has this episode id, no server call is made and the
            // result is "EXISTS".
            if (!db.checkIfIdExistsInDB(Integer.valueOf(params[1])))
            {
                status = api.addPlaylistEpisode(params[0], params[1], params[2]);
            }
            else
            {
                status = "EXISTS";
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only "SUCCESS" starts the file download and the download hit. "EXISTS" and every
            // other result show a toast and stop.
            if (result.equals("SUCCESS")) {
                // Reads the shared archive_ fields when the server answers, not when the save was
                // requested.
                new DownloadFileAsync().execute(archive_fileURL, archive_title);
                new DownloadHitAsync().execute(archive_epId);
                // This toast refers to the playlist save; the file download reports its own
                // outcome through the notification and a second toast.
                Toast.makeText(getActivity(), "This episode has been saved!", Toast.LENGTH_SHORT).show();
            } else if (!result.equals("EXISTS"))
                Toast.makeText(getActivity(), "Failed to save episode", Toast.LENGTH_SHORT).show();
            if (result.equals("EXISTS"))
                Toast.makeText(getActivity(), "This episode has already been saved!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to follow the show, then resumes the step that needed the follow. params are
     * the token and the show id as a string.
     */
    private class FollowShow extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Following...");
            // A non-cancelable dialog keeps the user on this screen until the request returns.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return api.followShow(params[0], params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("SUCCESS")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Follow Successful", Toast.LENGTH_SHORT).show();
                // Recording the show locally makes later isFollowing checks pass, so the follow
                // prompt is not shown again for this show.
                db.addShow(new FollowModel(showId.intValue()));
                // Continue with the action that required following the show
                switch (action) {
                    case "PLAY":
                        new StreamHitAsync().execute(archive_epId);
                        SendBroadcast(archive_title,
                                archive_fileURL, imageUrl, archive_liveDate,
                                archive_epId, archive_epType, showId, hostName,
                                archive_duration, archive_ministry_title);
                        break;
                    case "SAVE":
                        new AddToPlaylist().execute(opDatastore.getToken(), archive_epId.toString(), archive_epType);
                        break;
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Follow Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reports one stream of the given episode id to the API off the main thread; the returned
     * string is not used.
     */
    private class StreamHitAsync extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return api.streamHit(params[0]);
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

    /**
     * Adapter over archiveList. Each row shows the title and formatted date, a tap plays the
     * episode, and the options area opens the save/share menu.
     */
    public class ListAdapter extends BaseAdapter {
        private ViewHolder vh;

        @Override
        public int getCount() {
            return archiveList.size();
        }

        @Override
        public Object getItem(int i) {
            return archiveList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position itself as the id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on each call; for a recycled view it is replaced by the
            // holder stored in the view's tag.
            vh = new ViewHolder();
            final View view;

            if (convertView == null) {
                // Fonts are loaded from assets only when a new row view is inflated; recycled rows
                // keep the typefaces already set.
                Typeface titleRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
                Typeface regularRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
                LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                view = inflater.inflate(R.layout.more_archives_listitem, parent, false);

                vh.episodeTitleTV = (TextView) view.findViewById(R.id.episode_title_label);
                vh.episodeTitleTV.setTypeface(titleRoboto);
                vh.dateTV = (TextView) view.findViewById(R.id.live_date_label);
                vh.dateTV.setTypeface(regularRoboto);
                vh.quickFeatures = (RelativeLayout) view.findViewById(R.id.list_item_options);

                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }
            vh.episodeTitleTV.setText(archiveList.get(position).title);
            final String fullDate = archiveList.get(position).liveDate;
            // Parses the API's local date-time text such as "yyyy-MM-dd'T'HH:mm:ss" and shows it
            // as an abbreviated weekday, month, day and year.
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

            try {
                Date rawDate = simpleDate.parse(fullDate);
                SimpleDateFormat desiredFormat = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);
                String desiredDate = desiredFormat.format(rawDate);
                vh.dateTV.setText(desiredDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Listeners are attached on every bind and capture this position, so a recycled view
            // acts on the row it currently shows.
            vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's episode is copied into the shared fields before the menu opens,
                    // because the save path, AddToPlaylist and FollowShow all read these fields
                    // instead of the row.
                    archive_epId = archiveList.get(position).episodeId;
                    archive_title = archiveList.get(position).title;
                    archive_fileURL = archiveList.get(position).encodedFileUrl;
                    archive_liveDate = archiveList.get(position).liveDate;
                    archive_epType = archiveList.get(position).episodeType;
                    archive_duration = archiveList.get(position).durationSeconds;

                    AlertDialog.Builder showOptionsBuilder = new AlertDialog.Builder(getActivity());
                    showOptionsBuilder.setTitle(R.string.option)
                            .setItems(R.array.archive_listitem_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into R.array.archive_listitem_options: 0
                                    // runs the save path and 1 the share path, so the array order
                                    // must match these cases.
                                    switch (which) {
                                        case 0:
                                            firebaseBundle.clear();
                                            firebaseBundle.putInt(archive_ministry_title, 1);
                                            firebaseAnalytics.logEvent("Download", firebaseBundle);

                                            facebookBundle.clear();
                                            facebookBundle.putInt(archive_ministry_title, 1);
                                            facebooklogger.logEvent("Download", facebookBundle);
                                            // Logged in but not following leads to a follow prompt
                                            // that resumes with "SAVE". Logged in and following
                                            // sends the playlist save at once.
                                            if (opDatastore.isLoggedIn()) {
                                                if (!db.isFollowing(showId)) {
                                                    androidx.appcompat.app.AlertDialog.Builder saveDialog;
                                                    saveDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                                    saveDialog.setTitle("Following Required");
                                                    saveDialog.setMessage("In order to save this episode, you are required to follow this show. Would you like to follow this show?");
                                                    saveDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            firebaseBundle.clear();
                                                            firebaseBundle.putInt(archive_ministry_title, 1);
                                                            firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                            facebookBundle.clear();
                                                            facebookBundle.putInt(archive_ministry_title, 1);
                                                            facebooklogger.logEvent("Follow", facebookBundle);
                                                            action = "SAVE";
                                                            new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                                        }
                                                    });
                                                    // Cancel only closes the prompt; nothing is saved
                                                    // and action is left unchanged.
                                                    saveDialog.setNegativeButton("Cancel", null);
                                                    saveDialog.show();
                                                } else {
                                                    new AddToPlaylist().execute(opDatastore.getToken(),
                                                            archive_epId.toString(),
                                                            archive_epType);
                                                }
                                            } else {
                                                // The not-logged-in path opens the sign-in page for
                                                // a playlist save, then offers the follow; its
                                                // dialog waits under the sign-in page, and no save
                                                // is sent before there is a token.
                                                firebaseBundle.clear();
                                                firebaseBundle.putInt("http://www.audio-hub.example/account/sign-in?action=playlist-episode", 1);
                                                firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

                                                facebookBundle.clear();
                                                facebookBundle.putInt("http://www.audio-hub.example/account/sign-in?action=playlist-episode", 1);
                                                facebooklogger.logEvent("Open In App Browser", facebookBundle);

                                                firebaseBundle.clear();
                                                firebaseBundle.putInt("archive_view", 1);
                                                firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                                                facebookBundle.clear();
                                                facebookBundle.putInt("archive_view", 1);
                                                facebooklogger.logEvent("Sign In Attempt", facebookBundle);

                                                Intent saveIntent = new Intent(getActivity(), WebViewActivity.class);
                                                // The sign-in URL comes from a string resource
                                                // formatted with the episode id.
                                                saveIntent.putExtra("URL", String.format(getString(R.string.login_playlist_url), archive_epId));
                                                saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivityForResult(saveIntent, LOGIN_RESULT_CODE);

                                                // This prompt appears over the activity while the
                                                // sign-in page starts. Choosing Yes sends a follow
                                                // request with the token currently stored.
                                                if (!db.isFollowing(showId)) {
                                                    androidx.appcompat.app.AlertDialog.Builder saveDialog;
                                                    saveDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                                    saveDialog.setTitle("Following Required");
                                                    saveDialog.setMessage("In order to save this episode, you are required to follow this show. Would you like to follow this show?");
                                                    saveDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            firebaseBundle.clear();
                                                            firebaseBundle.putInt(archive_ministry_title, 1);
                                                            firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                                            facebookBundle.clear();
                                                            facebookBundle.putInt(archive_ministry_title, 1);
                                                            facebooklogger.logEvent("Follow", facebookBundle);
                                                            action = "SAVE";
                                                            new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                                        }
                                                    });
                                                    saveDialog.setNegativeButton("Cancel", null);
                                                    saveDialog.show();
                                                } else if (opDatastore.isLoggedIn()) {
                                                    // No token yet, so nothing is sent now; once signed in, the user saves again.
                                                    new AddToPlaylist().execute(opDatastore.getToken(),
                                                            archive_epId.toString(),
                                                            archive_epType);
                                                }
                                            }
                                            break;
                                        case 1:
                                            firebaseBundle.clear();
                                            firebaseBundle.putInt(archive_ministry_title, 1);
                                            firebaseAnalytics.logEvent("Share", firebaseBundle);

                                            facebookBundle.clear();
                                            facebookBundle.putInt(archive_ministry_title, 1);
                                            facebooklogger.logEvent("Share", facebookBundle);

                                            // The invitation carries the host name in its message,
                                            // the row's share URL as a deep link, and the show
                                            // image.
                                            Intent shareIntent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                                                    .setMessage("Please listen to this broadcast from " + hostName + " on the Oneplace app!")
                                                    .setDeepLink(Uri.parse(archiveList.get(position).shareUrl))
                                                    .setCustomImage(Uri.parse(imageUrl))
                                                    .setCallToActionText("Open")
                                                    .build();

                                            // The result comes back under REQUEST_INVITE.
                                            startActivityForResult(shareIntent, REQUEST_INVITE);
                                            break;
                                    }
                                }
                            });
                    showOptionsBuilder.create().show();
                }
            });
            // A tap anywhere else on the row plays the episode.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same copy as the options handler, so FollowShow's "PLAY" case broadcasts
                    // this row's episode.
                    archive_epId = archiveList.get(position).episodeId;
                    archive_title = archiveList.get(position).title;
                    archive_fileURL = archiveList.get(position).encodedFileUrl;
                    archive_liveDate = archiveList.get(position).liveDate;
                    archive_epType = archiveList.get(position).episodeType;
                    archive_duration = archiveList.get(position).durationSeconds;

                    firebaseBundle.clear();
                    firebaseBundle.putInt(archive_ministry_title, 1);
                    firebaseAnalytics.logEvent("Play_From_Archive", firebaseBundle);

                    facebookBundle.clear();
                    facebookBundle.putInt(archive_ministry_title, 1);
                    facebooklogger.logEvent("Play From Archive", facebookBundle);

                    // Logged in but not following leads to a follow prompt that resumes with
                    // "PLAY". Logged in and following counts a stream hit and broadcasts the
                    // episode at once.
                    if (opDatastore.isLoggedIn()) {
                        if (!db.isFollowing(showId)) {
                            androidx.appcompat.app.AlertDialog.Builder followAlert;
                            followAlert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                            followAlert.setTitle("Following Required");
                            followAlert.setMessage("To listen to older episodes, you are required to follow this show. Would you like to follow this show?");
                            followAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    firebaseBundle.clear();
                                    firebaseBundle.putInt(archive_ministry_title, 1);
                                    firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                    facebookBundle.clear();
                                    facebookBundle.putInt(archive_ministry_title, 1);
                                    facebooklogger.logEvent("Follow", facebookBundle);
                                    action = "PLAY";
                                    new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                }
                            });
                            followAlert.setNegativeButton("Cancel", null);
                            followAlert.show();
                        } else {
                            // The hit is started before the broadcast, and both use the episode id
                            // copied above.
                            new StreamHitAsync().execute(archive_epId);
                            SendBroadcast(archive_title, archive_fileURL, imageUrl,
                                    archive_liveDate, archive_epId, archive_epType, showId,
                                    hostName, archive_duration, archive_ministry_title);
                        }
                    } else {
                        // The not-logged-in path logs the sign-in attempt and opens the archive
                        // login page with the show id. It then offers the follow, which waits under
                        // the sign-in page; nothing plays before the sign-in.
                        firebaseBundle.clear();
                        firebaseBundle.putInt("http://www.audio-hub.example/account/sign-in?action=archive", 1);
                        firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

                        facebookBundle.clear();
                        facebookBundle.putInt("http://www.audio-hub.example/account/sign-in?action=archive", 1);
                        facebooklogger.logEvent("Open In App Browser", facebookBundle);

                        firebaseBundle.clear();
                        firebaseBundle.putInt("archive_view", 1);
                        firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                        facebookBundle.clear();
                        facebookBundle.putInt("archive_view", 1);
                        facebooklogger.logEvent("Sign In Attempt", facebookBundle);

                        Intent archiveIntent = new Intent(getActivity(), WebViewActivity.class);
                        // The archive sign-in URL is formatted with the show id, unlike the
                        // playlist page, which uses the episode id.
                        archiveIntent.putExtra("URL", String.format(getString(R.string.login_archive_url), showId));
                        archiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(archiveIntent, LOGIN_RESULT_CODE);

                        // Same follow prompt as the logged-in path. It appears over the activity
                        // while the sign-in page starts.
                        if (!db.isFollowing(showId)) {
                            androidx.appcompat.app.AlertDialog.Builder followAlert;
                            followAlert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                            followAlert.setTitle("Following Required");
                            followAlert.setMessage("To listen to older episodes, you are required to follow this show. Would you like to follow this show?");
                            followAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    firebaseBundle.clear();
                                    firebaseBundle.putInt(archive_ministry_title, 1);
                                    firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                    facebookBundle.clear();
                                    facebookBundle.putInt(archive_ministry_title, 1);
                                    facebooklogger.logEvent("Follow", facebookBundle);
                                    action = "PLAY";
                                    new FollowShow().execute(opDatastore.getToken(), String.valueOf(showId));
                                }
                            });
                            followAlert.setNegativeButton("Cancel", null);
                            followAlert.show();
                        } else if (opDatastore.isLoggedIn()) {
                            // Nothing plays before the sign-in; once signed in, the user taps the row again.
                            new StreamHitAsync().execute(archive_epId);
                            SendBroadcast(archive_title, archive_fileURL, imageUrl,
                                    archive_liveDate, archive_epId, archive_epType, showId,
                                    hostName, archive_duration, archive_ministry_title);
                        }
                    }
                }
            });
            return view;
        }

        /**
         * Holds a row's views so a recycled row skips the findViewById lookups; it is stored in
         * the row view's tag.
         */
        public class ViewHolder {
            public TextView episodeTitleTV, dateTV;
            public RelativeLayout quickFeatures;
        }
    }
}
