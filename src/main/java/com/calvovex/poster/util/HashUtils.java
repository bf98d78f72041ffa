package com.calvovex.poster.util;

/**
 * A fast, non-cryptographic hash: equal input gives the same value, which is all an import id needs.
 */
public class HashUtils {
    public static String computeWeakHash(String string) {
        return String.format("%08x%08x", string.hashCode(), string.length());
    }
}
