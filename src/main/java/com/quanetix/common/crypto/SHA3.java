/*
 * Computes a 256-bit Keccak sponge hash with a 136-byte rate and a 200-byte state, giving SHA3-256
 * with NIST_PADDING or Keccak-256 with KECCAK_PADDING. Input bytes are XORed into buf at offset,
 * and each time 136 bytes are absorbed, transform loads buf into 25 little-endian 64-bit lanes,
 * runs the 24-round permutation in keccak and writes the lanes back, so buf always holds the full
 * state. end pads, permutes once more and returns the first 32 bytes. begin must run before an
 * instance is reused, because end leaves the permuted state in buf.
 */
package com.quanetix.common.crypto;

import java.util.Arrays;

public class SHA3 {

    public static final byte NIST_PADDING = 0x06;
    public static final byte KECCAK_PADDING = 0x01;

    /**
     * Scratch lanes rebuilt from buf on every transform; buf, not this array, carries the state
     * between calls.
     */
    private long[] state = new long[25];
    private byte[] buf = new byte[200];
    /**
     * Bytes absorbed into the current block, 0 to 135 between calls.
     */
    private int offset = 0;

    public SHA3() {
    }

    /**
     * Clearing buf alone resets the hash, because state is reloaded from buf on each transform.
     */
    public void begin() {
        offset = 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    /**
     * Here offset is the parameter and hides the field; the single-byte update advances the field.
     */
    public void update(byte[] data, int offset, int len) {
        for (int i = 0; i < len; i++) {
            update(data[offset + i]);
        }
    }

    public void update(byte b) {
        buf[offset++] ^= b;
        // 136 = 200 - 2 × 32, the rate that leaves twice the 32-byte output as capacity in the
        // 200-byte state.
        if (offset == 136) {
            transform();
        }
    }

    public byte[] end(byte padding) {
        // Example: with 135 bytes absorbed, both XORs land on byte 135, giving 0x06 ^ 0x80 = 0x86
        // there for NIST_PADDING; offset cannot be 136 here because update already permuted that
        // block.
        buf[offset] ^= padding;
        buf[135] ^= 0x80;
        transform();
        // The first 32 bytes are the digest; buf still holds the state, so call begin before
        // hashing again.
        return Arrays.copyOfRange(buf, 0, 32);
    }

    public static byte[] sha3_256(byte[] data, byte padding) {
        return calculate(data, padding);
    }

    public static byte[] calculate(byte[] data, byte padding) {
        SHA3 context = new SHA3();
        context.begin();
        context.update(data);
        return context.end(padding);
    }

    private void transform() {
        for (int i = 0; i < 25; i++) {
            // Byte i*8+k becomes bits 8k to 8k+7 of lane i, a little-endian load.
            state[i] = (((long)buf[i * 8 + 0]) & 0xFF) |
                       ((((long)buf[i * 8 + 1]) & 0xFF) << 8) |
                       ((((long)buf[i * 8 + 2]) & 0xFF) << 16) |
                       ((((long)buf[i * 8 + 3]) & 0xFF) << 24) |
                       ((((long)buf[i * 8 + 4]) & 0xFF) << 32) |
                       ((((long)buf[i * 8 + 5]) & 0xFF) << 40) |
                       ((((long)buf[i * 8 + 6]) & 0xFF) << 48) |
                       ((((long)buf[i * 8 + 7]) & 0xFF) << 56);
        }
        keccak(state);
        for (int i = 0; i < 25; i++) {
            buf[i * 8 + 0] = (byte)state[i];
            buf[i * 8 + 1] = (byte)(state[i] >> 8);
            buf[i * 8 + 2] = (byte)(state[i] >> 16);
            buf[i * 8 + 3] = (byte)(state[i] >> 24);
            buf[i * 8 + 4] = (byte)(state[i] >> 32);
            buf[i * 8 + 5] = (byte)(state[i] >> 40);
            buf[i * 8 + 6] = (byte)(state[i] >> 48);
            buf[i * 8 + 7] = (byte)(state[i] >> 56);
        }
        // The block is fully absorbed, so the next byte starts a new block at position 0.
        offset = 0;
    }

    private static void keccak(long[] state) {
        for (int i = 0; i < 24; i++) {
            // Theta: c0 to c4 are the parities of the five columns.
            long c0 = state[0] ^ state[5] ^ state[10] ^ state[15] ^ state[20];
            long c1 = state[1] ^ state[6] ^ state[11] ^ state[16] ^ state[21];
            long c2 = state[2] ^ state[7] ^ state[12] ^ state[17] ^ state[22];
            long c3 = state[3] ^ state[8] ^ state[13] ^ state[18] ^ state[23];
            long c4 = state[4] ^ state[9] ^ state[14] ^ state[19] ^ state[24];

            // t_k is rot1(c_k) ^ c_(k+3 mod 5), the theta term for column k-1 mod 5, which is why
            // lane 0 takes t1.
            long t0 = (c0 << 1) ^ (c0 >>> 63) ^ c3;
            long t1 = (c1 << 1) ^ (c1 >>> 63) ^ c4;
            long t2 = (c2 << 1) ^ (c2 >>> 63) ^ c0;
            long t3 = (c3 << 1) ^ (c3 >>> 63) ^ c1;
            long t4 = (c4 << 1) ^ (c4 >>> 63) ^ c2;

            state[0] ^= t1;
            // Rho and pi in one pass: each lane gets its theta term, is rotated by its offset and
            // lands in its permuted position, following one cycle through the 24 lanes other than
            // lane 0. Lane 1's result, bound for lane 10, waits in a_10_ because lane 10 is still
            // read further down.
            long a_10_ = (state[1] ^ t2);
            long x = a_10_;
            a_10_ = (x << 1) | (x >>> 63);
            x = (state[6] ^ t2);
            state[1] = (x << 44) | (x >>> 20);
            x = (state[9] ^ t0);
            state[6] = (x << 20) | (x >>> 44);
            x = (state[22] ^ t3);
            state[9] = (x << 61) | (x >>> 3);
            x = (state[14] ^ t0);
            state[22] = (x << 39) | (x >>> 25);
            x = (state[20] ^ t1);
            state[14] = (x << 18) | (x >>> 46);
            x = (state[2] ^ t3);
            state[20] = (x << 62) | (x >>> 2);
            x = (state[12] ^ t3);
            state[2] = (x << 43) | (x >>> 21);
            x = (state[13] ^ t4);
            state[12] = (x << 25) | (x >>> 39);
            x = (state[19] ^ t0);
            state[13] = (x << 8) | (x >>> 56);
            x = (state[23] ^ t4);
            state[19] = (x << 56) | (x >>> 8);
            x = (state[15] ^ t1);
            state[23] = (x << 41) | (x >>> 23);
            x = (state[4] ^ t0);
            state[15] = (x << 27) | (x >>> 37);
            x = (state[24] ^ t0);
            state[4] = (x << 14) | (x >>> 50);
            x = (state[21] ^ t2);
            state[24] = (x << 2) | (x >>> 62);
            x = (state[8] ^ t4);
            state[21] = (x << 55) | (x >>> 9);
            x = (state[16] ^ t2);
            state[8] = (x << 45) | (x >>> 19);
            x = (state[5] ^ t1);
            state[16] = (x << 36) | (x >>> 28);
            x = (state[3] ^ t4);
            state[5] = (x << 28) | (x >>> 36);
            x = (state[18] ^ t4);
            state[3] = (x << 21) | (x >>> 43);
            x = (state[17] ^ t3);
            state[18] = (x << 15) | (x >>> 49);
            x = (state[11] ^ t2);
            state[17] = (x << 10) | (x >>> 54);
            x = (state[7] ^ t3);
            state[11] = (x << 6) | (x >>> 58);
            x = (state[10] ^ t1);
            state[7] = (x << 3) | (x >>> 61);
            
            state[10] = a_10_;

            // Chi on each row of five lanes; the row is copied first so every lane uses pre-step
            // values.
            for (int c = 0; c < 25; c += 5) {
                long x0 = state[c + 0];
                long x1 = state[c + 1];
                long x2 = state[c + 2];
                long x3 = state[c + 3];
                long x4 = state[c + 4];
                state[c + 0] = x0 ^ (~x1) & x2;
                state[c + 1] = x1 ^ (~x2) & x3;
                state[c + 2] = x2 ^ (~x3) & x4;
                state[c + 3] = x3 ^ (~x4) & x0;
                state[c + 4] = x4 ^ (~x0) & x1;
            }

            // Iota: the constant for round i enters lane 0 only.
            state[0] ^= rc[i];
        }
    }

    /**
     * One constant per round, 24 in all, indexed by the round counter in keccak.
     */
    private static final long[] rc = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL,
        0x8000000080008000L, 0x000000000000808bL, 0x0000000080000001L,
        0x8000000080008081L, 0x8000000000008009L, 0x000000000000008aL,
        0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
        0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L,
        0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L,
        0x000000000000800aL, 0x800000008000000aL, 0x8000000080008081L,
        0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
    };
}
