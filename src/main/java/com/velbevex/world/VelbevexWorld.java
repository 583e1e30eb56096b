/*
 * Keeps the app-wide live state of tracked devices, alarms and buildings in a singleton and drives
 * a connector through a small state machine. start, pause, resume and stop move mState between
 * STOPPED, STARTING, PAUSED, RESUMING and STARTED and ask the connector to connect or disconnect.
 * The connector reports back through the IConnectorListener callbacks, which settle the state,
 * reconnect after drops and subscribe to devices. Incoming packages update the matching device,
 * may raise an alarm, and are pushed to world listeners, while a timer re-evaluates device states
 * every 20 seconds when connected.
 */
package com.velbevex.world;

import com.velbevex.network.CommsConnector;
import com.velbevex.network.Connector;
import com.velbevex.network.IConnectorListener;
import com.velbevex.utils.ArvDeviceState;
import com.velbevex.utils.ArvStateChecker;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VelbevexWorld implements IConnectorListener {

    /**
     * Sets deviceUpdater, which packageReceived uses for every incoming package, and hands the
     * current settings to the updater and the label maker. If the settings are to be replaced,
     * call setSettings before this.
     */
    public void init() {
        deviceUpdater = DeviceUpdater.getInstance();
        deviceUpdater.init(mSettings);
        DeviceLabelMaker.getInstance().init(mSettings);
    }

    /**
     * Receives alarms raised in packageReceived; each listener is registered with a filter through
     * addOnAlarmListener and dispatched by ArvAlarmManager.
     */
    public interface AlarmListener {
        void onAlarmReceived(ArvAlarm alarm);
    }

    private static VelbevexWorld mInstance;
    private List<IVelbevexWorldListener> mListeners;
    private Connector mConnector;
    private Map<String, ArvDevice> mDevices;
    private ArrayList<ArvDevice> mSortedDevices;
    private Map<Long, ArvBuilding> mBuildings;
    private ArrayList<ArvAlarm> mAlarms;
    private VelbevexWorldSettings mSettings;
    private DeviceUpdater deviceUpdater;
    private LoadListener mLoadListener;
    private ArvAlarmManager mAlarmManager;

    private ArvWorldState mState;

    /**
     * Creates the instance on the first call without locking, so the constructor, its timer and
     * its connector come into being on whichever thread asks first.
     */
    public static VelbevexWorld getInstance() {
        if (mInstance == null)
            mInstance = new VelbevexWorld();

        return mInstance;
    }

    private Timer mPeriodicCheckTimer;
    /**
     * Runs on the Timer's own thread, so periodicCheck and any listener calls it makes happen off
     * the caller's thread. Nothing is done while the connector is down.
     */
    private TimerTask mPeriodicCheckTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (isConnected()) {
                periodicCheck();
            }
        }
    };

    private VelbevexWorld() {
        mListeners = new ArrayList<>();
        mDevices = new HashMap<>();
        mBuildings = new HashMap<>();
        mSortedDevices = new ArrayList<>();
        mAlarms = new ArrayList<>();
        mSettings = new VelbevexWorldSettings();
        mConnector = new CommsConnector(this, mSettings);
        mState = ArvWorldState.STOPPED;
        mPeriodicCheckTimer = new Timer();
        // The first check fires 20 s after construction and then every 20 s; this class never
        // cancels the timer.
        mPeriodicCheckTimer.scheduleAtFixedRate(mPeriodicCheckTimerTask, 20000, 20000);
        mAlarmManager = new ArvAlarmManager();
    }

    public void addListener(IVelbevexWorldListener listener) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        if (!this.mListeners.contains(listener)) {
            this.mListeners.add(listener);
        }
    }

    public void removeListener(IVelbevexWorldListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Stores the new state before notifying, so a listener that calls getState sees s. Listeners
     * run synchronously on the caller's thread.
     */
    private void changeState(ArvWorldState s) {
        mState = s;
        for (IVelbevexWorldListener listener : mListeners) {
            listener.onStateChange(s);
        }
    }

    public void start() {
        changeState(ArvWorldState.STARTING);
        this.mConnector.connect();
    }
    
    /**
     * Stores the listener and reports success at once; no data is fetched here.
     */
    public void loadAllData(LoadListener listener){
    	mLoadListener = listener;
    	mLoadListener.onLoadFinished(true);
    }

    private Date mPausedDate;
    /**
     * Extra seconds added to the pause length when asking for missed packages after a resume.
     */
    private final static int PAUSED_TIME_ASSURANCE = 40;

    public void resume() {
        if (mState == ArvWorldState.PAUSED) {
            changeState(ArvWorldState.RESUMING);
            mConnector.connect();
        }
    }

    public void pause() {
        // Only a starting, resuming or started world can pause; pausing a STOPPED or already
        // PAUSED world does nothing. The timestamp taken here sizes the catch-up request on
        // resume.
        if (mState == ArvWorldState.STARTING || mState == ArvWorldState.RESUMING || mState == ArvWorldState.STARTED) {
            changeState(ArvWorldState.PAUSED);
            this.mConnector.disconnect();
            mPausedDate = new Date();
        }
    }

    public void stop() {
        changeState(ArvWorldState.STOPPED);
        this.mConnector.disconnect();
    }

    public ArvWorldState getState() {
        return mState;
    }

    public boolean isConnected() {
        return this.mConnector.isConnected();
    }

    /**
     * Returns the live sorted list, not a copy. setParsedDevices replaces it with a new list, so
     * callers holding the old one do not see later loads.
     */
    public ArrayList<ArvDevice> getDevices() {
        return mSortedDevices;
    }

    public ArvDevice getDeviceByNode(String nodeId) {
        if (mDevices.containsKey(nodeId)) {
            return mDevices.get(nodeId);
        } else {
            return null;
        }
    }

    /**
     * Adopts the given map itself as the node-id index and rebuilds the sorted view ordered by
     * node id, ignoring case, so ab2 comes before AB3. clear() later empties this same map object.
     */
    public void setParsedDevices(Map<String, ArvDevice> parsedDevices) {
        this.mDevices = parsedDevices;
        this.mSortedDevices = new ArrayList<>();
        this.mSortedDevices.addAll(this.mDevices.values());

        Collections.sort(mSortedDevices, new Comparator<ArvDevice>() {
            @Override
            public int compare(ArvDevice arvDevice, ArvDevice t1) {
                return arvDevice.getNodeId().compareToIgnoreCase(t1.getNodeId());
            }
        });
    }

    public ArrayList<ArvAlarm> getAlarms() {
        return mAlarms;
    }

    /**
     * Returns a fresh list of the buildings, so callers may change it without touching the map.
     */
    public ArrayList<ArvBuilding> getBuildings() {
        return new ArrayList<>(this.mBuildings.values());
    }

    public ArvBuilding getBuildingById(long buildingId) {
        if (mBuildings.containsKey(buildingId)) {
            return mBuildings.get(buildingId);
        } else {
            return null;
        }
    }

    /**
     * Adopts the given map itself, so addBuilding, deleteBuildingById and clear then change the
     * caller's map.
     */
    public void setBuildings(Map<Long, ArvBuilding> buildings) {
        this.mBuildings = buildings;
    }

    public void addBuilding(ArvBuilding building) {
        // Keyed by bldId, so adding a building with an existing id replaces the stored one.
        this.mBuildings.put(building.getBldId(), building);
    }

    public void deleteBuildingById(long buildingId) {
        if (this.mBuildings.containsKey(buildingId)) {
            this.mBuildings.remove(buildingId);
        }
    }

    public void clear() {
        mConnector.removeAllDevices();
        mDevices.clear();
        mSortedDevices.clear();
        mAlarms.clear();
        mBuildings.clear();
    }

    @Override
    public void onConnectorDisconnected() {
        // A drop while active sleeps 5 s on the callback thread, then start() sets STARTING and
        // reconnects, unless the world was paused or stopped meanwhile. A drop while paused or
        // stopped is not retried.
        if (mState == ArvWorldState.STARTING || mState == ArvWorldState.RESUMING || mState == ArvWorldState.STARTED) { // In case of
            // error, retry.
            try {
                Thread.sleep(5000);
                if (mState == ArvWorldState.STARTING || mState == ArvWorldState.RESUMING || mState == ArvWorldState.STARTED)
                    start();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectorConnected() {
        // A connection that completes after pause or stop is dropped at once by the else branch.
        if (mState == ArvWorldState.STARTING || mState == ArvWorldState.RESUMING || mState == ArvWorldState.STARTED) {
            boolean wasResuming = mState == ArvWorldState.RESUMING;
            changeState(ArvWorldState.STARTED);

            // After a resume, asks for the last package of every device over the pause length in
            // seconds plus the margin: a pause that began 120000 ms ago gives 120 + 40 = 160.
            // periodicCheck then re-evaluates states right away instead of waiting for the timer.
            if (wasResuming && mPausedDate != null) {
                mConnector.fetchLastPackageOfAllDevices(TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - mPausedDate.getTime()) + PAUSED_TIME_ASSURANCE);
                periodicCheck();
            }

            // When listen-all is off, only the node ids listed in the settings are subscribed.
            if (mSettings.isListenAllDevices()) {
                mConnector.listenAllDevices();
            } else {
                mConnector.listenDevices(mSettings.getListenedDevicesNodes());
            }
        } else {
            this.mConnector.disconnect();
        }
    }

    @Override
    public void onConnectorFailed(final boolean isDoubleLogin, final String errorCode) {
        // Stops first, so the state is STOPPED before listeners hear of the failure. A double
        // login calls onDoubleLogin with the error code, and any other failure calls only
        // onConnectionClosed.
        stop();
        if (isDoubleLogin) {
            for (final IVelbevexWorldListener listener : mListeners) {
                listener.onDoubleLogin(errorCode);
            }
        } else {
            for (final IVelbevexWorldListener listener : mListeners) {
                listener.onConnectionClosed();
            }
        }
    }

    /**
     * Does nothing unless the connector asks for a check. A new checker is built on each run from
     * the current settings limits, so changed limits take effect on the next tick.
     */
    private void periodicCheck() {
        if (mConnector.needsPeriodicCheck()) {
            ArvStateChecker stateChecker = new ArvStateChecker(mSettings.getIdlingViolationLimit(), mSettings.getCommErrorShortLimit(),
                    mSettings.getCommErrorLongLimit(), mSettings.getCommErrorDisappearLimit());

            for (ArvDevice device : mSortedDevices) {
                ArvDeviceState newState = stateChecker.Check(device.getState(), device.getDate());

                // Listeners hear only about devices whose computed state differs from the stored
                // one, and the new state is stored by its ordinal.
                if (newState != device.getState()) {
                    device.setState(newState.ordinal());
                    for (IVelbevexWorldListener listener : mListeners) {
                        listener.onDeviceChanged(device);
                    }
                }
            }
        }
    }

    @Override
    public void packageReceived(JsonObject json) {

        if (json == null)
            return;

        // The ni field names the device node; packages for nodes not in mDevices are ignored.
        ArvDevice device = mDevices.get(json.get("ni").getAsString());
        if (device != null) {
            deviceUpdater.updateFromJsonObject(json, device);

            // The lpck code, checked against the settings' alarm list, decides whether the package
            // is an alarm. The alarm is stored on the device and at the front of mAlarms before
            // the alarm manager dispatches it, so getAlarms lists the newest first.
            if (mSettings.isAlarm(json.get("lpck").getAsString())) {
                ArvAlarm alarm = new ArvAlarm(json, false);
                device.addAlarm(alarm);
                mAlarms.add(0, alarm);

                mAlarmManager.sendAlarmToListeners(alarm);
            }

            // Every package from a known device triggers a change notification, whether or not it
            // raised an alarm.
            notifyDeviceChange(device);
        }
    }

    public void addOnAlarmListener(AlarmListener listener, ArvAlarmListenerFilter filter) {
        mAlarmManager.addOnAlarmListener(listener, filter);
    }

    public void removeOnAlarmListener(AlarmListener listener) {
        mAlarmManager.removeOnAlarmListener(listener);
    }

    public void removeOnAlarmListeners(AlarmListener... listeners) {
        for (AlarmListener listener : listeners) {
            mAlarmManager.removeOnAlarmListener(listener);
        }
    }

    public void notifyDeviceChange(ArvDevice device) {
        for (IVelbevexWorldListener listener : mListeners) {
            listener.onDeviceChanged(device);
        }
    }

    public void setSettings(VelbevexWorldSettings settings) {
        mSettings = settings;
    }

    public VelbevexWorldSettings getSettings() {
        return mSettings;
    }

    public void startCommunicator() {
    }

    public void stopCommunicator() {
    }
}
