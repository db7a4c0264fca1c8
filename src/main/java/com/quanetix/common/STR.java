/*
 * Converts between strings and UTF-8 bytes with the platform's StandardCharsets.
 */
package com.quanetix.common;

import java.nio.charset.StandardCharsets;

/**
 * String <--> UTF-8 bytes
 *
 */
public final class STR {
    public static byte[] utf8(String in) {
        return in.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Malformed input is replaced, not rejected.
     */
    public static String utf8(byte[] in) {
        return new String(in, StandardCharsets.UTF_8);
    }
}
