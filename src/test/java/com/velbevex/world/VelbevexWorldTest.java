/*
 * Runs the VelbevexWorld instance against a LiveFeed socket server built with a check that matches
 * only session-1. Setup points the world's settings at the feed, inits it, gives it one device
 * with node 34ABC12 and listens to that node alone. The listener queues changed devices and
 * releases a latch when the connection closes. The tests send packets and check the device's
 * position, state and filtered alarms, that a dropped connection is not retried after stop, and
 * that an unknown session ends in STOPPED. Teardown removes the listener and stops the world
 * before closing the feed.
 */
package com.velbevex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.velbevex.utils.ArvDeviceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LiveFeed;

@RunWith(RobolectricTestRunner.class)
public class VelbevexWorldTest {
    private static final String NODE = "34ABC12";
    private LiveFeed feed;
    private VelbevexWorld world;
    /**
     * The tests read the queue and the latch with timed waits, as changes and closing come after
     * the calls that cause them.
     */
    private final BlockingQueue<ArvDevice> changes = new LinkedBlockingQueue<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final IVelbevexWorldListener listener = new IVelbevexWorldListener() {
        public void onDeviceChanged(ArvDevice changedDevice) {
            changes.add(changedDevice);
        }

        public void onStateChange(ArvWorldState state) {
        }

        public void onDoubleLogin(String authCode) {
        }

        public void onConnectionClosed() {
            closed.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        feed = new LiveFeed(0, "session-1"::equals);
        // As login and the tracking screen configure it.
        world = VelbevexWorld.getInstance();
        VelbevexWorldSettings settings = world.getSettings();
        settings.setContext(RuntimeEnvironment.getApplication());
        settings.setSocketAddress(feed.getHost());
        settings.setSocketPort(feed.getPort());
        settings.setSessionId("session-1");
        world.init();
        JsonObject json = new JsonObject();
        json.addProperty("nodeId", NODE);
        // Gson here skips final, transient, static and private fields, so only nodeId comes from
        // the JSON.
        ArvDevice device = new GsonBuilder().excludeFieldsWithModifiers(
                Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC, Modifier.PRIVATE).create()
                .fromJson(json, ArvDevice.class);
        device.init(settings);
        Map<String, ArvDevice> devices = new HashMap<>();
        devices.put(NODE, device);
        world.setParsedDevices(devices);
        settings.setListenAllDevices(false);
        settings.setListenedDevicesNodes(new ArrayList<>(Collections.singletonList(NODE)));
        world.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        world.removeListener(listener);
        world.stop();
        feed.close();
    }

    /** Sends the package until the world, once listening, reports the device. */
    private ArvDevice sendUntilChanged(String packet, double latitude, double longitude, double speed) throws Exception {
        // Packets sent before the world listens are lost, so a packet is sent every 100 ms, up to
        // 100 times or about 10 seconds, until a change arrives.
        for (int i = 0; i < 100; i++) {
            feed.send(NODE, packet, new Date(), latitude, longitude, speed, 90, 1200.5, "Main Street, 5");
            ArvDevice device = changes.poll(100, TimeUnit.MILLISECONDS);
            if (device != null) {
                return device;
            }
        }
        throw new AssertionError("no device change");
    }

    @Test
    public void livePackagesMoveTheDeviceAndRaiseFilteredAlarms() throws Exception {
        BlockingQueue<ArvAlarm> alarms = new LinkedBlockingQueue<>();
        // The filter passes DRV+ only, so the DRVP alarm sent first must never reach the queue.
        world.addOnAlarmListener(alarms::add, new ArvAlarmListenerFilter().setPktTypes("DRV+").build());
        world.start();

        ArvDevice device = sendUntilChanged("PLOG", 41.01, 28.97, 54);
        assertEquals(41.01, device.getLatitude(), 1e-9);
        assertEquals(28.97, device.getLongitude(), 1e-9);
        assertEquals(54, device.getSpeed(), 1e-9);
        // Speed 54 gives Moving, and the address sent with the packet becomes the device's
        // address.
        assertEquals(ArvDeviceState.Moving, device.getState());
        assertEquals("Main Street, 5", device.address);

        feed.send(NODE, "DRVP", new Date(), 41.02, 28.98, 0, 0, 1201, "");
        feed.send(NODE, "DRV+", new Date(), 41.02, 28.98, 0, 0, 1201, "");
        ArvAlarm alarm = alarms.poll(10, TimeUnit.SECONDS);
        assertNotNull(alarm);
        assertEquals("DRV+", alarm.lastPackage);
        assertEquals(41.02, alarm.latitude, 1e-9);
        // After the zero-speed DRV+, the device reads as Stopped.
        assertEquals(ArvDeviceState.Stopped, world.getDeviceByNode(NODE).getState());
        assertTrue("the DRVP alarm does not pass the filter", alarms.isEmpty());
    }

    @Test
    public void aDropIsNotRetriedOnceTheWorldIsStopped() throws Exception {
        world.start();
        sendUntilChanged("PLOG", 41.01, 28.97, 54);
        feed.close();
        // Waiting for the drop to be seen makes the stop land while a reconnect could be pending;
        // the 6 second sleep gives such a retry time to run before the state is checked.
        while (world.isConnected()) {
            Thread.sleep(20);
        }
        world.stop();
        Thread.sleep(6000);
        assertEquals(ArvWorldState.STOPPED, world.getState());
    }

    @Test
    public void anUnknownSessionClosesTheConnection() throws Exception {
        // The session is changed after setup, so the feed meets a session its check does not
        // match.
        world.getSettings().setSessionId("ended-session");
        world.start();
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertEquals(ArvWorldState.STOPPED, world.getState());
    }
}
