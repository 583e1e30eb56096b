package com.velbevex.world;

import java.util.Map;

public interface IDeviceParseCallback {
    /**
     * The parsed devices by node id.
     */
    void parsed(Map<String, ArvDevice> devices);
}
