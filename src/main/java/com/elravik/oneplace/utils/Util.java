package com.elravik.oneplace.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the screens: network state, link titles, player times and downloads.
 */
public class Util {

    /**
     * Closes each stream that a download opened before it failed; a null one was never opened.
     */
    public void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                // A failed close is printed and the remaining streams are still closed.
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which reads as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The title as it stands in an episode link ".../listen/<title>-<episodeId>.html": lower case,
     * words joined by "-", nothing but letters and digits.
     */
    public String parseEpisodeTitle(String title) {
        // "Salt and Light, Part 5" gives "salt-and-light-part-5"; dashes left at either end are
        // dropped, and letters outside a to z become dashes.
        return title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public String milliSecondsToTimer(long milliseconds) {
        // 3,725,000 ms is 1 h, 2 min, 5 s, giving "1:02:05"; 65,000 ms gives "1:05".
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The share of the total played, from 0 to 100.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Zero before the duration is known, which avoids dividing by zero.
        if (totalDuration <= 0) {
            return 0;
        }
        // 30,000 of 120,000 ms gives 25.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The seek bar's progress (0 to 100) as a position in seconds.
     */
    public int progressToTimer(int progress, int totalDuration) {
        // The duration is cut to whole seconds first, and the long keeps the product from
        // overflowing: 50 of 125,500 ms gives 125 s, then 62.
        return (int) ((long) progress * (totalDuration / 1000) / 100);
    }
}
