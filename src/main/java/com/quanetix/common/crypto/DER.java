/*
 * Encodes and decodes DER tag-length-value elements. Builder keeps one buffer per open element,
 * and begin and end nest them, so a constructed element's length is written only when it closes.
 * Parser walks one byte array with a cursor and a stack of element ends, so its begin and end
 * calls must pair up the same way. Both choose the string charset from the tag.
 */
package com.quanetix.common.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Minimal DER writer and reader for the structures of EC and PKCS10. Lengths use the short form
 * below 128 bytes and the long form above.
 */
public final class DER {

    private DER() {
    }

    /**
     * UTF8String (0x0C) is UTF-8; PrintableString, IA5String and the implicit [2] dNSName are
     * ASCII.
     */
    private static Charset charset(byte tag) {
        // Any tag other than 0x0C is read and written as ASCII.
        return tag == 0x0C ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII;
    }

    public static final class Builder {
        /**
         * Each open element is a buffer whose first byte is its tag; end() closes the innermost
         * one into its parent.
         */
        private ArrayDeque<ByteArrayOutputStream> open = new ArrayDeque<>();
        /**
         * Buffer of the innermost open element, or the top level when none is open.
         */
        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Builder begin(byte tag) {
            // The parent buffer waits on the stack until end() pops it back.
            open.push(out);
            out = new ByteArrayOutputStream();
            out.write(tag);
            return this;
        }

        public Builder beginSequence() {
            return begin((byte) 0x30);
        }

        public Builder beginSet() {
            return begin((byte) 0x31);
        }

        public Builder beginOctetString() {
            return begin((byte) 0x04);
        }

        public Builder end() {
            byte[] element = out.toByteArray();
            // An end() with nothing open pops an empty deque and throws NoSuchElementException.
            out = open.pop();
            // The length is written only now, once the content is complete.
            return add(element[0], Arrays.copyOfRange(element, 1, element.length));
        }

        /**
         * Appends an element that is already encoded, tag and length included.
         */
        public Builder add(byte[] encoded) {
            out.writeBytes(encoded);
            return this;
        }

        public Builder add(byte tag, byte[] content) {
            out.write(tag);
            int length = content.length;
            if (length < 0x80) {
                out.write(length);
            } else {
                // 0x80 | count of length bytes, then the length big-endian: 300 gives 82 01 2c.
                int count = (39 - Integer.numberOfLeadingZeros(length)) / 8;
                // A length of 128 gives count 1, so it is written as 81 80.
                out.write(0x80 | count);
                for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
                    // write keeps only the low 8 bits, so each shift emits one byte.
                    out.write(length >> shift);
                }
            }
            out.writeBytes(content);
            return this;
        }

        public Builder add(byte tag, String value) {
            return add(tag, value.getBytes(charset(tag)));
        }

        public Builder add(BigInteger value) {
            // toByteArray is minimal two's complement: 127 becomes 02 01 7f, and 128 becomes 02 02
            // 00 80 with a sign byte.
            return add((byte) 0x02, value.toByteArray());
        }

        public Builder addInteger(long value) {
            return add(BigInteger.valueOf(value));
        }

        public Builder addOid(String oid) {
            String[] arcs = oid.split("\\.");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The first two arcs share one subidentifier, 40 * first + second; each subidentifier
            // is written base 128, high groups first with bit 8 set.
            for (int i = 1; i < arcs.length; i++) {
                long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
                // For 840 the highest set bit is 9, so shift starts at 7: 840 >> 7 = 6 gives 0x86,
                // then 840 & 0x7f = 72 gives 0x48. An arc of 0 skips the loop and writes 00.
                for (int shift = (63 - Long.numberOfLeadingZeros(arc)) / 7 * 7; shift > 0; shift -= 7) {
                    content.write((int) (arc >> shift) & 0x7f | 0x80);
                }
                content.write((int) arc & 0x7f);
            }
            return add((byte) 0x06, content.toByteArray());
        }

        public Builder addNull() {
            return add((byte) 0x05, new byte[0]);
        }

        /**
         * Whole bytes only: the unused-bits count is always 0.
         */
        public Builder addBitString(byte[] bits) {
            // content[0] stays 0, the unused-bits byte.
            byte[] content = new byte[bits.length + 1];
            System.arraycopy(bits, 0, content, 1, bits.length);
            return add((byte) 0x03, content);
        }

        /**
         * Only the outermost level; elements still open are not included.
         */
        public byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    public static final class Parser {
        private byte[] data;
        /**
         * Cursor at the next unread byte.
         */
        private int pos = 0;
        /** End of the innermost open element; the ends of the outer ones wait on the stack. */
        private int end;
        private ArrayDeque<Integer> ends = new ArrayDeque<>();

        public Parser(byte[] data) {
            this.data = data;
            // At the top level the current element spans the whole array.
            this.end = data.length;
        }

        /**
         * Reads the tag, which must be the given one, and the length; leaves pos at the content.
         */
        private int header(byte tag) {
            if (!isTag(tag)) {
                throw new IllegalArgumentException("DER parser error");
            }
            pos++;
            // Short form: a first length byte below 0x80 is the length itself.
            int length = data[pos++] & 0xff;
            if (length >= 0x80) {
                int count = length & 0x7f;
                for (length = 0; count > 0; count--) {
                    // Long form: 82 01 2c reads a count of 2, then 0x012c = 300.
                    length = (length << 8) | (data[pos++] & 0xff);
                }
            }
            return length;
        }

        public void begin(byte tag) {
            int length = header(tag);
            ends.push(end);
            // Reads inside the element are bounded by end; the outer end comes back on end().
            end = pos + length;
        }

        public void beginSequence() {
            begin((byte) 0x30);
        }

        public void beginSet() {
            begin((byte) 0x31);
        }

        public void beginOctetString() {
            begin((byte) 0x04);
        }

        /**
         * Moves past the innermost open element, skipping whatever of it was not read.
         */
        public void end() {
            pos = end;
            end = ends.pop();
        }

        public boolean isTag(byte tag) {
            // isTag is false once pos reaches the innermost end, which is how header refuses to
            // read past the current element.
            return pos < end && data[pos] == tag;
        }

        /**
         * True when the next element is a sequence that begins with the given OID; reads nothing.
         */
        public boolean isSequenceWithOid(String oid) {
            int start = pos;
            boolean found = false;
            if (isTag((byte) 0x30)) {
                beginSequence();
                found = isTag((byte) 0x06) && getOid().equals(oid);
                // Pops the end pushed above directly instead of calling end(), which would move
                // pos.
                end = ends.pop();
            }
            // pos goes back, so even a matching OID is left unread.
            pos = start;
            return found;
        }

        public boolean endOfBlock() {
            return pos >= end;
        }

        /**
         * Returns the content of the next element, which must have the given tag.
         */
        public byte[] getTagBytes(byte tag) {
            int length = header(tag);
            // Moves pos past the content; getFullTag relies on this.
            pos += length;
            return Arrays.copyOfRange(data, pos - length, pos);
        }

        /**
         * Returns the next element whole, tag and length included, whatever its tag.
         */
        public byte[] getFullTag() {
            int start = pos;
            // Passing the tag found at pos makes the tag test always match, so only the bounds
            // test can fail.
            getTagBytes(data[pos]);
            return Arrays.copyOfRange(data, start, pos);
        }

        public BigInteger getBigInteger() {
            // Signed two's complement, so 02 01 ff reads as -1.
            return new BigInteger(getTagBytes((byte) 0x02));
        }

        public String getOid() {
            StringBuilder sb = new StringBuilder();
            long arc = 0;
            for (byte b : getTagBytes((byte) 0x06)) {
                arc = (arc << 7) | (b & 0x7f);
                // A set top bit marks a continuation byte: 86 48 gives 6, then 6 << 7 | 72 = 840.
                if (b < 0) {
                    continue;
                }
                if (sb.length() == 0) {
                    // The first subidentifier holds two arcs: 42 gives "1.2", 2.999 gives 1079.
                    long first = Math.min(arc / 40, 2);
                    sb.append(first).append('.').append(arc - 40 * first);
                } else {
                    sb.append('.').append(arc);
                }
                arc = 0;
            }
            return sb.toString();
        }

        public void checkOid(String oid) {
            String found = getOid();
            if (!found.equals(oid)) {
                throw new IllegalArgumentException("Unexpected OID " + found + ", expected " + oid);
            }
        }

        /**
         * Reads the next element as a string of whatever string type its tag names.
         */
        public String getString() {
            // The tag at pos is taken as it is, so any tag is accepted here.
            return getString(data[pos]);
        }

        public String getString(byte tag) {
            // The tag sets both the tag expected and the charset.
            return new String(getTagBytes(tag), charset(tag));
        }

        /**
         * Drops the unused-bits byte; only whole-byte bit strings occur here.
         */
        public byte[] getBitString() {
            byte[] content = getTagBytes((byte) 0x03);
            return Arrays.copyOfRange(content, 1, content.length);
        }

        /**
         * Skips a NULL if one is next; algorithm identifiers of ECDSA may omit it.
         */
        public void skipNull() {
            if (isTag((byte) 0x05)) {
                // The content, empty for NULL, is discarded.
                getTagBytes((byte) 0x05);
            }
        }
    }
}
