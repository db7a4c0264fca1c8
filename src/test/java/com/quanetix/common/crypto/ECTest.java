/*
 * Compares the EC helper's point encodings, public key derivation and ECDSA signature formats
 * against keys made by the platform's own generator. It also checks the curve table lookups and
 * the modular square root. EC.curves is static and shared, so the lookup test puts back the entry
 * it removes in a finally block.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.common.Arithmetic;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ECTest {

    @ParameterizedTest
    @ValueSource(strings = { "secp256r1", "secp521r1" })
    void pointEncodingAndPublicKeyMatchPlatform(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(name));
        KeyPair pair = generator.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        ECPrivateKey prv = (ECPrivateKey) pair.getPrivate();
        // The Curve is found from the platform key's parameters, so this also checks that both
        // named curves are in the table.
        EC.Curve curve = EC.getCurve(pub);
        ECPoint w = pub.getW();

        byte[] oct = curve.toOct(w);
        byte[] spki = pub.getEncoded();
        // The platform's SubjectPublicKeyInfo ends with the uncompressed point octets, so its last
        // oct.length bytes must equal what toOct gives.
        assertArrayEquals(Arrays.copyOfRange(spki, spki.length - oct.length, spki.length), oct);
        assertEquals(w, curve.fromOct(oct));
        // toDer must wrap exactly those octets under tag 0x04.
        assertArrayEquals(oct, new DER.Parser(curve.toDer(w)).getTagBytes((byte) 0x04));

        byte[] compressed = curve.toCompressedOct(w);
        // One prefix byte plus the x coordinate: for secp256r1 that is 1 + 32 = 33 bytes, and for
        // secp521r1 it is 1 + 66 = 67. So curve.size is the coordinate length in bytes.
        assertEquals(1 + curve.size, compressed.length);
        assertEquals(w, curve.fromOct(compressed));
        // Flipping the prefix's low bit asks for the other root, so fromOct must answer y' = p − y
        // for the same x.
        compressed[0] ^= 1;
        assertEquals(curve.field.getP().subtract(w.getAffineY()), curve.fromOct(compressed).getAffineY());

        assertEquals(w, EC.getPublicKey(prv).getW());

        byte[] data = { 1, 2, 3 };
        byte[] sig = EC.ecdsa(prv, "SHA256", data);
        // Turning the DER signature into its binary form and back must give the same bytes, and
        // the result must still verify.
        byte[] again = curve.sigBinToDer(curve.sigDerToBin(sig));
        assertArrayEquals(sig, again);
        assertTrue(EC.ecdsaVerify(pub, "SHA256", data, again));
    }

    @Test
    void lookupsPassTheMissingCurveAndAnswerNull() {
        // As on a platform that cannot initialise secp256k1 (this one may).
        EC.Curve k1 = EC.curves[1];
        // A null entry makes every lookup walk past a missing curve, and each lookup must skip it
        // rather than fail.
        EC.curves[1] = null;
        try {
            ECParameterSpec unknown = new ECParameterSpec(EC.P384.ec, EC.P384.generator, EC.P384.order, 1);
            assertNull(EC.getCurve(unknown));
            // assertSame requires lookups to return the shared Curve instances, not copies.
            assertSame(EC.P384, EC.getCurveBySize(384));
            assertNull(EC.getCurveBySize(255));
            assertSame(EC.P521, EC.getCurveByKmipCode(13));
            assertNull(EC.getCurveByKmipCode(99));
            assertSame(EC.P521, EC.getCurveByDyCode(2));
            assertNull(EC.getCurveByDyCode(99));
        } finally {
            EC.curves[1] = k1;
        }
    }

    @Test
    void sqrtRejectsNonSquare() {
        BigInteger p = EC.P256.field.getP();
        BigInteger root = Arithmetic.sqrtP(BigInteger.valueOf(9), p);
        // Either root is accepted, since both 3 and p − 3 square to 9 mod p.
        assertTrue(root.equals(BigInteger.valueOf(3)) || root.equals(p.subtract(BigInteger.valueOf(3))));
        // -1 is no square mod p when p = 3 mod 4.
        assertThrows(IllegalArgumentException.class, () -> Arithmetic.sqrtP(p.subtract(BigInteger.ONE), p));
    }
}
