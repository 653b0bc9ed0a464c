/*
 * Lists the broadcasts saved on the device, read from DBHandler on the main thread when the view
 * is created and again after each delete. loadSavedBroadcasts clears and refills the one list that
 * ListAdapter reads, then shows either the list or the empty text. Tapping a row sends a broadcast
 * intent with the episode's details, using the local file path in place of a stream address. The
 * first row option removes the database record and the file, then reloads. Views, plays and
 * deletes are logged to Firebase Analytics and Facebook app events.
 */
package com.elravik.oneplace.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.model.PlaylistEpisodesModel;
import com.elravik.oneplace.utils.DBHandler;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Third tab, also opened when there is no network: the broadcasts downloaded to the device, read
 * from DBHandler. A row plays the saved file through the media broadcast; the row options delete
 * the record and the file.
 */
public class SavedEpisodeFragment extends Fragment {

    View rootView;
    ListView listView;
    TextView emptyTV;
    ListAdapter listAdapter;
    DBHandler dbHandler;
    /**
     * Backing list of ListAdapter; loadSavedBroadcasts refills it in place, so the adapter always
     * holds the same instance.
     */
    ArrayList<PlaylistEpisodesModel> savedEpisodesArrayList;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        facebooklogger = AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseBundle.clear();
        firebaseBundle.putInt("saved_broadcasts_view", 1);
        firebaseAnalytics.logEvent("Saved_Broadcasts_View", firebaseBundle);
        facebookBundle.clear();
        facebookBundle.putInt("saved_broadcasts_view", 1);
        facebooklogger.logEvent("Saved Broadcasts View", facebookBundle);
        rootView = inflater.inflate(R.layout.saved_episode_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.savedlist);
        emptyTV = (TextView) rootView.findViewById(R.id.saved_empty_text);
        savedEpisodesArrayList = new ArrayList<>();
        listAdapter = new ListAdapter();
        dbHandler = new DBHandler(getActivity());
        // Attached before the first load so notifyDataSetChanged in loadSavedBroadcasts reaches
        // the list view.
        listView.setAdapter(listAdapter);
        // Runs after both the adapter and DBHandler exist, since it uses both.
        loadSavedBroadcasts();
        return rootView;
    }

    /**
     * Rereads the saved broadcasts from the database and shows either the list or the
     * empty-state text.
     */
    private void loadSavedBroadcasts() {
        // Clearing first keeps a reload after a delete from listing rows twice.
        savedEpisodesArrayList.clear();
        savedEpisodesArrayList.addAll(dbHandler.getAllSavedBroadcasts());
        listAdapter.notifyDataSetChanged();
        // The list and the empty text are toggled as a pair, so exactly one is visible.
        if (savedEpisodesArrayList.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyTV.setVisibility(View.VISIBLE);
        } else {
            emptyTV.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats "yyyy-MM-dd'T'HH:mm:ss" as "EEE MMM d, yyyy"; a date in another form is shown as
     * stored.
     */
    private String formatDate(String liveDate) {
        // parse reads from the start and ignores any trailing text, so a value with extra
        // characters after the seconds still formats. Locale.US keeps English day and month names
        // on any device, and the time of day is dropped.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            Date date = inputFormat.parse(liveDate);
            return new SimpleDateFormat("EEE MMM d, yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // The stored string is returned unchanged so the row still shows a date.
            return liveDate;
        }
    }

    /**
     * Adapter over savedEpisodesArrayList; item ids are positions.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return savedEpisodesArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return savedEpisodesArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reassigned on each getView call and used only inside that call.
         */
        private ViewHolder vh;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder each call, kept only when a row is inflated; a recycled row takes the
            // holder stored in its tag.
            vh = new ViewHolder();
            View view = convertView;

            if ((convertView == null)) {
                // Fonts are loaded from assets only when a new row is inflated.
                Typeface Bold_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
                Typeface Medium_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
                LayoutInflater li = LayoutInflater.from(getActivity().getApplicationContext());
                view = li.inflate(R.layout.saved_episode_listitem, parent, false);

                vh.episodeTitleTV = (TextView) view.findViewById(R.id.episode_title_label);
                vh.episodeTitleTV.setTypeface(Bold_Type);
                vh.showTitleTV = (TextView) view.findViewById(R.id.show_title_label);
                vh.showTitleTV.setTypeface(Medium_Type);
                vh.dateTV = (TextView) view.findViewById(R.id.date_label);
                vh.dateTV.setTypeface(Medium_Type);
                vh.quickFeatures = (ImageView) view.findViewById(R.id.quick_features);
                view.setTag(vh);

            } else
                vh = (ViewHolder) view.getTag();

            // Read once and captured by both listeners, so each acts on the episode this row was
            // bound to.
            final PlaylistEpisodesModel episode = savedEpisodesArrayList.get(position);
            vh.episodeTitleTV.setText(episode.title);
            // episode.show must be non-null for every saved record, since its title is read here
            // and its id, host name and slug are read on tap.
            vh.showTitleTV.setText(episode.show.title);
            vh.dateTV.setText(formatDate(episode.liveDate));

            vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.option)
                            .setItems(R.array.messages_listitem_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only index 0 is handled; choosing any other item just closes
                                    // the dialog.
                                    if (which == 0) {
                                        firebaseBundle.clear();
                                        firebaseBundle.putInt("Deleted", 1);
                                        firebaseBundle.putInt(episode.title, 1);
                                        firebaseAnalytics.logEvent("Saved_Broadcasts", firebaseBundle);
                                        facebookBundle.clear();
                                        facebookBundle.putInt("Deleted", 1);
                                        facebookBundle.putInt(episode.title, 1);
                                        facebooklogger.logEvent("Saved Broadcasts", facebookBundle);
                                        // The record is removed by episode id before the file at
                                        // encodedFileUrl, then the list is reread so the row
                                        // disappears.
                                        dbHandler.deleteSavedBroadcast(episode.episodeId);
                                        // File.delete returns false rather than throwing when the
                                        // file is already gone, and that result is not checked.
                                        new File(episode.encodedFileUrl).delete();
                                        loadSavedBroadcasts();
                                    }
                                }
                            });
                    builder.create().show();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firebaseBundle.clear();
                    // The episode title is the key with value 1, as in the other tabs.
                    firebaseBundle.putInt(episode.title, 1);
                    firebaseAnalytics.logEvent("Play_Saved_Broadcast", firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt(episode.title, 1);
                    facebooklogger.logEvent("Play Saved Broadcast", facebookBundle);
                    // The saved file's path is sent as the file to play.
                    SendBroadcast(episode.title, episode.encodedFileUrl, episode.imageUrl,
                            episode.liveDate, episode.episodeId, episode.episodeType,
                            episode.show.showId, episode.show.hostName, episode.durationSeconds,
                            episode.show.title, episode.show.slug, View.VISIBLE);
                }
            });
            return view;
        }

        public class ViewHolder {
            public TextView episodeTitleTV;
            public TextView showTitleTV;
            public TextView dateTV;
            public ImageView quickFeatures;
        }
    }

    /**
     * Sends the episode to the media receiver with the same action and "Media Details - ..."
     * extras as MinistryDetailFragment.
     */
    private void SendBroadcast(String title, String fileUrl, String imageUrl, String liveDate, Integer episodeId, String episodeType, Integer showId, String hostName, String duration, String ministry, String slug, Integer fastForward) {
        // sendBroadcast returns at once and delivery happens later, so playback starts after this
        // method returns.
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
        intent.putExtra("Media Details - Fast Forward", fastForward);
        getActivity().sendBroadcast(intent);
    }
}
