/*
 * Wraps one MediaPlayer and one MediaSessionCompat. A client bound through MusicBinder sets the
 * metadata with setData, starts a stream with playSong and drives it with go, pausePlayer and
 * seek. Preparing is asynchronous, so sound starts in onPrepared. Each change of state ends in
 * updatePlaybackState, which republishes the session's playback state and, once metadata exists,
 * reposts the single notification. Two broadcasts keep the service and MainActivity in agreement:
 * the service refreshes the notification on the status action and sends the playback-status action
 * when a media button or the notification toggles playback.
 */
package com.elravik.oneplace.utils;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.elravik.oneplace.R;

/**
 * Plays the chosen episode, or a saved file, for MainActivity, and keeps a media session and its
 * playback notification in step with the player.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "MusicService";
    /**
     * A fixed id, so each repost replaces the one notification and onDestroy can cancel it.
     */
    private static final int NOTIFICATION_ID = 2470;

    /**
     * onBind hands out this binder, and its getService returns this instance, so a client calls
     * the player methods directly.
     */
    private final IBinder musicBind = new MusicBinder();
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * The last source given to setList or playSong; only playSong reads it back, for setDataSource
     * and the error log.
     */
    private String songUrl;

    public MusicService() {
    }

    // MainActivity also creates one directly, before the bound one connects.
    public MusicService(Context context) {
        // attachBaseContext gives this hand-built instance a Context; initMusicPlayer needs it for
        // the session and for getApplicationContext.
        attachBaseContext(context);
        initMusicPlayer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMusicPlayer();
    }

    private void initMusicPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The session uses this service as its Context and is made active so that media buttons
        // reach sessionCallback.
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);

        IntentFilter filter = new IntentFilter("com.elravik.oneplace.musicservicestatus");
        // The receiver is registered on the application context and unregistered on the same
        // context in onDestroy, so the two calls must stay paired.
        getApplicationContext().registerReceiver(statusReceiver, filter);
    }

    // Play and pause from outside MainActivity: media buttons and the notification's action.
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            go();
            // In the playback-status extra, 1 means playing and 0 means paused.
            sendPlaybackStatus(1);
        }

        @Override
        public void onPause() {
            pausePlayer();
            sendPlaybackStatus(0);
        }
    };

    // MainActivity's own play and pause: the player has already been told, the notification follows.
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackState();
        }
    };

    // A play or pause that did not come from MainActivity is announced to it.
    private void sendPlaybackStatus(int status) {
        Intent intent = new Intent("com.elravik.oneplace.playbackstatus");
        intent.putExtra("Playback Status", status);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's action arrives here through MediaButtonReceiver.
        KeyEvent event = intent == null ? null : (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down counts, so a press that also sends key-up toggles once. While playing, any
        // key but PLAY pauses, and while not playing, any key but PAUSE plays. PLAY_PAUSE
        // therefore toggles, and PLAY while playing or PAUSE while paused does nothing.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isPng() && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY) {
                sessionCallback.onPause();
            } else if (!isPng() && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                sessionCallback.onPlay();
            }
        }
        // START_NOT_STICKY: if the service is killed, it is not recreated to deliver a media key
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        // Undoes what initMusicPlayer set up, clears the notification, then releases the session
        // and the player. No other method should run after this, since each one uses player or
        // mediaSession.
        getApplicationContext().unregisterReceiver(statusReceiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        mediaSession.release();
        player.release();
        super.onDestroy();
    }

    public void setList(String song) {
        // Stores the source without touching the player.
        songUrl = song;
    }

    public void playSong(String song) {
        songUrl = song;
        // reset returns the player to idle from any state, which setDataSource needs. prepareAsync
        // returns at once, and onPrepared starts playback. A bad source is only logged and leaves
        // the player idle.
        player.reset();
        try {
            player.setDataSource(songUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Error setting data source " + songUrl, e);
        }
    }

    public void setData(String title, String image, String hostName) {
        // Replaces all of the session's metadata. Once it is set, updatePlaybackState begins
        // posting the notification.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, hostName)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image)
                .build());
        updatePlaybackState();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        updatePlaybackState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        updatePlaybackState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Playback error " + what + " " + extra);
        // reset puts the player back to idle, and returning true marks the error as handled, so
        // onCompletion is not called for it.
        mp.reset();
        return true;
    }

    public boolean isPng() {
        return player.isPlaying();
    }

    /**
     * Positions and durations are in milliseconds, as MediaPlayer reports them.
     */
    public int getPosn() {
        return player.getCurrentPosition();
    }

    public int getDur() {
        return player.getDuration();
    }

    public void seek(int posn) {
        player.seekTo(posn);
    }

    public void pausePlayer() {
        // The isPlaying check keeps pause off a player that is not started, and the state is
        // refreshed either way.
        if (player.isPlaying()) {
            player.pause();
        }
        updatePlaybackState();
    }

    public void go() {
        // Resumes from the paused position; after onCompletion, start plays from the beginning
        // again.
        player.start();
        updatePlaybackState();
    }

    private void updatePlaybackState() {
        boolean playing = player.isPlaying();
        // Offers play, pause and play-pause in every state, at the player's current position and
        // speed 1. Any state other than playing, completed included, is reported as paused.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        player.getCurrentPosition(), 1f)
                .build());
        // Without metadata there is nothing to title the notification, so only the session state
        // is updated.
        if (mediaSession.getController().getMetadata() == null) {
            return;
        }
        // The single action sends ACTION_PLAY_PAUSE through MediaButtonReceiver. Index 0 shows
        // that action in the compact view.
        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession);
        builder.setSmallIcon(R.drawable.ic_oneplace_message_logo)
                .addAction(new NotificationCompat.Action(
                        playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        playing ? "Pause" : "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
