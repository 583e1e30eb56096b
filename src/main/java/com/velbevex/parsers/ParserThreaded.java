/*
 * Gives each parser instance its own fixed-size thread pool, with one thread per available
 * processor, and a shared Gson set up for the packet date format.
 */
package com.velbevex.parsers;

import com.velbevex.world.VelbevexWorldSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ParserThreaded {
    protected BlockingQueue<Runnable> mDecodeWorkQueue;
    protected ThreadPoolExecutor mDecodeThreadPool;
    protected int mPartitionSize = 100;
    protected int mTotalPartition;
    protected VelbevexWorldSettings mSettings;
    private int mAvailableProcessors = Runtime.getRuntime()
            .availableProcessors();

    /**
     * Maps only fields that are not final, transient, static or private, and reads dates as
     * yyyyMMddHHmmss; nulls are written out when serialising.
     */
    protected static final Gson gson = new GsonBuilder().serializeNulls()
            .setDateFormat("yyyyMMddHHmmss")
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                    Modifier.STATIC, Modifier.PRIVATE).create();

    public ParserThreaded(VelbevexWorldSettings settings) {
        mSettings = settings;
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue and are never rejected.
        mDecodeThreadPool = new ThreadPoolExecutor(mAvailableProcessors,
                mAvailableProcessors, 1, TimeUnit.MINUTES, mDecodeWorkQueue);
    }

}
