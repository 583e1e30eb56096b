/*
 * Holds one tracked device's data as read from JSON by Gson. Each non-transient field maps to a
 * short key and, for most fields, a long alternate key; transient fields hold runtime state that
 * Gson skips. After deserialization, init must run before the alarm, change, label and update
 * methods. It creates the change list and alarm map, fetches the shared label maker and updater,
 * derives the daily trip and state, then replays lastPackages and the properties string into
 * alarms and field values. Callers bracket edits with beginUpdate and endUpdate, which clear the
 * change list at the outermost begin and recompute the daily trip when the last end closes.
 */
package com.velbevex.world;

import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Has only the implicit no-argument constructor, so Gson runs field initializers such as
 * lastPackages and fuelTypeId before filling fields from JSON.
 */
public class ArvDevice {

    /**
     * Change list returned by getChanges; null until init, cleared only by the outermost
     * beginUpdate, and handed out by reference so callers see later clears.
     */
    public transient List<String> mChanges = null;
    /**
     * Alarms keyed by each alarm's getLastPackage value; null until init, so addAlarm and
     * getAlarms throw NullPointerException if called before it.
     */
    public transient HashMap<String, ArvAlarm> mAlarms = null;
    /**
     * Nesting depth of open beginUpdate calls; only a return to zero in endUpdate triggers
     * changed.
     */
    public transient int mUpdateCounter = 0;
    /**
     * Cached result of updateDailyTrip, refreshed by init, by changed and by every getDailyTrip
     * call.
     */
    public transient double dailyTrip;
    /**
     * Enum constant chosen by setState from the ordinal held in stateInt.
     */
    public transient ArvDeviceState state;
    /**
     * Settings that tell addLastPackages which package types are alarms or sensor values, and
     * which property key each sensor value maps to.
     */
    public transient VelbevexWorldSettings mSettings;
    /**
     * Packages replayed by addLastPackages during init; each element must be a JSON object with a
     * string "lpck". Starts empty, so a device given no packages yields no alarms.
     */
    public transient JsonArray lastPackages = new JsonArray();
    public transient String lastPackage;
    /**
     * Held for callers through getMapObject and setMapObject; nothing in this class reads it.
     */
    public transient Object mapObject;
    public transient ArvDeviceState lastState;

    /**
     * Shared instance from DeviceUpdater.getInstance, assigned in init; writes sensor and property
     * values into this device.
     */
    private DeviceUpdater updater;
    private transient int stateImageResource;

    @SerializedName("IMEI")
    public String imei;
    /**
     * With SerializedName, the value is the key written and read, and an alternate is also
     * accepted when reading, so both "hy" and "HUMIDITY" fill this field.
     */
    @SerializedName(alternate = "HUMIDITY", value = "hy")
    public double humidity;
    @SerializedName("prd")
    public Date positionReceivedDate;
    @SerializedName(alternate = "DATE_TIME", value = "dat")
    public Date date;
    @SerializedName(alternate = "SPEED", value = "spd")
    public double speed;
    @SerializedName(alternate = "CHARGEPERCENT", value = "cp")
    public double chargePercent;
    @SerializedName(alternate = "LATITUDE", value = "lat")
    public double latitude;
    @SerializedName(alternate = "IDLING", value = "idl")
    public int deviceIdling;
    @SerializedName(alternate = "IGNITION", value = "ign")
    public int deviceIgnition;
    @SerializedName("fv")
    public double fuelVolume;
    @SerializedName(alternate = "ALTITUDE", value = "alt")
    public double altitude;
    /**
     * JSON array text that setProperties parses and applies during init.
     */
    @SerializedName("PROPERTIES")
    public String properties;
    @SerializedName("las")
    public int lastAccessSeconds;
    @SerializedName("IS_PARK_ON")
    public boolean isParkOn;
    @SerializedName("IS_VALE_ON")
    public boolean isValeOn;


    /**
     * Parses the properties string into a JSON array with Utils and lets the updater apply it to
     * this device; does nothing when properties is null. It needs updater, so only init calls it,
     * after addLastPackages, which means that where both write the same field the properties value
     * is written last.
     */
    private void setProperties() {
        if (properties != null) {
            JsonArray array = Utils.getStringAsJsonArray(properties);
            updater.updateFromJsonArray(array, this);
        }
    }

    /**
     * Key roles are reversed compared with most fields: "EMERGENCY_DATE" is the written key and
     * "esd" is only accepted when reading.
     */
    @SerializedName(alternate = "esd", value = "EMERGENCY_DATE")
    public Date emergencyStartDate;
    @SerializedName(alternate = "IMAGENAME", value = "img")
    public String imageName;
    @SerializedName("AVATAR_URL")
    public String avatarUrl;
    @SerializedName(alternate = "STAND_STILL", value = "ss")
    public int standStill;

    /**
     * True only for the exact value 1; any other number, including 11, counts as not mini.
     */
    public boolean isMini() {
        return isMini == 1;
    }

    /**
     * Picks the identifier used for tracking. A mini device uses its name unless that is null,
     * empty or the text "null" in any letter case. Any other device uses its license plate unless
     * empty, and since getLicensePlate turns null into "", a missing plate also falls back. Both
     * paths fall back to nodeId.
     */
    public String getNodeTrackingPreference() {

        if (isMini()) {
            return this.getName() != null && !this.getName().equalsIgnoreCase("") && !this.getName().equalsIgnoreCase("null") ? this.getName() : this.getNodeId();
        } else {
            return this.getLicensePlate() != null && !this.getLicensePlate().isEmpty() ? this.getLicensePlate() : this.getNodeId();
        }
    }

    /**
     * Shared instance from DeviceLabelMaker.getInstance, assigned in init.
     */
    private DeviceLabelMaker labelMaker;

    /**
     * Delegates to the shared label maker, so it throws NullPointerException before init.
     */
    public String getLabel() {
        return labelMaker.getLabel(this);
    }

    /**
     * Returns the live list rather than a copy; its contents change when an outermost beginUpdate
     * clears it.
     */
    public List<String> getChanges() {
        return mChanges;
    }

    /**
     * Copies the map's values into a new list and sorts the copy newest first, because the
     * comparator compares the second alarm's date to the first's. For alarms with timestamps 100
     * and 200, the 200 alarm comes first. The map itself is left unsorted and unchanged.
     */
    public ArrayList<ArvAlarm> getAlarms() {
        ArrayList<ArvAlarm> alarms = new ArrayList<ArvAlarm>(mAlarms.values());
        Collections.sort(alarms, new Comparator<ArvAlarm>() {
            @Override
            public int compare(ArvAlarm arvAlarm, ArvAlarm t1) {
                return t1.getDate().compareTo(arvAlarm.getDate());
            }
        });
        return alarms;
    }

    /**
     * Links the alarm back to this device, then stores it under its last-package key; an alarm
     * whose key is already present replaces the earlier one.
     */
    public void addAlarm(ArvAlarm alarm) {
        alarm.setDevice(this);
        mAlarms.put(alarm.getLastPackage(), alarm);
    }

    /**
     * Replays stored packages by type. Each element's "lpck" string is checked against the
     * settings: alarm packages become ArvAlarm objects added through addAlarm, sensor packages are
     * rewritten as a one-key object and passed to the updater, and all other packages are ignored.
     * Depends on mSettings, mAlarms and updater, which init assigns first. An element that is not
     * an object or lacks "lpck" throws.
     */
    private void addLastPackages() {
        if (lastPackages != null) {
            for (JsonElement e : lastPackages) {
                String lpck = e.getAsJsonObject().get("lpck").getAsString();
                if (mSettings.isAlarm(lpck)) {
                    ArvAlarm alarm = new ArvAlarm(e.getAsJsonObject(), true);
                    this.addAlarm(alarm);
                } else if (mSettings.isSensorPackage(lpck)) {
                    // sensor packages carry their value in "nv"; map it to the configured property key
                    JsonObject inJson = new JsonObject();
                    // If the element has no "nv", JsonObject stores JSON null under the key.
                    inJson.add(mSettings.getSensorPackageKey(lpck), e.getAsJsonObject().get("nv"));
                    updater.updateFromJsonObject(inJson, this);
                }
            }
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Must run once after Gson builds the object. The order matters: settings, maps and updater
     * are assigned before addLastPackages and setProperties use them. Calling it again discards
     * earlier changes and alarms and replays the packages into a fresh map.
     */
    public void init(VelbevexWorldSettings settings) {
        mSettings = settings;
        mChanges = new ArrayList<String>();
        mAlarms = new HashMap<String, ArvAlarm>();
        mUpdateCounter = 0;
        labelMaker = DeviceLabelMaker.getInstance();
        updater = DeviceUpdater.getInstance();
        // Uses odometer fields already filled by Gson, so dailyTrip is right before any update
        // happens.
        updateDailyTrip();
        // stateInt comes from the "ste" key; an out-of-range value makes init throw here, before
        // any packages or properties are applied.
        setState(stateInt);
        // Must follow the creation of mAlarms and the assignment of updater and mSettings above,
        // all of which it uses.
        addLastPackages();
        setProperties();
    }

    @SerializedName(alternate = "MAXSPEED", value = "ms")
    public int maxSpeed;
    @SerializedName("DRIVERID")
    public int mDriverId;

    /**
     * Opens a possibly nested update. The change list is cleared only when no update is already
     * open, so changes gathered by an outer update survive inner begins. Requires init to have
     * created the list.
     */
    public void beginUpdate() {
        if (mUpdateCounter == 0) {
            getChanges().clear();
        }
        mUpdateCounter += 1;
    }

    /**
     * Closes one level; the counter never goes below zero, and changed runs whenever the counter
     * is zero after this step. Example: begin, begin, end, end clears once and calls changed once,
     * at the final end; an extra end at zero calls changed again.
     */
    public void endUpdate() {
        if (mUpdateCounter > 0)
            mUpdateCounter -= 1;
        if (mUpdateCounter == 0)
            changed();
    }

    /**
     * Runs when the outermost update closes and recomputes the daily trip from the odometer fields
     * as they stand; protected so subclasses can extend it.
     */
    protected void changed() {
        updateDailyTrip();
    }

    @SerializedName(alternate = "NODE", value = "ni")
    public String nodeId;
    public double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(double numericValue) {
        this.numericValue = numericValue;
    }

    @SerializedName("nv")
    public double numericValue;

    @SerializedName(alternate = "LICENSEPLATE", value = "l")
    public String licensePlate;
    /**
     * Treated as mini only when exactly 1, through isMini().
     */
    @SerializedName("ISPERSONALTRACKER")
    public int isMini;

    /**
     * Null becomes an empty string, so callers can test isEmpty without a null check.
     */
    public String getLicensePlate() {
        return licensePlate == null ? "" : licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    @SerializedName(alternate = "DRIVER", value = "d")
    public String driver;

    /**
     * Null becomes an empty string; the other string getters here return null as stored.
     */
    public String getDriver() {
        return driver == null ? "" : driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    @SerializedName(alternate = "DVR_SERIAL_NUMBER", value = "dvrsn")
    public String dvrSn;
    @SerializedName("channel")
    public int channel;

    public String getDvrSn() {
        return dvrSn;
    }

    public int getChannel() {
        return channel;
    }


    public void setDvrSn(String dvrSn) {
        this.dvrSn = dvrSn;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    @SerializedName(alternate = "CREW", value = "c")
    public String crew;

    public String getCrew() {
        return crew;
    }

    public void setCrew(String crew) {
        this.crew = crew;
    }

    @SerializedName(alternate = "VEHICLEGSM", value = "vg")
    public String vehicleGSM;

    public String getVehicleGSM() {
        return vehicleGSM;
    }

    public void setVehicleGSM(String vehicleGSM) {
        this.vehicleGSM = vehicleGSM;
    }

    @SerializedName(alternate = "DRIVERGSM", value = "dg")
    public String driverGSM;

    public String getDriverGSM() {
        return driverGSM;
    }

    public void setDriverGSM(String driverGSM) {
        this.driverGSM = driverGSM;
    }

    @SerializedName(alternate = "VEHICLEOWNER", value = "vo")
    public String vehicleOwner;

    public String getVehicleOwner() {
        return vehicleOwner;
    }

    public void setVehicleOwner(String vehicleOwner) {
        this.vehicleOwner = vehicleOwner;
    }

    @SerializedName(alternate = "VEHICLECLASS", value = "vc")
    public String vehicleClass;

    public String getVehicleClass() {
        return vehicleClass;
    }

    public void setVehicleClass(String vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    @SerializedName(alternate = "VEHICLETYPE", value = "vt")
    public String vehicleType;

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    @SerializedName(alternate = "VEHICLEBRAND", value = "vb")
    public String vehicleBrand;

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }

    @SerializedName(alternate = "VEHICLEMODEL", value = "vm")
    public String vehicleModel;

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    @SerializedName(alternate = "LOAD", value = "o")
    public String load;

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    @SerializedName(alternate = "DVR_DEFINITION_ID", value = "dvr")
    public String dVRId;

    public String getdVRId() {
        return dVRId;
    }

    public void setdVRId(String dVRId) {
        this.dVRId = dVRId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @SerializedName(alternate = "VEHICLEIMAGENAME", value = "vimg")
    public String vehicleImageName;

    public String getVehicleImageName() {
        return vehicleImageName;
    }

    public void setVehicleImageName(String vehicleImageName) {
        this.vehicleImageName = vehicleImageName;
    }

    /**
     * Reads the field that matches the device kind: avatarUrl for mini devices, vehicleImageName
     * otherwise. Concatenating "" turns a null field into the text "null" instead of returning
     * null.
     */
    public String getAvatarUrl() {
        if (this.isMini()) {
            return avatarUrl + "";
        }
        return vehicleImageName + "";
    }

    /**
     * Writes the same field that getAvatarUrl reads for the current kind, so a set followed by a
     * get returns the URL as long as isMini has not changed in between.
     */
    public void setAvatarUrl(String url) {
        if (this.isMini()) {
            this.avatarUrl = url;
        } else {
            vehicleImageName = url;
        }
    }

    @SerializedName(alternate = "DRIVERIMAGENAME", value = "dimg")
    public String driverImageName;

    public String getDriverImageName() {
        return driverImageName;
    }

    public void setDriverImageName(String driverImageName) {
        this.driverImageName = driverImageName;
    }

    @SerializedName(alternate = "INSTOCK", value = "is")
    public boolean inStock;

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    @SerializedName(alternate = "NODEGROUPS", value = "ng")
    public String nodeGroups;

    public String getNodeGroups() {
        return nodeGroups;
    }

    public void setNodeGroups(String nodeGroups) {
        this.nodeGroups = nodeGroups;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @SerializedName(alternate = "SERVICENO", value = "sn")
    public String serviceNo;

    public String getServiceNo() {
        return serviceNo;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    @SerializedName(alternate = "TRAILERID", value = "ti")
    public String trailerId;

    public String getTrailerId() {
        return trailerId;
    }

    public void setTrailerId(String trailerId) {
        this.trailerId = trailerId;
    }

    @SerializedName("ic")
    public boolean deviceIsCallable;

    public boolean deviceIsCallable() {
        return deviceIsCallable;
    }

    public void setDeviceIsCallable(boolean deviceIsCallable) {
        this.deviceIsCallable = deviceIsCallable;
    }

    @SerializedName(alternate = "NOTES", value = "nts")
    public String notes;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @SerializedName(alternate = "IDLINGALARMDURATION", value = "iad")
    public int deviceIdlingAlarmDuration;

    public int getDeviceIdlingAlarmDuration() {
        return deviceIdlingAlarmDuration;
    }

    public void setDeviceIdlingAlarmDuration(int deviceIdlingAlarmDuration) {
        this.deviceIdlingAlarmDuration = deviceIdlingAlarmDuration;
    }

    @SerializedName("AUTODATAID")
    public int vehicleTypeId;


    public static final int TYPE_AUTO = 0;
    public static final int TYPE_MINI = 11;

    /**
     * Falls back to nodeId only when the plate is null; an empty plate is returned as is, unlike
     * in getNodeTrackingPreference.
     */
    public String getPlate() {
        return licensePlate == null ? nodeId : licensePlate;
    }

    public int getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.mVehicleId = vehicleId;
    }

    @SerializedName("VEHICLEID")
    public int mVehicleId;

    public int getDriverId() {
        return mDriverId;
    }

    /**
     * Raw emergency flag; isEmergencyOn also counts isPossibleAccident.
     */
    @SerializedName(alternate = "ISEMERGENCY", value = "emo")
    public boolean emergencyOn;
    @SerializedName("ISPOSSIBLEACCIDENT")
    public boolean isPossibleAccident;
    @SerializedName("POSSIBLEACCIDENT_DATE")
    public Date possibleAccidentStartDate;

    public boolean isEngineOn() {
        return engineOn;
    }

    public void setEngineOn(boolean engineOn) {
        this.engineOn = engineOn;
    }

    @SerializedName("eon")
    public boolean engineOn;

    /**
     * Reports an emergency when either flag is set, so clearing emergencyOn with setEmergency
     * leaves this true while a possible accident is flagged.
     */
    public boolean isEmergencyOn() {
        return emergencyOn || isPossibleAccident;
    }

    public boolean isPossibleAccident() { return isPossibleAccident;}

    public void setEmergency(boolean emergency) {
        emergencyOn = emergency;
    }

    public void setPossibleAccident(boolean possibleAccident) {
        isPossibleAccident = possibleAccident;
    }

    public void setPossibleAccidentStartDate(Date possibleAccidentStartDate) {
        this.possibleAccidentStartDate = possibleAccidentStartDate;
    }

    public Date getPossibleAccidentStartDate() {
        return possibleAccidentStartDate;
    }

    @SerializedName("nog")
    public boolean noGPS;

    public boolean isNoGPS() {
        return noGPS;
    }

    public void setNoGPS(boolean noGPS) {
        this.noGPS = noGPS;
    }

    @SerializedName("nogd")
    public Date noGPSDate;

    public Date getNoGPSDate() {
        return noGPSDate;
    }

    public void setNoGPSDate(Date noGPSDate) {
        this.noGPSDate = noGPSDate;
    }

    /**
     * Trip distance already counted at startOdometer; updateDailyTrip adds the distance driven
     * since then.
     */
    @SerializedName(alternate = "START_DISTANCE", value = "sdis")
    public double startDistance;
    @SerializedName(alternate = "START_ODOMETER", value = "sodo")
    public double startOdometer;
    @SerializedName("hh")
    public boolean hasHorn;
    @SerializedName("hs")
    public boolean hasSiren;
    @SerializedName("hb")
    public boolean hasBuzzer;
    /**
     * Ordinal of the device state, read from "ste" and turned into state by setState during init.
     */
    @SerializedName("ste")
    public int stateInt;

    public double getStartDistance() {
        return startDistance;
    }

    public void setStartDistance(double startDistance) {
        this.startDistance = startDistance;
    }

    public double getStartOdometer() {
        return startOdometer;
    }

    public void setStartOdometer(double startOdometer) {
        this.startOdometer = startOdometer;
    }

    public boolean isHasHorn() {
        return hasHorn;
    }

    public void setHasHorn(boolean hasHorn) {
        this.hasHorn = hasHorn;
    }

    public boolean isHasSiren() {
        return hasSiren;
    }

    public void setHasSiren(boolean hasSiren) {
        this.hasSiren = hasSiren;
    }

    public boolean isHasBuzzer() {
        return hasBuzzer;
    }

    public void setHasBuzzer(boolean hasBuzzer) {
        this.hasBuzzer = hasBuzzer;
    }

    public ArvDeviceState getState() {
        return state;
    }

    /**
     * Indexes ArvDeviceState.values() by ordinal, so 0 gives the first constant; a negative value
     * or one not below the number of constants throws ArrayIndexOutOfBoundsException. It does not
     * write stateInt back.
     */
    public void setState(int state) {
        this.state = ArvDeviceState.values()[state];
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Recomputes before returning, so the value follows the current odometer even outside an
     * update.
     */
    public double getDailyTrip() {
        updateDailyTrip();
        return dailyTrip;
    }

    /**
     * The trip is the start distance plus the distance driven since the start odometer, counted
     * only when a positive start odometer is set and the odometer has not dropped below it;
     * otherwise it is zero. Example: startDistance 12.5, startOdometer 1000 and odometer 1003.456
     * give 15.956, stored as 15.95.
     */
    public void updateDailyTrip() {
        // The local shadows the field, so the field is written once, after truncation.
        double dailyTrip = 0;
        if (startOdometer > 0 && odometer >= startOdometer)
            dailyTrip = startDistance + (odometer - startOdometer);
        // truncated to two decimal places
        this.dailyTrip = Math.floor(dailyTrip * 100) / 100;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @SerializedName(alternate = "LONGITUDE", value = "lon")
    public double longitude;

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

    public int getDeviceIdling() {
        return deviceIdling;
    }

    public void setDeviceIdling(int deviceIdling) {
        this.deviceIdling = deviceIdling;
    }

    @SerializedName(alternate = "COURSE", value = "cor")
    public double course;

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

    @SerializedName(alternate = "ROAD", value = "rd")
    public String road;

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    @SerializedName("dt")
    public String district;

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    @SerializedName(alternate = "VILLAGE", value = "vl")
    public String village;

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    @SerializedName(alternate = "TOWN", value = "tw")
    public String town;

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    @SerializedName(alternate = "CITY", value = "ct")
    public String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @SerializedName(alternate = "COUNTRY", value = "cy")
    public String country;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Null becomes a new Date holding the current time, so repeated calls on a device without a
     * start date return different values.
     */
    public Date getEmergencyStartDate() {
        return emergencyStartDate == null ? new Date() : emergencyStartDate;
    }

    public void setEmergencyStartDate(Date emergencyStartDate) {
        this.emergencyStartDate = emergencyStartDate;
    }

    @SerializedName(alternate = "ADDRESS", value = "adr")
    public String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @SerializedName(alternate = "SCDRIVER", value = "scd")
    public String scDriver;

    public String getScDriver() {
        return scDriver;
    }

    public void setScDriver(String scDriver) {
        this.scDriver = scDriver;
    }

    @SerializedName(alternate = "LAKE_RIVER_SEA", value = "oc")
    public String lakeRiverOcean;

    public String getLakeRiverOcean() {
        return lakeRiverOcean;
    }

    public void setLakeRiverOcean(String lakeRiverOcean) {
        this.lakeRiverOcean = lakeRiverOcean;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double hy) {
        humidity = hy;
    }

    @SerializedName(alternate = "ROUTE", value = "rt")
    public String route;

    public String getRoute() {
        return route;
    }

    public String getImei() {
        return imei;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    @SerializedName(alternate = "ROUTE_DEPT", value = "dep")
    public String routeDeparture;

    public String getRouteDeparture() {
        return routeDeparture;
    }

    public void setRouteDeparture(String routeDeparture) {
        this.routeDeparture = routeDeparture;
    }

    @SerializedName(alternate = "BUILDING", value = "bg")
    public String building;

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    @SerializedName(alternate = "POSTAL_CODE", value = "pc")
    public String postalCode;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @SerializedName("llp")
    public double liquidLevelPercent;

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

    /**
     * Current reading compared with startOdometer in updateDailyTrip.
     */
    @SerializedName(alternate = "ODOMETER", value = "odo")
    public double odometer;

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    @SerializedName("fl")
    public double fuelLevel;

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

    @SerializedName("fd")
    public double fuelDiff;

    public double getFuelDiff() {
        return fuelDiff;
    }

    public void setFuelDiff(double fuelDiff) {
        this.fuelDiff = fuelDiff;
    }

    @SerializedName(alternate = "REGION", value = "rn")
    public String region;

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

    @SerializedName(alternate = "POWERLEVEL", value = "pl")
    public double powerLevel;

    /**
     * The cast drops the fraction toward zero, so a stored 87.9 gives 87.
     */
    public int getChargePercent() {
        return (int) chargePercent;
    }

    public void setChargePercent(double chargePercent) {
        this.chargePercent = chargePercent;
    }

    @SerializedName("tmp")
    public double temperature;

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

    public int getDeviceIgnition() {
        return deviceIgnition;
    }

    public void setDeviceIgnition(int deviceIgnition) {
        this.deviceIgnition = deviceIgnition;
    }

    @SerializedName(alternate = "HUMIDITY_DATE", value = "hyd")
    public Date humidityDate;

    public Date getHumidityDate() {
        return humidityDate;
    }

    public void setHumidityDate(Date humidityDate) {
        this.humidityDate = humidityDate;
    }

    @SerializedName("lld")
    public Date liquidLevelDate;

    public Date getLiquidLevelDate() {
        return liquidLevelDate;
    }

    public void setLiquidLevelDate(Date liquidLevelDate) {
        this.liquidLevelDate = liquidLevelDate;
    }

    public Object getMapObject() {
        return mapObject;
    }

    public void setMapObject(Object mapObject) {
        this.mapObject = mapObject;
    }

    @SerializedName(alternate = "NODEGROUPSID", value = "ngi")
    public String nodeGroupIds;

    public String getNodeGroupIds() {
        return nodeGroupIds;
    }

    public void setNodeGroupIds(String nodeGroupIds) {
        this.nodeGroupIds = nodeGroupIds;
    }

    /**
     * Private and transient, so it never comes from JSON; only the setter fills it.
     */
    public int getStateImageResource() {
        return stateImageResource;
    }

    public void setStateImageResource(int stateImageResource) {
        this.stateImageResource = stateImageResource;
    }

    /**
     * The RECV_CANBUS keys have no alternate names, so only these exact keys fill these fields.
     */
    @SerializedName("RECV_CANBUS_ODOMETER")
    public double canbusOdometer;

    public double getPedalPosition() {
        return pedalPosition;
    }

    public void setPedalPosition(double pedalPosition) {
        this.pedalPosition = pedalPosition;
    }

    public double getCanbusSpeed() {
        return canbusSpeed;
    }

    public void setCanbusSpeed(double canbusSpeed) {
        this.canbusSpeed = canbusSpeed;
    }

    public double getFuelLevelPercent() {
        return fuelLevelPercent;
    }

    public void setFuelLevelPercent(double fuelLevelPercent) {
        this.fuelLevelPercent = fuelLevelPercent;
    }

    public double getEngineSpeed() {
        return engineSpeed;
    }

    public void setEngineSpeed(double engineSpeed) {
        this.engineSpeed = engineSpeed;
    }

    public double getTotalEngineHours() {
        return totalEngineHours;
    }

    public void setTotalEngineHours(double totalEngineHours) {
        this.totalEngineHours = totalEngineHours;
    }

    @SerializedName("RECV_CANBUS_ACCPEDALPOSITION")
    public double pedalPosition;
    @SerializedName("RECV_CANBUS_SPEED")
    public double canbusSpeed;
    @SerializedName("RECV_CANBUS_FUELLEVELPERCENT")
    public double fuelLevelPercent;
    @SerializedName("RECV_CANBUS_ENGINESPEED")
    public double engineSpeed;
    @SerializedName("RECV_CANBUS_TOTAL_ENGINE_HOURS")
    public double totalEngineHours;

    public double getCanbusOdometer() {
        return canbusOdometer;
    }

    public void setCanbusOdometer(double canbusOdometer) {
        this.canbusOdometer = canbusOdometer;
    }


    @SerializedName("RECV_CANBUS_ENGINE_COOLANT_TEMPERATURE")
    public double engineCoolantTemperature;

    public double getEngineCoolantTemperature() {
        return engineCoolantTemperature;
    }

    public void setEngineCoolantTemperature(double engineCoolantTemperature) {
        this.engineCoolantTemperature = engineCoolantTemperature;
    }

    @SerializedName("RECV_CANBUS_INSTANT_FUEL_RATE")
    public double instantFuelRate;

    public double getInstantFuelRate() {
        return instantFuelRate;
    }

    public void setInstantFuelRate(double instantFuelRate) {
        this.instantFuelRate = instantFuelRate;
    }

    @SerializedName("RECV_CANBUS_TOTAL_FUEL_USED")
    public double totalFuelUsed;

    public double getTotalFuelUsed() {
        return totalFuelUsed;
    }

    public void setTotalFuelUsed(double totalFuelUsed) {
        this.totalFuelUsed = totalFuelUsed;
    }

    /**
     * Reads isValeOn, the field stored under "IS_VALE_ON"; setIsValetOn writes the same field.
     */
    public boolean isValetOn() {
        return isValeOn;
    }

    public boolean isParkOn() {
        return isParkOn;
    }

    /**
     * Boxes the primitive field; the matching setter unboxes its Double argument, so passing null
     * throws NullPointerException.
     */
    public Double getTemperatureSensor1() {
        return temperatureSensor1;
    }

    public void setTemperatureSensor1(Double temperatureSensor1) {
        this.temperatureSensor1 = temperatureSensor1;
    }

    public Double getTemperatureSensor2() {
        return temperatureSensor2;
    }

    public void setTemperatureSensor2(Double temperatureSensor2) {
        this.temperatureSensor2 = temperatureSensor2;
    }

    public Double getTemperatureSensor3() {
        return temperatureSensor3;
    }

    public void setTemperatureSensor3(Double temperatureSensor3) {
        this.temperatureSensor3 = temperatureSensor3;
    }

    public Double getTemperatureSensor4() {
        return temperatureSensor4;
    }

    public void setTemperatureSensor4(Double temperatureSensor4) {
        this.temperatureSensor4 = temperatureSensor4;
    }

    /**
     * Primitive sensor fields default to 0 when their key is absent, so the boxed getters never
     * return null.
     */
    @SerializedName("RECV_TEMPERATURE_SENSOR_1")
    public double temperatureSensor1;

    @SerializedName("RECV_TEMPERATURE_SENSOR_2")
    public double temperatureSensor2;

    @SerializedName("RECV_TEMPERATURE_SENSOR_3")
    public double temperatureSensor3;

    @SerializedName("RECV_TEMPERATURE_SENSOR_4")
    public double temperatureSensor4;

    /**
     * Read by getNodeTrackingPreference for mini devices in place of the license plate.
     */
    @SerializedName("LABEL_NAME")
    public String name;

    /**
     * These keys equal the SerializedName values of name and avatarUrl.
     */
    public static final String PROPERTY_KEY_LABEL_NAME = "LABEL_NAME";
    public static final String PROPERTY_KEY_AVATAR_URL = "AVATAR_URL";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SerializedName("OWNER_NAMESURNAME")
    public String ownerNameSurname;

    public String getOwnerNameSurname() {
        return ownerNameSurname;
    }

    @SerializedName("OWNER_USERNAME")
    public String ownerUsername;

    public String getOwnerUsername() {
        return ownerUsername;
    }

    /**
     * Gson constructs through the implicit no-argument constructor, so -1 remains when
     * "FUELTYPEID" is absent from the JSON.
     */
    @SerializedName("FUELTYPEID")
    public int fuelTypeId = -1;

    public int getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(int vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }
    /**
     * Writes isValeOn, the field read by isValetOn and stored under "IS_VALE_ON".
     */
    public void setIsValetOn(boolean status) {
        this.isValeOn = status;
    }

    public void setIsParkOn(boolean status) {
        this.isParkOn = status;
    }
}
