/*
 * One timestamped sample from a tracked device's history. Gson fills it from the uppercase JSON
 * keys in the annotations: time, speed, course, odometer, ignition, stand-still and idling counts,
 * address, position, altitude and package type. The map point mLatLng has no such key, so it stays
 * null until setLatLng copies latitude and longitude into it. Getters and setters wrap the public
 * fields, and callers may use either.
 */
package com.velbevex.mydrive.rest.model.history;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HistoryData {
    @SerializedName("DATE_TIME")
    public Date dateTime;
    @SerializedName("SPEED")
    public double speed;
    @SerializedName("COURSE")
    public double course;
    @SerializedName("ODOMETER")
    public double odometer;
    @SerializedName("IGNITION")
    public int ignitionTime;
    @SerializedName("STAND_STILL")
    public int standStill;
    @SerializedName("IDLING")
    public int idling;
    @SerializedName("ADDRESS")
    public String address;
    @SerializedName("LATITUDE")
    public double latitude;
    @SerializedName("LONGITUDE")
    public double longitude;
    @SerializedName("ALTITUDE")
    public int altitude;
    @SerializedName("PACKAGE_TYPE")
    public String pktType;

    /**
     * Null after decoding and set only by setLatLng, so call that method again whenever latitude
     * or longitude change before reading this field.
     */
    public LatLng mLatLng;

    /**
     * Decimal string of the epoch milliseconds, so a dateTime of 1500 ms gives "1500"; throws
     * NullPointerException if dateTime is null.
     */
    public String getObjectId() {
        return "" + dateTime.getTime();
    }

    /**
     * Returns this so it can be chained right after decoding or after setting the coordinates.
     */
    public HistoryData setLatLng() {
        mLatLng = new LatLng(getLatitude(), getLongitude());
        return this;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    /**
     * Boxes the int field, so it never returns null; a missing JSON key leaves the value at 0.
     */
    public Integer getIgnitionTime() {
        return ignitionTime;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException; the other Integer setters
     * behave the same way.
     */
    public void setIgnitionTime(Integer ignitionTime) {
        this.ignitionTime = ignitionTime;
    }

    public Integer getStandStill() {
        return standStill;
    }

    public void setStandStill(Integer standStill) {
        this.standStill = standStill;
    }

    public Integer getIdling() {
        return idling;
    }

    public void setIdling(Integer idling) {
        this.idling = idling;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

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

    public String getPktType() {
        return pktType;
    }

    public void setPktType(String pktType) {
        this.pktType = pktType;
    }
}
