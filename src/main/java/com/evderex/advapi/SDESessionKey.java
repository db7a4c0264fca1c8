/*
 * Encrypts and decrypts single values under one derived key. Each public method picks a private
 * mapper by type, and every mapper ends in SPE: either on the value's bytes directly, or through
 * walk, which repeats SPE until a number falls below its bound. The order-preserving methods
 * instead descend the ope tree, where each node's split comes from draw, an HMAC of the key and
 * that node. Encryption and decryption therefore rebuild the same tree without any stored state.
 * The key array is the only shared state, and destroy clears it, so it must follow the last call.
 */
package com.evderex.advapi;

import com.quanetix.common.crypto.HMAC;
import com.quanetix.common.crypto.SPE;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * A key derived from an SDEKey for one purpose and tweak. It serves the purpose it was made for:
 * <ul>
 * <li>Type-preserving: the value's bits go through SPE under this key. byte[], long, int, short
 * and boolean as they are; float and double cycle-walk past NaN bit patterns (NaN itself stays);
 * Date permutes its day within the years 1 to 9999 (as Date.valueOf and toString() count them,
 * Julian before 1582-10-15) and Time its second of the day, each as a bounded number (below);
 * Timestamp permutes its milliseconds within the years 1 to 9999 (UTC) the same way and, apart,
 * its nanoseconds below the millisecond;
 * BigDecimal keeps scale and sign and maps the unscaled value among the numbers with as many
 * digits; Blob goes as its bytes, Clob as its text (a string, below).</li>
 * <li>Strings: each ASCII digit, lower-case and upper-case letter stays in its class (format
 * true) or among the 62 letters and digits (format false); other characters stay in place. The
 * string is read as one mixed-radix number and permuted in that range.</li>
 * <li>Bounded numbers (digits, string ranks) are permuted below their bound by SPE on the
 * smallest even bit count that holds them, cycle-walking until the result is below the bound.</li>
 * <li>Order-preserving: the domain [0, m) maps into a larger range [0, n) by lazy binary
 * splitting. A node splits its domain in the middle and its range so that each side holds its half
 * of the domain plus between 1/4 and 3/4 of the spare points, the share drawn from HMAC(key,
 * node); a single domain point takes a point of its range drawn the same way. An int x is
 * x + 2^31 in m = 2^32, n = 2^64, the result less 2^63. A number string with points decimals is
 * v = number * 10^points, |v| &lt; 10^38, as v + 10^38 in m = 2 * 10^38, n = 10^58; the
 * ciphertext is points in 2 digits followed by 58 digits, and decrypts to the number with points
 * decimals. A Timestamp is (millis + 2^63) * 10^6 + nanos below the millisecond in m = 2^64 *
 * 10^6, n = 10^45; the ciphertext is 45 digits. Fixed widths make the strings sort as the
 * numbers do.</li>
 * <li>Formats: the digits of a credit card (12 to 19), US phone (10) or SSN (9) go through the
 * bounded-number permutation below 10^count; the delimiter stays where it was. An e-mail address
 * keeps its length, its '@', its punctuation and the part after the last dot of the domain; the
 * rest is a string as above.</li>
 * </ul>
 */
public final class SDESessionKey {
	
	private static final BigInteger TWO_63 = BigInteger.ONE.shiftLeft(63);
	private static final BigInteger NUMBER_LIMIT = BigInteger.TEN.pow(38);
	private static final BigInteger NUMBER_RANGE = BigInteger.TEN.pow(58);
	private static final BigInteger MILLI = BigInteger.valueOf(1000000);
	private static final BigInteger TIME_RANGE = BigInteger.TEN.pow(45);
	// 0001-01-01 and 10000-01-01, UTC
	private static final long MIN_MILLIS = -62135596800000L;
	private static final long MAX_MILLIS = 253402300800000L;
	// 0001-01-01 (Julian, as java.sql.Date counts it) and 10000-01-01, in days from 1970-01-01
	private static final long MIN_DAY = -719164;
	private static final long MAX_DAY = 2932897;
	private static final long DAY = 86400000;
	
	private static final String DIGITS = "0123456789";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHANUMERIC = DIGITS + UPPER + LOWER;
	
	private final SDEKey sdeKey;
	private final int purpose;
	/**
	 * The constructor keeps the caller's array itself, so destroy zeroes that same array; SPE,
	 * draw and encryptPRF all read it.
	 */
	private final byte[] key;
	
	SDESessionKey(SDEKey sdeKey, int purpose, byte[] key) {
		this.sdeKey = sdeKey;
		this.purpose = purpose;
		this.key = key;
	}
	
	/**
	 * Zeroes the key; the object is of no use afterwards.
	 */
	public void destroy() {
		Arrays.fill(key, (byte) 0);
	}
	
	/**
	 * One-way hash: HMAC-SHA256 of data under this key.
	 */
	public byte[] encryptPRF(byte[] data) {
		return HMAC.SHA256.hmac(key, data);
	}
	
	public byte[] encryptTypePreserving(byte[] data) {
		// Blob also passes a bit count of 0 over its bytes, so a Blob and a byte[] with equal
		// bytes encrypt alike.
		return spe(data, 0, true);
	}
	
	public byte[] decryptTypePreserving(byte[] encData) {
		return spe(encData, 0, false);
	}
	
	public String encryptTypePreserving(String data, boolean format) {
		return string(data, format, true);
	}
	
	public String decryptTypePreserving(String encData, boolean format) {
		return string(encData, format, false);
	}
	
	public long encryptTypePreserving(long data) {
		return spe(data, 64, true);
	}
	
	public long decryptTypePreserving(long encData) {
		return spe(encData, 64, false);
	}
	
	public int encryptTypePreserving(int data) {
		// The int is sign-extended to long, but only its low four bytes enter SPE, so the cast
		// back loses nothing.
		return (int) spe(data, 32, true);
	}
	
	public int decryptTypePreserving(int encData) {
		return (int) spe(encData, 32, false);
	}
	
	public short encryptTypePreserving(short data) {
		return (short) spe(data, 16, true);
	}
	
	public short decryptTypePreserving(short encData) {
		return (short) spe(encData, 16, false);
	}
	
	public boolean encryptTypePreserving(boolean data) {
		// A boolean travels as one byte holding 0 or 1 with a bit count of 1; any nonzero byte
		// back reads as true.
		return spe(new byte[] { (byte) (data ? 1 : 0) }, 1, true)[0] != 0;
	}
	
	public boolean decryptTypePreserving(boolean encData) {
		return spe(new byte[] { (byte) (encData ? 1 : 0) }, 1, false)[0] != 0;
	}
	
	public float encryptTypePreserving(float data) {
		return real(data, true);
	}
	
	public float decryptTypePreserving(float encData) {
		return real(encData, false);
	}
	
	public double encryptTypePreserving(double data) {
		return real(data, true);
	}
	
	public double decryptTypePreserving(double encData) {
		return real(encData, false);
	}
	
	public Date encryptTypePreserving(Date data) {
		return date(data, true);
	}
	
	public Date decryptTypePreserving(Date encData) {
		return date(encData, false);
	}
	
	public Time encryptTypePreserving(Time data) {
		return time(data, true);
	}
	
	public Time decryptTypePreserving(Time encData) {
		return time(encData, false);
	}
	
	public Timestamp encryptTypePreserving(Timestamp data) {
		return timestamp(data, true);
	}
	
	public Timestamp decryptTypePreserving(Timestamp encData) {
		return timestamp(encData, false);
	}
	
	public Blob encryptTypePreserving(Blob data) {
		return blob(data, true);
	}
	
	public Blob decryptTypePreserving(Blob encData) {
		return blob(encData, false);
	}
	
	public Clob encryptTypePreserving(Clob data) {
		return clob(data, true);
	}
	
	public Clob decryptTypePreserving(Clob encData) {
		return clob(encData, false);
	}
	
	public BigDecimal encryptTypePreserving(BigDecimal data) {
		return decimal(data, true);
	}
	
	public BigDecimal decryptTypePreserving(BigDecimal encData) {
		return decimal(encData, false);
	}
	
	public long encryptOrderPreserving(int data) {
		// Moves the int into [0, 2^32): Integer.MIN_VALUE becomes 0. Subtracting 2^63 from the
		// 64-bit result spans the whole long range, so the longs compare as the ints did.
		BigInteger x = BigInteger.valueOf(data).add(BigInteger.ONE.shiftLeft(31));
		return ope("int", x, BigInteger.ONE.shiftLeft(32), BigInteger.ONE.shiftLeft(64), true).subtract(TWO_63).longValue();
	}
	
	public int decryptOrderPreserving(long encData) {
		BigInteger y = BigInteger.valueOf(encData).add(TWO_63);
		return ope("int", y, BigInteger.ONE.shiftLeft(32), BigInteger.ONE.shiftLeft(64), false).subtract(BigInteger.ONE.shiftLeft(31)).intValue();
	}
	
	/**
	 * @param data a decimal number, at most 38 digits at points decimals
	 * @param points the number of decimals, 0 to 99; data may have no more
	 */
	public String encryptOrderPreserving(String data, int points) {
		if (points < 0 || points > 99) {
			throw new IllegalArgumentException("Invalid number of points");
		}
		BigInteger v;
		try {
			// setScale without a rounding mode throws when rounding would be needed. For example,
			// "12.5" at points 2 gives the unscaled value 1250, while "1.234" at points 2 fails.
			v = new BigDecimal(data).setScale(points).unscaledValue();
		} catch (ArithmeticException e) {
			throw new IllegalArgumentException("More decimals than points", e);
		}
		if (v.abs().compareTo(NUMBER_LIMIT) >= 0) {
			throw new IllegalArgumentException("Number too large");
		}
		// Adding 10^38 moves v into (0, 2 * 10^38). The tree name includes points, so each decimal
		// count has its own tree, and decryption reads points back from the prefix.
		BigInteger y = ope("number" + points, v.add(NUMBER_LIMIT), NUMBER_LIMIT.shiftLeft(1), NUMBER_RANGE, true);
		// Two digits of points plus 58 zero-padded digits always make 60 characters; strings with
		// different points group apart by the prefix.
		return String.format("%02d", points) + digits(y, 58);
	}
	
	public String decryptOrderPreserving(String encData) {
		if (encData.length() != 60) {
			throw new IllegalArgumentException("Not an order-preserving number");
		}
		int points = Integer.parseInt(encData.substring(0, 2));
		BigInteger y = new BigInteger(encData.substring(2));
		BigInteger x = ope("number" + points, y, NUMBER_LIMIT.shiftLeft(1), NUMBER_RANGE, false);
		// The found point less 10^38, at scale points, rebuilds the number; toPlainString keeps
		// exactly points decimals, e.g. 1250 at 2 gives "12.50".
		return new BigDecimal(x.subtract(NUMBER_LIMIT), points).toPlainString();
	}
	
	public String encryptOrderPreserving(Timestamp data) {
		// getTime already includes the whole milliseconds of the nanos field, so only nanos % 10^6
		// is added below them. For example, millis 0 with nanos 1,500,000 gives 2^63 * 10^6 +
		// 500,000.
		BigInteger x = BigInteger.valueOf(data.getTime()).add(TWO_63).multiply(MILLI).add(BigInteger.valueOf(data.getNanos() % 1000000));
		return digits(ope("timestamp", x, TWO_63.shiftLeft(1).multiply(MILLI), TIME_RANGE, true), 45);
	}
	
	public Timestamp decryptOrderPreservingTS(String encData) {
		if (encData.length() != 45) {
			throw new IllegalArgumentException("Not an order-preserving timestamp");
		}
		BigInteger[] x = ope("timestamp", new BigInteger(encData), TWO_63.shiftLeft(1).multiply(MILLI), TIME_RANGE, false).divideAndRemainder(MILLI);
		return timestamp(x[0].subtract(TWO_63).longValue(), x[1].intValue());
	}
	
	public String encryptEMailAddress(String email, int maxSize) {
		return email(email, maxSize, true);
	}
	
	public String decryptEMailAddress(String encEmail) {
		return email(encEmail, Integer.MAX_VALUE, false);
	}
	
	public String encryptCreditCard(String ccNum) {
		return format(ccNum, null, 12, 19, true);
	}
	
	public String encryptCreditCard(String ccNum, String delimiter) {
		return format(ccNum, delimiter, 12, 19, true);
	}
	
	public String decryptCreditCard(String encData) {
		return format(encData, null, 12, 19, false);
	}
	
	public String decryptCreditCard(String encData, String delimiter) {
		return format(encData, delimiter, 12, 19, false);
	}
	
	public String encryptUSPhone(String phoneNum, String delimiter) {
		return format(phoneNum, delimiter, 10, 10, true);
	}
	
	public String decryptUSPhone(String encData, String delimiter) {
		return format(encData, delimiter, 10, 10, false);
	}
	
	public String encryptSSN(String ssn, String delimiter) {
		return format(ssn, delimiter, 9, 9, true);
	}
	
	public String decryptSSN(String encData, String delimiter) {
		return format(encData, delimiter, 9, 9, false);
	}
	
	private byte[] spe(byte[] in, int bits, boolean encrypt) {
		return encrypt ? SPE.encrypt(key, in, bits) : SPE.decrypt(key, in, bits);
	}
	
	/**
	 * The low bits (a multiple of 8) of v through SPE.
	 */
	private long spe(long v, int bits, boolean encrypt) {
		byte[] b = new byte[bits / 8];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (v >>> (8 * i));
		}
		b = spe(b, bits, encrypt);
		long r = 0;
		for (int i = 0; i < b.length; i++) {
			r |= (b[i] & 0xffL) << (8 * i);
		}
		return r;
	}
	
	private float real(float v, boolean encrypt) {
		// NaN is returned untouched and the loop never yields NaN, so NaN patterns stay outside
		// the permuted set in both directions.
		if (Float.isNaN(v)) {
			return v;
		}
		int bits = Float.floatToRawIntBits(v);
		// SPE permutes all 2^32 patterns, so repeating it past NaN results reaches a non-NaN one,
		// and decryption walks the same cycle back.
		do {
			bits = (int) spe(bits, 32, encrypt);
		} while (Float.isNaN(Float.intBitsToFloat(bits)));
		return Float.intBitsToFloat(bits);
	}
	
	private double real(double v, boolean encrypt) {
		if (Double.isNaN(v)) {
			return v;
		}
		long bits = Double.doubleToRawLongBits(v);
		do {
			bits = spe(bits, 64, encrypt);
		} while (Double.isNaN(Double.longBitsToDouble(bits)));
		return Double.longBitsToDouble(bits);
	}
	
	private Timestamp timestamp(Timestamp t, boolean encrypt) {
		BigInteger nanos = BigInteger.valueOf(t.getNanos() % 1000000);
		return timestamp(millis(t.getTime(), encrypt), walk(nanos, MILLI, encrypt).intValue());
	}
	
	/**
	 * Permutes the local day of d as a bounded number; the result is that day's midnight, as
	 * Date.valueOf makes it.
	 */
	private Date date(Date d, boolean encrypt) {
		// Adding the default zone's offset gives the local calendar day that toString shows;
		// floorDiv keeps days before 1970 right, so -1 ms local is day -1.
		long day = Math.floorDiv(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()), DAY);
		if (day < MIN_DAY || day >= MAX_DAY) {
			throw new IllegalArgumentException("Date outside the years 1 to 9999");
		}
		day = walk(BigInteger.valueOf(day - MIN_DAY), BigInteger.valueOf(MAX_DAY - MIN_DAY), encrypt).longValue() + MIN_DAY;
		// Formatting the day in UTC, then parsing with Date.valueOf, yields local midnight of that
		// calendar date, counted as MIN_DAY counts it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return Date.valueOf(format.format(new java.util.Date(day * DAY)));
	}
	
	private Time time(Time t, boolean encrypt) {
		// toLocalTime keeps only whole seconds, so the result has no milliseconds. The second of
		// day, 0 to 86,399, is walked on 18 bits.
		BigInteger second = BigInteger.valueOf(t.toLocalTime().toSecondOfDay());
		return Time.valueOf(LocalTime.ofSecondOfDay(walk(second, BigInteger.valueOf(86400), encrypt).longValue()));
	}
	
	private long millis(long v, boolean encrypt) {
		if (v < MIN_MILLIS || v >= MAX_MILLIS) {
			throw new IllegalArgumentException("Date outside the years 1 to 9999");
		}
		return walk(BigInteger.valueOf(v - MIN_MILLIS), BigInteger.valueOf(MAX_MILLIS - MIN_MILLIS), encrypt).longValue() + MIN_MILLIS;
	}
	
	private static Timestamp timestamp(long millis, int nanos) {
		Timestamp t = new Timestamp(millis);
		// new Timestamp(millis) sets nanos to the millisecond part times 10^6; adding the permuted
		// sub-millisecond nanos, below 10^6, keeps the sum under 10^9.
		t.setNanos(t.getNanos() + nanos);
		return t;
	}
	
	private Blob blob(Blob b, boolean encrypt) {
		try {
			// JDBC positions start at 1, and the length is cast to int, so the whole value must
			// fit in one array.
			return new SerialBlob(spe(b.getBytes(1, (int) b.length()), 0, encrypt));
		} catch (SQLException e) {
			throw new SecurityException(e);
		}
	}
	
	private Clob clob(Clob c, boolean encrypt) {
		try {
			// With format true each character keeps its class, so the Clob keeps its length and
			// character kinds.
			return new SerialClob(string(c.getSubString(1, (int) c.length()), true, encrypt).toCharArray());
		} catch (SQLException e) {
			throw new SecurityException(e);
		}
	}
	
	private BigDecimal decimal(BigDecimal d, boolean encrypt) {
		BigInteger u = d.unscaledValue().abs();
		if (u.signum() == 0) {
			return d;
		}
		// A k-digit value lies in [10^(k-1), 10^k). For -12.34, u = 1234 and low = 1000; walk
		// permutes 234 below 9000, and adding 1000 gives four digits again, negated at scale 2.
		BigInteger low = BigInteger.TEN.pow(u.toString().length() - 1);
		u = walk(u.subtract(low), low.multiply(BigInteger.valueOf(9)), encrypt).add(low);
		return new BigDecimal(d.signum() < 0 ? u.negate() : u, d.scale());
	}
	
	private String string(String s, boolean format, boolean encrypt) {
		char[] c = s.toCharArray();
		BigInteger v = BigInteger.ZERO;
		BigInteger bound = BigInteger.ONE;
		// The first character is the least significant digit.
		for (int i = c.length - 1; i >= 0; i--) {
			// Each member character adds one mixed-radix digit. For "a1" with format true, v = 1 *
			// 26 + 0 = 26 and the bound is 10 * 26 = 260.
			String set = charset(c[i], format);
			if (set != null) {
				BigInteger radix = BigInteger.valueOf(set.length());
				v = v.multiply(radix).add(BigInteger.valueOf(set.indexOf(c[i])));
				bound = bound.multiply(radix);
			}
		}
		// With no member characters the bound is 1, so walk returns 0 and the string comes back
		// unchanged.
		v = walk(v, bound, encrypt);
		// Digits are read off from the least significant end at the same positions and radixes.
		// Decryption sees those radixes too, because each output character stays in its position's
		// set.
		for (int i = 0; i < c.length; i++) {
			String set = charset(c[i], format);
			if (set != null) {
				BigInteger[] qr = v.divideAndRemainder(BigInteger.valueOf(set.length()));
				c[i] = set.charAt(qr[1].intValue());
				v = qr[0];
			}
		}
		return new String(c);
	}
	
	private static String charset(char c, boolean format) {
		String set = (c >= '0' && c <= '9') ? DIGITS : (c >= 'a' && c <= 'z') ? LOWER : (c >= 'A' && c <= 'Z') ? UPPER : null;
		// Without format, every letter and digit shares the 62-character set, so a digit may
		// become a letter; characters with no set return null and stay in place.
		return (set == null || format) ? set : ALPHANUMERIC;
	}
	
	private String email(String s, int maxSize, boolean encrypt) {
		int at = s.indexOf('@');
		if (at <= 0 || at != s.lastIndexOf('@') || at == s.length() - 1 || s.length() > maxSize) {
			throw new IllegalArgumentException("Not an e-mail address of at most " + maxSize + " characters");
		}
		// Text from the last dot after the '@' is kept; with no such dot, the whole address is
		// permuted. Dots and '@' have no set, so decryption finds the same split.
		int end = s.lastIndexOf('.');
		if (end < at) {
			end = s.length();
		}
		return string(s.substring(0, end), true, encrypt) + s.substring(end);
	}
	
	/**
	 * The digits of s below 10^count through walk; s holds min to max digits and the delimiter
	 * (if any) and nothing else.
	 */
	private String format(String s, String delimiter, int min, int max, boolean encrypt) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// The delimiter is matched before the digit test and skipped whole. A null or empty
			// delimiter matches nothing, so any non-digit then fails.
			if (delimiter != null && !delimiter.isEmpty() && s.startsWith(delimiter, i)) {
				i += delimiter.length() - 1;
			} else if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				digits.append(s.charAt(i));
			} else {
				throw new IllegalArgumentException("Invalid character in a " + min + " to " + max + " digit number");
			}
		}
		int count = digits.length();
		if (count < min || count > max) {
			throw new IllegalArgumentException("Not a " + min + " to " + max + " digit number");
		}
		// Leading zeros count toward count, and the result is padded back; with count 9, a walked
		// value of 1234 becomes "000001234".
		String d = digits(walk(new BigInteger(digits.toString()), BigInteger.TEN.pow(count), encrypt), count);
		StringBuilder out = new StringBuilder(s);
		for (int i = 0, j = 0; i < s.length(); i++) {
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				out.setCharAt(i, d.charAt(j++));
			}
		}
		return out.toString();
	}
	
	private static String digits(BigInteger v, int width) {
		String s = v.toString();
		return "0".repeat(width - s.length()) + s;
	}
	
	/**
	 * Permutes [0, bound): SPE on the smallest even bit count holding bound - 1 (whole bytes above
	 * 128 bits, where SPE goes to XTS), repeated until the result is below bound.
	 */
	private BigInteger walk(BigInteger v, BigInteger bound, boolean encrypt) {
		// For bound 10^4, 9999 needs 14 bits, already even; for bound 86,400 the 17 bits needed
		// round up to 18. A bound of 1 still takes 2 bits.
		int bits = Math.max(2, bound.subtract(BigInteger.ONE).bitLength());
		bits += bits & 1;
		if (bits > 128) {
			bits = (bits + 7) & ~7;
		}
		byte[] b = new byte[(bits + 7) / 8];
		do {
			// The array is cleared on each pass because v may have fewer bytes than it.
			Arrays.fill(b, (byte) 0);
			byte[] be = v.toByteArray();
			// toByteArray is big-endian and may carry a leading sign byte; copying only the low
			// bytes, in reverse, gives little-endian order and drops that byte.
			for (int i = 0; i < b.length && i < be.length; i++) {
				b[i] = be[be.length - 1 - i];
			}
			b = spe(b, bits, encrypt);
			be = new byte[b.length];
			for (int i = 0; i < b.length; i++) {
				be[i] = b[b.length - 1 - i];
			}
			// Reading the bytes back unsigned and looping until the value is below bound keeps the
			// map a permutation of [0, bound).
			v = new BigInteger(1, be);
		} while (v.compareTo(bound) >= 0);
		return v;
	}
	
	/**
	 * Order-preserving map of x in [0, m) to [0, n) (encrypt), or back (decrypt); name keeps the
	 * trees of different domains apart. Decrypting a point no leaf holds throws
	 * IllegalArgumentException.
	 */
	private BigInteger ope(String name, BigInteger x, BigInteger m, BigInteger n, boolean encrypt) {
		BigInteger dLow = BigInteger.ZERO;
		BigInteger dSize = m;
		BigInteger rLow = BigInteger.ZERO;
		BigInteger rSize = n;
		// Each pass halves the domain: about 32 levels for int, 128 for numbers and 84 for
		// timestamps, each costing one HMAC.
		while (dSize.compareTo(BigInteger.ONE) > 0) {
			BigInteger dLeft = dSize.shiftRight(1);
			BigInteger spare = rSize.subtract(dSize);
			BigInteger quarter = spare.shiftRight(2);
			// share lies in [quarter, spare - quarter], which keeps rSize at least dSize on both
			// sides. For example, with m = 4 and n = 8 at the root: spare is 4, quarter is 1,
			// share is 1 to 3, and the left range holds 3 to 5 points.
			BigInteger share = quarter.add(draw(name, dLow, dSize, spare.subtract(quarter.shiftLeft(1)).add(BigInteger.ONE)));
			BigInteger rLeft = dLeft.add(share);
			// Encryption compares the domain point with the domain midpoint, decryption the range
			// point with the range split; both see the same splits because draw depends only on
			// key, name and node.
			boolean left = encrypt ? x.compareTo(dLow.add(dLeft)) < 0 : x.compareTo(rLow.add(rLeft)) < 0;
			if (left) {
				dSize = dLeft;
				rSize = rLeft;
			} else {
				dLow = dLow.add(dLeft);
				dSize = dSize.subtract(dLeft);
				rLow = rLow.add(rLeft);
				rSize = rSize.subtract(rLeft);
			}
		}
		// At a single-point leaf, the offset comes from the same node draw, so decryption
		// recomputes the point and rejects any that no leaf chose.
		BigInteger y = rLow.add(draw(name, dLow, dSize, rSize));
		if (encrypt) {
			return y;
		}
		if (!y.equals(x)) {
			throw new IllegalArgumentException("Not an order-preserving ciphertext");
		}
		return dLow;
	}
	
	/**
	 * A number in [0, count) drawn from HMAC(key, node).
	 */
	private BigInteger draw(String name, BigInteger low, BigInteger size, BigInteger count) {
		// A node is named by tree name, domain start and size, e.g. "int/0/4294967296" for the int
		// root; the 256-bit HMAC is read unsigned, then reduced mod count.
		byte[] h = HMAC.SHA256.hmac(key, name + "/" + low + "/" + size);
		return new BigInteger(1, h).mod(count);
	}
}
