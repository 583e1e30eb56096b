/*
 * Gson-mapped status envelope shared by server responses: error details, status code and an error
 * flag.
 */
package com.velbevex.mydrive.rest.model;

import com.google.gson.annotations.SerializedName;

public class ArvResponse {

    @SerializedName("Error")
    public DBError Error = null;

    @SerializedName("Status")
    public int Status = 0;

    @SerializedName("HasError")
    public boolean HasError = false;

}
