/*
 * Checks a handful of shared helpers against fixed expectations: the Converter's struct framing
 * with long strings, Base64, SHA3, SHA-256 and HMAC digests, and whether Log writes to standard
 * error. Each test stands alone. The log test swaps the process-wide System.err and puts the
 * original back.
 */
package com.quanetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanetix.common.crypto.HMAC;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.common.crypto.SHA3;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void fieldAfterAStructReadsBack() {
        // 40000 bytes: lengths past 32767 must read back unsigned.
        String text = "é".repeat(20000);
        byte[] buffer = new byte[40010];
        Converter out = new Converter();
        out.setPointer(buffer);
        // The same calls run first on a converter pointed at the buffer and then on one built over
        // it, so the second pass meets the bytes the first pass left there. Each assertion must
        // hold both ways.
        for (Converter cvt : new Converter[] { out, new Converter(buffer) }) {
            int begin = cvt.beginStruct();
            assertEquals(7, cvt.convert(7));
            assertEquals(text, cvt.convert(text));
            cvt.endStruct(begin);
            // The short after endStruct reads back as 42 only if endStruct leaves the position
            // exactly past the struct, long string included.
            assertEquals(42, cvt.convert((short) 42));
        }
    }

    @Test
    void base64MatchesRfc4648() {
        // Inputs of zero to six bytes cover all three tail cases: two padding characters, one, and
        // none.
        String[][] vectors = { { "", "" }, { "f", "Zg==" }, { "fo", "Zm8=" }, { "foo", "Zm9v" },
                { "foob", "Zm9vYg==" }, { "fooba", "Zm9vYmE=" }, { "foobar", "Zm9vYmFy" } };
        for (String[] v : vectors) {
            // Both directions are checked, so the empty string must encode to, and decode from, an
            // empty result.
            assertEquals(v[1], Base64.encode(STR.utf8(v[0])));
            assertEquals(v[0], STR.utf8(Base64.decode(v[1])));
        }
    }

    @Test
    void sha3MatchesPublishedVectors() {
        assertEquals("a7ffc6f8bf1ed76651c14756a061d662f580ff4de43b49fa82d80a4b80f8434a",
                HEX.toString(SHA3.sha3_256(new byte[0], SHA3.NIST_PADDING)));
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532",
                HEX.toString(SHA3.sha3_256(STR.utf8("abc"), SHA3.NIST_PADDING)));
        byte[] a3 = new byte[200];
        Arrays.fill(a3, (byte) 0xa3);
        assertEquals("79f38adec5c20307a98ef76e8324afbfd46cfd81b22e3973c65fa1bd9de31787",
                HEX.toString(SHA3.sha3_256(a3, SHA3.NIST_PADDING)));
        // The same empty input with the other padding must give a different digest, which shows
        // the padding argument is really applied.
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                HEX.toString(SHA3.sha3_256(new byte[0], SHA3.KECCAK_PADDING)));
    }

    @Test
    void stringDigestsMatchPublishedVectors() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HEX.toString(SHA256.hash("abc")));
        // RFC 4231 test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                HEX.toString(HMAC.SHA256.hmac(STR.utf8("Jefe"), "what do ya want for nothing?")));
    }

    @Test
    void logIsSilentUnlessConfigured() {
        // System.err is process-wide, so the finally block restores the original even when a call
        // throws, and later tests still print.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured));
        try {
            Log log = Log.func("f").log("a", "x").log("n", 1).logLen("b", new byte[3]).end();
            log.failed(new Exception("e"));
            log.leave();
            log.leavePrint().logHex("uid", 255L).end();
        } finally {
            System.setErr(err);
        }
        // The expected count comes from the same configuration the Log calls see: four captured
        // lines when "log"/"enabled" is true, none otherwise.
        assertEquals(Config.getBool("log", "enabled") ? 4 : 0, captured.toString().lines().count());
    }
}
