/*
 * Gson-mapped detail record for one show, holding its own fields plus a nested offer, upcoming and
 * current live-stream objects and a list of episode entries. The nested classes are inner classes,
 * so each instance belongs to an enclosing show model.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IndividualShowModel {

    @SerializedName("description")
    public String description;
    @SerializedName("donateUrl")
    public String donateUrl;
    @SerializedName("hostName")
    public String hostName;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("latestEpisodeId")
    public Integer latestEpisodeId;
    @SerializedName("latestEpisodeTitle")
    public String latestEpisodeTitle;
    @SerializedName("ministryWebsiteUrl")
    public String ministryWebsiteUrl;
    @SerializedName("podcastUrl")
    public String podcastUrl;
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;
    /**
     * Initialised empty, so an absent "offer" key leaves an Offer with null fields rather than a
     * null reference; the episode list and both stream objects below behave the same way.
     */
    @SerializedName("offer")
    public Offer offer = new Offer();
    @SerializedName("allowContact")
    public Boolean allowContact;
    @SerializedName("latestEpisodeLiveDate")
    public String latestEpisodeLiveDate;
    @SerializedName("hasLiveStreams")
    public Boolean hasLiveStreams;
    @SerializedName("slug")
    public String slug;


    @SerializedName("episodes")
    public ArrayList<IndividualShow_EpisodesModel> episodesModel = new ArrayList<>();
    @SerializedName("nextLiveStream")
    public NextLiveStream nextLiveStream = new NextLiveStream();
    @SerializedName("liveNowStream")
    public LiveNowStream liveNowStream = new LiveNowStream();


    /**
     * Returns the list itself, so changes made through it show up in this model.
     */
    public ArrayList<IndividualShow_EpisodesModel> getEpisodesModel() {
        return episodesModel;
    }

    /**
     * Replaces the list reference; passing null removes the empty default set at declaration.
     */
    public void setEpisodesModel(ArrayList<IndividualShow_EpisodesModel> episodesModel) {
        this.episodesModel = episodesModel;
    }


    public class Offer {

        @SerializedName("description")
        public String description;
        @SerializedName("url")
        public String url;
        /**
         * Named offer_imageUrl in Java while still reading the nested key "imageUrl", which keeps
         * it apart from the show's own imageUrl; offer_title does the same for "title".
         */
        @SerializedName("imageUrl")
        public String offer_imageUrl;
        @SerializedName("buttonText")
        public String buttonText;
        @SerializedName("title")
        public String offer_title;


    }

    public class NextLiveStream {

        @SerializedName("liveStreamId")
        public Integer liveStreamId;
        @SerializedName("liveStreamUrl")
        public String liveStreamUrl;
        @SerializedName("startTimeInEstDebug")
        public String startTimeInEstDebug;
        /**
         * A Long here, whereas ShowsModel reads the same key as a String.
         */
        @SerializedName("unixStartTimeInSec")
        public Long unixStartTimeInSec;
        @SerializedName("friendlyStartTime")
        public String friendlyStartTime;

    }

    /**
     * Unlike NextLiveStream, this carries both start and end times and no friendly text.
     */
    public class LiveNowStream {

        @SerializedName("liveStreamId")
        public Integer liveStreamId;
        @SerializedName("liveStreamUrl")
        public String liveStreamUrl;
        @SerializedName("unixEndTimeInSec")
        public Long unixEndTimeInSec;
        @SerializedName("unixStartTimeInSec")
        public Long unixStartTimeInSec;

    }
}
