package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the signed-in user's details.
 */
public class UserInfoModel {

    /**
     * The annotation fixes the JSON key, so the Java field can be renamed freely.
     */
    @SerializedName("emailAddress")
    public String emailAddress;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;

}
