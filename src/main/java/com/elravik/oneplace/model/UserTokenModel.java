/*
 * Gson-mapped reply carrying a success flag and a user token.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class UserTokenModel {

    /**
     * A String, so test it as text.
     */
    @SerializedName("success")
    public String success;
    @SerializedName("userToken")
    public String userToken;

}
