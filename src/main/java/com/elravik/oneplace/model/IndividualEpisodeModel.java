/*
 * Gson-mapped details of one episode, with its duration as text, the id of a following episode and
 * a nested clip reference.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class IndividualEpisodeModel {

    @SerializedName("description")
    public String description;
    @SerializedName("durationSeconds")
    public String durationSeconds;
    @SerializedName("encodedFileUrl")
    public String encodedFileUrl;
    @SerializedName("episodeId")
    public Integer episodeId;
    @SerializedName("liveDate")
    public String liveDate;
    @SerializedName("nextEpisodeId")
    public Integer nextEpisodeId;
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;
    @SerializedName("episodeType")
    public String episodeType;
    /**
     * Starts as an empty Clip, so when the JSON lacks "clip" this stays non-null and its episodeId
     * is null.
     */
    @SerializedName("clip")
    public Clip clip = new Clip();
    @SerializedName("shareUrl")
    public String shareUrl;

    public class Clip {

        @SerializedName("episodeId")
        public Integer episodeId;

    }
}
