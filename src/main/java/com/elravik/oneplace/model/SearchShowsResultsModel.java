/*
 * Gson-mapped summary of one show in a search result page, with no episode data and only a flag
 * for live streams.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class SearchShowsResultsModel {

    @SerializedName("allowContact")
    public Boolean allowContact;
    @SerializedName("hasLiveStreams")
    public Boolean hasLiveStreams;
    @SerializedName("hostName")
    public String hostName;
    @SerializedName("imageUrl")
    public String imageUrl;
    @SerializedName("latestEpisodeLiveDate")
    public String latestEpisodeLiveDate;
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;
}
