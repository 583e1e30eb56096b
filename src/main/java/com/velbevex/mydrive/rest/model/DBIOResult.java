/*
 * Extends the response envelope with a payload: one Record object or a Data array, kept as raw
 * Gson JSON.
 */
package com.velbevex.mydrive.rest.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DBIOResult extends ArvResponse {

    @SerializedName("Record")
    public JsonObject SingleResult = null;

    @SerializedName("Data")
    public JsonArray ListResult = null;

}
