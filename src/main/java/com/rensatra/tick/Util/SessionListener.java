package com.rensatra.tick.Util;

/**
 * Told how a re-login ended: "success", "already logged in", "result is empty", "ENDUP",
 * "NoInterNet", "IOException" or "".
 */
public interface SessionListener {

    void onReloginResult(String result);
}
