package com.velbevex.world;

import java.util.Map;

public interface IBuildingParseCallback {
    /**
     * The parsed buildings by building id.
     */
    void parsed(Map<Long, ArvBuilding> buildings);
}
