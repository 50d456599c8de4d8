/*
 * Lazily created singleton around one HashMap from string keys to any object. Every access method
 * is synchronized on the instance, so puts and removes from different threads do not interleave.
 */
package com.zendaza.argo.Utils;

import java.util.HashMap;

/**
 * Process-wide map that hands data between screens.
 */
public class DataCash {
    private static DataCash mInstance;
    private final HashMap<String, Object> mData = new HashMap<>();

    public static synchronized DataCash getInstance() {
        if (mInstance == null) {
            mInstance = new DataCash();
        }
        return mInstance;
    }

    public synchronized void put(String key, Object value) {
        mData.put(key, value);
    }

    public synchronized Object get(String key) {
        return mData.get(key);
    }

    /**
     * Returns the value once and drops it, so a second call gets null; isDataInserted tells a
     * stored null apart from an absent key.
     */
    public synchronized Object getAndRemove(String key) {
        return mData.remove(key);
    }

    public synchronized boolean isDataInserted(String key) {
        return mData.containsKey(key);
    }
}
