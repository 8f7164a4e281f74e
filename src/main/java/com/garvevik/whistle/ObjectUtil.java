/*
 * Null-safe equality: identical references, two nulls included, are equal; otherwise a.equals(b)
 * decides.
 */
package com.garvevik.whistle;

/**
 * Null-safe object helpers.
 */
final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
