/*
 * Holds the configuration that the world and its connector read: session and identity values,
 * limits for the device state checker, the socket endpoint, which devices to listen to, and lookup
 * tables for alarm and sensor package codes. Values start at the defaults set in the field
 * initializers and the constructor, and they change only through the setters. setContext must run
 * before getString is used, and an image base URL must be set before getImageUrl.
 */
package com.velbevex.world;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class VelbevexWorldSettings {
	/**
	 * mServerVersion starts at 0 and so matches neither value until setServerVersion is called.
	 */
	public static int SERVER_VERSION_1 = 1;
	public static int SERVER_VERSION_WEB4 = 2;
	
	/**
	 * A new random id per settings instance; setUpdateLocalId replaces it with another.
	 */
	private String localId = UUID.randomUUID().toString();
	private String sessionId;
	private String outputType = "json";
	/**
	 * These four limits are handed, in this order, to the ArvStateChecker that VelbevexWorld
	 * builds on each periodic check.
	 */
	private int idlingVialationLimit = 600;
	private int commErrorShortLimit = 1200;
	private int commErrorLongLimit = 3600;
	private int commErrorDisappearLimit = 172800;
	private int clientLanguage = 1;
	private String encoding = "";
	private ArrayList<String> mLabels = new ArrayList<>();
	private String trackingPreference;	
	private String socketAddress = "socket.example";
	private int socketPort = 4530;
	/**
	 * True by default, so on connect the world subscribes to all devices and does not consult
	 * mListenedDevicesNodes.
	 */
	private boolean mListenAllDevices = true;
	private ArrayList<String> mListenedDevicesNodes = new ArrayList<>();
	/**
	 * The capture codes that isAlarm treats as alarms. Matching is exact and case-sensitive, and
	 * the repeated SPD2 entry does not change the result.
	 */
	private ArrayList<String> mAlarms = new ArrayList<>(Arrays.asList(
			"ACC+", "ACC-", "ACDT", "ACD-", "ACL-", "ACLC", "C345","SPD2","C553","C979","C978","C977","C976",
			"ODTC", "DRV+", "DRV-", "DRVP","DRVR","BOOT","COME","COMF","C328","C329","C330","C331","C332",
			"C333","C334","C335","C445","C447","C448","C481","C521","C526","C544","C545","C546","C547","C548",
			"C549","C551","C552","C560","C561","C562","C574","C582","C583","C584","C585","C586","C587","C588",
			"C589","C592","C604","C618","C619","C620","C621","C622","C623","C624","C625",
			"C632","C633","C636","C637","C651","C664","C665","C696","C707","C711","C712","C713","C744","C745",
			"C746","C747","C748","C749","C750","C751","C752","C753","C754","C755","C756","C757","C759","C800",
			"C801","C812","C815","C816","C817","C914","C915","C952","D088","D089","D090","D091","GPSE","GPSF",
            "HJA-","HJAK","IDLE","NTID","REG+","REG-","ROT+","ROT-","SCR+","SCR-","SPD+","SPD-","SPD2"));

	private String mCommunicatorAddress;
	/**
	 * Maps a sensor capture code to the key name that getSensorPackageKey returns; it is filled in
	 * the constructor.
	 */
	private HashMap<String, String> mSensorPackages = new HashMap<>();

	public VelbevexWorldSettings () {
		mSensorPackages.put("C834", "RECV_CANBUS_ACCPEDALPOSITION");
		mSensorPackages.put("C835", "RECV_CANBUS_SPEED");
		mSensorPackages.put("C836", "RECV_CANBUS_FUELLEVELPERCENT");
		mSensorPackages.put("C837", "RECV_CANBUS_ENGINESPEED");
		mSensorPackages.put("C838", "RECV_CANBUS_TOTAL_ENGINE_HOURS");
		mSensorPackages.put("C839", "RECV_CANBUS_ODOMETER");
		mSensorPackages.put("C840", "RECV_CANBUS_ENGINE_COOLANT_TEMPERATURE");
		mSensorPackages.put("C841", "RECV_CANBUS_INSTANT_FUEL_RATE");
		mSensorPackages.put("C842", "RECV_CANBUS_TOTAL_FUEL_USED");
		
		mSensorPackages.put("C510", "RECV_TEMPERATURE_SENSOR_1");
		mSensorPackages.put("C511", "RECV_TEMPERATURE_SENSOR_2");
		mSensorPackages.put("C512", "RECV_TEMPERATURE_SENSOR_3");
		mSensorPackages.put("C513", "RECV_TEMPERATURE_SENSOR_4");
	}

	public boolean isListenAllDevices() {
		return mListenAllDevices;
	}

	/**
	 * Returns the live list, so changes by the caller affect which devices the world subscribes to
	 * on its next connect.
	 */
	public ArrayList<String> getListenedDevicesNodes() {
		return mListenedDevicesNodes;
	}

	public void setListenAllDevices(boolean listenAllDevices) {
		this.mListenAllDevices = listenAllDevices;
	}

	public void setListenedDevicesNodes(ArrayList<String> listenedDevicesNodes) {
		this.mListenedDevicesNodes = listenedDevicesNodes;
	}

	public String getCommunicatorAddress() {
		return mCommunicatorAddress;
	}

	public void setCommunicatorAddress(String communicatorAddress) {
		this.mCommunicatorAddress = communicatorAddress;
	}

	public void setUpdateLocalId() {
		this.localId = UUID.randomUUID().toString();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLocalId() {
		return this.localId;
	}

	public String getOutputType() {
		return this.outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public int getIdlingViolationLimit() {
		return this.idlingVialationLimit;
	}

	/**
	 * Read back by getIdlingViolationLimit.
	 */
	public void setIdlingVialationLimit(int idlingVialationLimit) {
		this.idlingVialationLimit = idlingVialationLimit;
	}

	public int getCommErrorShortLimit() {
		return this.commErrorShortLimit;
	}

	public void setCommErrorShortLimit(int commErrorShortLimit) {
		this.commErrorShortLimit = commErrorShortLimit;
	}

	public int getCommErrorLongLimit() {
		return this.commErrorLongLimit;
	}

	public void setCommErrorLongLimit(int commErrorLongLimit) {
		this.commErrorLongLimit = commErrorLongLimit;
	}

	public int getCommErrorDisappearLimit() {
		return this.commErrorDisappearLimit;
	}

	public void setCommErrorDisappearLimit(int commErrorDisappearLimit) {
		this.commErrorDisappearLimit = commErrorDisappearLimit;
	}

	public int getClientLanguage() {
		return this.clientLanguage;
	}

	public void setClientLanguage(int clientLanguage) {
		this.clientLanguage = clientLanguage;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public ArrayList<String> getLabels() {
		return this.mLabels;
	}

	public void addLabel(String label) {
		this.mLabels.add(label);
	}

	public void clearLabels() {
		this.mLabels.clear();
	}

	public String getTrackingPreference() {
		return this.trackingPreference;
	}

	public void setTrackingPreference(String trackingPreference) {
		this.trackingPreference = trackingPreference;
	}

	public String getSocketAddress() {
		return this.socketAddress;
	}

	public void setSocketAddress(String socketAddress) {
		this.socketAddress = socketAddress;
	}

	public int getSocketPort() {
		return this.socketPort;
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	/**
	 * Exact list lookup; a null capture returns false.
	 */
	public boolean isAlarm(String capture) {
		return mAlarms.contains(capture);
	}

	// Context injection
	public void setContext(final Context context) {
		mContext = context;
	}

	private Context mContext;

	/**
	 * Delegates to the injected Context; calling it before setContext throws a
	 * NullPointerException.
	 */
	public String getString(final int id) {
		return mContext.getString(id);
	}

	public boolean isSensorPackage(String capture) {		
		return mSensorPackages.containsKey(capture);
	}
	
	/**
	 * Returns the mapped key for a known capture code, so C835 gives RECV_CANBUS_SPEED, and
	 * returns null for any other code.
	 */
	public String getSensorPackageKey(String capture){
		if(isSensorPackage(capture))
		{
			return mSensorPackages.get(capture);
		} else {
			return null;
		}
	}

	private int mServerVersion;
	
	public int getServerVersion()
	{
		return mServerVersion;
	}
	public void setServerVersion(int version)
	{
		mServerVersion = version;
	}


	private String mImageBaseUrl;

	public void setImageBaseUrl(String baseUrl) {		
		mImageBaseUrl = baseUrl;		
	}

	/**
	 * Plain string concatenation with no separator added: base img/ and path a.png give img/a.png,
	 * while base img gives imga.png. Throws if no base URL has been set.
	 */
	public String getImageUrl(String path) {
		return mImageBaseUrl.concat(path);
	}
}
