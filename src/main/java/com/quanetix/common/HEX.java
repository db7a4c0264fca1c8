/*
 * Converts bytes and fixed-width integers to lowercase hexadecimal text, and parses hex text back
 * into bytes. Each toString overload writes two digits per byte, most significant nibble first,
 * zero-padded to the type's full width. from(String) reads the text in character pairs, turning
 * each character into a nibble with from(char), which accepts either letter case.
 */
package com.quanetix.common;

/**
 * Binary <--> HEX
 *
 */
public final class HEX {
    /**
     * Indexed by a nibble value from 0 to 15; every toString overload in this class takes its
     * digits from this lowercase table.
     */
    public static final char[] chars   = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    public static final char[] upChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String toString(byte[] in) {
        char[] c = new char[in.length * 2];
        for (int i = 0; i < in.length; ++i) {
            // The mask is needed because a byte is sign-extended when shifted: (byte) 0xA5 >> 4 is
            // -6, and -6 & 0x0f is 10, which gives 'a'.
            c[i * 2] = chars[(in[i] >> 4) & 0x0f];
            c[i * 2 + 1] = chars[in[i] & 0x0f];
        }
        return new String(c);
    }

    public static String toString(long in) {
        char[] c = new char[16];
        // Shifts run from 60 down to 0 in steps of 4, so the output is always 16 characters; for
        // example, 255 gives fourteen '0' characters followed by "ff".
        c[0] = chars[(int) (in >> 60) & 0x0f];
        c[1] = chars[(int) (in >> 56) & 0x0f];
        c[2] = chars[(int) (in >> 52) & 0x0f];
        c[3] = chars[(int) (in >> 48) & 0x0f];
        c[4] = chars[(int) (in >> 44) & 0x0f];
        c[5] = chars[(int) (in >> 40) & 0x0f];
        c[6] = chars[(int) (in >> 36) & 0x0f];
        c[7] = chars[(int) (in >> 32) & 0x0f];
        c[8] = chars[(int) (in >> 28) & 0x0f];
        c[9] = chars[(int) (in >> 24) & 0x0f];
        c[10] = chars[(int) (in >> 20) & 0x0f];
        c[11] = chars[(int) (in >> 16) & 0x0f];
        c[12] = chars[(int) (in >> 12) & 0x0f];
        c[13] = chars[(int) (in >> 8) & 0x0f];
        c[14] = chars[(int) (in >> 4) & 0x0f];
        c[15] = chars[(int) in & 0x0f];
        return new String(c);
    }

    public static String toString(int in) {
        char[] c = new char[8];
        c[0] = chars[(in >> 28) & 0x0f];
        c[1] = chars[(in >> 24) & 0x0f];
        c[2] = chars[(in >> 20) & 0x0f];
        c[3] = chars[(in >> 16) & 0x0f];
        c[4] = chars[(in >> 12) & 0x0f];
        c[5] = chars[(in >> 8) & 0x0f];
        c[6] = chars[(in >> 4) & 0x0f];
        c[7] = chars[(in) & 0x0f];
        return new String(c);
    }

    public static String toString(short in) {
        char[] c = new char[4];
        c[0] = chars[(in >> 12) & 0x0f];
        c[1] = chars[(in >> 8) & 0x0f];
        c[2] = chars[(in >> 4) & 0x0f];
        c[3] = chars[in & 0x0f];
        return new String(c);
    }

    public static String toString(byte in) {
        char[] c = new char[2];
        c[0] = chars[(in >> 4) & 0x0f];
        c[1] = chars[in & 0x0f];
        return new String(c);
    }

    /**
     * Returns a value from 0 to 15; any character outside 0-9, a-f and A-F throws.
     */
    public static int from(char c) {
        if ((c >= '0') && (c <= '9'))
            return c - '0';

        if ((c >= 'a') && (c <= 'f'))
            return c - 'a' + 10;

        if ((c >= 'A') && (c <= 'F'))
            return c - 'A' + 10;

        throw new IllegalArgumentException("Hex string convertion error");
    }

    public static byte[] from(String in) {
        // Odd-length input is rejected before any parsing, and an empty string yields an empty
        // array.
        if ((in.length() & 1) != 0)
            throw new IllegalArgumentException("Invalid hex string length");
        int length = in.length() / 2;
        byte[] out = new byte[length];
        for (int i = 0; i < length; ++i) {
            int hi = from(in.charAt(i * 2));
            int lo = from(in.charAt(i * 2 + 1));
            // For example, "3f" gives (3 << 4) | 15 = 63.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
