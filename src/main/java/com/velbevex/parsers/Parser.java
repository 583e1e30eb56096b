/*
 * Base for parsers that turn one comma-split packet, code first, into a JsonObject.
 */
package com.velbevex.parsers;

import com.velbevex.world.VelbevexWorldSettings;
import com.google.gson.JsonObject;

public abstract class Parser {

    abstract public JsonObject parse(String[] data,
                                     VelbevexWorldSettings settings);
}
