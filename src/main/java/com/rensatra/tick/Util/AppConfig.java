/*
 * Process-wide static holders. The addresses and feature switches start empty or false and are
 * overwritten at login, while the timing values are fixed delays and periods in milliseconds.
 */
package com.rensatra.tick.Util;

/**
 * Addresses, feature flags and timings. LoginActivity sets the addresses and the flags from the
 * CheckSettingsServlet answer; timings are in milliseconds.
 */
public class AppConfig {

    /**
     * Empty until set at login, so a URL built before that holds only a path with no host.
     */
    public static String settingsBaseUrl = "";
    public static String houseWebsiteUrl = "";
    // Service address from the settings answer; paths are appended to it directly
    public static String baseUrl = "";

    /**
     * Each switch defaults to false, so every feature stays off until the settings answer turns it
     * on.
     */
    public static boolean shortSellEnabled;
    public static boolean lbBuyEnabled;
    public static boolean lbSellEnabled;
    public static boolean contractEnabled;
    public static boolean fokEnabled;
    public static boolean mitEnabled;
    public static boolean marketDepthEnabled;
    public static boolean analyticsEnabled;
    public static boolean secondaryPasswordOt;

    // Not in the settings answer
    public static boolean registrationEnabled = false;
    public static boolean hidePmexCaps = false;
    public static boolean DEBUG = false;

    /**
     * The timing values are final and cannot be changed at runtime the way the flags above are;
     * 5000 here means five seconds.
     */
    public static final long INDICES_START_DELAY = 1000;
    public static final long INDICES_TIMER_INTERVAL = 5000;
    public static final long MARKET_WATCH_START_DELAY = 1000;
    public static final long MARKET_WATCH_TIMER_INTERVAL = 3000;
    public static final long initialRefreshDelay = 1000;
    public static final long refreshInterval = 3000;
    public static final long singleFeedStartDelay = 1000;
    public static final long singleFeedRefreshDelay = 3000;
    public static final long MESSAGE_DISPLAY_INTERVAL = 3000;
    public static final long PING_PONG_INTERVAL = 10000;
    public static final long PING_PONG_DELAY = 10000;
    public static final long RETRY_DELAY = 5000;
}
