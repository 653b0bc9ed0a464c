/*
 * Gson-mapped record for one ministry in a listing: each field takes the JSON value of the key
 * named in its annotation.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class AllMinistriesModel {

    @SerializedName("allowContact")
    public Boolean allowContact;
    @SerializedName("hostName")
    public String hostName;
    @SerializedName("latestEpisodeId")
    public Integer latestEpisodeId;
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;

}
