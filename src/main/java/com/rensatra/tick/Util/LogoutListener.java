/*
 * A one-method callback that passes a forced logout from the ping-pong handling to whoever handles
 * it.
 */
package com.rensatra.tick.Util;

/**
 * Called when a ping-pong answer is "logout".
 */
public interface LogoutListener {

    void logout();
}
