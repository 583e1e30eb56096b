/*
 * Turns raw device JSON objects into ArvDevice objects in partitions on the inherited thread pool.
 * Each device is built by Gson, initialised with the settings, and given the ordinal of a state
 * from ArvStateChecker. The web4 flag picks which Check overload decides that state. After the
 * last partition, the devices are reported to the callback keyed by node id.
 */
package com.velbevex.parsers;

import android.util.Log;

import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.ArvStateChecker;
import com.velbevex.utils.Reflection;
import com.velbevex.world.ArvDevice;
import com.velbevex.world.VelbevexWorldSettings;
import com.velbevex.world.IDeviceParseCallback;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceParser extends ParserThreaded {
    private IDeviceParseCallback mCallback;
    private Map<String, ArvDevice> mDevices = Collections
            .synchronizedMap(new HashMap<String, ArvDevice>());
    private boolean mIsWeb4;
    private ArvStateChecker mStateChecker;

    public DeviceParser(ArrayList<JsonObject> rawDevices,
            VelbevexWorldSettings settings, boolean isWeb4,
            IDeviceParseCallback callback) {
        super(settings);
        mIsWeb4 = isWeb4;
        mCallback = callback;
        // One checker, built from the settings' idling and communication error limits, is shared
        // by all partitions; every use of it is inside the mDevices lock.
        mStateChecker = new ArvStateChecker(mSettings.getIdlingViolationLimit(),
                mSettings.getCommErrorShortLimit(),
                mSettings.getCommErrorLongLimit(),
                mSettings.getCommErrorDisappearLimit());
        // clearCache on the Reflection singleton runs both before any partition starts and after
        // the last one finishes.
        Reflection.getInstance().clearCache();
        // Counted before queuing; e.g. 250 devices give ceil(2.5)=3 partitions, covering indexes
        // 0-99, 100-199 and 200-249.
        mTotalPartition = (int) Math.ceil(rawDevices.size() / (double) mPartitionSize);
        for (int i = 0; i < rawDevices.size(); i += mPartitionSize) {

            mDecodeThreadPool.execute(new ParseThread(rawDevices.subList(i,
                    Math.min(i + mPartitionSize, rawDevices.size()))));


        }
        if (rawDevices.size() == 0)
            callback.parsed(new HashMap<String, ArvDevice>());
    }

    private class ParseThread implements Runnable {
        private List<JsonObject> deviceRawList;

        public ParseThread(List<JsonObject> devices) {
            deviceRawList = devices;
        }

        @Override
        public void run() {
            // The whole partition runs under the map's lock, so partitions build devices one at a
            // time even on a multi-thread pool.
            synchronized (mDevices) {
                for (JsonObject item : deviceRawList) {
                    Log.d("Velbevex","" +
                            item.toString());
                    ArvDevice deviceObject = gson.fromJson(item,
                            ArvDevice.class);
                    deviceObject.init(mSettings);
                    ArvDeviceState state;

                    if (mIsWeb4) {
                        state = mStateChecker
                                .Check(deviceObject.isNoGPS(), deviceObject.speed,
                                        deviceObject.deviceIgnition, deviceObject.deviceIdling,
                                        deviceObject.date);
                    } else {
                        state = mStateChecker.Check(deviceObject.getState(),
                                deviceObject.getDate());
                    }
                    deviceObject.setState(state.ordinal());

                    // A node id seen twice keeps the device parsed last.
                    mDevices.put(deviceObject.getNodeId(), deviceObject);
                }
                // Partitions finish on several pool threads, so the count and its check stay
                // inside the lock.
                mTotalPartition--;
                if (mTotalPartition == 0) {
                    Reflection.getInstance().clearCache();
                    mCallback.parsed(mDevices);
                }
            }
        }
    }
}
