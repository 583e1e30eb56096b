/*
 * Paged query body serialized with one-letter JSON keys: the offset, the page size, count and
 * full-load flags, a name/value parameter list and the query text. Unless these are set, it asks
 * for 50 rows from offset 0, with count on and full load off.
 */
package com.velbevex.mydrive.rest.model.pipe;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PipeRequest {
    @SerializedName("s")
    int start = 0;
    @SerializedName("t")
    int total = 50;
    @SerializedName("c")
    boolean count = true;
    @SerializedName("l")
    boolean fullLoad = false;
    @SerializedName("r")
    ArrayList<PipeRequestParameter> parameters = new ArrayList<>();
    @SerializedName("q")
    String query;

    public PipeRequest() {

    }

    public PipeRequest(String query) {
        this.query = query;
    }

    public PipeRequest(String query, int start, int total) {
        this.query = query;
        this.start = start;
        this.total = total;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Parameters are sent in the order they were added, and duplicates are kept.
     */
    public void addParameter(PipeRequestParameter parameter) {
        parameters.add(parameter);
    }
}
