package com.velbevex.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches, per class, the public getters and setters that Utils finds, so that the many objects of
 * one class look them up once.
 */
public class Reflection {
    private static final Reflection mInstance = new Reflection();
    private final Map<Class<?>, Map<String, Method>> mReadMethods = new HashMap<>();
    private final Map<Class<?>, Map<String, Method>> mWriteMethods = new HashMap<>();

    private Reflection() {
    }

    public static Reflection getInstance() {
        return mInstance;
    }

    public synchronized Map<String, Method> getReadMethods(Object obj) {
        Map<String, Method> methods = mReadMethods.get(obj.getClass());
        if (methods == null) {
            methods = Utils.getReadMethods(obj);
            mReadMethods.put(obj.getClass(), methods);
        }
        return methods;
    }

    public synchronized Map<String, Method> getWriteMethods(Object obj) {
        Map<String, Method> methods = mWriteMethods.get(obj.getClass());
        if (methods == null) {
            methods = Utils.getWriteMethods(obj);
            mWriteMethods.put(obj.getClass(), methods);
        }
        return methods;
    }

    public synchronized void clearCache() {
        mReadMethods.clear();
        mWriteMethods.clear();
    }
}
