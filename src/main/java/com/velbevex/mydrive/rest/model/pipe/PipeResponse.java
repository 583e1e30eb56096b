/*
 * Response whose Data payload is kept as a raw Gson JsonArray, leaving callers to parse the rows
 * themselves.
 */
package com.velbevex.mydrive.rest.model.pipe;

import com.velbevex.mydrive.rest.model.ArvResponse;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PipeResponse extends ArvResponse {
    @SerializedName("Data")
    @Expose
    public JsonArray mData;
}
