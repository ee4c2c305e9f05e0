package com.rentanix.adlib.exad;

import java.util.Date;

/**
 * The last outcome recorded for one external ad request URL; intervals are in seconds.
 */
public class ExCacheEntry {
	public boolean stale = false;
	public int code = 0;
	public Object data = null;
	public Date time = new Date();
	public int cacheInterval = 60;
	public int staleInterval = 60;
	public int retryIndex = 0;
}
