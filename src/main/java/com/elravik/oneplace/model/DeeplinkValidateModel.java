/*
 * Gson-mapped reply to a deep-link check.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class DeeplinkValidateModel {

    /**
     * Kept as a String, not a Boolean, so compare it as text.
     */
    @SerializedName("isValid")
    public String isValid;

}
