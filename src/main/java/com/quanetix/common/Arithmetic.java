/*
 * Prime-field helpers on BigInteger, each reducing with mod, so negative or oversized inputs still
 * land in [0, p).
 */
package com.quanetix.common;

import java.math.BigInteger;

/**
 * Arithmetic modulo a prime p; inputs may be any integers, results are in [0, p).
 *
 */
public final class Arithmetic {
    public static BigInteger subP(BigInteger a, BigInteger b, BigInteger p) {
        // The difference can be negative, and mod brings it back: subP(1, 3, 7) = 5.
        return a.subtract(b).mod(p);
    }

    /**
     * b must be nonzero mod p, else modInverse throws ArithmeticException.
     */
    public static BigInteger divP(BigInteger a, BigInteger b, BigInteger p) {
        // With p = 7, divP(3, 2, 7) takes 2^-1 = 4, then 12 mod 7 = 5; as a check, 5 * 2 = 10 = 3
        // mod 7.
        return a.multiply(b.modInverse(p)).mod(p);
    }

    /**
     * Square root for p = 3 mod 4, which holds for the NIST primes P-256, P-384 and P-521:
     * a^((p+1)/4) is a root whenever a has one. Throws when a is not a square mod p.
     */
    public static BigInteger sqrtP(BigInteger a, BigInteger p) {
        BigInteger r = a.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        // The candidate is squared and compared. For p = 7 and a = 2, the candidate is 2^2 = 4 and
        // 4^2 = 16 = 2, a root. For a = 3 the candidate is 2, whose square 4 is not 3, so it
        // throws.
        if (!r.multiply(r).mod(p).equals(a.mod(p)))
            throw new IllegalArgumentException("No square root mod p");
        return r;
    }
}
