/*
 * Three values for a rise, a fall or no change against the previous tick.
 */
package com.rensatra.tick.Util;

/**
 * How a tick value compares with the previous tick.
 */
public enum ChangeState {
    HIGH, LOW, UNCHANGED
}
