package com.nc.compile;

import java.util.HashMap;

/**
 * Remembers the superclass of each class that was analysed, so a superclass chain can be followed
 * through the app's own classes.
 */
public final class ClassRegistry {
    private static final ClassRegistry instance = new ClassRegistry();
    private final HashMap superNames = new HashMap();

    public static ClassRegistry getInstance() {
        return instance;
    }

    public synchronized void putSuperName(String className, String superName) {
        superNames.put(className, superName);
    }

    public synchronized String getSuperName(String className) {
        return (String) superNames.get(className);
    }
}
