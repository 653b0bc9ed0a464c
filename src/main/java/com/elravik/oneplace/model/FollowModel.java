package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

/**
 * A followed show: the row of the local follow table, and the Gson model of the shows a user
 * follows.
 */
public class FollowModel {

    /**
     * Integer rather than int, so a show whose JSON has no id reads as null.
     */
    @SerializedName("showId")
    public Integer showId;
    @SerializedName("title")
    public String title;
    @SerializedName("hostName")
    public String hostName;
    @SerializedName("imageUrl")
    public String imageUrl;

    public FollowModel() {
    }

    /**
     * Only the id is set; title, host name and image stay null.
     */
    public FollowModel(int showId) {
        this.showId = showId;
    }

    public Integer getShowId() {
        return showId;
    }

    public void setShowId(Integer showId) {
        this.showId = showId;
    }
}
