package com.velbevex.utils;

import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Turns a JSON value into the type that a setter takes, by the type codes of the property tables:
 * 2 String, 3 int, 4 double, 5 boolean, 6 Date (yyyyMMddHHmmss), 7 long. A JSON null, a value
 * that does not convert and an unknown code give null.
 */
public class Converter {
    private static final Converter mInstance = new Converter();

    public static Converter Instance() {
        return mInstance;
    }

    public Object Convert(Object value, int propertyType) {
        if (!(value instanceof JsonElement) || ((JsonElement) value).isJsonNull()) {
            return null;
        }
        JsonElement element = (JsonElement) value;
        try {
            switch (propertyType) {
                case 2:
                    return element.getAsString();
                case 3:
                    return element.getAsInt();
                case 4:
                    return element.getAsDouble();
                case 5:
                    return element.getAsBoolean();
                case 6:
                    return new SimpleDateFormat("yyyyMMddHHmmss").parse(element.getAsString());
                case 7:
                    return element.getAsLong();
                default:
                    return null;
            }
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException | ParseException e) {
            return null;
        }
    }
}
