package com.rentanix.adlib.dynamicad;

import java.util.Date;

/**
 * The last outcome recorded for one dynamic ad request key.
 */
public class CacheEntry {
    public boolean stale = false;
    public int code = 0;
    public Object data = null;
    public Date time = new Date();
    public int retryIndex = 0;
}
