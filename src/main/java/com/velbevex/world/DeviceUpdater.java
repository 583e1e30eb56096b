/*
 * Copies values from JSON objects onto the public fields of an ArvDevice by reflection. init
 * builds a table that maps each short JSON key to a device field, a numeric value-type tag and,
 * for many keys, a display label and unit read from the settings. updateFromJsonObject looks up
 * each key of one JSON object, converts its value as its tag says and writes it into the field,
 * wrapping all writes in beginUpdate and endUpdate. updateFromJsonArray applies each array element
 * in turn. init must run first: until it does, the table is null and every entry fails and is only
 * printed.
 */
package com.velbevex.world;

import android.util.Log;

import com.velbevex.utils.ArvDeviceState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * One eagerly created shared instance, so every caller uses the same field table and the same date
 * parser.
 */
public class DeviceUpdater {

    /**
     * getField only finds public fields, so every mapped name must be a public field of ArvDevice
     * or of a supertype.
     */
    private final Class<ArvDevice> klazz = ArvDevice.class;

    /**
     * Kept from init and read while the table is built, to resolve the label and unit strings.
     */
    private VelbevexWorldSettings mSettings;

    /**
     * Maps a JSON key to the field it fills, that field's type tag and an optional label and unit.
     */
    private HashMap<String, DeviceFieldPack> mDeviceFieldMap;
    /**
     * Layout for type 6 values: year first, down to seconds, fourteen digits. Text it cannot parse
     * makes parse throw a ParseException, which the update loop catches, so only that key is
     * skipped.
     */
    private DateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Built when the class loads, so getInstance never returns null, even before init has run.
     */
    private static DeviceUpdater mInstance = new DeviceUpdater();

    private DeviceUpdater() {
    }

    /**
     * Returns the same object on every call, whether or not init has run.
     */
    public static DeviceUpdater getInstance() {
        return mInstance;
    }

    // Property types: 2 string, 3 int, 4 double, 5 boolean, 6 date, 7 long, 8 device state
    public void init(VelbevexWorldSettings settings) {
        // Assigned before the map is built, because the initializer below reads mSettings for
        // labels and units.
        this.mSettings = settings;

        try {
            // Anonymous HashMap subclass whose instance initializer fills the table. If any
            // getField call throws, the assignment never happens and mDeviceFieldMap keeps its
            // previous value, which is null on a first call.
            mDeviceFieldMap = new HashMap<String, DeviceFieldPack>() {
                {
                    // Two-argument entries carry no label. The three- and four-argument forms add
                    // a label and then a unit string.
                    put("ni", new DeviceFieldPack(klazz.getField("nodeId"), 2));
                    put("l", new DeviceFieldPack(klazz.getField("licensePlate"), 2));
                    put("d", new DeviceFieldPack(klazz.getField("driver"), 2));
                    put("c", new DeviceFieldPack(klazz.getField("crew"), 2, mSettings.getString(R.string.deviceLabelCrew)));
                    put("vg", new DeviceFieldPack(klazz.getField("vehicleGSM"), 2, mSettings.getString(R.string.deviceLabelVehiclePhoneNumber)));
                    put("dg", new DeviceFieldPack(klazz.getField("driverGSM"), 2, mSettings.getString(R.string.deviceLabelDriverPhoneNumber)));
                    put("vo", new DeviceFieldPack(klazz.getField("vehicleOwner"), 2, mSettings.getString(R.string.deviceLabelOwner)));
                    put("vc", new DeviceFieldPack(klazz.getField("vehicleClass"), 2));
                    put("vt", new DeviceFieldPack(klazz.getField("vehicleType"), 2));
                    put("vb", new DeviceFieldPack(klazz.getField("vehicleBrand"), 2));
                    put("vm", new DeviceFieldPack(klazz.getField("vehicleModel"), 2, mSettings.getString(R.string.deviceLabelVehicleYear)));
                    put("o", new DeviceFieldPack(klazz.getField("load"), 2, mSettings.getString(R.string.deviceLabelLoad)));
                    put("dvr", new DeviceFieldPack(klazz.getField("dVRId"), 2));
                    put("img", new DeviceFieldPack(klazz.getField("imageName"), 2));
                    put("vimg", new DeviceFieldPack(klazz.getField("vehicleImageName"), 2));
                    put("dimg", new DeviceFieldPack(klazz.getField("driverImageName"), 2));
                    // Type 5 is written with setBoolean, so each boolean entry must name a
                    // primitive boolean field.
                    put("is", new DeviceFieldPack(klazz.getField("inStock"), 5));
                    put("ng", new DeviceFieldPack(klazz.getField("nodeGroups"), 2, mSettings.getString(R.string.deviceLabelGroup)));
                    put("ngi", new DeviceFieldPack(klazz.getField("nodeGroupIds"), 2));
                    // Type 3 is written with setInt, so the target must be a primitive int, or a
                    // primitive wide enough to accept an int by widening.
                    put("ms", new DeviceFieldPack(klazz.getField("maxSpeed"), 3));
                    put("sn", new DeviceFieldPack(klazz.getField("serviceNo"), 2));
                    put("ti", new DeviceFieldPack(klazz.getField("trailerId"), 2));
                    put("ic", new DeviceFieldPack(klazz.getField("deviceIsCallable"), 5));
                    put("nts", new DeviceFieldPack(klazz.getField("notes"), 2));
                    put("iad", new DeviceFieldPack(klazz.getField("deviceIdlingAlarmDuration"), 3));
                    put("eon", new DeviceFieldPack(klazz.getField("engineOn"), 5));
                    put("nog", new DeviceFieldPack(klazz.getField("noGPS"), 5));
                    // Type 6 values arrive as text and are parsed with mFormat. The resulting Date
                    // is stored with Field.set.
                    put("nogd", new DeviceFieldPack(klazz.getField("noGPSDate"), 6));
                    put("sdis", new DeviceFieldPack(klazz.getField("startDistance"), 4));
                    put("sodo", new DeviceFieldPack(klazz.getField("startOdometer"), 4));
                    put("hh", new DeviceFieldPack(klazz.getField("hasHorn"), 5));
                    put("hs", new DeviceFieldPack(klazz.getField("hasSiren"), 5));
                    put("hb", new DeviceFieldPack(klazz.getField("hasBuzzer"), 5));
                    // Type 8 reads the number as an index into ArvDeviceState.values().
                    put("ste", new DeviceFieldPack(klazz.getField("state"), 8));
                    put("lat", new DeviceFieldPack(klazz.getField("latitude"), 4, mSettings.getString(R.string.deviceLabelLatitude)));
                    put("lon", new DeviceFieldPack(klazz.getField("longitude"), 4, mSettings.getString(R.string.deviceLabelLongtitude)));
                    put("dat", new DeviceFieldPack(klazz.getField("date"), 6, mSettings.getString(R.string.deviceLabelDate)));
                    put("idl", new DeviceFieldPack(klazz.getField("deviceIdling"), 3, mSettings.getString(R.string.deviceLabelIdlingDuration), mSettings.getString(R.string.unitSecond)));
                    put("cor", new DeviceFieldPack(klazz.getField("course"), 4));
                    // For example, "spd" maps to a double field with the deviceLabelSpeed label
                    // and the unitKilometerPerHour unit string.
                    put("spd", new DeviceFieldPack(klazz.getField("speed"), 4, mSettings.getString(R.string.deviceLabelSpeed), mSettings.getString(R.string.unitKilometerPerHour)));
                    put("alt", new DeviceFieldPack(klazz.getField("altitude"), 3));
                    put("las", new DeviceFieldPack(klazz.getField("lastAccessSeconds"), 3));
                    put("rd", new DeviceFieldPack(klazz.getField("road"), 2, mSettings.getString(R.string.deviceLabelRoad)));
                    put("dt", new DeviceFieldPack(klazz.getField("district"), 2, mSettings.getString(R.string.deviceLabelDistrict)));
                    put("vl", new DeviceFieldPack(klazz.getField("village"), 2, mSettings.getString(R.string.deviceLabelVillage)));
                    put("tw", new DeviceFieldPack(klazz.getField("town"), 2, mSettings.getString(R.string.deviceLabelTown)));
                    put("ct", new DeviceFieldPack(klazz.getField("city"), 2, mSettings.getString(R.string.deviceLabelCity)));
                    put("cy", new DeviceFieldPack(klazz.getField("country"), 2, mSettings.getString(R.string.deviceLabelCountry)));
                    put("adr", new DeviceFieldPack(klazz.getField("address"), 2));
                    put("scd", new DeviceFieldPack(klazz.getField("scDriver"), 2, mSettings.getString(R.string.deviceLabelDriverIdentificationUnit)));
                    put("oc", new DeviceFieldPack(klazz.getField("lakeRiverOcean"), 2, mSettings.getString(R.string.deviceLabelRiverSea)));
                    put("hy", new DeviceFieldPack(klazz.getField("humidity"), 4, mSettings.getString(R.string.deviceLabelHumidity)));
                    put("rt", new DeviceFieldPack(klazz.getField("route"), 2, mSettings.getString(R.string.deviceLabelRoute)));
                    put("dep", new DeviceFieldPack(klazz.getField("routeDeparture"), 2, mSettings.getString(R.string.deviceLabelRouteViolation)));
                    put("bg", new DeviceFieldPack(klazz.getField("building"), 2));
                    put("pc", new DeviceFieldPack(klazz.getField("postalCode"), 2, mSettings.getString(R.string.deviceLabelPostalCode)));
                    put("llp", new DeviceFieldPack(klazz.getField("liquidLevelPercent"), 4, mSettings.getString(R.string.deviceLabelLiquidLevelPercentage), "%"));
                    put("ss", new DeviceFieldPack(klazz.getField("standStill"), 3, mSettings.getString(R.string.deviceLabelPauseDuration), mSettings.getString(R.string.unitSecond)));
                    put("lpck", new DeviceFieldPack(klazz.getField("lastPackage"), 2));
                    put(ArvDevice.PROPERTY_KEY_LABEL_NAME, new DeviceFieldPack(klazz.getField("name"), 2));
                    put(ArvDevice.PROPERTY_KEY_AVATAR_URL, new DeviceFieldPack(klazz.getField("avatarUrl"), 2));
                    put("odo", new DeviceFieldPack(klazz.getField("odometer"), 4, mSettings.getString(R.string.deviceLabelOdometer), mSettings.getString(R.string.unitKilometer)));
                    put("fl", new DeviceFieldPack(klazz.getField("fuelLevel"), 4, mSettings.getString(R.string.deviceLabelFuelLevelPercentage), "%"));
                    put("fv", new DeviceFieldPack(klazz.getField("fuelVolume"), 4, mSettings.getString(R.string.deviceLabelFuelLevelLiter), "lt"));
                    put("fd", new DeviceFieldPack(klazz.getField("fuelDiff"), 4));
                    put("rn", new DeviceFieldPack(klazz.getField("region"), 2, mSettings.getString(R.string.deviceLabelBuildingRegion)));
                    put("pl", new DeviceFieldPack(klazz.getField("powerLevel"), 4));
                    put("cp", new DeviceFieldPack(klazz.getField("chargePercent"), 4, mSettings.getString(R.string.deviceLabelBatteryChargeLevel), "%"));
                    put("tmp", new DeviceFieldPack(klazz.getField("temperature"), 4, mSettings.getString(R.string.deviceLabelTemperature_Sensor1), "\u00B0C"));
                    put("prd", new DeviceFieldPack(klazz.getField("positionReceivedDate"), 6));
                    put("ign", new DeviceFieldPack(klazz.getField("deviceIgnition"), 3, mSettings.getString(R.string.deviceLabelIgnitionOnDuration), mSettings.getString(R.string.unitSecond)));
                    put("hyd", new DeviceFieldPack(klazz.getField("humidityDate"), 6, mSettings.getString(R.string.deviceLabelHumidityInfoDate)));
                    put("lld", new DeviceFieldPack(klazz.getField("liquidLevelDate"), 6, mSettings.getString(R.string.deviceLabelLiquidLevelDate)));
                    put("nv", new DeviceFieldPack(klazz.getField("numericValue"), 3));
                    put("esd", new DeviceFieldPack(klazz.getField("emergencyStartDate"), 6));
                    put("emo", new DeviceFieldPack(klazz.getField("emergencyOn"), 5));
                    // Keys are matched exactly, including case, so upper-case names like this one
                    // never collide with the short lower-case codes.
                    put("POSSIBLEACCIDENT_DATE", new DeviceFieldPack(klazz.getField("possibleAccidentStartDate"), 6));
                    put("ISPOSSIBLEACCIDENT", new DeviceFieldPack(klazz.getField("isPossibleAccident"), 5));
                    put("dvrsn", new DeviceFieldPack(klazz.getField("dvrSn"), 2));
                    put("channel", new DeviceFieldPack(klazz.getField("channel"), 3));

                    //*** Canbus ***//
                    put("RECV_CANBUS_ACCPEDALPOSITION", new DeviceFieldPack(klazz.getField("pedalPosition"), 4));
                    put("RECV_CANBUS_SPEED", new DeviceFieldPack(klazz.getField("canbusSpeed"), 4));
                    put("RECV_CANBUS_FUELLEVELPERCENT", new DeviceFieldPack(klazz.getField("fuelLevelPercent"), 4, mSettings.getString(R.string.deviceLabelFuelLevelPercentage), "%"));
                    put("RECV_CANBUS_ENGINESPEED", new DeviceFieldPack(klazz.getField("engineSpeed"), 4));
                    put("RECV_CANBUS_TOTAL_ENGINE_HOURS", new DeviceFieldPack(klazz.getField("totalEngineHours"), 4));
                    put("RECV_CANBUS_ODOMETER", new DeviceFieldPack(klazz.getField("canbusOdometer"), 4));
                    put("RECV_CANBUS_ENGINE_COOLANT_TEMPERATURE", new DeviceFieldPack(klazz.getField("engineCoolantTemperature"), 4));
                    put("RECV_CANBUS_INSTANT_FUEL_RATE", new DeviceFieldPack(klazz.getField("instantFuelRate"), 4));
                    put("RECV_CANBUS_TOTAL_FUEL_USED", new DeviceFieldPack(klazz.getField("totalFuelUsed"), 4));

                    //*** Temperature Sensors ***//
                    put("RECV_TEMPERATURE_SENSOR_1", new DeviceFieldPack(klazz.getField("temperatureSensor1"), 4, mSettings.getString(R.string.deviceLabelTemperature_Sensor1), "\u00B0C"));
                    put("RECV_TEMPERATURE_SENSOR_2", new DeviceFieldPack(klazz.getField("temperatureSensor2"), 4, mSettings.getString(R.string.deviceLabelTemperature_Sensor2), "\u00B0C"));
                    put("RECV_TEMPERATURE_SENSOR_3", new DeviceFieldPack(klazz.getField("temperatureSensor3"), 4, mSettings.getString(R.string.deviceLabelTemperature_Sensor3), "\u00B0C"));
                    put("RECV_TEMPERATURE_SENSOR_4", new DeviceFieldPack(klazz.getField("temperatureSensor4"), 4, mSettings.getString(R.string.deviceLabelTemperature_Sensor4), "\u00B0C"));
                }
            };
        } catch (NoSuchFieldException ex) {
            // Only logged. The message names the missing field, and none of this call's entries
            // are kept.
            Log.d("Velbevex", "No Such Field : " + ex.getMessage());
        }
    }

    /**
     * Each element gets its own update pass, in array order, so when several elements carry the
     * same key, the last one wins. getAsJsonObject throws for a non-object element, and nothing
     * here catches that, so the elements after it are not applied.
     */
    public void updateFromJsonArray(JsonArray array, ArvDevice device) {
        for (int i = 0; i < array.size(); i++) {
            updateFromJsonObject(array.get(i).getAsJsonObject(), device);
        }
    }

    /**
     * Unknown keys and null values are skipped without a message. Each other entry is converted by
     * its type tag and written by reflection. Each entry has its own try, so a bad value is
     * printed and the remaining keys are still applied.
     */
    public void updateFromJsonObject(JsonObject object, ArvDevice device) {
        // Because failures are caught per entry inside the loop, endUpdate is still reached when
        // some entries fail.
        device.beginUpdate();
        for (Map.Entry<String, JsonElement> kv : object.entrySet()) {
            try {
                String key = kv.getKey();

                // Gson stores a JSON null as JsonNull.INSTANCE, so a null value leaves the field
                // unchanged rather than clearing it.
                if (mDeviceFieldMap.containsKey(key) &&
                        kv.getValue() != null &&
                        kv.getValue() != JsonNull.INSTANCE) {
                    // Example: {"spd": 42.5, "ste": 2} writes 42.5 with setDouble, then sets state
                    // to values()[2], the third ArvDeviceState constant.
                    switch (mDeviceFieldMap.get(key).getPropertyType()) {
                        case 3:
                            // A string primitive such as "90" is accepted, because Gson parses it
                            // as an int. Text that is not a number throws NumberFormatException,
                            // which is caught below.
                            mDeviceFieldMap.get(key).getField().setInt(device, kv.getValue().getAsInt());
                            break;
                        case 4:
                            mDeviceFieldMap.get(key).getField().setDouble(device, kv.getValue().getAsDouble());
                            break;
                        case 7:
                            mDeviceFieldMap.get(key).getField().setLong(device, kv.getValue().getAsLong());
                            break;
                        case 2:
                            // getAsString also accepts number and boolean primitives, so 1234 is
                            // stored as the text "1234". A JSON object value throws and is
                            // skipped.
                            mDeviceFieldMap.get(key).getField().set(device, kv.getValue().getAsString());
                            break;
                        case 8:
                            // An index outside values(), negative or too large, throws
                            // ArrayIndexOutOfBoundsException, which is caught below, so state
                            // keeps its old value.
                            mDeviceFieldMap.get(key).getField().set(device, ArvDeviceState.values()[kv.getValue().getAsInt()]);
                            break;
                        case 5:
                            // For a string primitive, Gson uses Boolean.parseBoolean, so "TRUE"
                            // gives true but "1" gives false.
                            mDeviceFieldMap.get(key).getField().setBoolean(device, kv.getValue().getAsBoolean());
                            break;
                        case 6:
                            // The text is parsed in the default time zone of SimpleDateFormat, and
                            // one mFormat object serves every call.
                            mDeviceFieldMap.get(key).getField().set(device, mFormat.parse(kv.getValue().getAsString()));
                            break;
                        // Type 1 and any tag not handled above write nothing and only log.
                        case 1:
                            Log.d("Velbevex", "Field Not Found");
                            break;
                        default:
                            Log.d("Velbevex", "Field Not Found");
                            break;
                    }
                }
            } catch (Exception ex) {
                // Printing instead of rethrowing keeps one bad entry from stopping the rest of the
                // object and from skipping endUpdate.
                ex.printStackTrace();
            }
        }
        device.endUpdate();
    }
}
