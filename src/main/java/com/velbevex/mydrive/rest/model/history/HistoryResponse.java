/*
 * Response whose Data array decodes into HistoryData rows; the list stays empty when the key is
 * absent.
 */
package com.velbevex.mydrive.rest.model.history;

import com.velbevex.mydrive.rest.model.ArvResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HistoryResponse extends ArvResponse {
    @SerializedName("Data")
    private ArrayList<HistoryData> data = new ArrayList<>();

    public ArrayList<HistoryData> getData() {
        return data;
    }
}
