/*
 * Keeps one lazily created, process-wide manager whose public hashtable maps a request key to the
 * last CacheEntry recorded for it. recordResponse replaces that entry with a fresh, non-stale one
 * stamped with the current time and result code. For code 300 it carries a retry step over from
 * the previous entry, so repeated network errors walk through PlatformConfig.NETWORK_INTERVAL.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.PlatformConfig;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Singleton holding the per-key response cache for dynamic ad requests.
 */
public final class DynamicAdManager {
    private static DynamicAdManager instance;

    public Context context = null;
    public Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();
    private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static DynamicAdManager getInstance() {
        if (instance == null) {
            instance = new DynamicAdManager();
        }

        return instance;
    }

    /**
     * Static and package-visible so RequestHandler can record results into a given manager's
     * cache; it rebuilds the table if it was nulled, and any exception is swallowed.
     */
    static void recordResponse(DynamicAdManager manager, String key, int code) {
        try {
            if (manager.cache == null) {
                manager.cache = new Hashtable<String, CacheEntry>();
            }

            CacheEntry entry = new CacheEntry();
            entry.stale = false;
            entry.code = code;
            entry.data = null;
            entry.time = new Date();

            // consecutive network errors step through the retry intervals
            if (code == 300) {
                CacheEntry oldEntry = manager.cache.get(key);
                if (oldEntry != null) {
                    // With N intervals, consecutive errors give retryIndex 0, 1, … N-1 and then
                    // wrap to 0; a first error with no old entry keeps the new entry's initial
                    // retryIndex.
                    if (oldEntry.retryIndex < PlatformConfig.NETWORK_INTERVAL.length - 1) {
                        entry.retryIndex = oldEntry.retryIndex + 1;
                    } else {
                        entry.retryIndex = 0;
                    }
                }
            }

            manager.cache.put(key, entry);

        } catch (Exception e) {
        }
    }

}
