/*
 * Splits a list of raw building JSON objects into partitions that run on the inherited thread
 * pool. Once the last partition finishes, it reports a Long-keyed map of ArvBuilding to the
 * callback. Empty input reports an empty map straight from the constructor.
 */
package com.velbevex.parsers;

import com.velbevex.world.ArvBuilding;
import com.velbevex.world.VelbevexWorldSettings;
import com.velbevex.world.IBuildingParseCallback;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildingParser extends ParserThreaded {
    private IBuildingParseCallback mCallback;
    private Map<Long, ArvBuilding> mBuildings = Collections
            .synchronizedMap(new HashMap<Long, ArvBuilding>());
    private long time = System.currentTimeMillis();

    public BuildingParser(ArrayList<JsonObject> rawBuildings,
            VelbevexWorldSettings settings, IBuildingParseCallback callback) {
        super(settings);
        mCallback = callback;
        // Set before any partition is queued, so a partition that finishes early cannot bring the
        // count to zero too soon; e.g. 250 items give three partitions.
        mTotalPartition = (int) Math.ceil(rawBuildings.size() / (double) mPartitionSize);

        for (int i = 0; i < rawBuildings.size(); i += mPartitionSize) {
            mDecodeThreadPool
                    .execute(new ParseThread(rawBuildings.subList(
                            i,
                            Math.min(i + mPartitionSize,
                                    rawBuildings.size()))));
        }
        // With no items no partition is queued and the count is zero, so this call on the
        // constructor's thread is the only report.
        if (rawBuildings.size() == 0)
            callback.parsed(new HashMap<Long, ArvBuilding>());
    }

    private class ParseThread implements Runnable {
        private List<JsonObject> buildingRawList;

        public ParseThread(List<JsonObject> buildings) {
            buildingRawList = buildings;
        }

        @Override
        public void run() {
            for (JsonObject item : buildingRawList) {
            }
            // Partitions finish on several pool threads, so the count and its check go together.
            synchronized (mBuildings) {
                mTotalPartition--;
                if (mTotalPartition == 0)
                    mCallback.parsed(mBuildings);
            }
        }
    }
}
