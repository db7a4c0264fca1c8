/*
 * Exercises SDEKey on one key found once for the class. It covers type-preserving encryption of
 * boxed, SQL and byte-array values, the PRF, and order-preserving encryption of ints, decimal
 * strings and timestamps. It also covers format-preserving encryption of emails, cards, phones and
 * SSNs, and calls that must be refused. Each encryption is checked against its decryption under
 * the same tweak string, and most checks also require that a second tweak changes the output.
 */
package com.evderex.advapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.provider.TestKeys;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SDE jobs through SDEKey on a PRF key in the simulator partition.
 */
class SDEKeyTest {
	
	/**
	 * Set once in findKey and shared by every test; no test destroys it.
	 */
	private static SDEKey key;
	
	@BeforeAll
	static void findKey() {
		key = SDEKey.findKey(TestKeys.prfKey("sde1"), "sde1");
		assertNotNull(key);
	}
	
	/**
	 * Decrypts back, keeps the type, and gives another value under another tweak.
	 */
	private static <T> T roundTrip(T data, BiFunction<String, T, T> encrypt, BiFunction<String, T, T> decrypt) {
		T enc = encrypt.apply("t1", data);
		// The exact class must survive, so a SerialBlob passed as Blob comes back as a SerialBlob
		// and an autoboxed Short as a Short.
		assertEquals(data.getClass(), enc.getClass());
		assertEquals(data, decrypt.apply("t1", enc));
		assertNotEquals(enc, encrypt.apply("t2", data));
		return enc;
	}
	
	/**
	 * A Date stays a date and a Time a time of day, so each decrypts from what a SQL column keeps.
	 */
	@Test
	void sqlDateAndTimeSurviveTheirColumns() {
		for (Date date : new Date[] { Date.valueOf("2021-06-30"), Date.valueOf("0001-01-01") }) {
			// Date.toString keeps only year, month and day, so the ciphertext must be a whole date
			// for valueOf to rebuild it exactly; the year-1 plaintext checks the earliest
			// four-digit year.
			assertEquals(date, key.decryptTypePreserving("t1", Date.valueOf(key.encryptTypePreserving("t1", date).toString())));
		}
		Time time = Time.valueOf("12:34:56");
		assertEquals(time, key.decryptTypePreserving("t1", Time.valueOf(key.encryptTypePreserving("t1", time).toString())));
	}
	
	@Test
	void typePreserving() throws Exception {
		roundTrip(1234567890123L, key::encryptTypePreserving, key::decryptTypePreserving);
		roundTrip(-123456789, key::encryptTypePreserving, key::decryptTypePreserving);
		roundTrip((short) 12345, key::encryptTypePreserving, key::decryptTypePreserving);
		assertFalse(roundTrip(3.25f, key::encryptTypePreserving, key::decryptTypePreserving).isNaN());
		assertFalse(roundTrip(-2.5e100, key::encryptTypePreserving, key::decryptTypePreserving).isNaN());
		roundTrip(Date.valueOf("2021-06-30"), key::encryptTypePreserving, key::decryptTypePreserving);
		roundTrip(Time.valueOf("12:34:56"), key::encryptTypePreserving, key::decryptTypePreserving);
		// Timestamp equality includes the nanoseconds, so all nine fraction digits must survive.
		roundTrip(Timestamp.valueOf("2021-06-30 12:34:56.123456789"), key::encryptTypePreserving, key::decryptTypePreserving);
		// The plaintext has four decimal places, so a scale of 4 shows the ciphertext keeps the
		// scale as well as the class.
		assertEquals(4, roundTrip(new BigDecimal("12345678901234.5678"), key::encryptTypePreserving, key::decryptTypePreserving).scale());
		// Blob and Clob keep their length: 40 bytes and 40 characters in, the same counts out.
		Blob blob = roundTrip((Blob) new SerialBlob(new byte[40]), key::encryptTypePreserving, key::decryptTypePreserving);
		assertEquals(40, blob.length());
		Clob clob = roundTrip((Clob) new SerialClob("Some text, 42 chars long: AbCdEfGh 12345".toCharArray()),
				key::encryptTypePreserving, key::decryptTypePreserving);
		assertEquals(40, clob.length());
		
		// A boolean has two values: over many tweaks both come out.
		Set<Boolean> seen = new HashSet<Boolean>();
		// Booleans stay out of roundTrip, whose second-tweak check a two-value type could fail by
		// chance; here each tweak is checked only for the round trip.
		for (int i = 0; i < 20; i++) {
			boolean enc = key.encryptTypePreserving("t" + i, true);
			assertTrue(key.decryptTypePreserving("t" + i, enc));
			seen.add(enc);
		}
		assertEquals(2, seen.size());
		
		String enc = roundTrip("Hello World-2024!", key::encryptTypePreserving, key::decryptTypePreserving);
		// Character classes and punctuation are kept: Hello gives one capital and four lower-case
		// letters, 2024 four digits, and the space, hyphen and ! stay in place.
		assertTrue(enc.matches("[A-Z][a-z]{4} [A-Z][a-z]{4}-[0-9]{4}!"), enc);
	}
	
	@Test
	void byteArrays() {
		Random random = new Random(1);
		// For each size, one byte included, the ciphertext must keep the plaintext's length.
		for (int size : new int[] { 1, 7, 16, 17, 100 }) {
			byte[] data = new byte[size];
			random.nextBytes(data);
			byte[] enc = key.encryptTypePreserving("t1", data);
			assertEquals(size, enc.length);
			assertArrayEquals(data, key.decryptTypePreserving("t1", enc));
			// A one-byte ciphertext has only 256 values, so two tweaks can collide; that size
			// skips the difference check.
			if (size > 1) {
				assertFalse(java.util.Arrays.equals(enc, key.encryptTypePreserving("t2", data)));
			}
		}
	}
	
	@Test
	void prf() {
		byte[] data = "some data".getBytes();
		byte[] hash = key.encryptPRF("t1", data);
		assertArrayEquals(hash, key.encryptPRF("t1", data));
		assertFalse(java.util.Arrays.equals(hash, key.encryptPRF("t2", data)));
	}
	
	@Test
	void orderPreserving() {
		// Seed 2 fixes the same 20 ints on every run; sorted, each one's ciphertext must strictly
		// exceed the one before.
		int[] ints = new Random(2).ints(20).sorted().toArray();
		long last = Long.MIN_VALUE;
		for (int v : ints) {
			long enc = key.encryptOrderPreserving("t1", v);
			assertTrue(enc > last);
			assertEquals(v, key.decryptOrderPreserving("t1", enc));
			last = enc;
		}
		
		String[] numbers = { "-1000.5", "-1", "0", "0.01", "2.5", "31415.93" };
		String lastEnc = "";
		for (String n : numbers) {
			String enc = key.encryptOrderPreserving("t1", n, 2);
			assertTrue(enc.compareTo(lastEnc) > 0);
			// BigDecimal.compareTo ignores scale, so a result such as 2.50 for 2.5 still counts as
			// equal.
			assertEquals(0, new BigDecimal(n).compareTo(new BigDecimal(key.decryptOrderPreserving("t1", enc))));
			lastEnc = enc;
		}
		
		// A pre-1970 instant and two instants one nanosecond apart make order hold across the
		// epoch and at nanosecond precision.
		String[] times = { "1969-07-20 20:17:40", "2000-01-01 00:00:00", "2000-01-01 00:00:00.000000001", "2038-01-19 03:14:08.5" };
		lastEnc = "";
		for (String t : times) {
			Timestamp ts = Timestamp.valueOf(t);
			String enc = key.encryptOrderPreserving("t1", ts);
			assertTrue(enc.compareTo(lastEnc) > 0);
			assertEquals(ts, key.decryptOrderPreservingTS("t1", enc));
			lastEnc = enc;
		}
	}
	
	@Test
	void formatPreserving() {
		String email = key.encryptEMailAddress("t1", "john.smith@example.com", 30);
		// Each part keeps its length, so john gives 4, smith 5 and example 7 lower-case letters,
		// while the dot, @ and .com stay.
		assertTrue(email.matches("[a-z]{4}\\.[a-z]{5}@[a-z]{7}\\.com"), email);
		assertEquals("john.smith@example.com", key.decryptEMailAddress("t1", email));
		
		String cc = key.encryptCreditCard("t1", "4111111111111111");
		assertTrue(cc.matches("[0-9]{16}"), cc);
		assertEquals("4111111111111111", key.decryptCreditCard("t1", cc));
		cc = key.encryptCreditCard("t1", "4111-1111-1111-1111", "-");
		assertTrue(cc.matches("[0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{4}"), cc);
		assertEquals("4111-1111-1111-1111", key.decryptCreditCard("t1", cc, "-"));
		
		String phone = key.encryptUSPhone("t1", "212-555-1234", "-");
		assertTrue(phone.matches("[0-9]{3}-[0-9]{3}-[0-9]{4}"), phone);
		assertEquals("212-555-1234", key.decryptUSPhone("t1", phone, "-"));
		
		String ssn = key.encryptSSN("t1", "123 45 6789", " ");
		assertTrue(ssn.matches("[0-9]{3} [0-9]{2} [0-9]{4}"), ssn);
		assertEquals("123 45 6789", key.decryptSSN("t1", ssn, " "));
	}
	
	@Test
	void badInput() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> key.encryptCreditCard("t1", "4111-1111-abcd-1111", "-"));
		assertThrows(IllegalArgumentException.class, () -> key.encryptEMailAddress("t1", "john.example.com", 30));
		assertThrows(IllegalArgumentException.class, () -> key.encryptEMailAddress("t1", "john@example.com", 10));
		// The handle is found before the key is destroyed; using it afterwards must throw
		// SecurityException.
		SDEKey gone = SDEKey.findKey(TestKeys.prfKey("sde-gone"), "sde-gone");
		TestKeys.destroy(gone.getUID());
		assertThrows(SecurityException.class, () -> gone.encryptPRF("t1", new byte[8]));
	}
}
