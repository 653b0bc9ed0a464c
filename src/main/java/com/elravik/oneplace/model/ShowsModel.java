/*
 * Gson-mapped summary of one show, including a friendly duration string, link fields and an
 * optional next live stream.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class ShowsModel {

    @SerializedName("allowContact")
    public Boolean allowContact;
    @SerializedName("donateUrl")
    public String donateUrl;
    @SerializedName("durationFriendly")
    public String durationFriendly;
    @SerializedName("durationSeconds")
    public String durationSeconds;
    @SerializedName("hasLiveStreams")
    public Boolean hasLiveStreams;
    @SerializedName("hostName")
    public String hostName;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("latestEpisodeId")
    public Integer latestEpisodeId;
    @SerializedName("latestEpisodeTitle")
    public String latestEpisodeTitle;
    @SerializedName("podcastUrl")
    public String podcastUrl;
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;
    @SerializedName("url")
    public String url;
    @SerializedName("slug")
    public String slug;


    /**
     * Has no initialiser, unlike the matching field in IndividualShowModel, so it is null when the
     * JSON omits the key; check it before use.
     */
    @SerializedName("nextLiveStream")
    public NextLiveStream nextLiveStream;


    public class NextLiveStream {

        @SerializedName("liveStreamId")
        public Integer liveStreamId;
        @SerializedName("liveStreamUrl")
        public String liveStreamUrl;
        @SerializedName("startTimeInEstDebug")
        public String startTimeInEstDebug;
        /**
         * Kept as a String here, while IndividualShowModel reads the same key as a Long; convert
         * it before comparing times.
         */
        @SerializedName("unixStartTimeInSec")
        public String unixStartTimeInSec;

    }
}
