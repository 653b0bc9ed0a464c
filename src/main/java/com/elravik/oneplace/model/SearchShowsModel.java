/*
 * Gson-mapped page of show search results, with the paging counters from the reply and the results
 * themselves as a list.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchShowsModel {

    @SerializedName("limit")
    public Integer limit;
    @SerializedName("resultCount")
    public Integer resultCount;
    @SerializedName("offset")
    public Integer offset;
    @SerializedName("totalResults")
    public Integer totalResults;
    /**
     * Starts as an empty list, so a reply without "results" still gives a list to iterate.
     */
    @SerializedName("results")
    public ArrayList<SearchShowsResultsModel> resultsModel = new ArrayList<>();

}
