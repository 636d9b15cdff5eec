/*
 * A single-method callback that reports how a re-login ended as one of the listed strings, errors
 * included, so a listener compares text instead of catching exceptions.
 */
package com.rensatra.tick.Util;

/**
 * Told how a re-login ended: "success", "already logged in", "result is empty", "ENDUP", "logout",
 * "NoInterNet", "ClientProtocolException", "IOException", "Exception" or "".
 */
public interface SessionListener {

    void onReloginResult(String result);
}
