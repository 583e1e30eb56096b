/*
 * Checks device rules that need no connection: how ArvStateChecker ranks a packet's GPS, speed,
 * idling and age into a state, how ArvAlarm reads its numeric value, how PlogParser maps a raw
 * field array into JSON keys, and how DeviceLabelMaker builds labels and duration texts. Each part
 * gets fresh settings holding only the application context.
 */
package com.velbevex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.velbevex.parsers.PlogParser;
import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.ArvStateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WorldRulesTest {

    private static VelbevexWorldSettings settings() {
        VelbevexWorldSettings settings = new VelbevexWorldSettings();
        settings.setContext(RuntimeEnvironment.getApplication());
        return settings;
    }

    @Test
    public void stateCheckerOrdersGpsSpeedIdlingAndCommunicationAge() {
        // The cases bracket the constructor's values: idling 300 gives Idling and 700
        // IdlingViolation, while a last contact 1800 s, 7200 s or 180000 s old gives
        // ShortCommError, LongCommError or Dissapear.
        ArvStateChecker checker = new ArvStateChecker(600, 1200, 3600, 172800);
        Date now = new Date();
        // A NULL packet gives NoGPS even at speed 50, and so does a null date.
        assertEquals(ArvDeviceState.NoGPS, checker.Check("NULL", 50, 1, 0, now));
        assertEquals(ArvDeviceState.Moving, checker.Check("PLOG", 50, 1, 0, now));
        assertEquals(ArvDeviceState.Idling, checker.Check("PLOG", 0, 1, 300, now));
        assertEquals(ArvDeviceState.IdlingViolation, checker.Check("PLOG", 0, 1, 700, now));
        // The third argument at 0 turns the 700 idle case into Stopped.
        assertEquals(ArvDeviceState.Stopped, checker.Check("PLOG", 0, 0, 700, now));
        assertEquals(ArvDeviceState.ShortCommError, checker.Check("PLOG", 0, 0, 0, new Date(now.getTime() - 1800_000)));
        assertEquals(ArvDeviceState.LongCommError, checker.Check("PLOG", 0, 0, 0, new Date(now.getTime() - 7200_000)));
        assertEquals(ArvDeviceState.Dissapear, checker.Check("PLOG", 0, 0, 0, new Date(now.getTime() - 180_000_000)));
        assertEquals(ArvDeviceState.NoGPS, checker.Check("PLOG", 0, 0, 0, null));
    }

    @Test
    public void anAlarmTakesItsNumericValue() {
        JsonObject json = new JsonObject();
        json.addProperty("lpck", "C553");
        json.addProperty("nv", 11.5);
        assertEquals(11.5, new ArvAlarm(json, true).numericValue, 1e-9);
    }

    @Test
    public void plogParserReadsFieldsAlarmValuesAndSensorValues() {
        // All 57 slots start empty, so unset fields read as empty strings; slot 4 holds the
        // longitude and slot 5 the latitude, as lon 28.97 and lat 41.01 show.
        String[] data = new String[57];
        Arrays.fill(data, "");
        data[0] = "PLOG";
        data[1] = "34ABC12";
        data[2] = "C422";
        data[3] = "20261217101500";
        data[4] = "28.97";
        data[5] = "41.01";
        data[6] = "0";
        // The two characters backslash and v in an address become a comma.
        data[36] = "Main Street\\v 5";
        data[56] = "75.5";
        JsonObject json = new PlogParser().parse(data, settings());
        assertEquals("34ABC12", json.get("ni").getAsString());
        assertEquals("C422", json.get("lpck").getAsString());
        assertEquals("41.01", json.get("lat").getAsString());
        assertEquals("28.97", json.get("lon").getAsString());
        assertEquals("Main Street, 5", json.get("adr").getAsString());
        assertEquals("0", json.get("ign").getAsString());
        assertEquals("75.5", json.get("fl").getAsString());
        assertFalse("an empty course is left out", json.has("cor"));

        // The same slot 56 is read under fl for C422 but under RECV_TEMPERATURE_SENSOR_2 for C511,
        // so the package type picks its meaning.
        data[2] = "C511";
        json = new PlogParser().parse(data, settings());
        assertEquals("75.5", json.get("RECV_TEMPERATURE_SENSOR_2").getAsString());

        // Clearing only the longitude drops lat as well.
        data[4] = "";
        assertFalse("no position without both coordinates", new PlogParser().parse(data, settings()).has("lat"));
    }

    @Test
    public void labelsNameEachFieldWithItsOwnTextAndUnit() {
        VelbevexWorldSettings settings = settings();
        DeviceLabelMaker maker = DeviceLabelMaker.getInstance();
        maker.init(settings);
        settings.addLabel("161");
        settings.addLabel("136");
        settings.addLabel("140");
        settings.addLabel("166");
        settings.addLabel("999");
        ArvDevice device = new ArvDevice();
        device.init(settings);
        device.licensePlate = "34 ABC 12";
        device.city = "Izmir";
        device.temperatureSensor2 = 21.5;
        device.temperatureSensor4 = -3;
        device.chargePercent = 80;
        // Five codes are added and the label has the plate and then four lines, joined by CRLF,
        // with values printed as doubles such as -3.0 and 80.0.
        assertEquals("34 ABC 12\r\nCity: Izmir\r\nTemperature 2: 21.5 \u00B0C\r\nTemperature 4: -3.0 \u00B0C\r\nBattery: 80.0 %",
                maker.getLabel(device));
        // 90061 s is 86400 + 3600 + 60 + 1, hence one of each unit; zero still prints as 0 s.
        assertEquals("1 d 1 h 1 min 1 s", maker.getDurationText(90061));
        assertEquals("0 s", maker.getDurationText(0));
    }
}
