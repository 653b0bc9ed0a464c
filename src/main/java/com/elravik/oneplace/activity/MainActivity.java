/*
 * Runs the app's main screen: a five-tab bottom bar that swaps fragments into one frame, a mini
 * player bar, and an expanded player dialog with seek, skip, save and share controls. Playback
 * runs in a bound MusicService. Broadcasts received while the activity is resumed fill the shared
 * media fields that the player, save, share and analytics code all read. At start it copies the
 * Firebase "messages" children into the local DBHandler and shows the unread count on tab 3.
 * Notification extras and deep-link URLs are parsed into a slug, an action and an episode id,
 * checked by a background API call, then routed to a detail fragment, to episode playback or to a
 * web view.
 */
package com.elravik.oneplace.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elravik.oneplace.R;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.fragment.AllMinistriesFragment;
import com.elravik.oneplace.fragment.FollowingFragment;
import com.elravik.oneplace.fragment.MessagesFragment;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.fragment.SavedEpisodeFragment;
import com.elravik.oneplace.fragment.SettingsFragment;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.IndividualEpisodeModel;
import com.elravik.oneplace.model.IndividualShowModel;
import com.elravik.oneplace.model.MessagesModel;
import com.elravik.oneplace.utils.DBHandler;
import com.elravik.oneplace.utils.MusicService;
import com.elravik.oneplace.utils.OPDatastore;
import com.elravik.oneplace.utils.Util;
import com.squareup.picasso.Picasso;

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

/**
 *
 * Main Class.
 *
 */

public class MainActivity extends AppCompatActivity implements MediaController.MediaPlayerControl {

    /**
     * The mini player bar. The media broadcast handler makes it visible, and getVisibility reports
     * its state.
     */
    public LinearLayout mediaContainer, progressContainer;
    /**
     * duration_seek and current_pos_seek belong to the expanded dialog and are bound only when it
     * opens. mUpdateTimeTask writes to them, so the ticker must not start before the dialog has
     * been built.
     */
    public TextView nowplayingTV, duration_seek, current_pos_seek, dateTV;
    public ImageButton playpauseBTN, forwardBTN;
    /**
     * Rebound to new views each time the expanded dialog is inflated, so they always point at the
     * most recently opened dialog.
     */
    public ImageButton play_pause_expanded, forward_expanded, rewind_expanded;
    /**
     * Works on a 0–100 percentage scale, set each time the dialog opens; seeking converts that
     * percentage back into a time.
     */
    public SeekBar seekBar;
    public ImageView mediaChangerImage;
    public AHBottomNavigation bottomNavigation;
    ProgressDialog progressDialog;
    /**
     * Describes the current episode. The media broadcast handler writes these, and the dialog,
     * save, share, download and analytics code read them later. Until the first broadcast they
     * stay null.
     */
    String mediaTitle, mediaImage, mediaDate, mediaType, mediaSlug, mediaHostName, mediaDuration, mediaMinistryTitle,
            mediaFile, audioPath;
    public DBHandler db;
    /**
     * i is a shared field, not a local. Each Firebase loop and nested callback reuses it as its
     * index. message_count is the Messages tab badge value and stays null until the first sync or
     * broadcast sets it.
     */
    public Integer i, message_count;
    /**
     * Number of children under "messages" from the single read. Each per-key callback compares the
     * collected list size against it to detect the last reply.
     */
    public Long totalCount;
    /**
     * Typed as Object because the values come from Bundle.get or from URL substrings. Readers
     * convert them with toString, then parse them as integers where needed.
     */
    Object epIdValue, showIdValue, deeplinkUrl;
    /**
     * playbackstatus uses 1 for playing. fastForwardVisibility holds a View visibility constant
     * taken from the media broadcast.
     */
    Integer playbackstatus, mediaId, mediaShowId, fastForwardVisibility;
    /**
     * dl_url is the full incoming link. deeplink_slug and deeplink_action ("show", "show-listen"
     * or "show-episode") are read when DeeplinkValidateAsync finishes. action is "SAVE" or "PLAY"
     * and is read by FollowShow.
     */
    String dl_url, deeplink_slug, deeplink_action, action;
    /**
     * Starts as an instance built directly in onCreate. onServiceConnected replaces it with the
     * bound service, and onDestroy sets it to null.
     */
    private MusicService musicSrv;
    /**
     * Acts as a once-only guard: while it is null, onStart creates it and binds and starts the
     * service.
     */
    private Intent playIntent;
    Util util = new Util();
    String receiver_action;
    /**
     * Holds the last extras bundle from any of the three handled broadcasts. Once it is non-null,
     * the Firebase sync stops writing the badge, so a count delivered by broadcast is not
     * overwritten.
     */
    Bundle extras;
    OneplaceApi api;
    /**
     * Message keys in the order onChildAdded delivered them. The sync pairs keyList.get(i) with
     * messagesModelArrayList.get(i) when it writes to the database.
     */
    ArrayList<String> keyList = new ArrayList<>();
    /**
     * Both lists are replaced again in onCreate. Only element 0 of each is used, holding the
     * looked-up show and the looked-up episode.
     */
    ArrayList<IndividualShowModel> showList = new ArrayList<>();
    ArrayList<IndividualEpisodeModel> showList_episodes = new ArrayList<>();
    OPDatastore opDatastore;
    /**
     * Collects one MessagesModel per key read. It is assigned later in onCreate, and the Firebase
     * callbacks that fill it run on the main thread after onCreate returns, so it exists by first
     * use.
     */
    ArrayList<MessagesModel> messagesModelArrayList;
    /**
     * One manager and one builder are shared by every DownloadFileAsync. Each download only
     * changes the title, text and progress, and all of them post under the same id.
     */
    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;
    /**
     * Both bundles are reused for every event. Each log call clears them first so keys from the
     * previous event are not sent again.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();
    /**
     * Notification id for downloads. Because it is fixed, each download's notification replaces
     * the previous one instead of stacking.
     */
    int id = 2469;
    View dialoglayout;
    /**
     * Request code matched in onRequestPermissionsResult for the storage permission prompt.
     */
    static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 4422;
    /**
     * Request code passed with the web sign-in and deep-link web view launches.
     */
    static final int LOGIN_RESULT_CODE = 1;
    /**
     * Request code for the share invitation launched from the expanded dialog.
     */
    private static final int REQUEST_INVITE = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both loggers must exist before the first logEvent call just below and in every handler
        // that logs later.
        facebooklogger = AppEventsLogger.newLogger(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /**
         * Firebase Analytics
         */
        firebaseBundle.clear();
        // Logged on every creation of the activity, even when there is no network and tab 2 is
        // chosen instead of tab 0.
        firebaseBundle.putInt("all_ministries_view", 1);
        firebaseAnalytics.logEvent("All_Ministries_View", firebaseBundle);

        /**
         * FACEBOOK
         */
        facebookBundle.clear();
        facebookBundle.putInt("all_ministries_view", 1);
        facebooklogger.logEvent("All Ministries View", facebookBundle);

        // The builder gets only its text and icon here. DownloadFileAsync sets the title and
        // progress for each episode.
        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_oneplace_message_logo);

        // Above API 22, storage access needs a runtime grant. If it is missing, the app asks for
        // it and the message sync waits for onRequestPermissionsResult. If it is already granted,
        // the sync runs now. Older versions run the same sync unconditionally in the else branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            } else {
                // The sync block below appears three times: here, in the pre-runtime-permission
                // branch and after a grant. A change to one copy has to be made in all three.
                final FirebaseDatabase messages_database = FirebaseDatabase.getInstance();
                final DatabaseReference reference = messages_database.getReference("messages");
                // Registered before the single value read. Firebase delivers onChildAdded for
                // every existing child before the value event for the same data, so keyList is
                // complete when onDataChange starts indexing into it.
                reference.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        keyList.add(dataSnapshot.getKey());
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                        // A message removed on the server is deleted locally, and the badge is
                        // refreshed from the database.
                        db.deleteMessage(dataSnapshot.getKey());

                        // The count is recomputed only if no broadcast has delivered extras or no
                        // count exists yet. Otherwise the count from the last broadcast is shown
                        // again.
                        if (extras == null || message_count == null) {
                            message_count = db.getUnreadMessageCount();
                        }

                        // Position 3 is the Messages tab, fourth in the order the items are added.
                        bottomNavigation.setNotification(message_count, 3);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // One-time read of the whole node. It gives the child count and triggers a
                // separate read of each message by key.
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        totalCount = dataSnapshot.getChildrenCount();

                        // One asynchronous read per key. The replies can arrive in any order, and
                        // each adds its model to messagesModelArrayList.
                        for (i = 0; i < totalCount; i++) {

                            messages_database.getReference("messages/" + keyList.get(i))
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {

                                            // Maps the snapshot's fields onto a MessagesModel.
                                            MessagesModel messagesModel = snapshot.getValue(MessagesModel.class);
                                            messagesModelArrayList.add(messagesModel);

                                            // True only on the reply that completes the set. For
                                            // example, with totalCount 3 the third callback runs
                                            // the write pass and the first two just collect.
                                            if (messagesModelArrayList.size() == totalCount) {
                                                for (i = 0; i < messagesModelArrayList.size(); i++) {

                                                    // Keys are parsed as Integer, so a non-numeric key
                                                    // throws NumberFormatException. Ids already in the
                                                    // database are skipped, which makes repeated syncs
                                                    // idempotent.
                                                    if (!db.checkMessageId(Integer.valueOf(keyList.get(i)))) {
                                                        System.out.println("Value Added to DB: " +
                                                                Integer.valueOf(keyList.get(i)));
                                                        // Stores a copy of the model's id, title, date and
                                                        // offer link, marked "unread".
                                                        db.addNewMessage(Integer.valueOf(keyList.get(i)),
                                                                new MessagesModel(
                                                                        messagesModelArrayList.get(i).id,
                                                                        messagesModelArrayList.get(i).title,
                                                                        messagesModelArrayList.get(i).date,
                                                                        messagesModelArrayList.get(i).offerlink),
                                                                "unread", 1);
                                                    }
                                                }

                                                // The badge is updated from the database only when
                                                // no broadcast has set extras.
                                                if (extras == null) {
                                                    message_count = db.getUnreadMessageCount();
                                                    bottomNavigation.setNotification(message_count.toString(), 3);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                        // Only failures of the top-level read are logged. The per-key reads ignore
                        // their failures, and then the size check never reaches totalCount.
                        Log.w("ContentValues", "Failed to read messages.",
                                error.toException());
                    }
                });
            }
        } else {

            // Same sync as above, run without a permission check because these versions grant
            // permissions at install time.
            final FirebaseDatabase messages_database = FirebaseDatabase.getInstance();
            final DatabaseReference reference = messages_database.getReference("messages");
            // Fills keyList before the single value read below, exactly as in the
            // runtime-permission branch.
            reference.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                    keyList.add(dataSnapshot.getKey());
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    // Mirrors server deletions into the local database and refreshes the badge
                    // from the local count.
                    db.deleteMessage(dataSnapshot.getKey());

                    if (extras == null || message_count == null) {
                        message_count = db.getUnreadMessageCount();
                    }

                    bottomNavigation.setNotification(message_count, 3);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The child count fixes how many per-key replies must arrive before the
                    // database write pass runs.
                    totalCount = dataSnapshot.getChildrenCount();

                    for (i = 0; i < totalCount; i++) {

                        messages_database.getReference("messages/" + keyList.get(i))
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {

                                        MessagesModel messagesModel = snapshot.getValue(MessagesModel.class);
                                        messagesModelArrayList.add(messagesModel);

                                        // Runs once, on the final reply, then writes each key not
                                        // yet stored.
                                        if (messagesModelArrayList.size() == totalCount) {
                                            for (i = 0; i < messagesModelArrayList.size(); i++) {

                                                if (!db.checkMessageId(Integer.valueOf(keyList.get(i)))) {
                                                    System.out.println("Value Added to DB: " +
                                                            Integer.valueOf(keyList.get(i)));
                                                    db.addNewMessage(Integer.valueOf(keyList.get(i)),
                                                            new MessagesModel(
                                                                    messagesModelArrayList.get(i).id,
                                                                    messagesModelArrayList.get(i).title,
                                                                    messagesModelArrayList.get(i).date,
                                                                    messagesModelArrayList.get(i).offerlink),
                                                            "unread", 1);
                                                }
                                            }
                                            // When a broadcast has already supplied extras, the
                                            // badge keeps its broadcast value.
                                            if (extras == null) {
                                                message_count = db.getUnreadMessageCount();
                                                bottomNavigation.setNotification(message_count.toString(), 3);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {

                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                    Log.w("ContentValues", "Failed to read messages.",
                            error.toException());
                }
            });
        }

        //Setting Content Views
        setContentView(R.layout.activity_main);

        //Overriding Pending Transition
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // These replace the field initializers, so both lists start empty on every creation.
        api = new OneplaceApi();
        showList = new ArrayList<>();
        showList_episodes = new ArrayList<>();

        // Placeholder until onServiceConnected swaps in the bound instance. Calls before binding
        // completes go to this object.
        musicSrv = new MusicService(this);
        opDatastore = new OPDatastore(this);
        db = new DBHandler(this);

        // Must be assigned before any Firebase callback runs. Those callbacks arrive on the main
        // thread only after onCreate finishes.
        messagesModelArrayList = new ArrayList<>();

        mediaContainer = (LinearLayout) findViewById(R.id.media_changer_container);
        nowplayingTV = (TextView) findViewById(R.id.media_changer_title);
        dateTV = (TextView) findViewById(R.id.media_changer_date);
        playpauseBTN = (ImageButton) findViewById(R.id.play_pause_button);
        forwardBTN = (ImageButton) findViewById(R.id.next_button);
        // The mini bar's skip button jumps forward 15 seconds, so it gets the matching icon.
        forwardBTN.setImageResource(R.drawable.ic_forward_15);
        // Queries the login state without keeping the result. Later checks call
        // opDatastore.isLoggedIn again.
        logUser();
        mediaChangerImage = (ImageView) findViewById(R.id.media_player_image);
        // The bottom bar's item order fixes the positions used by the tab switch and by the badge
        // on position 3.
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        /**
         * Create items
         */
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.all_ministries, R.mipmap.ic_format_list_bulleted_white_48dp, R.color.oneplace_dark_gray);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.following, R.mipmap.ic_heart_white_48dp, R.color.oneplace_dark_gray);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.saved_broadcast, R.mipmap.ic_download_white_48dp, R.color.oneplace_dark_gray);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.messages, R.mipmap.ic_message_white_48dp, R.color.oneplace_dark_gray);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.settings, R.mipmap.ic_settings_white_48dp, R.color.oneplace_dark_gray);

        // Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);

        // Set colors
        bottomNavigation.setColored(true);
        // Accent colour for the selected tab, parsed from a hex string.
        bottomNavigation.setAccentColor(Color.parseColor("#EF6C00"));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar must be installed as the action bar before getSupportActionBar is called on
        // the next line.
        setSupportActionBar(toolbar);

        // Hide the toolbar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Every selection builds a new fragment and replaces the frame's contents without adding
        // to the back stack. wasSelected is ignored, so tapping the current tab reloads it.
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                switch (position) {

                    case 0:

                        Fragment allMinistriesFragment = new AllMinistriesFragment();
                        FragmentTransaction allMinistriestransaction = getSupportFragmentManager().beginTransaction();
                        allMinistriestransaction.replace(R.id.frame, allMinistriesFragment);
                        allMinistriestransaction.commit();

                        break;

                    case 1:

                        Fragment followingMinistriesFragment = new FollowingFragment();
                        FragmentTransaction transactionfollowing = getSupportFragmentManager().beginTransaction();
                        transactionfollowing.replace(R.id.frame, followingMinistriesFragment);
                        transactionfollowing.commit();

                        break;

                    case 2:

                        Fragment savedBroadcastFragment = new SavedEpisodeFragment();
                        FragmentTransaction savedBroadcasttransaction = getSupportFragmentManager().beginTransaction();
                        savedBroadcasttransaction.replace(R.id.frame, savedBroadcastFragment);
                        savedBroadcasttransaction.commit();

                        break;

                    case 3:

                        Fragment messagesFragment = new MessagesFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, messagesFragment);
                        transaction.commit();

                        break;

                    case 4:

                        Fragment settingsFragment = new SettingsFragment();
                        FragmentTransaction settingstransaction = getSupportFragmentManager().beginTransaction();
                        settingstransaction.replace(R.id.frame, settingsFragment);
                        settingstransaction.commit();

                        break;

                    default:
                        break;
                }
                // Returning true tells the bottom bar to accept the selection and highlight the
                // tab.
                return true;
            }
        });

        // Chooses the start tab: the all-ministries list when a network is available, the
        // saved-episodes list when it is not.
        if (util.isNetworkAvailable(this)) {
            bottomNavigation.setCurrentItem(0);
        } else {
            bottomNavigation.setCurrentItem(2);
        }

        //To handle links and Notifications
        if (getIntent().getExtras() != null) {

            //Reading values from the extras bundle
            showIdValue = getIntent().getExtras().get("show");
            epIdValue = getIntent().getExtras().get("episode");
            deeplinkUrl = getIntent().getExtras().get("deepLinkUrl");

            if (showIdValue != null) {

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("notification_received", 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("notification_received", 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                MinistryDetailFragment ministryFragment = new MinistryDetailFragment();
                Bundle bundle = new Bundle();
                // The show id arrives as an untyped extra, so it is converted through its string
                // form. A non-numeric value throws here.
                bundle.putInt("SHOWID", Integer.valueOf(showIdValue.toString()));
                ministryFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, ministryFragment);
                // Added to the back stack so Back returns to the tab fragment underneath.
                transaction.addToBackStack(null);
                transaction.commit();
            }
            if (epIdValue != null) {

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("notification_received", 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("notification_received", 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                // The lookup reads epIdValue, not the list it is given. It chains into
                // GetIndividualShow, which broadcasts the episode for playback and opens its show.
                new GetIndividualEpisode().execute(showList_episodes);
            }
            if (deeplinkUrl != null) {

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("open_in_app_browser", 1);
                // The link itself is used as an analytics parameter key with value 1.
                firebaseBundle.putInt(deeplinkUrl.toString(), 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("open_in_app_browser", 1);
                facebookBundle.putInt(deeplinkUrl.toString(), 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("website_redirect", 1);
                firebaseBundle.putInt(deeplinkUrl.toString(), 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("website_redirect", 1);
                facebookBundle.putInt(deeplinkUrl.toString(), 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                // Opens the link in the in-app web view. The extra is named "URL", matching the
                // other web view launches here.
                Intent myintent = new Intent(this, WebViewActivity.class);
                myintent.putExtra("URL", deeplinkUrl.toString());
                myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(myintent, LOGIN_RESULT_CODE);
            }
        }
        //Dynamic Deeplink
        if (getIntent().getData() != null) {

            // Links from the share feature or from the web are parsed with string positions rather
            // than path segments.
            Uri deeplinkData = getIntent().getData();
            dl_url = deeplinkData.toString();

            // Without "invitation_id" the link is matched by its shape. Invitation links go to the
            // else branch, which handles only the episode form.
            if (!dl_url.contains("invitation_id")) {
                if (deeplinkData.getLastPathSegment() != null) {

                    System.out.println("Deeplink URL" + dl_url);

                    // Show form: the last segment is not "ministries", "listen" or an .html page.
                    // For the path "/ministries/abc/" the slug is "abc". The code expects a slash
                    // after the slug, because the end index is the last "/".
                    if (!deeplinkData.getLastPathSegment().equalsIgnoreCase("ministries") &&
                            !deeplinkData.getLastPathSegment().contains("listen") &&
                            !deeplinkData.getLastPathSegment().contains(".html")) {
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/"));
                        deeplink_action = "show";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                    // Listen form: for "/ministries/abc/listen" the slug is "abc", taken up to the
                    // last "/listen".
                    if (dl_url.contains("listen") && !dl_url.contains(".html")) {
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/listen"));
                        deeplink_action = "show-listen";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                    // Episode form: for "/ministries/abc/listen/some-title-123.html" the slug is
                    // "abc" and the episode id is "123", the text between the URL's last "-" and
                    // ".html".
                    if (deeplinkData.getLastPathSegment().contains(".html")) {
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/listen"));
                        epIdValue = dl_url.substring(dl_url.lastIndexOf("-") + 1, dl_url
                                .lastIndexOf(".html"));
                        deeplink_action = "show-episode";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                }
            } else {
                // An invitation link is handled only when it points at an episode page.
                if (dl_url.contains(".html")) {
                    deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                            11, dl_url.lastIndexOf("/listen"));
                    // The id is read from the listen segment so that a hyphen in the invitation's
                    // added query text cannot be mistaken for the id separator.
                    // "listen/some-title-123" gives "123".
                    String listenSegment = dl_url.substring(dl_url.indexOf("listen/"),
                            dl_url.indexOf(".html"));
                    epIdValue = listenSegment.substring(listenSegment.lastIndexOf("-") + 1);
                    deeplink_action = "show-episode";
                    new DeeplinkValidateAsync().execute(deeplink_slug);
                }
            }
        }

        // isButtonClicked true means paused. Each tap flips it, then pauses or resumes the service
        // and broadcasts the new status. The playback-status broadcast resets the flag so taps
        // stay in step with the service.
        playpauseBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                isButtonClicked = !isButtonClicked;

                if (isButtonClicked) {

                    //Pause Button Clicked
                    isButtonClicked = true;
                    pause();
                    sendBroadcastMusicService("paused");
                } else {

                    //Play Button Clicked
                    isButtonClicked = false;
                    start();
                    sendBroadcastMusicService("playing");
                }
            }
        });
        forwardBTN.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {

                // Adds 15,000 ms. A position of 50,000 ms becomes a seek to 65,000 ms. The target
                // is not clamped here and goes to the service as computed.
                int currentPosition = getCurrentPosition();
                int startforward = currentPosition + (15 * 1000);
                seekTo(startforward);
            }
        });
        mediaContainer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(final View v) {

                // A new dialog and layout are built on every tap, so the expanded-control fields
                // always refer to the newest dialog.
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                dialoglayout = inflater.inflate(R.layout.snackbar_media_changer_expanded, null);
                play_pause_expanded = (ImageButton) dialoglayout.findViewById(R.id.play_expanded);

                // The icon comes from the service's actual state, not from the toggle flag.
                if (musicSrv.isPng()) {
                    play_pause_expanded.setImageResource(R.drawable.ic_pause);
                } else {
                    play_pause_expanded.setImageResource(R.drawable.ic_play);
                }
                seekBar = (SeekBar) dialoglayout.findViewById(R.id.seekbar);
                current_pos_seek = (TextView) dialoglayout.findViewById(R.id.current_position);
                duration_seek = (TextView) dialoglayout.findViewById(R.id.duration);
                // The bar starts at 0 on a 0–100 scale. updateProgressBar starts the 100 ms ticker
                // that fills in both times and the progress.
                seekBar.setProgress(0);
                seekBar.setMax(100);
                updateProgressBar();
                builder1.setView(dialoglayout);
                builder1.setCancelable(true).setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog1, int id) {

                                dialog1.dismiss();
                            }
                        });
                ImageView showImage = (ImageView) dialoglayout.findViewById(R.id.show_image_expanded);
                // Picasso loads the current episode's image into the dialog.
                Picasso.with(MainActivity.this).load(mediaImage).into(showImage);

                TextView titleTV = (TextView) dialoglayout.findViewById(R.id.archive_title_expanded);
                titleTV.setText(mediaTitle);

                TextView dateTV = (TextView) dialoglayout.findViewById(R.id.date_expanded);

                // The stored date is a local timestamp without a zone. It is reformatted as
                // weekday, month, day and year. On a parse failure the view keeps its layout text.
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                Date date;
                try {
                    date = parser.parse(mediaDate);
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);
                    String dateStr = formatter.format(date);
                    dateTV.setText(dateStr);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                rewind_expanded = (ImageButton) dialoglayout.findViewById(R.id.rewind_expanded);
                forward_expanded = (ImageButton) dialoglayout.findViewById(R.id.forward_expanded);

                // The skip buttons follow the flag from the last media broadcast. INVISIBLE rather
                // than GONE keeps the layout spacing.
                if (fastForwardVisibility == View.VISIBLE) {

                    forward_expanded.setVisibility(View.VISIBLE);
                    rewind_expanded.setVisibility(View.VISIBLE);

                } else {

                    forward_expanded.setVisibility(View.INVISIBLE);
                    rewind_expanded.setVisibility(View.INVISIBLE);

                }

                rewind_expanded.setImageResource(R.drawable.ic_back_15);
                rewind_expanded.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {

                        int currentPosition = getCurrentPosition();
                        // Subtracts 15,000 ms, so 40,000 becomes 25,000. The value is not clamped
                        // before seekTo.
                        int startrewind = currentPosition - (15 * 1000);
                        seekTo(startrewind);
                    }
                });
                forward_expanded.setImageResource(R.drawable.ic_forward_15);
                forward_expanded.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {

                        int currentPosition = getCurrentPosition();
                        int startforward = currentPosition + (15 * 1000);
                        seekTo(startforward);
                    }
                });
                play_pause_expanded.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(View v) {

                        // Same toggle as the mini bar. Afterwards the icon is refreshed from the
                        // service's playing state.
                        isButtonClicked = !isButtonClicked;

                        if (isButtonClicked) {

                            //Pause Button Clicked
                            isButtonClicked = true;
                            pause();
                            sendBroadcastMusicService("paused");
                        } else {

                            //Play Button Clicked
                            isButtonClicked = false;
                            start();
                            sendBroadcastMusicService("playing");
                        }
                        if (musicSrv.isPng()) {
                            play_pause_expanded.setImageResource(R.drawable.ic_pause);
                        } else {
                            play_pause_expanded.setImageResource(R.drawable.ic_play);
                        }
                    }
                });

                // Created before the save and share wiring. The dialog is shown only at the end,
                // after every listener is attached.
                final AlertDialog dialog = builder1.create();
                Button save_button = (Button) dialoglayout.findViewById(R.id.save_button);
                save_button.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {

                        /**
                         * Firebase Analytics
                         */
                        firebaseBundle.clear();
                        // The ministry title is the analytics parameter key, so each ministry's
                        // downloads count separately.
                        firebaseBundle.putInt(mediaMinistryTitle, 1);
                        firebaseAnalytics.logEvent("Download", firebaseBundle);

                        /**
                         * FACEBOOK
                         */
                        facebookBundle.clear();
                        facebookBundle.putInt(mediaMinistryTitle, 1);
                        facebooklogger.logEvent("Download", facebookBundle);

                        // Saving needs a signed-in user who follows the show. A non-follower is
                        // asked to follow first. On success, FollowShow with action "SAVE"
                        // continues to AddToPlaylist. A follower goes straight to AddToPlaylist,
                        // which then starts the download.
                        if (opDatastore.isLoggedIn()) {
                            try {
                                if (!db.isFollowing(mediaShowId)) {
                                    AlertDialog.Builder builder = new AlertDialog
                                            .Builder(MainActivity.this,
                                            R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                    builder.setTitle("Following Required");
                                    builder.setMessage("In order to save this episode, you are" +
                                            " required to follow this show. Would you like to follow" +
                                            " this show?");
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int i) {

                                            // Read by FollowShow.onPostExecute to decide that a
                                            // successful follow should continue with the save.
                                            action = "SAVE";

                                            /**
                                             * Firebase Analytics
                                             */
                                            firebaseBundle.clear();
                                            firebaseBundle.putInt(mediaMinistryTitle, 1);
                                            firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                            /**
                                             * FACEBOOK
                                             */
                                            facebookBundle.clear();
                                            facebookBundle.putInt(mediaMinistryTitle, 1);
                                            facebooklogger.logEvent("Follow", facebookBundle);

                                            // Sends the stored token and the current show id. The
                                            // id comes from the last media broadcast.
                                            new FollowShow().execute(
                                                    opDatastore.getToken(),
                                                    String.valueOf(mediaShowId)
                                            );
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", null);
                                    builder.show();
                                } else {
                                    // The playlist add has to succeed on the server before the
                                    // file download begins.
                                    new AddToPlaylist().execute(
                                            opDatastore.getToken(),
                                            mediaId.toString(),
                                            mediaType);
                                }
                            } catch (Exception e) {
                                // Any exception from the follow check or the task launch is
                                // printed, and the save is abandoned without a message to the
                                // user.
                                e.printStackTrace();
                            }
                        } else {

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            // The sign-in page address is sent as the analytics parameter key.
                            firebaseBundle.putInt("http://www.ministry-app.example/account/sign-in?action=playlist-episode", 1);
                            firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("http://www.ministry-app.example/account/sign-in?action=playlist-episode", 1);
                            facebooklogger.logEvent("Open In App Browser", facebookBundle);

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("music_player_view", 1);
                            firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("music_player_view", 1);
                            facebooklogger.logEvent("Sign In Attempt", facebookBundle);

                            // The sign-in URL comes from a string resource formatted with the
                            // current episode id.
                            Intent myintent = new Intent(MainActivity.this, WebViewActivity.class);
                            myintent.putExtra("URL", String.format(
                                    getString(R.string.login_playlist_url), mediaId));
                            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(myintent, LOGIN_RESULT_CODE);

                            // Besides opening sign-in, a logged-out user is asked to follow if the
                            // local database shows no follow for this show.
                            if (!db.isFollowing(mediaShowId)) {
                                AlertDialog.Builder builder = new AlertDialog
                                        .Builder(MainActivity.this,
                                        R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                builder.setTitle("Following Required");
                                builder.setMessage("In order to save this episode, you" +
                                        " are required to follow this show. Would you like to follow" +
                                        " this show?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {

                                        action = "SAVE";

                                        /**
                                         * Firebase Analytics
                                         */
                                        firebaseBundle.clear();
                                        firebaseBundle.putInt(mediaMinistryTitle, 1);
                                        firebaseAnalytics.logEvent("Follow", firebaseBundle);

                                        /**
                                         * FACEBOOK
                                         */
                                        facebookBundle.clear();
                                        facebookBundle.putInt(mediaMinistryTitle, 1);
                                        facebooklogger.logEvent("Follow", facebookBundle);

                                        new FollowShow().execute(
                                                opDatastore.getToken(),
                                                String.valueOf(mediaShowId)
                                        );
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);
                                builder.show();
                            } else if (opDatastore.isLoggedIn()) {
                                // No token yet, so nothing is sent now; once signed in, the user saves again.
                                new AddToPlaylist().execute(
                                        opDatastore.getToken(),
                                        mediaId.toString(),
                                        mediaType);
                            }
                        }
                    }
                });
                Button share_button = (Button) dialoglayout.findViewById(R.id.share_button);
                share_button.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {

                        /**
                         * Firebase Analytics
                         */
                        firebaseBundle.clear();
                        firebaseBundle.putInt(mediaMinistryTitle, 1);
                        firebaseAnalytics.logEvent("Share", firebaseBundle);

                        /**
                         * FACEBOOK
                         */
                        facebookBundle.clear();
                        facebookBundle.putInt(mediaMinistryTitle, 1);
                        facebooklogger.logEvent("Share", facebookBundle);

                        // Builds an invitation whose deep link has the form
                        // ministries/<slug>/listen/<title>-<id>.html. That is the episode shape
                        // the link parsing reads back: the id after the last "-". The title passes
                        // through parseEpisodeTitle first.
                        Intent shareintent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                                .setMessage("Please listen to this broadcast from " + mediaHostName + " on the Oneplace app!")
                                .setDeepLink(Uri.parse(String.format("http://www.ministry-app.example/ministries/%s/listen/%s-%s.html",
                                        mediaSlug, util.parseEpisodeTitle(mediaTitle), mediaId)))
                                .setCustomImage(Uri.parse(mediaImage))
                                .setCallToActionText("Open")
                                .build();
                        startActivityForResult(shareintent, REQUEST_INVITE);
                    }
                });
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // remove message Handler from updating progress bar
                        mHandler.removeCallbacks(mUpdateTimeTask);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The ticker is removed before it is restarted, so only one update loop
                        // runs.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        int totalDuration = getDuration();
                        // The result is treated as seconds, hence the ×1000. If it returns 300,
                        // the seek target is 300,000 ms.
                        int currentPosition = util.progressToTimer(seekBar.getProgress(), totalDuration);
                        // forward or backward to certain seconds
                        seekTo(currentPosition * 1000);
                        // update timer progress again
                        updateProgressBar();
                    }
                });
                dialog.show();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles only data URIs delivered to the running activity. The notification extras
        // handled in onCreate are not checked here.
        super.onNewIntent(intent);

        //Dynamic Deeplink
        if (intent.getData() != null) {

            Uri deeplinkData = intent.getData();
            dl_url = deeplinkData.toString();

            // The same link shapes as in onCreate: show, listen, or an .html episode page.
            // Invitation links are handled only in the episode form.
            if (!dl_url.contains("invitation_id")) {
                if (deeplinkData.getLastPathSegment() != null) {


                    if (!deeplinkData.getLastPathSegment().equalsIgnoreCase("ministries") &&
                            !deeplinkData.getLastPathSegment().contains("listen") &&
                            !deeplinkData.getLastPathSegment().contains(".html")) {

                        // For the path "/ministries/abc/" this gives "abc". The code expects a
                        // slash after the slug.
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/"));

                        deeplink_action = "show";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                    if (dl_url.contains("listen") && !dl_url.contains(".html")) {

                        // Takes the slug from between "ministries/" and the last "/listen".
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/listen"));

                        deeplink_action = "show-listen";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                    if (deeplinkData.getLastPathSegment().contains(".html")) {
                        deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                                11, dl_url.lastIndexOf("/listen"));
                        // The episode id is the text between the URL's last "-" and ".html", so
                        // "some-title-123.html" gives "123".
                        epIdValue = dl_url.substring(dl_url.lastIndexOf("-") + 1, dl_url
                                .lastIndexOf(".html"));
                        deeplink_action = "show-episode";
                        new DeeplinkValidateAsync().execute(deeplink_slug);
                    }
                }
            } else {
                if (dl_url.contains(".html")) {

                    deeplink_slug = dl_url.substring(dl_url.indexOf("ministries/") +
                            11, dl_url.lastIndexOf("/listen"));
                    // Cutting from "listen/" to the first ".html" confines the hyphen search to
                    // the page name.
                    String listenSegment = dl_url.substring(dl_url.indexOf("listen/"),
                            dl_url.indexOf(".html"));
                    epIdValue = listenSegment.substring(listenSegment.lastIndexOf("-") + 1);
                    deeplink_action = "show-episode";
                    new DeeplinkValidateAsync().execute(deeplink_slug);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the storage request code is handled. Any other code falls through with no effect.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant, the same message sync as in onCreate starts. Until then no
                    // message sync runs on these versions.
                    final FirebaseDatabase messages_database = FirebaseDatabase.getInstance();
                    final DatabaseReference reference = messages_database.getReference("messages");
                    reference.addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                            // Existing children arrive here before the value event below, so the
                            // key list is complete when it is indexed.
                            keyList.add(dataSnapshot.getKey());
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                            db.deleteMessage(dataSnapshot.getKey());
                            // A count supplied by a broadcast is kept. Otherwise the count is
                            // recomputed from the local database after the deletion.
                            if (extras == null || message_count == null) {
                                message_count = db.getUnreadMessageCount();
                            }
                            bottomNavigation.setNotification(message_count, 3);
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    reference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // The child count decides when the last per-key reply has arrived.
                            totalCount = dataSnapshot.getChildrenCount();

                            for (i = 0; i < totalCount; i++) {

                                messages_database.getReference("messages/" + keyList.get(i))
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {

                                                MessagesModel messagesModel = snapshot.getValue(MessagesModel.class);
                                                messagesModelArrayList.add(messagesModel);

                                                // Runs once, on the final reply. Keys already stored
                                                // are skipped.
                                                if (messagesModelArrayList.size() == totalCount) {
                                                    for (i = 0; i < messagesModelArrayList.size(); i++) {

                                                        if (!db.checkMessageId(Integer.valueOf(keyList.get(i)))) {
                                                            System.out.println("Value Added " +
                                                                    "to DB: " +
                                                                    Integer.valueOf(keyList.get(i)));
                                                            db.addNewMessage(Integer.valueOf(keyList.get(i)),
                                                                    new MessagesModel(
                                                                            messagesModelArrayList.get(i).id,
                                                                            messagesModelArrayList.get(i).title,
                                                                            messagesModelArrayList.get(i).date,
                                                                            messagesModelArrayList.get(i).offerlink),
                                                                    "unread", 1);
                                                        }
                                                    }

                                                    // The badge is updated only when no broadcast has
                                                    // supplied extras.
                                                    if (extras == null) {
                                                        message_count = db.getUnreadMessageCount();
                                                        bottomNavigation.setNotification(message_count.toString(), 3);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError error) {

                                            }
                                        });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                            Log.w("ContentValues", "Failed to read messages.",
                                    error.toException());
                        }
                    });

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Shown when the user has denied but may still be asked again. "Allow"
                    // re-requests, and that answer comes back into this method. A denial that
                    // cannot be asked again gets no dialog, and messages are not synced.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("In order to download broadcasts for offline" +
                            " listening, Oneplace must have your permission to save these episodes to" +
                            " your local storage. Warning, certain functionality such as Messages will" +
                            " not be available.")
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_READ_STORAGE);
                                }
                            })
                            .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Toast.makeText(MainActivity.this, "Permission denied " +
                                            "to read your external storage", Toast.LENGTH_SHORT).show();
                                }
                            });
                    builder.create();
                    builder.show();
                }
            }
        }
    }

    public Integer getVisibility() {

        // Returns one of the View visibility constants for the mini player bar.
        return mediaContainer.getVisibility();
    }

    public void setProgressBarVisibility(Integer i) {

        System.out.println("Comes Back Here Main");
    }

    /**
     * Both handlers are created as fields while the activity is constructed on the main thread, so
     * their runnables can update views.
     */
    private Handler mHandler = new Handler();
    private Handler mDurationHandler = new Handler();

    public void updateProgressBar() {
        // The first tick comes after 100 ms. The runnable reposts itself, so a single call starts
        // a loop that runs until removeCallbacks.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    public void updatePlayDuration() {
        // Starts the 5-second analytics loop. The media broadcast handler removes any earlier loop
        // before calling this, so only one runs.
        mDurationHandler.postDelayed(mUpdateDuration, 100);
    }

    /**
     * Background Runnable thread
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Both values are 0 unless the service is bound and playing, so a paused episode shows
            // zero times.
            long totalDuration = getDuration();
            long currentDuration = getCurrentPosition();
            // Displaying Total Time
            duration_seek.setText("" + util.milliSecondsToTimer(totalDuration));

            //  Displaying time completed playing
            current_pos_seek.setText("" + util.milliSecondsToTimer(currentDuration));
            // Updating progress bar
            int progress = (util.getProgressPercentage(currentDuration, totalDuration));
            // Sets the percentage from getProgressPercentage on the 0–100 scale chosen when the
            // dialog opened.
            seekBar.setProgress(progress);

            // Running this thread again after 100 ms
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Heartbeat for listening time: every 5 seconds, if the position does not format to "0:00",
     * one Play_Duration event is logged with value 5 under the ministry title. The value matches
     * the repost interval. Because the position reads 0 when not playing, paused time is not
     * counted.
     */
    private Runnable mUpdateDuration = new Runnable() {
        @Override
        public void run() {

            long currentDuration = getCurrentPosition();

            if (!util.milliSecondsToTimer(currentDuration).equalsIgnoreCase("0:00")) {
                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt(mediaMinistryTitle, 5);
                firebaseAnalytics.logEvent("Play_Duration", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt(mediaMinistryTitle, 5);
                facebooklogger.logEvent("Play Duration", facebookBundle);
            }

            // Running this thread again after 5 seconds
            mDurationHandler.postDelayed(this, 5000);
        }
    };

    /**
     * paused follows onPause and onResume. playbackPaused is set by pause(). musicBound gates the
     * service queries. isButtonClicked true means the player is paused.
     */
    private boolean paused = false, playbackPaused = false;
    private boolean musicBound = false;
    private boolean isButtonClicked = false;

    /**
     * Media fields must be set before this call, since setData passes the current title, image and
     * host name to the service. The receiver assigns them first.
     */
    public void songPicked(String s) {

        playpauseBTN.setImageResource(R.drawable.ic_pause);
        musicSrv.playSong(s);
        musicSrv.setData(mediaTitle, mediaImage, mediaHostName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds and starts the service only once per activity instance. The start keeps the
        // service running apart from the binding until onDestroy stops it.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {

        // Screen on/off actions are registered, but the receiver's switch has no case for them, so
        // they are ignored. The three app actions carry media, message-count and playback-status
        // updates.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.elravik.oneplace.mediabroadcastreceiver");
        filter.addAction("com.elravik.oneplace.messagebroadcastreceiver");
        filter.addAction("com.elravik.oneplace.playbackstatus");
        // Registered only while the activity is resumed and unregistered in onPause. Broadcasts
        // sent while it is in the background are missed.
        registerReceiver(receiver, filter);
        if (paused) {
            paused = false;
        }
        super.onResume();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // BroadcastReceiver receives the broadcasts
        @SuppressLint("SetTextI18n")
        public void onReceive(Context context, Intent intent) {

            receiver_action = intent.getAction();
            // Switches on the action string. Actions without a case do nothing.
            switch (receiver_action) {

                case "com.elravik.oneplace.mediabroadcastreceiver":

                    // Bundle.getInt returns 0 for a missing key, and 0 equals View.VISIBLE. A
                    // sender that omits the fast-forward key, as SendBroadcast here does,
                    // therefore gets the skip buttons shown. The slug is read the same way and
                    // stays null when omitted.
                    extras = intent.getExtras();
                    if (extras != null) {

                        mediaTitle = extras.getString("Media Details - Title");
                        mediaFile = extras.getString("Media Details - File");
                        mediaImage = extras.getString("Media Details - Image");
                        mediaDate = extras.getString("Media Details - Date");
                        mediaId = extras.getInt("Media Details - EpisodeId");
                        mediaType = extras.getString("Media Details - Type");
                        mediaShowId = extras.getInt("Media Details - ShowId");
                        mediaHostName = extras.getString("Media Details - HostName");
                        mediaDuration = extras.getString("Media Details - Duration");
                        mediaMinistryTitle = extras.getString("Media Details - Ministry");
                        mediaSlug = extras.getString("Media Details - Slug");
                        fastForwardVisibility = extras.getInt("Media Details - Fast Forward");

                        // Fields are filled before the UI and before songPicked, which reads the
                        // title, image and host name.
                        mediaContainer.setVisibility(View.VISIBLE);
                        nowplayingTV.setText(mediaTitle);

                        if (fastForwardVisibility == View.VISIBLE) {
                            forwardBTN.setVisibility(View.VISIBLE);
                        } else {
                            forwardBTN.setVisibility(View.INVISIBLE);
                        }
                        songPicked(mediaFile);
                        Picasso.with(MainActivity.this)
                                .load(mediaImage)
                                .into(mediaChangerImage);

                        // Same timestamp-to-weekday format as the expanded dialog. On a parse
                        // failure the previous date text stays.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                        Date date;
                        try {
                            date = parser.parse(mediaDate);
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, yyyy", Locale.US);
                            String dateStr = formatter.format(date);
                            dateTV.setText(dateStr);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        /**
                         * Firebase Analytics
                         */
                        firebaseBundle.clear();
                        // The key joins slug and show id, for example "abc-12".
                        firebaseBundle.putInt(mediaSlug + "-" + mediaShowId, 1);
                        firebaseAnalytics.logEvent("Music_Player_View", firebaseBundle);

                        /**
                         * FACEBOOK
                         */
                        facebookBundle.clear();
                        facebooklogger.logEvent("Music Player View", facebookBundle);

                        // Restarts the heartbeat for the new episode and drops the loop from the
                        // previous one.
                        mDurationHandler.removeCallbacks(mUpdateDuration);
                        updatePlayDuration();
                    }
                    break;

                case "com.elravik.oneplace.messagebroadcastreceiver":

                    extras = intent.getExtras();
                    if (extras != null) {

                        // The broadcast count goes straight onto the Messages badge. From now on,
                        // extras being set keeps the Firebase sync from overwriting it.
                        message_count = extras.getInt("UnRead Message Count");
                        bottomNavigation.setNotification(message_count, 3);
                    }
                    break;

                case "com.elravik.oneplace.playbackstatus":

                    extras = intent.getExtras();
                    if (extras != null) {

                        playbackstatus = extras.getInt("Playback Status");
                        // 1 means playing: the flag is cleared and the pause icon is shown. Any
                        // other value puts the button in the paused state, so the next tap
                        // resumes.
                        if (playbackstatus == 1) {

                            isButtonClicked = false;
                            playpauseBTN.setImageResource(R.drawable.ic_pause);

                        } else {

                            isButtonClicked = true;
                            playpauseBTN.setImageResource(R.drawable.ic_play);
                        }
                    }
                    break;

            }
        }
    };

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. The receiver must be unregistered before the
        // activity stops.
        unregisterReceiver(receiver);
        super.onPause();
        paused = true;
    }

    @Override
    public void pause() {

        // Implements the media-control pause. It updates the mini bar icon, records the pause and
        // tells the service to pause.
        playpauseBTN.setImageResource(R.drawable.ic_play);
        playbackPaused = true;
        musicSrv.pausePlayer();

    }

    /*
     *
     * Media Player Controls
     * Method Overrides
     *
     */

    @Override
    public void onDestroy() {
        // Unbinds, then stops the started service, so playback ends with the activity. musicSrv
        // becomes null, and the guarded queries then return 0 or false.
        unbindService(musicConnection);
        stopService(playIntent);
        musicSrv = null;
        super.onDestroy();
    }

    @Override
    public void start() {
        System.out.println("Music Service - Started");
        // Implements the media-control start: shows the pause icon and resumes the service.
        playpauseBTN.setImageResource(R.drawable.ic_pause);
        musicSrv.go();
    }

    @Override
    public int getDuration() {
        // Returns 0 unless the service exists, is bound and is playing. The ticker then shows a
        // zero duration while paused.
        if (musicSrv != null && musicBound && musicSrv.isPng())
            return musicSrv.getDur();
        else return 0;
    }

    @Override
    public int getCurrentPosition() {
        // The same gating as getDuration. The skip buttons compute their targets from this value.
        if (musicSrv != null && musicBound && musicSrv.isPng())
            return musicSrv.getPosn();
        else return 0;
    }

    @Override
    public void seekTo(int pos) {
        // Passes milliseconds straight to the service. Callers supply ±15,000 ms steps or
        // percentage-based targets.
        musicSrv.seek(pos);
    }

    @Override
    public boolean isPlaying() {

        System.out.println("Music Service - isPlaying");

        // Reports the service's state only when it is bound, and false otherwise.
        if (musicSrv != null && musicBound) {

            System.out.println("Music Service - Playing");

            return musicSrv.isPng();
        } else {
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        // Fixed answers for the media-control interface: no buffering figure, and pause and both
        // seek directions are always allowed.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session id is supplied.
        return 0;
    }

    /**
     * Checks whether the user is logged in
     */
    private void logUser() {
        // The boolean is not kept. The save handlers query the datastore again when they need it.
        opDatastore.isLoggedIn();
    }

    // Defines a Service Connection for binding Activity to the Service.
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its MusicBinder from onBind. The bound
            // instance then replaces the placeholder built in onCreate.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicSrv = binder.getService();
            //set song
            musicSrv.setList(mediaFile);
            // The duration, position and playing checks report real values only from here on.
            musicBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost unexpectedly, not on unbindService. Afterwards
            // the guarded queries return 0 or false.
            musicBound = false;
        }
    };

    public void SendBroadcast(String title, String file, String image, String date,
                              Integer episodeId, String type, Integer showId, String hostName,
                              String duration, String ministry) {
        // The extras keys must match the ones read in the receiver's media case. Slug and
        // fast-forward keys are not included, so the receiver sees null and 0 for them.
        Intent intent = new Intent();
        intent.setAction("com.elravik.oneplace.mediabroadcastreceiver");
        intent.putExtra("Media Details - Title", title);
        intent.putExtra("Media Details - File", file);
        intent.putExtra("Media Details - Image", image);
        intent.putExtra("Media Details - Date", date);
        intent.putExtra("Media Details - EpisodeId", episodeId);
        intent.putExtra("Media Details - Type", type);
        intent.putExtra("Media Details - ShowId", showId);
        intent.putExtra("Media Details - HostName", hostName);
        intent.putExtra("Media Details - Duration", duration);
        intent.putExtra("Media Details - Ministry", ministry);
        // A system broadcast that this activity's own receiver handles while resumed. That
        // receiver then starts playback through songPicked.
        sendBroadcast(intent);

    }

    private void sendBroadcastMusicService(String status) {
        // Sends "paused" or "playing" on the music-service status action. This activity does not
        // register for that action itself.
        Intent intent = new Intent();
        intent.setAction("com.elravik.oneplace.musicservicestatus");
        intent.putExtra("Music Service Playback", status);
        sendBroadcast(intent);
    }

    /**
     * Asks the API whether a deep-link slug can be opened in the app. A "true" answer routes by
     * deeplink_action, and any other answer opens the link in the web view.
     */
    private class DeeplinkValidateAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Only the first argument, the slug, is sent.
            return api.deeplinkValidate(strings[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // deeplink_action and deeplink_slug are read from the fields when the task finishes,
            // not when it started. "true" is compared ignoring case.
            if (response.equalsIgnoreCase("true")) {
                if (deeplink_action != null) {
                    switch (deeplink_action) {

                        case "show":

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("redirect_to_app", 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("redirect_to_app", 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("platinum_gold_ministries", 1);
                            firebaseBundle.putInt(deeplink_slug, 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("platinum_gold_ministries", 1);
                            facebookBundle.putInt(deeplink_slug, 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            // Show links open the ministry detail fragment by slug and keep the
                            // current tab on the back stack.
                            MinistryDetailFragment ministryFragment = new MinistryDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("SLUG", deeplink_slug);
                            System.out.println("Dynamic Link DLURL Slug 2 " + deeplink_slug);
                            ministryFragment.setArguments(bundle);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, ministryFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();

                            break;

                        case "show-listen":

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("redirect_to_app", 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("redirect_to_app", 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("platinum_gold_ministries", 1);
                            firebaseBundle.putInt(deeplink_slug, 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("platinum_gold_ministries", 1);
                            facebookBundle.putInt(deeplink_slug, 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            // Listen links are handled the same way as show links: the detail
                            // fragment by slug, with the same analytics.
                            MinistryDetailFragment ministryDetailFragment = new MinistryDetailFragment();
                            Bundle listenbundle = new Bundle();
                            listenbundle.putString("SLUG", deeplink_slug);
                            ministryDetailFragment.setArguments(listenbundle);
                            FragmentTransaction listeningtransaction = getSupportFragmentManager().beginTransaction();
                            listeningtransaction.replace(R.id.frame, ministryDetailFragment);
                            listeningtransaction.addToBackStack(null);
                            listeningtransaction.commit();

                            break;

                        case "show-episode":

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("redirect_to_app", 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("redirect_to_app", 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            /**
                             * Firebase Analytics
                             */
                            firebaseBundle.clear();
                            firebaseBundle.putInt("Episodes", 1);
                            firebaseBundle.putInt(epIdValue.toString(), 1);
                            firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                            /**
                             * FACEBOOK
                             */
                            facebookBundle.clear();
                            facebookBundle.putInt("Episodes", 1);
                            facebookBundle.putInt(epIdValue.toString(), 1);
                            facebooklogger.logEvent("DeepLink", facebookBundle);

                            // Episode links reuse the notification flow. The episode is looked up
                            // by epIdValue, its show is fetched, and then it is broadcast for
                            // playback.
                            new GetIndividualEpisode().execute(showList_episodes);

                            break;
                    }
                }
            } else {

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("website_redirect", 1);
                firebaseBundle.putInt(dl_url, 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("website_redirect", 1);
                facebookBundle.putInt(dl_url, 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                /**
                 * Firebase Analytics
                 */
                firebaseBundle.clear();
                firebaseBundle.putInt("silver_ministries", 1);
                firebaseBundle.putInt(deeplink_slug, 1);
                firebaseAnalytics.logEvent("DeepLink", firebaseBundle);

                /**
                 * FACEBOOK
                 */
                facebookBundle.clear();
                facebookBundle.putInt("silver_ministries", 1);
                facebookBundle.putInt(deeplink_slug, 1);
                facebooklogger.logEvent("DeepLink", facebookBundle);

                // Fallback for slugs the API rejects: the full link opens in the web view as a
                // plain activity start.
                Intent myintent = new Intent(MainActivity.this, WebViewActivity.class);
                myintent.putExtra("URL", dl_url);
                startActivity(myintent);
            }
        }

    }

    /**
     * Second step of the episode chain. It looks up the show of the first fetched episode, then
     * broadcasts that episode for playback and opens its show page.
     */
    private class GetIndividualShow extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected ArrayList doInBackground(ArrayList... strings) {

            // The argument is ignored. The show id comes from showList_episodes, which
            // GetIndividualEpisode filled before starting this task.
            return api.showIndividual(showList_episodes.get(0).showId.toString(), -5);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(ArrayList response) {
            super.onPostExecute(response);

            // The list is replaced, so only this lookup's result is used.
            showList.clear();
            showList.addAll(response);

            if (showList.size() > 0) {

                // Combines episode fields (title, file, date, type, duration) with show fields
                // (image, host, title). The episode id is parsed from epIdValue, so it must be
                // numeric.
                SendBroadcast(showList_episodes.get(0).title,
                        showList_episodes.get(0).encodedFileUrl,
                        showList.get(0).imageUrl,
                        showList_episodes.get(0).liveDate,
                        Integer.parseInt(epIdValue.toString()),
                        showList_episodes.get(0).episodeType,
                        showList_episodes.get(0).showId,
                        showList.get(0).hostName,
                        showList_episodes.get(0).durationSeconds,
                        showList.get(0).title);

                MinistryDetailFragment ministryFragment = new MinistryDetailFragment();
                Bundle bundle = new Bundle();
                // Opens the show by numeric id with a back-stack entry, just after playback has
                // been broadcast.
                bundle.putInt("SHOWID", showList_episodes.get(0).showId);
                ministryFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, ministryFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * First step of the episode chain: fetches the episode by epIdValue, then starts
     * GetIndividualShow. An empty result ends the chain without any message.
     */
    private class GetIndividualEpisode extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected ArrayList doInBackground(ArrayList... strings) {

            // epIdValue must be set and numeric before this task runs. The passed list is ignored.
            return api.episodeIndividual(Integer.parseInt(epIdValue.toString()));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(ArrayList response) {
            super.onPostExecute(response);

            showList_episodes.clear();
            // showList_episodes is replaced so the next step reads this episode at index 0.
            showList_episodes.addAll(response);
            if (showList_episodes.size() > 0) {

                new GetIndividualShow().execute(showList);

            }
        }
    }

    private class DownloadHitAsync extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {

            // Reports one download of the given episode id to the API.
            return api.downloadHit(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Only "SUCCESS" is logged. Any other response is ignored.
            if (response.equals("SUCCESS")) {
                System.out.println("Download Hit Sent");
            }
        }
    }

    private class DownloadFileAsync extends AsyncTask<String, Integer, String> {
        // The episode as it was when the download started; playing another one changes the media fields.
        private final String title = mediaTitle, date = mediaDate, image = mediaImage, duration = mediaDuration,
                ministryTitle = mediaMinistryTitle, hostName = mediaHostName, slug = mediaSlug;
        private final Integer showId = mediaShowId, episodeId = mediaId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBuilder.setContentTitle(title);
            mBuilder.setContentText("Download in progress");
            // The last argument makes the bar indeterminate. It stays so until onPostExecute sets
            // the final state.
            mBuilder.setProgress(100, 0, true);
            // Displays the progress bar for the first time.
            mNotifyManager.notify(id, mBuilder.build());

        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection c = null;
            InputStream is = null;
            FileOutputStream os = null;
            try {

                // params[0] is the remote file URL, and params[1] is the base name of the saved
                // file.
                URL url = new URL(params[0]);

                c = (HttpURLConnection) url.openConnection();
                c.connect();

                // Any status other than 200 returns a message instead of the success text, and
                // onPostExecute reports that as a failure.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    return "Server returned HTTP " + c.getResponseCode()
                            + " " + c.getResponseMessage();
                }

                int lenghtOfFile = c.getContentLength();

                // The file is named after the episode title plus ".mp3" in a folder under the
                // public Downloads directory.
                String download_filename = params[1] + ".mp3";
                // This is the path to Oneplace Downloads folder
                File download_directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "Oneplace Downloads");

                // mkdirs also returns false when the folder already exists, so this log does not
                // by itself mean the folder is missing.
                if (!download_directory.mkdirs()) {
                    Log.e("Detail", "Directory not created!");
                }

                File outputFile = new File(download_directory, download_filename);
                // This is the stream received from the HTTP request
                // That is the source
                is = c.getInputStream();
                os = new FileOutputStream(outputFile);

                byte buffer[] = new byte[4096];
                int count;

                long total = 0;

                // Copies the stream in 4 KB chunks until read returns -1 at end of stream.
                while ((count = is.read(buffer)) != -1) {
                    total += count;
                    os.write(buffer, 0, count);
                    // doing it with percentage
                    int progress = (int) (total * 100 / lenghtOfFile);
                    publishProgress(progress);
                }

                os.flush();

                os.close();
                is.close();

                // This exact text is the success signal checked in onPostExecute. Changing one
                // requires changing the other.
                return "This episode has been saved!";

            } catch (Exception e) {
                // On any exception the streams are closed quietly and the connection is dropped.
                // Then the failure text below is returned.
                e.printStackTrace();
                util.closeQuietly(os, is);
                if (c != null) c.disconnect();
            }

            return "Failed to save episode";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(String result) {

            // When the loop is finished, updates the notification
            mBuilder.setProgress(0, 0, false);
            // Anything but the exact success text, including the HTTP status message, produces the
            // failure notification and toast. No database record is written in that case.
            if (!result.equals("This episode has been saved!")) {
                mBuilder.setContentText("Download failed");
                mNotifyManager.notify(id, mBuilder.build());
                Toast.makeText(MainActivity.this, "Failed to save episode", Toast.LENGTH_SHORT).show();
                return;
            }
            mBuilder.setContentText("Download Complete");
            mNotifyManager.notify(id, mBuilder.build());
            Toast.makeText(MainActivity.this, "Download complete", Toast.LENGTH_SHORT).show();

            // The stored path is rebuilt from the title snapshot. AddToPlaylist passed the same
            // mediaTitle as params[1] when it created this task, so the path names the file just
            // written.
            audioPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/Oneplace Downloads/" +
                    title + ".mp3";

            // Records the episode only once per episode id. A repeated download overwrites the
            // file but keeps the existing record.
            if (!db.checkIfIdExistsInDB(episodeId)) {

                System.out.println("ID MainActvity doesnt exist " +
                        db.checkIfIdExistsInDB(episodeId));
                db.addSavedBroadcast(title, date, image,
                        audioPath, duration, ministryTitle,
                        hostName, showId, episodeId, slug);

            } else {

                System.out.println("ID MainActvity does exist " +
                        db.checkIfIdExistsInDB(episodeId));
            }
        }
    }

    /**
     * Adds the current episode to the user's server playlist. Only a "SUCCESS" reply starts the
     * file download and the download report.
     */
    private class AddToPlaylist extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected String doInBackground(String... strings) {
            // The arguments are token, episode id and episode type, in that order.
            return api.addPlaylistEpisode(strings[0], strings[1], strings[2]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (response.equals("SUCCESS")) {

                // Passes mediaFile as the URL and mediaTitle as the file name, taken when the
                // reply arrives.
                new DownloadFileAsync().execute(mediaFile, mediaTitle);
                new DownloadHitAsync().execute(mediaId);

            } else {

                Toast.makeText(MainActivity.this, "Failed to save episode", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Follows the current show on the server behind a modal progress dialog. On success it records
     * the follow locally, and for a pending "SAVE" it continues with the playlist add.
     */
    private class FollowShow extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage("Following...");
            progressDialog.setCancelable(false);
            // Not cancelable, so the user waits for the result. Both outcomes dismiss it.
            progressDialog.show();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected String doInBackground(String... strings) {
            // The arguments are token and show id.
            return api.followShow(strings[0], strings[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (response.equals("SUCCESS")) {

                progressDialog.dismiss();

                Toast.makeText(MainActivity.this, "Follow successful", Toast.LENGTH_SHORT).show();
                // Recording the follow locally lets the next save pass the isFollowing check
                // without asking again.
                FollowModel followModel = new FollowModel(mediaShowId.intValue());
                db.addShow(followModel);

                if (action != null) {
                    switch (action) {
                        // A "PLAY" action needs nothing more after following.
                        case "PLAY":

                            break;

                        case "SAVE":

                            // Continues the save that was waiting for the follow, using the
                            // current episode id and type.
                            new AddToPlaylist().execute(
                                    opDatastore.getToken(),
                                    mediaId.toString(),
                                    mediaType);

                            break;
                    }
                }

            } else {

                progressDialog.dismiss();

                Toast.makeText(MainActivity.this, "Follow failed", Toast.LENGTH_SHORT).show();

            }
        }
    }

}
