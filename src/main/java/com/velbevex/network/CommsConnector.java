/*
 * Speaks a comma-separated packet protocol over the inherited TCP connection. writePkt wraps each
 * request into raw HTTP GET text carrying the session id, local id and application name from the
 * settings, then hands it to Connector.write. Incoming lines reach ConvertToJson, which splits
 * them on commas. A line whose first field has a registered Parser goes to that parser; login and
 * online refusals become onConnectorFailed calls on the listener. The device location request
 * instead goes out through a separate asynchronous HTTP client.
 */
package com.velbevex.network;

import android.util.Log;

import com.velbevex.parsers.Parser;
import com.velbevex.parsers.PlogParser;
import com.velbevex.world.VelbevexWorldSettings;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class CommsConnector extends Connector {

    private String APPLICATION = "mydrive";
    private String REQUEST_SESSION_ID = "U461";
    private String REQUEST_ONLINE_RESPONSE = "ONLN";
    private String REQUEST_LAST_PACKAGES = "U624,6,,,,%s";
    private String KEEP_EXISTING_ONLINE_CONNECTION = "0";
    private String RESPONSE_LOGN = "LOGN";
    private String RESPONSE_ONLN = "ONLN";
    private String RESPONSE_SONL = "SONL";

    private String KEY_NOK = "NOK";
    private String KEY_DBL = "DBL";

    private String[] mDataArray;

    /**
     * Maps packet codes to parsers; each of the three codes gets its own PlogParser instance, so
     * each has its own date formatter.
     */
    private HashMap<String, Parser> mParsers = new HashMap<String, Parser>();
    /**
     * Counts bare online requests on this connector; it is incremented before use, so the first
     * one is sent with occ=1.
     */
    private int m_OnlineConnectionCount;

    public CommsConnector(IConnectorListener listener, VelbevexWorldSettings settings) {
        super(listener, settings);
        mParsers.put("PLOG", new PlogParser());
        mParsers.put("PLO1", new PlogParser());
        mParsers.put("PLO3", new PlogParser());
        m_OnlineConnectionCount = 0;
    }

    @Override
    public void listenAllDevices() {
        writePkt(REQUEST_ONLINE_RESPONSE);
    }

    @Override
    public void listenDevices(ArrayList<String> deviceList) {
        // Builds e.g. ONLN,0,A,B for node ids A and B. Because this text is not exactly ONLN,
        // writePkt adds no occ parameter to it. An empty list sends ONLN,0.
        StringBuilder cmd = new StringBuilder(REQUEST_ONLINE_RESPONSE);
        cmd.append(",");
        cmd.append(KEEP_EXISTING_ONLINE_CONNECTION);
        for (String nodeId : deviceList) {
            cmd.append(",");
            cmd.append(nodeId);
        }
        writePkt(cmd.toString());
    }

    @Override
    public void removeAllDevices() {
    }

    @Override
    public boolean needsPeriodicCheck() {
        return true;
    }

    @Override
    public void fetchLastPackageOfAllDevices(long minutesBeforeNow) {
        // %s takes the long as it is, so 30 minutes produces U624,6,,,,30.
        writePkt(String.format(REQUEST_LAST_PACKAGES, minutesBeforeNow));
    }

    @Override
    public void fetchLocationOfDevice(String nodeId) {
        // Goes through its own HTTP client to the same host and port; the reply is only logged and
        // never reaches the listener.
        String url = String.format(
                "http://%s:%d/arvento?sid=%s&lid=%s&app=%s&ld=1&pkt=U466,%s",
                mSettings.getSocketAddress(),
                mSettings.getSocketPort(),
                mSettings.getSessionId(),
                mSettings.getLocalId(),
                APPLICATION, nodeId);

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                Log.d("FetchLocationOfDevice", "Success");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response,
                                  Throwable error) {
                Log.d("FetchLocationOfDevice", "Failure");
            }
        });
    }

    private void writePkt(String packetName) {
        // Without settings no packet is built and nothing is queued, so the request is dropped.
        if (mSettings != null) {
            String dataToWrite = String.format(
                    "/arvento?sid=%s&lid=%s&app=%s&ld=1&pkt=%s",
                    mSettings.getSessionId(), mSettings.getLocalId(),
                    APPLICATION, packetName);
            // Only the bare online request gets the counter, so repeated listenAllDevices calls
            // send occ=1, occ=2 and so on.
            if (packetName.equals(REQUEST_ONLINE_RESPONSE)) {
                dataToWrite = dataToWrite + "&occ=" + (++m_OnlineConnectionCount);
            }
            dataToWrite = String
                    .format("GET %s HTTP/1.1\r\nHost: %s\r\nUser-Agent: Mozilla/5.0\r\nConnection: keep-alive\r\n\r\n",
                            dataToWrite, mSettings.getSocketAddress());

            write(dataToWrite);
        }
    }

    @Override
    protected JsonObject ConvertToJson(String input) {
        Log.d("VelbevexWorldPackages", ">>" + input);

        input = input.trim();
        // The -1 limit keeps trailing empty fields, so positional indexes stay stable; e.g.
        // ONLN,NOK,,DBL,x gives five fields.
        mDataArray = input.split(",", -1);
        String packetCode = mDataArray[0];

        // A parsed packet returns its JsonObject; every other branch returns null, which Connector
        // still passes on through packageReceived.
        if (mParsers.containsKey(packetCode)) {
            return mParsers.get(packetCode).parse(mDataArray, mSettings);
        } else if (packetCode.equals(RESPONSE_LOGN)) {
            if (mDataArray.length > 1
                    && mDataArray[1].equals(KEY_NOK)) {
                mListener.onConnectorFailed(false, null);
            }
        } else if (packetCode.equals(RESPONSE_ONLN)) {

            if (mDataArray.length > 1 && mDataArray[1].equals(KEY_NOK)) {

                // Needs more than four fields before reading index 4. A DBL refusal reports true
                // with the fifth field; any other refusal reports false with null.
                if (mDataArray.length > 4 && mDataArray[3].equals(KEY_DBL)) {
                    mListener.onConnectorFailed(true, mDataArray[4]);
                } else {
                    mListener.onConnectorFailed(false, null);
                }

            }

        }
        return null;
    }
}
