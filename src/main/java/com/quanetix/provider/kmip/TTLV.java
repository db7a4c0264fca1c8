/*
 * Encodes request and response messages into KMIP TTLV bytes and decodes them back along the same
 * code path. encode and decode wrap a message in its top-level structure, then each model's
 * convert calls struct, num, opt, text, bytes, big and list in a fixed order, which must match the
 * order of items on the wire. Structures nest through begin and end, which track either the value
 * start, so the length can be patched afterwards, or the reading limit of the current structure.
 */
package com.quanetix.provider.kmip;

import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.Response;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The KMIP TTLV codec: each item is a 3-byte tag, a 1-byte type, a 4-byte length and a value
 * padded to a multiple of 8. A writer and a reader share this class, and every model class has
 * one convert method that serves both: each call writes the value it is given, or reads and
 * returns the value found. An optional item is absent when it is null (or 0 for the numbers of
 * opt), and reads back so. Anything that does not parse throws IllegalArgumentException.
 */
public final class TTLV
{
	/** A structure that converts its own content. */
	public interface Item
	{
		void convert(TTLV t);
	}

	public static final int STRUCTURE = 1, INTEGER = 2, LONG = 3, BIG_INTEGER = 4, ENUMERATION = 5, BOOLEAN = 6, TEXT = 7, BYTES = 8, DATE = 9;

	private final boolean write;
	private byte[] buf;
	private int pos;
	// Reading: the end of the structure being read. Writing: unused.
	private int end;
	// Reading: the ends of the enclosing structures. Writing: where the open structures' values start.
	private final ArrayDeque<Integer> open = new ArrayDeque<>();

	private TTLV(byte[] in)
	{
		write = in == null;
		// Writing starts with 256 bytes and grows in head; reading works in place on the caller's
		// array.
		buf = write ? new byte[256] : in;
		end = write ? 0 : in.length;
	}

	public static byte[] encode(RequestMessage msg) { return encode(KMIP.Tag.RequestMessage, msg); }
	public static byte[] encode(ResponseMessage msg) { return encode(KMIP.Tag.ResponseMessage, msg); }
	public static RequestMessage decodeRequest(byte[] in) { return decode(in, KMIP.Tag.RequestMessage, RequestMessage::new); }
	public static ResponseMessage decodeResponse(byte[] in) { return decode(in, KMIP.Tag.ResponseMessage, ResponseMessage::new); }

	/** An empty response of the class that answers this request. */
	public static Response newResponse(Request req) { return Response.create(req.operation); }

	private static byte[] encode(int tag, Item msg)
	{
		TTLV t = new TTLV(null);
		t.struct(tag, msg, null);
		// The buffer is usually larger than the content, so only pos bytes are returned.
		return Arrays.copyOf(t.buf, t.pos);
	}

	private static <T extends Item> T decode(byte[] in, int tag, Supplier<T> make)
	{
		TTLV t = new TTLV(in);
		T msg = t.struct(tag, null, make);
		// Trailing bytes after the message structure are refused.
		check(msg != null && t.pos == in.length);
		return msg;
	}

	public static void check(boolean ok)
	{
		if (!ok) throw new IllegalArgumentException("Malformed KMIP message");
	}

	public boolean isWrite() { return write; }

	/** Reading: the type of the next item of this structure if it has this tag, else 0. */
	public int next(int tag)
	{
		// At the end of the current structure nothing is next, which is how optional items and
		// lists read as absent.
		if (write || pos == end) return 0;
		check(end - pos >= 8);
		return get(pos, 3) == tag ? buf[pos + 3] & 0xff : 0;
	}

	/**
	 * Rounds up to a multiple of 8: 0 stays 0, 5 becomes 8, 9 becomes 16.
	 */
	private static int pad(int len) { return (len + 7) & -8; }

	private long get(int at, int size)
	{
		long v = 0;
		for (int i = 0; i < size; i++) v = v << 8 | buf[at + i] & 0xff;
		return v;
	}

	private void put(int at, long v, int size)
	{
		for (int i = size - 1; i >= 0; i--, v >>= 8) buf[at + i] = (byte)v;
	}

	// Writes a header, or reads one that has this tag and type; returns the value length, -1 if absent.
	private int head(int tag, int type, int len)
	{
		if (write)
		{
			// Grows to at least double, and always enough for this header and its padded value.
			if (buf.length < pos + 8 + pad(len)) buf = Arrays.copyOf(buf, Math.max(2 * buf.length, pos + 8 + pad(len)));
			put(pos, tag, 3);
			put(pos + 3, type, 1);
			put(pos + 4, len, 4);
		}
		else
		{
			int found = next(tag);
			if (found == 0) return -1;
			check(found == type);
			len = (int)get(pos + 4, 4);
			// The padded value must fit inside the current structure, so a length cannot reach
			// past it into a parent or beyond the input.
			check(len >= 0 && len <= end - pos - 8 && pad(len) <= end - pos - 8);
		}
		pos += 8;
		return len;
	}

	/** Opens a structure if v is not null (writing) or if one with this tag comes next (reading). */
	public boolean begin(int tag, Object v)
	{
		if (write && v == null) return false;
		int len = head(tag, STRUCTURE, 0);
		if (len < 0) return false;
		// Writing pushes the value start so end can patch the length; reading pushes the outer
		// limit and narrows end to this structure.
		open.push(write ? pos : end);
		if (!write) end = pos + len;
		return true;
	}

	/** Opens a structure that must be there. */
	public void begin(int tag)
	{
		check(begin(tag, this));
	}

	/** Closes the structure; reading, everything in it must have been read. */
	public void end()
	{
		int at = open.pop();
		// The length written is the content size, pos minus the value start; the 0 written by
		// begin was only a placeholder.
		if (write) put(at - 4, pos - at, 4);
		else
		{
			check(pos == end);
			end = at;
		}
	}

	/** The Protocol Version of a message header: KMIP 1.4. */
	public void version()
	{
		begin(KMIP.Tag.ProtocolVersion);
		num(KMIP.Tag.ProtocolVersionMajor, INTEGER, 1);
		num(KMIP.Tag.ProtocolVersionMinor, INTEGER, 4);
		end();
	}

	public <T extends Item> T struct(int tag, T v, Supplier<? extends T> make)
	{
		if (!begin(tag, v)) return null;
		if (!write) v = make.get();
		v.convert(this);
		end();
		return v;
	}

	/** Writes each element with one, or reads elements with one until it returns null. */
	public <T> void list(List<T> list, UnaryOperator<T> one)
	{
		if (write) for (T v : list) one.apply(v);
		else for (T v; (v = one.apply(null)) != null;) list.add(v);
	}

	/** A number that must be there: INTEGER, ENUMERATION (4 bytes), LONG, DATE or BOOLEAN (8 bytes). */
	public long num(int tag, int type, long v)
	{
		int size = type == INTEGER || type == ENUMERATION ? 4 : 8;
		check(head(tag, type, size) == size);
		if (write) put(pos, v, size);
		else v = size == 4 ? (int)get(pos, 4) : get(pos, 8);
		pos += 8;
		return v;
	}

	/** An INTEGER or ENUMERATION that is absent when 0. */
	public int opt(int tag, int type, int v)
	{
		// When reading, presence is decided by the next tag, so a 0 sent explicitly still reads
		// back as 0.
		return (write ? v != 0 : next(tag) != 0) ? (int)num(tag, type, v) : 0;
	}

	public byte[] bytes(int tag, byte[] v)
	{
		return item(tag, BYTES, v);
	}

	public String text(int tag, String v)
	{
		byte[] b = item(tag, TEXT, v == null ? null : v.getBytes(StandardCharsets.UTF_8));
		return write ? v : b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** Two's complement, big-endian, sign-extended to a multiple of 8 bytes. */
	public BigInteger big(int tag, BigInteger v)
	{
		byte[] b = null;
		if (write && v != null)
		{
			byte[] m = v.toByteArray();
			b = new byte[pad(m.length)];
			// Negative values are filled with 0xFF bytes to keep the sign: -1 gives [FF] widened
			// to eight FF bytes, 255 gives [00 FF] behind six zero bytes.
			if (v.signum() < 0) Arrays.fill(b, (byte)-1);
			System.arraycopy(m, 0, b, b.length - m.length, m.length);
		}
		b = item(tag, BIG_INTEGER, b);
		if (write) return v;
		if (b == null) return null;
		check(b.length > 0 && b.length % 8 == 0);
		return new BigInteger(b);
	}

	private byte[] item(int tag, int type, byte[] v)
	{
		if (write && v == null) return null;
		int len = head(tag, type, write ? v.length : 0);
		if (len < 0) return null;
		if (write) System.arraycopy(v, 0, buf, pos, len);
		else v = Arrays.copyOfRange(buf, pos, pos + len);
		// The position skips the padding too, so the next item starts on an 8-byte boundary.
		pos += pad(len);
		return v;
	}
}
