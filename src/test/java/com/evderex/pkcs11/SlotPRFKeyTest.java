/*
 * Runs SDEKey and CKPRFKey against the native library's default slot, with keys looked up by the
 * labels prf1 and prf2. It covers lookup by label and UID, encryption bound to AAD, and prf2
 * reading prf1's output through its previous-key link. It also covers typed and card formats, and
 * agreement between CKPRFKey's instance and static forms.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.advapi.SDEKey;
import com.evderex.cryptoki.Native;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * SDE on the default slot of the stand-in native library, whose PRF keys prf2, replacing prf1,
 * the "native" surefire execution makes.
 */
@Tag("native")
class SlotPRFKeyTest {
	private static final byte[] AAD = "aad".getBytes();
	private static final byte[] DATA = "data".getBytes();

	@BeforeAll
	static void standIn() {
		// Every test needs the native library; without it the class stops here with that message.
		assertTrue(Native.loaded, "build the stand-in first: stubs/native/build.sh");
	}

	@Test
	void findsKeysByLabelAndUid() throws Exception {
		SDEKey key = SDEKey.findKey("prf1");
		assertEquals(key.getUID(), SDEKey.findKey(key.getUID()).getUID());
		// An unknown label gives null rather than an exception.
		assertNull(SDEKey.findKey("no-such-key"));
	}

	@Test
	void encryptsAndRejectsAWrongAad() {
		SDEKey key = SDEKey.findKey("prf1");
		byte[] enc = key.encrypt(AAD, DATA);
		assertArrayEquals(DATA, key.decrypt(AAD, enc));
		assertThrows(SecurityException.class, () -> key.decrypt("aae".getBytes(), enc));
	}

	@Test
	void theReplacingKeyReadsTheReplacedOne() throws Exception {
		SDEKey first = SDEKey.findKey("prf1");
		SDEKey second = SDEKey.findKey("prf2");
		assertArrayEquals(DATA, second.decrypt(AAD, first.encrypt(AAD, DATA)));
		// getPreviousKey links prf2 back to prf1, the key whose output it just decrypted.
		assertEquals(first.getUID(), second.getPreviousKey().getUID());
	}

	@Test
	void preservesTypeAndFormat() {
		SDEKey key = SDEKey.findKey("prf2");
		assertEquals(12345L, key.decryptTypePreserving("tweak", key.encryptTypePreserving("tweak", 12345L)));
		String card = key.encryptCreditCard("tweak", "4580458045804580");
		assertEquals("4580458045804580", key.decryptCreditCard("tweak", card));
	}

	@Test
	void instanceAndStaticFormatsAgree() throws Exception {
		CKPRFKey key = CKPRFKey.find(Slot.getDefault(), "prf1");
		byte[] enc = key.encrypt(AAD, DATA);
		// Each direction pairs an instance call with a static call on material from derive over
		// the same tweak, so the two forms must read each other's output.
		assertArrayEquals(DATA, CKPRFKey.decrypt(key.derive(0, CKPRFKey.getDecryptTweak(enc), 31, 256), AAD, enc));
		byte[] tweak = "tweak".getBytes();
		assertArrayEquals(DATA, key.decrypt(AAD, CKPRFKey.encrypt(tweak, key.derive(0, tweak, 31, 256), AAD, DATA)));
	}
}
