/*
 * Lists the states a device check can report, including the interim Checking value.
 */
package com.velbevex.utils;

public enum ArvDeviceState {
    Checking,

    Moving,
    Stopped,
    Idling,
    IdlingViolation,
    ShortCommError,
    LongCommError,
    Dissapear,
    NoGPS,
    NodeNotFound,
    Unknown;
}
