/*
 * Builds multi-line label text for an ArvDevice from label codes configured in the device's
 * settings. init must run first: it fills labelMap, mapping each string code to a reflected public
 * ArvDevice field, a property type number, and an optional localized display name and unit taken
 * from the settings. getLabel walks the device's configured codes and reads each mapped field by
 * reflection. It formats each value as "name: value unit", or, when the unit equals the localized
 * seconds unit, as day/hour/minute/second text from getDurationText. The device's tracking
 * preference goes on the first line, and the single shared instance holds the map and settings for
 * every caller.
 */
package com.velbevex.world;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DeviceLabelMaker {
    /**
     * Created eagerly when the class loads; with the private constructor, getInstance is the only
     * way to reach it, so a later init call replaces the map and settings for all users.
     */
    private static DeviceLabelMaker instance = new DeviceLabelMaker();
    /**
     * Class.getField only finds public fields, including inherited ones, so every mapped ArvDevice
     * member must be public or init fails.
     */
    private Class<ArvDevice> klazz = ArvDevice.class;
    /**
     * Stays null until init succeeds; calling getLabel before that throws a NullPointerException
     * at containsKey.
     */
    private HashMap<String, DeviceFieldPack> labelMap;
    /**
     * Also read later by getLabel and getDurationText, so the seconds unit they compare against
     * always comes from the settings given to the last init.
     */
    private VelbevexWorldSettings mSettings;

    private DeviceLabelMaker() {
    }

    /**
     * Initializes DeviceLabelMaker with given settings.
     *
     * @param settings settings for VelbevexWorld.
     */
    public void init(VelbevexWorldSettings settings) {
        // Must be assigned before the map is built, because the anonymous map's initializer reads
        // mSettings for every display name and unit.
        mSettings = settings;
        try {
            // The anonymous HashMap subclass runs all the puts in its instance initializer; if any
            // getField throws, construction aborts and labelMap is not reassigned, so no partial
            // map is ever published.
            labelMap = new HashMap<String, DeviceFieldPack>() {
                {
                    // Keys are the string codes matched against device.mSettings.getLabels();
                    // entries without a display name print only the raw value.
                    put("110", new DeviceFieldPack(klazz.getField("nodeId"), 2));

                    put("107", new DeviceFieldPack(klazz.getField("licensePlate"), 2));
                    put("108", new DeviceFieldPack(klazz.getField("driver"), 2));
                    put("109", new DeviceFieldPack(klazz.getField("crew"), 2));
                    put("111", new DeviceFieldPack(klazz.getField("nodeGroups"), 2,
                            mSettings.getString(R.string.deviceLabelGroup)));
                    put("112", new DeviceFieldPack(klazz.getField("vehicleGSM"), 2,
                            mSettings.getString(R.string.deviceLabelVehiclePhoneNumber)));
                    put("113", new DeviceFieldPack(klazz.getField("driverGSM"), 2,
                            mSettings.getString(R.string.deviceLabelDriverPhoneNumber)));
                    put("114", new DeviceFieldPack(klazz.getField("vehicleOwner"), 2,
                            mSettings.getString(R.string.deviceLabelOwner)));
                    put("115", new DeviceFieldPack(klazz.getField("vehicleType"), 2));
                    put("116", new DeviceFieldPack(klazz.getField("vehicleClass"), 2));
                    put("117", new DeviceFieldPack(klazz.getField("vehicleBrand"), 2));
                    put("118", new DeviceFieldPack(klazz.getField("vehicleModel"), 2,
                            mSettings.getString(R.string.deviceLabelVehicleYear)));
                    put("119", new DeviceFieldPack(klazz.getField("load"), 2,
                            mSettings.getString(R.string.deviceLabelLoad)));
                    put("120", new DeviceFieldPack(klazz.getField("scDriver"), 2,
                            mSettings.getString(R.string.deviceLabelDriverIdentificationUnit)));

                    // An entry with a name but no unit prints as "name: value" with nothing
                    // appended.
                    put("121", new DeviceFieldPack(klazz.getField("date"), 6,
                            mSettings.getString(R.string.deviceLabelDate)));
                    put("122", new DeviceFieldPack(klazz.getField("speed"), 4,
                            mSettings.getString(R.string.deviceLabelSpeed), mSettings.getString(R.string.unitKilometerPerHour)));
                    put("124", new DeviceFieldPack(klazz.getField("dailyTrip"), 4,
                            mSettings.getString(R.string.deviceLabelDailyDistance), mSettings.getString(R.string.unitKilometer)));
                    put("125", new DeviceFieldPack(klazz.getField("odometer"), 4,
                            mSettings.getString(R.string.deviceLabelOdometer), mSettings.getString(R.string.unitKilometer)));

                    // These three share the localized seconds unit, which is what sends them down
                    // the duration branch in getLabel instead of printing "value unit".
                    put("126", new DeviceFieldPack(klazz.getField("standStill"), 3,
                            mSettings.getString(R.string.deviceLabelPauseDuration), mSettings.getString(R.string.unitSecond)));
                    put("127", new DeviceFieldPack(klazz.getField("deviceIdling"), 3,
                            mSettings.getString(R.string.deviceLabelIdlingDuration), mSettings.getString(R.string.unitSecond)));
                    put("128", new DeviceFieldPack(klazz.getField("deviceIgnition"), 3,
                            mSettings.getString(R.string.deviceLabelIgnitionOnDuration), mSettings.getString(R.string.unitSecond)));

                    // Literal units like "%" and "lt" are not localized, unlike the unit strings
                    // read from settings.
                    put("129", new DeviceFieldPack(klazz.getField("fuelLevel"), 4,
                            mSettings.getString(R.string.deviceLabelFuelLevelPercentage), "%"));
                    put("130", new DeviceFieldPack(klazz.getField("fuelVolume"), 4,
                            mSettings.getString(R.string.deviceLabelFuelLevelLiter), "lt"));

                    put("132", new DeviceFieldPack(klazz.getField("humidity"), 4,
                            mSettings.getString(R.string.deviceLabelHumidity)));
                    put("133", new DeviceFieldPack(klazz.getField("humidityDate"), 6,
                            mSettings.getString(R.string.deviceLabelHumidityInfoDate)));

                    put("134", new DeviceFieldPack(klazz.getField("temperatureSensor1"), 4,
                            mSettings.getString(R.string.deviceLabelTemperature_Sensor1), "\u00B0C"));
                    put("136", new DeviceFieldPack(klazz.getField("temperatureSensor2"), 4,
                            mSettings.getString(R.string.deviceLabelTemperature_Sensor2), "\u00B0C"));
                    put("138", new DeviceFieldPack(klazz.getField("temperatureSensor3"), 4,
                            mSettings.getString(R.string.deviceLabelTemperature_Sensor3), "\u00B0C"));
                    put("140", new DeviceFieldPack(klazz.getField("temperatureSensor4"), 4,
                            mSettings.getString(R.string.deviceLabelTemperature_Sensor4), "\u00B0C"));

                    put("150", new DeviceFieldPack(klazz.getField("liquidLevelPercent"), 4,
                            mSettings.getString(R.string.deviceLabelLiquidLevelPercentage), "%"));
                    put("152", new DeviceFieldPack(klazz.getField("liquidLevelDate"), 6,
                            mSettings.getString(R.string.deviceLabelLiquidLevelDate)));

                    put("153", new DeviceFieldPack(klazz.getField("route"), 2,
                            mSettings.getString(R.string.deviceLabelRoute)));
                    put("154", new DeviceFieldPack(klazz.getField("routeDeparture"), 2,
                            mSettings.getString(R.string.deviceLabelRouteViolation)));
                    put("155", new DeviceFieldPack(klazz.getField("region"), 2,
                            mSettings.getString(R.string.deviceLabelBuildingRegion)));
                    put("156", new DeviceFieldPack(klazz.getField("road"), 2,
                            mSettings.getString(R.string.deviceLabelRoad)));
                    put("157", new DeviceFieldPack(klazz.getField("district"), 2,
                            mSettings.getString(R.string.deviceLabelDistrict)));
                    put("158", new DeviceFieldPack(klazz.getField("village"), 2,
                            mSettings.getString(R.string.deviceLabelVillage)));
                    put("159", new DeviceFieldPack(klazz.getField("postalCode"), 2,
                            mSettings.getString(R.string.deviceLabelPostalCode)));
                    put("160", new DeviceFieldPack(klazz.getField("town"), 2,
                            mSettings.getString(R.string.deviceLabelTown)));
                    put("161", new DeviceFieldPack(klazz.getField("city"), 2,
                            mSettings.getString(R.string.deviceLabelCity)));
                    put("162", new DeviceFieldPack(klazz.getField("country"), 2,
                            mSettings.getString(R.string.deviceLabelCountry)));
                    put("163", new DeviceFieldPack(klazz.getField("lakeRiverOcean"), 2,
                            mSettings.getString(R.string.deviceLabelRiverSea)));

                    put("164", new DeviceFieldPack(klazz.getField("latitude"), 4,
                            mSettings.getString(R.string.deviceLabelLatitude)));
                    put("165", new DeviceFieldPack(klazz.getField("longitude"), 4,
                            mSettings.getString(R.string.deviceLabelLongtitude)));

                    put("166", new DeviceFieldPack(klazz.getField("chargePercent"), 4,
                            mSettings.getString(R.string.deviceLabelBatteryChargeLevel), "%"));
                }
            };
        } catch (NoSuchFieldException e) {
            // Only a debug log line is written; labelMap keeps its previous value, which is null
            // on the first call.
            Log.d("Velbevex", "No Such Field : " + e.getMessage());
        }
    }

    public static DeviceLabelMaker getInstance() {
        return instance;
    }

    /**
     * Builds the label text of a device, one line per configured label after the tracking preference.
     *
     * @param device device which labels will be shown.
     * @return label text of the device.
     */
    public String getLabel(ArvDevice device) {
        // Read once and used twice: to drop field values that equal it and as the first line of
        // the result.
        String nodeTrackingPreference = device.getNodeTrackingPreference();
        ArrayList<String> labelList = new ArrayList<String>();

        // Output lines follow the order of the configured codes; codes absent from labelMap are
        // skipped silently.
        for (String label : device.mSettings.getLabels()) {
            if (labelMap.containsKey(label)) {
                try {
                    DeviceFieldPack mapItem = labelMap.get(label);
                    // Reads the field's current value from this device instance; a null value
                    // produces no line.
                    Object uncastedField = mapItem.getField().get(device);
                    if (uncastedField != null) {
                        String field = String.valueOf(uncastedField);
                        // Empty strings are skipped, and so is any value identical to the tracking
                        // preference, so that text is not repeated below the first line.
                        if (field.length() > 0 && !field.equals(nodeTrackingPreference)) {
                            // The duration branch needs both a unit equal to the localized seconds
                            // string and a non-empty name; for example standStill "3725" becomes
                            // "name: 1 hour 2 minute 5 second", with the settings' own unit words.
                            if (mapItem.getUnit() != null && mapItem.getUnit().equals(mSettings.getString(R.string.unitSecond))
                                    && mapItem.getDisplayName() != null && mapItem.getDisplayName().length() > 0) {
                                // Non-integer text such as "12.5" makes parseInt throw; the catch
                                // below skips just that label.
                                int duration = Integer.parseInt(field);
                                labelList.add(String.format("%s: %s", mapItem.getDisplayName(), getDurationText(duration)));
                            } else {
                                // Name prefix is applied before unit suffix: speed 80 with name N
                                // and unit U yields "N: 80 U".
                                if (mapItem.getDisplayName() != null && mapItem.getDisplayName().length() > 0) {
                                    field = String.format("%s: %s", mapItem.getDisplayName(), field);
                                }
                                if (mapItem.getUnit() != null && mapItem.getUnit().length() > 0) {
                                    field = String.format("%s %s", field, mapItem.getUnit());
                                }
                                labelList.add(field);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one entry only drops that line; the loop continues with the
                    // remaining codes.
                    Log.e("VelbevexWorldException", e.getMessage());
                }
            }
        }
        // Lines are joined with CRLF.
        String labelText = StringUtils.join(labelList, "\r\n");
        // With no label lines, the result is just the tracking preference, with no trailing line
        // break.
        if (labelList.size() != 0) {
            labelText = String.format("%s\r\n%s", nodeTrackingPreference, labelText);
        } else {
            labelText = nodeTrackingPreference;
        }
        return labelText;
    }

    /**
     * Gets the given time in second unit as a duration.
     *
     * @param totalSecond given total second value.
     * @return duration text representation of total second.
     */
    public String getDurationText(int totalSecond) {
        // Splits seconds into components: 90061 gives 1 day, 1 hour, 1 minute and 1 second (86400
        // + 3600 + 60 + 1).
        int days = totalSecond / 86400;
        int hours = (totalSecond % 86400) / 3600;
        // Taking the remainder by 3600 rather than 86400 is enough, because hours and days are
        // whole multiples of 3600.
        int minutes = (totalSecond % 3600) / 60;
        int seconds = (totalSecond % 60);
        // Each non-zero part is appended with a leading space, and zero parts are omitted
        // entirely, so 3600 becomes " 1 hour" before trimming.
        String durationText = "";
        if (days > 0)
            durationText = String.format("%s %s %s", durationText, days, mSettings.getString(R.string.unitDay));
        if (hours > 0)
            durationText = String.format("%s %s %s", durationText, hours, mSettings.getString(R.string.unitHour));
        if (minutes > 0)
            durationText = String.format("%s %s %s", durationText, minutes, mSettings.getString(R.string.unitMinute));
        if (seconds > 0)
            durationText = String.format("%s %s %s", durationText, seconds, mSettings.getString(R.string.unitSecond));
        // substring(1) strips the first leading space; if every part was zero or negative,
        // including any negative input, the text is still empty and "0" plus the seconds unit is
        // returned.
        return durationText.length() > 1 ? durationText.substring(1) : String.format("0 %s", mSettings.getString(R.string.unitSecond));
    }

}
