package com.velbevex.world;

import com.velbevex.utils.Reflection;
import com.velbevex.utils.Utils;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Pairs a property's getter and setter, found in the class's method maps, with its type code:
 * 2 String, 3 int, 4 double, 5 boolean, 6 Date, 7 long. A missing method stays null.
 */
public class DeviceInfoPack {
    private final Method mReadMethod;
    private final Method mWriteMethod;
    private final int mPropertyType;

    public DeviceInfoPack(Reflection reflection, Map<String, Method> readMethods,
                          Map<String, Method> writeMethods, String propertyName, int propertyType) {
        mReadMethod = Utils.getReadMethodForAndroid(readMethods, propertyName);
        mWriteMethod = Utils.getWriteMethodForAndroid(writeMethods, propertyName);
        mPropertyType = propertyType;
    }

    public Method getReadMethod() {
        return mReadMethod;
    }

    public Method getWriteMethod() {
        return mWriteMethod;
    }

    public int getPropertyType() {
        return mPropertyType;
    }
}
