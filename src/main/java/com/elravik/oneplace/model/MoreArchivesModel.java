/*
 * Gson-mapped archive episode entry, like a show's episode list entry but adding a description and
 * a share URL.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class MoreArchivesModel {

    @SerializedName("description")
    public String description;
    /**
     * The duration arrives as text; parse it before doing arithmetic.
     */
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
    @SerializedName("shareUrl")
    public String shareUrl;

    @SerializedName("episodeType")
    public String episodeType;
}
