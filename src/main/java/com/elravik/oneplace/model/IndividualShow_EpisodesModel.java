/*
 * Gson-mapped entry in a show's episode list, a smaller set of episode fields than
 * IndividualEpisodeModel, with no description, share URL or clip.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class IndividualShow_EpisodesModel {

    @SerializedName("durationSeconds")
    public String durationSeconds;
    @SerializedName("encodedFileUrl")
    public String encodedFileUrl;
    @SerializedName("episodeId")
    public Integer episodeId;
    @SerializedName("liveDate")
    public String liveDate;
    @SerializedName("title")
    public String title;
    @SerializedName("episodeType")
    public String episodeType;

}
