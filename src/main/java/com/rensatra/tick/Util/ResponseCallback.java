/*
 * A single-method callback through which an HTTP task hands back its result text;
 * TopMoverActivity's implementation returns null.
 */
package com.rensatra.tick.Util;

/**
 * Receives what HttpCallTask got: the body, or one of "NoInterNet", "ClientProtocolException",
 * "IOException" or "Exception".
 */
public interface ResponseCallback {

    String onResult(String result);
}
