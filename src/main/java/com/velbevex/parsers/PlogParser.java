/*
 * Builds one JsonObject from a packet already split on commas, reading fields by fixed position
 * and storing them under short keys. Absent or short positions read as empty strings, and escaped
 * text fields are unpacked. The device state comes from an ArvStateChecker fed with the packet
 * name, speed, ignition, idle flag and GPS time. Extra keys depend on the packet name: an alarm
 * value from the static table, emergency and possible-accident flags, and a sensor value when the
 * settings name a key for the packet.
 */
package com.velbevex.parsers;

import android.util.Log;

import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.ArvStateChecker;
import com.velbevex.world.VelbevexWorldSettings;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class PlogParser extends Parser {
    /**
     * Maps a packet name to the result key for its alarm value; a name not in the table adds no
     * alarm key.
     */
    private static HashMap<String, AlarmValue> mAlarmMap = new HashMap<String, AlarmValue>() {
        {
            put("C422", new AlarmValue("fl", AlarmValue.TYPE_DOUBLE));
            put("U486", new AlarmValue("cp", AlarmValue.TYPE_DOUBLE));
            put("C423", new AlarmValue("fv", AlarmValue.TYPE_DOUBLE));
            put("C510",
                    new AlarmValue("RECV_TEMPERATURE_SENSOR_1", AlarmValue.TYPE_DOUBLE));
            put("C511",
                    new AlarmValue("RECV_TEMPERATURE_SENSOR_2", AlarmValue.TYPE_DOUBLE));
            put("C512",
                    new AlarmValue("RECV_TEMPERATURE_SENSOR_3", AlarmValue.TYPE_DOUBLE));
            put("C513",
                    new AlarmValue("RECV_TEMPERATURE_SENSOR_4", AlarmValue.TYPE_DOUBLE));
            put("C554",
                    new AlarmValue("cp", AlarmValue.TYPE_DOUBLE));
            put("C481",
                    new AlarmValue("hy", AlarmValue.TYPE_DOUBLE));
            put("C671",
                    new AlarmValue("llp", AlarmValue.TYPE_DOUBLE));
            put("C896",
                    new AlarmValue("RECV_CANBUS_ENGINESPEED", AlarmValue.TYPE_DOUBLE));
            put("C733",
                    new AlarmValue("fd", AlarmValue.TYPE_DOUBLE));
            put("C949",
                    new AlarmValue("pl", AlarmValue.TYPE_DOUBLE));
        }
    };
    private static class AlarmValue {
        final static int TYPE_STRING = 55;
        final static int TYPE_DOUBLE = 56;
        private String mLabel;
        private int mType;
        public AlarmValue(String label, int type) {
            mLabel = label;
            mType = type;
        }
    }
    /**
     * An instance field, not static, so each parser owns its formatter; it uses the same pattern
     * as the Gson date format.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    @Override
    public JsonObject parse(String[] data, VelbevexWorldSettings settings) {

        String dnId = field(data, 1);
        String lpckName = field(data, 2);
        String gpsTime = field(data, 3);
        String lon = field(data, 4);
        String lat = field(data, 5);
        String speed = field(data, 6);
        String course = field(data, 7);
        String odo = field(data, 8);
        String resName = TextUnpack(field(data, 9));
        String deviceIdle = field(data, 12);
        String deviceIgnition = field(data, 13);
        String tts = TextUnpack(field(data, 19));
        String rulesText = TextUnpack(field(data, 20));
        String vehiclelife = TextUnpack(field(data, 21));
        String tripWay =  TextUnpack(field(data, 22));
        String ctTag =  TextUnpack(field(data, 23));
        String cyTag =  TextUnpack(field(data, 24));
        String address = TextUnpack(field(data, 36));

        // An empty idle field becomes 0 so getIntValue can parse it; otherwise data[12] is the
        // same value that field already returned.
        if (deviceIdle.equals("")) {
            deviceIdle = "0";
        } else {
            deviceIdle = data[12];
        }
        if (!deviceIgnition.equals("")) {
            deviceIgnition = data[13];
        }else {
            deviceIgnition = "0";
        }
        // A new checker is built on every call from the current settings limits.
        ArvStateChecker stateChecker = new ArvStateChecker(
                settings.getIdlingViolationLimit(),
                settings.getCommErrorShortLimit(),
                settings.getCommErrorLongLimit(),
                settings.getCommErrorDisappearLimit());
        ArvDeviceState state = ArvDeviceState.Unknown;
        // An empty or malformed GPS time throws ParseException, which leaves the state Unknown.
        // Only that exception is caught, so a non-numeric speed, ignition or idle field throws
        // NumberFormatException out of parse.
        try {
            state = stateChecker.Check(lpckName,
                    getDoubleValue(speed),
                    getIntValue(deviceIgnition),
                    getIntValue(deviceIdle),
                    simpleDateFormat.parse(gpsTime));
        } catch (ParseException ex) {
            Log.d("Velbevex","State Check Error>" + ex.getMessage());
            ex.printStackTrace();
        }



        JsonObject res = new JsonObject();
        res.addProperty("ni", dnId);
        res.addProperty("lpck", lpckName);
        res.addProperty("rn", resName);
        res.addProperty("ign", deviceIgnition);
        res.addProperty("adr", address);
        res.addProperty("ste", state.ordinal());
//      location
        res.addProperty("dat", gpsTime);
        // Position is added only when both coordinates are present, so a half-filled pair leaves
        // both keys out.
        if (lat.length() > 0 && lon.length() > 0) {
            res.addProperty("lat", lat);
            res.addProperty("lon", lon);
        }
//      alarm specific items

        AlarmValue alarmValue = mAlarmMap.get(lpckName);
        // The alarm label becomes the key, and checkAddItemToResult leaves it out when the
        // unpacked field is empty.
        if (alarmValue != null) {
            checkAddItemToResult(res, alarmValue.mLabel, TextUnpack(field(data, alarmValue.mType)));
        }

//      emergency
        if (lpckName.equals("ACLC")) {
            res.addProperty("emo", true);
            res.addProperty("esd", gpsTime);
        } else if (lpckName.equals("ACL-")) {
            res.addProperty("emo", false);
        }

        if (lpckName.equals("ACDT")) {
            res.addProperty("ISPOSSIBLEACCIDENT", true);
            res.addProperty("POSSIBLEACCIDENT_DATE", gpsTime);
        } else if (lpckName.equals("ACD-")) {
            res.addProperty("ISPOSSIBLEACCIDENT", false);
        }


        checkAddItemToResult(res, "spd", speed);
        checkAddItemToResult(res, "cor", course);
        checkAddItemToResult(res, "odo", odo);
        checkAddItemToResult(res, "rd", tts);
        checkAddItemToResult(res, "dt", rulesText);
        checkAddItemToResult(res, "vl", vehiclelife);
        checkAddItemToResult(res, "tw", tripWay);
        checkAddItemToResult(res, "ct", ctTag);
        checkAddItemToResult(res, "cy", cyTag);


        String sensorKey = settings.getSensorPackageKey(lpckName);
        // The sensor value sits at index 56, so the packet needs at least 57 fields.
        if (sensorKey != null && data.length > 56) {
            res.addProperty(sensorKey, data[56]);
        }

        return res;
    }

    /**
     * Skips empty values; callers pass results of field or TextUnpack, which are never null.
     */
    public void checkAddItemToResult(JsonObject res, String key, String value) {
        if (!value.isEmpty()) {
            res.addProperty(key, value);
        }
    }


    /**
     * Returns an empty string instead of throwing; e.g. for PLOG,123 only indexes 0 and 1 exist,
     * so index 3 gives an empty string.
     */
    private static String field(String[] data, int index) {
        if (data == null || index < 0 || index >= data.length || data[index] == null)
            return "";
        return data[index];
    }

    /**
     * Replaces, in this order, the two-character escapes backslash-v with a comma, backslash-r
     * with CRLF and backslash-b with one backslash. Since backslash-b runs last, the text
     * backslash-b-v becomes backslash-v and is not turned into a comma.
     */
    private static String TextUnpack(String paramText) {
        if (paramText == null)
            return "";
        else
            return paramText.replace("\\v", ",").replace("\\r", "\r\n").replace("\\b", "\\");
    }

    /**
     * An empty string gives 0; anything else goes to Double.valueOf and may throw
     * NumberFormatException.
     */
    private double getDoubleValue(String value) {
        if (value.length() == 0)
            return 0;
        return Double.valueOf(value);
    }

    private int getIntValue(String value) {
        if (value.length() == 0)
            return 0;
        return Integer.valueOf(value);
    }
}
