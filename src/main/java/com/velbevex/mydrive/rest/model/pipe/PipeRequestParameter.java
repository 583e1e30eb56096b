/*
 * One name/value pair of a PipeRequest, serialized under the JSON keys n and v.
 */
package com.velbevex.mydrive.rest.model.pipe;

import com.google.gson.annotations.SerializedName;

public class PipeRequestParameter {
    @SerializedName("n")
    String mName;
    @SerializedName("v")
    String mValue;

    public PipeRequestParameter(String mName, String mValue) {
        this.mName = mName;
        this.mValue = mValue;
    }
}
