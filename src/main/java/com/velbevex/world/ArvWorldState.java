package com.velbevex.world;

/**
 * The states of VelbevexWorld.
 */
public enum ArvWorldState {
    STOPPED,
    STARTING,
    RESUMING,
    STARTED,
    PAUSED
}
