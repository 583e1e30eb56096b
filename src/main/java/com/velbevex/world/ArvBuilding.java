/*
 * Holds one map building record, which can be filled in two ways. Gson binds the annotated public
 * fields by their JSON names, while updateFromJsonObject walks a key table of DeviceInfoPack
 * entries and writes each matching value through its setter. The key table is built from the
 * Reflection read and write method maps and cached in mDatabaseInfo. getJsonData walks the same
 * table the other way, reading each property through its getter to rebuild a JsonObject. Gson
 * skips the transient fields, but createdBy can still be set through the table's cb key.
 */
package com.velbevex.world;

import android.util.Log;

import com.velbevex.utils.Converter;
import com.velbevex.utils.Reflection;
import com.velbevex.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ArvBuilding {

    @SerializedName(value = "ID")
    public long bldId;

    /**
     * Gson reads either NAME or OBJECTNAME into this field, and the reflective table below maps
     * both keys to it as well.
     */
    @SerializedName(value = "NAME", alternate = "OBJECTNAME")
    public String name;

    @SerializedName(value = "CODE", alternate = "OBJECTCODE")
    public String code;

    @SerializedName(value = "OBJECTTYPE")
    public String type;

    public transient int regionType;

    @SerializedName(value = "IMAGE")
    public String bldImageUrl;

    /**
     * Latitude may arrive as CENTERY and longitude as CENTERX, and both pairs feed the same two
     * fields in both the Gson and the table paths.
     */
    @SerializedName(value = "LATITUDE", alternate = "CENTERY")
    public double latitude;

    @SerializedName(value = "LONGITUDE", alternate = "CENTERX")
    public double longitude;
    /**
     * Neither parsing path fills this list; logSelf prints it.
     */
    public transient ArrayList<Double> latLonList;

    @SerializedName(value = "RADIUS")
    public int radius;

    /**
     * Gson binds this from key p, whereas the reflective table writes and emits it under POINTS,
     * so the two paths use different names for the same field.
     */
    @SerializedName(value = "p")
    public String polygonString;

    public transient String createdBy;

    public transient Date dateCreated;

    public transient Object mapObject;

    /**
     * Lazily built key table, cached so the one-argument updateFromJsonObject builds it at most
     * once per instance; getJsonData reads it but never builds it.
     */
    public transient HashMap<String, DeviceInfoPack> mDatabaseInfo = null;


    // Property types: 2 = String, 3 = int, 4 = double, 5 = boolean, 7 = long
    private HashMap<String, DeviceInfoPack> getDatabaseInfoHash() {

        // Fetches this object's getter and setter maps once and passes both to every
        // DeviceInfoPack, along with a property name and a type code.
        final Reflection reflection = Reflection.getInstance();
        final Map writeMethods = reflection.getWriteMethods(this);
        final Map readMethods = reflection.getReadMethods(this);

        // Alias keys map to the same property: NAME and OBJECTNAME both write name. A JSON object
        // carrying both therefore ends with whichever comes later in its entry order. The
        // anonymous HashMap subclass keeps a reference to this building.
        return new HashMap<String, DeviceInfoPack>() {
            {
                put("ID", new DeviceInfoPack(reflection, readMethods, writeMethods, "bldId", 7));
                put("NAME", new DeviceInfoPack(reflection, readMethods, writeMethods, "name", 2));
                put("OBJECTNAME", new DeviceInfoPack(reflection, readMethods, writeMethods, "name", 2));
                put("CODE", new DeviceInfoPack(reflection, readMethods, writeMethods, "code", 2));
                put("OBJECTCODE", new DeviceInfoPack(reflection, readMethods, writeMethods, "code", 2));
                put("OBJECTTYPE", new DeviceInfoPack(reflection, readMethods, writeMethods, "type", 2));
                put("LATITUDE", new DeviceInfoPack(reflection, readMethods, writeMethods, "latitude", 4));
                put("CENTERY", new DeviceInfoPack(reflection, readMethods, writeMethods, "latitude", 4));
                put("LONGITUDE", new DeviceInfoPack(reflection, readMethods, writeMethods, "longitude", 4));
                put("CENTERX", new DeviceInfoPack(reflection, readMethods, writeMethods, "longitude", 4));
                put("RADIUS", new DeviceInfoPack(reflection, readMethods, writeMethods, "radius", 3));
                put("cb", new DeviceInfoPack(reflection, readMethods, writeMethods, "createdBy", 2));
                put("IMAGE", new DeviceInfoPack(reflection, readMethods, writeMethods, "bldImageUrl", 2));
                put("POINTS", new DeviceInfoPack(reflection, readMethods, writeMethods, "polygonString", 2));
            }
        };
    }

    /**
     * Uses the caller's table instead of mDatabaseInfo and leaves the cache untouched. Keys absent
     * from the table are skipped, so an empty table changes nothing.
     */
    public void updateFromJsonObject(JsonObject obj, HashMap<String, DeviceInfoPack> db) {
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (db.containsKey(key)) {
                setPropertyValue(obj.get(key), db.get(key));
            }
        }
    }

    public void updateFromJsonObject(JsonObject obj) {
        // The first call builds the table and later calls reuse it.
        if (mDatabaseInfo == null) {
            mDatabaseInfo = getDatabaseInfoHash();
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();

            if (mDatabaseInfo.containsKey(key)) {
                setPropertyValue(obj.get(key), mDatabaseInfo.get(key));
            }
        }
    }

    /**
     * Passes the raw JSON element and the pack's type code to Converter, then calls the pack's
     * setter on this object with the converted value through Utils.invoke.
     */
    private void setPropertyValue(Object value, DeviceInfoPack pack) {
        Object finalVal = Converter.Instance().Convert(value, pack.getPropertyType());
        Utils.invoke(this, pack.getWriteMethod(), finalVal);
    }

    /**
     * Emits one property per table entry, so alias pairs appear twice with the same value: a
     * building named X yields both NAME and OBJECTNAME set to X. mDatabaseInfo exists only after
     * the one-argument updateFromJsonObject has run. Any exception in the loop, including one from
     * a table not yet built, makes the method return null rather than a partial object.
     */
    public JsonObject getJsonData() {
        try {
            JsonObject json = new JsonObject();

            for (Map.Entry<String, DeviceInfoPack> entry : mDatabaseInfo.entrySet()) {
                // The type code picks the boxed cast handed to addProperty, and entries whose code
                // matches none of these cases are left out of the result.
                switch (entry.getValue().getPropertyType()) {
                    case 2:
                        json.addProperty(entry.getKey(), (String) entry.getValue().getReadMethod().invoke(this));
                        break;
                    case 5:
                        json.addProperty(entry.getKey(), (Boolean) entry.getValue().getReadMethod().invoke(this));
                        break;
                    case 7:
                        json.addProperty(entry.getKey(), (Long) entry.getValue().getReadMethod().invoke(this));
                        break;
                    case 3:
                        json.addProperty(entry.getKey(), (Integer) entry.getValue().getReadMethod().invoke(this));
                        break;
                    case 4:
                        json.addProperty(entry.getKey(), (Double) entry.getValue().getReadMethod().invoke(this));
                        break;
                }
            }

            return json;
        } catch (Exception ex) {
            return null;
        }
    }


    public long getBldId() {
        return bldId;
    }

    public void setBldId(long bldId) {
        this.bldId = bldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBldImageUrl() {
        return bldImageUrl;
    }

    public void setBldImageUrl(String bldImageUrl) {
        this.bldImageUrl = bldImageUrl;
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

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getPolygonString() {
        return polygonString;
    }

    public void setPolygonString(String polygonString) {
        this.polygonString = polygonString;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Object getMapObject() {
        return mapObject;
    }

    public void setMapObject(Object mapObject) {
        this.mapObject = mapObject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a multi-line dump of the building's fields, including transient ones such as
     * regionType and latLonList, and writes it to the debug log under the Tracker tag.
     */
    public void logSelf() {
        String data = "bldId:" + bldId;
        data += "\nname" + name;
        data += "\ncode" + code;
        data += "\ntype" + type;
        data += "\nregionType" + regionType;
        data += "\nbldImageUrl" + bldImageUrl;
        data += "\nlatitude" + latitude;
        data += "\nlongitude" + longitude;
        data += "\nradius" + radius;
        data += "\npolygonString" + polygonString;
        data += "\ncreatedBy" + createdBy;
        data += "\ndateCreated" + dateCreated;
        data += "\nlatLonList" + latLonList;
        Log.d("Tracker", "Building : " + data);
    }
}
