/*
 * Holds one alarm record from a tracked device as public fields with getters and setters, and
 * fills those fields from Gson JSON. The no-argument constructor builds two tables that map JSON
 * keys to DeviceInfoPack descriptors. One table is keyed by short names. The other is keyed by
 * longer names and reuses the same descriptors. updateFromJsonObject walks a JSON object, looks
 * each key up in the chosen table, converts the value with Converter and writes it through the
 * matching setter with Utils.invoke. The JSON constructor runs that path with the short-key table;
 * the long-key table is public for callers that hold JSON with the longer names.
 */
package com.velbevex.world;

import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.Converter;
import com.velbevex.utils.Reflection;
import com.velbevex.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every field starts at its Java default (0, 0.0, false or null) and keeps it for any property the
 * JSON does not carry. Fields are public, so ArvAlarmListenerFilter reads deviceNode and
 * lastPackage directly rather than through getters.
 */
public class ArvAlarm{

    //////////////////////////////////
    /// Alarm names
    //////////////////////////////////

    /**
     * Trip start
     */
    public static final String ALARM_TRIP_START = "DRV+";

    /**
     * Trip end
     */
    public static final String ALARM_TRIP_END = "DRV-";

    /**
     * Trip pause
     */
    public static final String ALARM_TRIP_PAUSE = "DRVP";

    /**
     * Trip resume
     */
    public static final String ALARM_TRIP_RESUME = "DRVR";

    /**
     * Emergency start
     */
    public static final String ALARM_EMERGENCY_START = "ACLC";

    /**
     * Emergency end
     */
    public static final String ALARM_EMERGENCY_END = "ACL-";

    /**
     * Fault alarm
     */
    public static final String ALARM_FAULT = "ODTC";

    /**
     * Battery alarm
     */
    public static final String ALARM_BATTERY = "C553";

    /**
     * Possible accident start
     */
    public static final String ALARM_POSSIBLE_ACCIDENT_START = "ACDT";

    /**
     * Possible accident end
     */
    public static final String ALARM_POSSIBLE_ACCIDENT_END = "ACD-";

    /**
     * Sudden acceleration
     */
    public static final String ALARM_SUDDEN_ACCELERATION = "ACC+";

    /**
     * Sudden De-acceleration
     */
    public static final String ALARM_SUDDEN_DEACCELERATION = "ACC-";

    /**
     * Parking start
     */
    public static final String ALARM_PARK_START = "C976";

    /**
     * Parking end
     */
    public static final String ALARM_PARK_END = "C977";

    /**
     * Valet start
     */
    public static final String ALARM_VALET_START = "C978";

    /**
     * Valet end
     */
    public static final String ALARM_VALET_END = "C979";

    /**
     * Maintenance distance alarm
     */
    public static final String ALARM_MAINTENANCE_DISTANCE = "C981";

    /**
     * Maintenance time alarm.
     */
    public static final String ALARM_MAINTENANCE_TIME = "C982";

    /**
     * Speed over 130 alarm
     */
    public static final String ALARM_SPEED_130 = "SPD2";

    /**
     * Map speed alarm
     */
    public static final String ALARM_MAP_SPEED = "C345";

    //////////////////////////////////
    /// Alarm Objects
    //////////////////////////////////

    public HashMap<String, DeviceInfoPack> mDatabaseInfo = null;
    /**
     * Both tables are created by the no-argument constructor, which every constructor runs.
     * mDatabaseInfo maps short keys such as "lat" and mPackageInfo maps longer keys such as "Lat".
     * The two hold the very same DeviceInfoPack object for a shared property.
     */
    public HashMap<String, DeviceInfoPack> mPackageInfo = null;

    /**
     * Filled from "ste" or "State" through setState(int), which picks the enum constant by
     * ordinal; it stays null when neither key is present.
     */
    public ArvDeviceState state;

    public double latitude;

    public double longitude;

    /**
     * Filled from "dat" or "JSONDT"; like the other Date fields it stays null when the key is
     * absent.
     */
    public Date date;

    public int idling;

    public double course;

    public double speed;

    public double altitude;

    public int lastAccessSeconds;

    public String road;

    public String district;

    public String village;

    public String town;

    public String city;

    public String country;

    public String address;

    public String scDriver;

    public String lakeRiverOcean;

    public double humidity;

    public String route;

    public String routeDeparture;

    public String building;

    public String postalCode;

    public double liquidLevelPercent;

    public int standStill;

    /**
     * Filled from "lpck" or "Pkt". isRegionAlarm, isLastPackageEquals and ArvAlarmListenerFilter
     * compare it against exact strings.
     */
    public String lastPackage;

    public double odometer;

    public double fuelLevel;

    public double fuelVolume;

    public double fuelDiff;

    public String region;

    public double powerLevel;

    public double chargePercent;

    public double temperature;

    /**
     * Filled only from the short key "prd", because mPackageInfo has no entry for it.
     */
    public Date positionReceivedDate;

    public int ignition;

    public Date humidityDate;

    public Date liquidLevelDate;

    public double numericValue;

    /**
     * device, deviceNode, alarmImageResource, alarmDescription and isRead have no entry in either
     * table, so JSON never fills them. They are set through their setters or, for isRead, through
     * the JSON constructor.
     */
    public ArvDevice device;

    public String deviceNode;

    public int alarmImageResource;

    public String alarmDescription;

    public boolean isRead;

    /**
     * Keys not in mDatabaseInfo are ignored here, including the longer mPackageInfo keys, so
     * long-key JSON has to go through updateFromJsonObject with mPackageInfo instead.
     */
    public ArvAlarm(JsonObject jsonObject, boolean isRead) {
        // Must run first: it creates mDatabaseInfo, which would otherwise still be null when
        // passed to updateFromJsonObject on the next line.
        this();
        updateFromJsonObject(jsonObject, mDatabaseInfo);
        // Set after the JSON load, so isRead always takes the argument; JSON cannot override it
        // because no table has an entry for it.
        this.isRead = isRead;
    }

    public ArvAlarm() {
        // Resolves this instance's getter and setter maps once and hands the same two maps to
        // every descriptor below.
        final Reflection reflection = Reflection.getInstance();

        final Map write = reflection.getWriteMethods(this);
        final Map read = reflection.getReadMethods(this);

        // Each table is an anonymous HashMap subclass whose instance initializer calls put, so it
        // keeps a reference to this ArvAlarm. Each entry passes a property name, which must stay
        // in step with the accessor names below, and a numeric code. In this table, properties
        // whose setters take the same parameter type always use the same code, so a new entry
        // should copy the code of an existing property of that type.
        mDatabaseInfo = new HashMap<String, DeviceInfoPack>() {
            {
                // Uses the same code as the int properties because setState takes an int, not the
                // enum.
                put("ste", new DeviceInfoPack(reflection, read, write, "state", 3));
                put("lat", new DeviceInfoPack(reflection, read, write, "latitude", 4));
                put("lon", new DeviceInfoPack(reflection, read, write, "longitude", 4));
                put("dat", new DeviceInfoPack(reflection, read, write, "date", 6));
                put("idl", new DeviceInfoPack(reflection, read, write, "idling", 3));
                put("cor", new DeviceInfoPack(reflection, read, write, "course", 4));
                put("spd", new DeviceInfoPack(reflection, read, write, "speed", 4));
                put("alt", new DeviceInfoPack(reflection, read, write, "altitude", 4));
                put("las",new DeviceInfoPack(reflection, read, write, "lastAccessSeconds", 3));
                put("rd", new DeviceInfoPack(reflection, read, write, "road", 2));
                put("dt",  new DeviceInfoPack(reflection, read, write, "district", 2));
                put("vl", new DeviceInfoPack(reflection, read, write, "village", 2));
                put("tw", new DeviceInfoPack(reflection, read, write, "town", 2));
                put("ct", new DeviceInfoPack(reflection, read, write, "city", 2));
                put("cy", new DeviceInfoPack(reflection, read, write, "country", 2));
                put("adr", new DeviceInfoPack(reflection, read, write, "address", 2));
                put("scd", new DeviceInfoPack(reflection, read, write, "scDriver", 2));
                put("oc", new DeviceInfoPack(reflection, read, write, "lakeRiverOcean", 2));
                put("hy", new DeviceInfoPack(reflection, read, write, "humidity", 4));
                put("rt", new DeviceInfoPack(reflection, read, write, "route", 2));
                put("dep", new DeviceInfoPack(reflection, read, write, "routeDeparture", 2));
                put("bg", new DeviceInfoPack(reflection, read, write, "building", 2));
                put("pc", new DeviceInfoPack(reflection, read, write, "postalCode", 2));
                put("llp", new DeviceInfoPack(reflection, read, write, "liquidLevelPercent", 4));
                put("ss", new DeviceInfoPack(reflection, read, write, "standStill", 3));
                // The short key for lastPackage. mPackageInfo reuses this exact descriptor under
                // "Pkt".
                put("lpck", new DeviceInfoPack(reflection, read, write, "lastPackage", 2));
                put("odo", new DeviceInfoPack(reflection, read, write, "odometer", 4));
                put("fl", new DeviceInfoPack(reflection, read, write, "fuelLevel", 4));
                put("fv", new DeviceInfoPack(reflection, read, write, "fuelVolume", 4));
                put("fd", new DeviceInfoPack(reflection, read, write, "fuelDiff", 4));
                put("rn", new DeviceInfoPack(reflection, read, write, "region", 2));
                put("pl", new DeviceInfoPack(reflection, read, write, "powerLevel", 4));
                put("cp", new DeviceInfoPack(reflection, read, write, "chargePercent", 4));
                put("tmp", new DeviceInfoPack(reflection, read, write, "temperature", 4));
                put("prd", new DeviceInfoPack(reflection, read, write, "positionReceivedDate", 6));
                put("ign", new DeviceInfoPack(reflection, read, write, "ignition", 3));
                put("hyd", new DeviceInfoPack(reflection, read, write, "humidityDate", 6));
                put("lld", new DeviceInfoPack(reflection, read, write, "liquidLevelDate", 6));
                put("nv", new DeviceInfoPack(reflection, read, write, "numericValue", 4));

            }
        };

        // Built after mDatabaseInfo because it copies descriptors out of it. A misspelled key in
        // get() would store null here, and setPropertyValue would then throw NullPointerException
        // when that JSON key arrives. Only 13 of the 39 properties have a long key.
        mPackageInfo = new HashMap<String, DeviceInfoPack>() {
            {
                put("Pkt", mDatabaseInfo.get("lpck"));
                put("Lat", mDatabaseInfo.get("lat"));
                put("Lon", mDatabaseInfo.get("lon"));
                put("Speed", mDatabaseInfo.get("spd"));
                put("Course", mDatabaseInfo.get("cor"));
                put("GPSAltitude", mDatabaseInfo.get("alt"));
                put("OdoMeter", mDatabaseInfo.get("odo"));
                put("Region", mDatabaseInfo.get("rn"));
                // Long keys need not echo the field name: "IgnTime" writes ignition and "JSONDT"
                // writes date.
                put("IgnTime", mDatabaseInfo.get("ign"));
                put("PowerLevel", mDatabaseInfo.get("pl"));
                put("StreetAddress", mDatabaseInfo.get("adr"));
                put("State", mDatabaseInfo.get("ste"));
                put("JSONDT", mDatabaseInfo.get("dat"));
            }
        };
    }

    /**
     * Only keys present in both the JSON and propertyInfo are written. Other keys are skipped, and
     * properties whose keys are absent keep their current values, so calling this again on the
     * same instance updates fields selectively. An empty JSON object writes nothing. A null
     * propertyInfo throws NullPointerException on the first key. Example: {"lat": 41.0, "foo": 1}
     * with mDatabaseInfo converts 41.0 and passes it to setLatitude, while "foo" is ignored.
     */
    public void updateFromJsonObject(JsonObject jo, HashMap<String, DeviceInfoPack> propertyInfo) {
        for (Map.Entry<String, JsonElement> jsonInfo : jo.entrySet()) {
            String key = jsonInfo.getKey();
            if (propertyInfo.containsKey(key) == false) {
                continue;
            }

            // This is the same element as jsonInfo.getValue(); it is fetched again by key.
            JsonElement value = jo.get(key);
            setPropertyValue(value, propertyInfo.get(key));
        }
    }


    protected void setPropertyValue(Object value, DeviceInfoPack prop) {
        // The value is converted before the call, so each setter receives the parameter type it
        // declares. For example, setState receives an int rather than a JsonElement.
        value = Converter.Instance().Convert(value, prop.getPropertyType());
        // Calls the descriptor's setter reflectively on this instance, so a property is only
        // written if its setter exists under the name the descriptor was built with.
        Utils.invoke(this, prop.getWriteMethod(), value);
    }


    /**
     * If true, indicates alarm is a region alarm
     */
    public boolean isRegionAlarm() {
        // The null check must come first, because isLastPackageEquals calls equals on lastPackage
        // and would throw NullPointerException for an alarm without a packet code. Example: "REG-"
        // gives true, while "DRV+" or null gives false.
        return (getLastPackage() != null) && (isLastPackageEquals("REG+") || isLastPackageEquals("REG-"));
    }


    public ArvDeviceState getState() {
        // Returns null until a state has been set from JSON or through setState.
        return state;
    }

    public void setState(int state) {
        // Uses the argument as an ordinal index into ArvDeviceState.values(). 0 gives the first
        // constant, and a negative or too-large value throws ArrayIndexOutOfBoundsException.
        this.state = ArvDeviceState.values()[state];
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


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public int getIdling() {
        return idling;
    }

    public void setIdling(int idling) {
        this.idling = idling;
    }


    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }


    public double getSpeed() {
        return speed;
    }


    public void setSpeed(double speed) {
        this.speed = speed;
    }


    public double getAltitude() {
        return altitude;
    }


    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }


    public int getLastAccessSeconds() {
        return lastAccessSeconds;
    }


    public void setLastAccessSeconds(int lastAccessSeconds) {
        this.lastAccessSeconds = lastAccessSeconds;
    }


    public String getRoad() {
        return road;
    }


    public void setRoad(String road) {
        this.road = road;
    }


    public String getDistrict() {
        return district;
    }


    public void setDistrict(String district) {
        this.district = district;
    }


    public String getVillage() {
        return village;
    }


    public void setVillage(String village) {
        this.village = village;
    }


    public String getTown() {
        return town;
    }


    public void setTown(String town) {
        this.town = town;
    }


    public String getCity() {
        return city;
    }


    public void setCity(String city) {
        this.city = city;
    }


    public String getCountry() {
        return country;
    }


    public void setCountry(String country) {
        this.country = country;
    }


    public String getAddress() {
        return address;
    }


    public void setAddress(String address) {
        this.address = address;
    }


    public String getScDriver() {
        return scDriver;
    }


    public void setScDriver(String scDriver) {
        this.scDriver = scDriver;
    }


    public String getLakeRiverOcean() {
        return lakeRiverOcean;
    }


    public void setLakeRiverOcean(String lakeRiverOcean) {
        this.lakeRiverOcean = lakeRiverOcean;
    }


    public double getHumidity() {
        return humidity;
    }


    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }


    public String getRoute() {
        return route;
    }


    public void setRoute(String route) {
        this.route = route;
    }


    public String getRouteDeparture() {
        return routeDeparture;
    }


    public void setRouteDeparture(String routeDeparture) {
        this.routeDeparture = routeDeparture;
    }


    public String getBuilding() {
        return building;
    }


    public void setBuilding(String building) {
        this.building = building;
    }


    public String getPostalCode() {
        return postalCode;
    }


    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }


    public double getLiquidLevelPercent() {
        return liquidLevelPercent;
    }


    public void setLiquidLevelPercent(double liquidLevelPercent) {
        this.liquidLevelPercent = liquidLevelPercent;
    }


    public int getStandStill() {
        return standStill;
    }


    public void setStandStill(int standStill) {
        this.standStill = standStill;
    }


    public String getLastPackage() {
        return lastPackage;
    }


    public boolean isLastPackageEquals(String pkt) {
        // An exact, case-sensitive match. It throws NullPointerException when lastPackage is null,
        // so check getLastPackage first, as isRegionAlarm does.
        return lastPackage.equals(pkt);
    }


    public void setLastPackage(String lastPackage) {
        this.lastPackage = lastPackage;
    }


    public double getOdometer() {
        return odometer;
    }


    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }


    public double getFuelLevel() {
        return fuelLevel;
    }


    public void setFuelLevel(double fuelLevel) {
        this.fuelLevel = fuelLevel;
    }


    public double getFuelVolume() {
        return fuelVolume;
    }


    public void setFuelVolume(double fuelVolume) {
        this.fuelVolume = fuelVolume;
    }


    public double getFuelDiff() {
        return fuelDiff;
    }


    public void setFuelDiff(double fuelDiff) {
        this.fuelDiff = fuelDiff;
    }


    public String getRegion() {
        return region;
    }


    public void setRegion(String region) {
        this.region = region;
    }


    public double getPowerLevel() {
        return powerLevel;
    }


    public void setPowerLevel(double powerLevel) {
        this.powerLevel = powerLevel;
    }


    public double getChargePercent() {
        return chargePercent;
    }


    public void setChargePercent(double chargePercent) {
        this.chargePercent = chargePercent;
    }


    public double getTemperature() {
        return temperature;
    }


    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }


    public Date getPositionReceivedDate() {
        return positionReceivedDate;
    }


    public void setPositionReceivedDate(Date positionReceivedDate) {
        this.positionReceivedDate = positionReceivedDate;
    }


    public int getIgnition() {
        return ignition;
    }


    public void setIgnition(int ignition) {
        this.ignition = ignition;
    }


    public Date getHumidityDate() {
        return humidityDate;
    }


    public void setHumidityDate(Date humidityDate) {
        this.humidityDate = humidityDate;
    }


    public Date getLiquidLevelDate() {
        return liquidLevelDate;
    }


    public void setLiquidLevelDate(Date liquidLevelDate) {
        this.liquidLevelDate = liquidLevelDate;
    }


    public double getNumericValue() {
        return numericValue;
    }


    public void setNumericValue(double numericValue) {
        this.numericValue = numericValue;
    }

    public ArvDevice getDevice() {
        return device;
    }

    public void setDevice(ArvDevice device) {
        // Not filled from JSON; it stays null unless set here.
        this.device = device;
    }

    public String getDeviceNode() {
        return deviceNode;
    }

    public void setDeviceNode(String deviceNode) {
        // ArvAlarmListenerFilter compares this against its node ids. It stays null unless set
        // here, and a null node matches no id list made of non-null strings.
        this.deviceNode = deviceNode;
    }

    /**
     * Returns the alarm image resource
     */
    public int getAlarmImageResource() {
        // Never filled from JSON; it stays 0 until setAlarmImageResource is called.
        return alarmImageResource;
    }

    public void setAlarmImageResource(int alarmImageResource) {
        this.alarmImageResource = alarmImageResource;
    }

    /**
     * Returns alarm description
     */
    public String getAlarmDescription() {
        // Never filled from JSON; it stays null until setAlarmDescription is called.
        return alarmDescription;
    }

    public void setAlarmDescription(String alarmDescription) {
        this.alarmDescription = alarmDescription;
    }

    /**
     * Returns true if the alarm is already read. Otherwise false
     */
    public boolean isRead() {
        // Set by the JSON constructor or setIsRead. It is false for an instance made only with the
        // no-argument constructor.
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
