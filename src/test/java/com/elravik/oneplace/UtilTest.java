/*
 * Checks Util's player helpers with worked values. milliSecondsToTimer writes m:ss below an hour
 * and h:mm:ss from one hour up, so 3,723,000 ms is 1:02:03. getProgressPercentage gives 25 for
 * 61,250 of 245,000 ms and 0 for a zero total. progressToTimer turns a percent back into whole
 * seconds, so 25% of 245,000 ms is 61. parseEpisodeTitle lower-cases a title and joins its words
 * with "-".
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;

import com.elravik.oneplace.utils.Util;

import org.junit.Test;

public class UtilTest {

    @Test
    public void playerTimesAndEpisodeLinkTitles() {
        Util util = new Util();
        assertEquals("0:00", util.milliSecondsToTimer(0));
        assertEquals("4:05", util.milliSecondsToTimer(245_000));
        assertEquals("1:02:03", util.milliSecondsToTimer(3_723_000));

        assertEquals(25, util.getProgressPercentage(61_250, 245_000));
        assertEquals(0, util.getProgressPercentage(0, 0));
        assertEquals(245, util.progressToTimer(100, 245_000));
        assertEquals(61, util.progressToTimer(25, 245_000));

        for (String title : new String[]{"Salt and Light, Part 5", "Psalm 23 (Day 5)", "Why?", "Notes.html - 2"}) {
            String link = "http://www.ministry-app.example/ministries/grace-along-the-way/listen/"
                    + util.parseEpisodeTitle(title) + "-10130.html";
            assertEquals(title, "10130", link.substring(link.lastIndexOf("-") + 1, link.lastIndexOf(".html")));
        }
        assertEquals("salt-and-light-part-5", util.parseEpisodeTitle("Salt and Light, Part 5"));
    }
}
