package com.rentanix.adlib.platform;

/**
 * SDK settings.
 */
public final class PlatformConfig {
    /** Seconds to wait before retrying after consecutive connection errors. */
    public static final int[] NETWORK_INTERVAL = { 10, 30, 60 };

    private PlatformConfig() {
    }
}
