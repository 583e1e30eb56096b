package com.velbevex.mapsearchview.rest;

import com.google.gson.annotations.SerializedName;
import com.velbevex.mapsearchview.adapter.SearchAddressAdapter;

/**
 * An address found by the search service or picked on the map.
 */
public class Address implements SearchAddressAdapter.Address {
    @SerializedName("LatitudeY")
    private double latitude;
    @SerializedName("LongitudeX")
    private double longitude;
    @SerializedName("Address")
    private String address = "";

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public double getLat() {
        return latitude;
    }

    @Override
    public double getLong() {
        return longitude;
    }

    @Override
    public String getName() {
        return address;
    }
}
