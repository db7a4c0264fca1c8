package com.quanetix.common;

import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * <pre>
 * Encode/Decode or Serialize/Deserialize data structure.
 * We call this object as a convertor.
 * 
 * <h2>Little Endian vs Big Endian</h2>
 * In this library:
 *  convert(long,int,short) ,always write/read/compare binaries with Big Endian.
 *  setBE,getBE functions always use Big Endian.
 *  setLE,getLE functions always use Little Endian.
 * </pre>
 */
public final class Converter {
    /** A objects which can convert it self */
    public static interface IConvertable {
        /** convert it self by this convertor */
        void convert(Converter cvt);
    }

    /**
     * Maps an 8-byte type code to the class that dynamicCreate instantiates; the map is shared by
     * every convertor.
     */
    private static HashMap<Long, Class<IConvertable>> codeTypes = new HashMap<>();

    /**
     * Registering a code that is already present replaces the earlier class. The class needs an
     * accessible no-argument constructor, because dynamicCreate builds it with newInstance.
     */
    @SuppressWarnings("unchecked")
    public static void registerCodeType(@SuppressWarnings("rawtypes") Class clazz, long codeType) {
        codeTypes.put(codeType, clazz);
    }

    /**
     * Reads the 8-byte big-endian type code at the given offset without moving the offset, so the
     * created object's convert() starts at that same code. Unknown codes and classes that cannot
     * be instantiated both raise IllegalArgumentException.
     */
    @SuppressWarnings({ "unchecked" })
    private static IConvertable dynamicCreate(byte[] binary, int offset) {
        checkLength(binary.length >= offset + 8);
        long codeType = getBE8(binary, offset);
        Class<IConvertable> clazz = codeTypes.get(codeType);
        if (null == clazz)
            throw new IllegalArgumentException("Unknown IConvertable 0x" + HEX.toString(codeType));

        IConvertable object = null;
        try {
            object = clazz.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("IConvertable newInstance error for " + clazz.getName(), e);
        }
        return object;
    }

    /**
     * In read mode the passed value is ignored and replaced by a new instance chosen by the type
     * code at the current offset. In write mode the given object encodes itself. Callers must use
     * the return value.
     */
    @SuppressWarnings("unchecked")
    public <T extends IConvertable> T convert(T value) {
        if (false == write)
            value = (T) dynamicCreate(pointer, offset);
        value.convert(this);
        return value;
    }

    /**
     * In read mode, length is the buffer size and bounds every forward(). In write mode with a
     * null pointer nothing is stored and offset only counts bytes, so getLength() gives the size
     * an encoding needs.
     */
    private boolean write;
    private byte[] pointer;
    private int offset;
    private int length;

    private Converter(boolean isWrite, byte[] dataBuffer) {
        write = isWrite;
        pointer = dataBuffer;
        offset = 0;
        length = (null == dataBuffer) ? 0 : dataBuffer.length;
    }

    /** create read convertor */
    Converter(byte[] dataBuffer) {
        this(false, dataBuffer);
    }

    /** create write convertor */
    Converter() {
        // A write convertor starts with no buffer, so a first pass only measures the encoded size.
        this(true, null);
    }

    /** reuse the read convertor */
    void setPointer(byte[] packetBuffer) {
        // Restarts reading at position 0 of the new buffer; the mode is unchanged.
        offset = 0;
        length = packetBuffer.length;
        pointer = packetBuffer;
    }

    /**
     * Is write or read convertor
     * @return is write or read convertor
     */
    public boolean isWrite() {
        return write;
    }

    public static void checkLength(boolean enoughLength) {
        if (false == enoughLength)
            throw new IllegalArgumentException("Convertor length error");
    }

    public byte[] getPointer() {
        return pointer;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        // Writes report the bytes produced so far; reads report the whole buffer size, not what
        // remains.
        return write ? offset : length;
    }

    /**
     * Bounds are checked only when reading; a write convertor never rejects a size.
     */
    public void checkAtLeast(int length) {
        if (false == write)
            checkLength(this.length >= this.offset + length);
    }

    public void forward(int byteLength) {
        checkAtLeast(byteLength);
        offset += byteLength;
    }

    /** convert a boolean */
    public boolean convert(boolean value) {
        // Stored as one byte, 1 or 0; on read any nonzero byte gives true.
        return (0 != convert((byte) (value ? 1 : 0)));
    }

    /** convert a byte */
    public byte convert(byte value) {
        forward(1);
        if (write) {
            // Without a buffer the offset still advances, which is how sizes are measured.
            if (null != pointer)
                pointer[offset - 1] = value;
        }
        else
            value = pointer[offset - 1];
        return value;
    }

    /** convert a short integer */
    public short convert(short value) {
        forward(2);
        if (write) {
            if (null != pointer)
                setBE2(pointer, offset - 2, value);
        }
        else
            value = getBE2(pointer, offset - 2);
        return value;
    }

    /** convert a integer */
    public int convert(int value) {
        forward(4);
        if (write) {
            if (null != pointer)
                setBE4(pointer, offset - 4, value);
        }
        else
            value = getBE4(pointer, offset - 4);
        return value;
    }

    /** convert a long integer */
    public long convert(long value) {
        forward(8);
        if (write) {
            if (null != pointer)
                setBE8(pointer, offset - 8, value);
        }
        else
            value = getBE8(pointer, offset - 8);
        return value;
    }

    /**
     * Begin encode/decode a struct. Reserves a 2-byte length field that
     * endStruct() fills in (write) or uses to skip the struct (read),
     * thus pair of beginStruct/endStruct is needed.
     *
     * @see Converter#endStruct(int)
     * @return struct beginning offset. So the endStruct() can match it.
     */
    public int beginStruct() {
        int begin = offset;
        // Two bytes are held back for the length that endStruct() writes at begin.
        forward(2);
        return begin;
    }

    /**
     * End encode/decode a struct.
     * This is paired enclosure of beginStruct() function.
     * In write mode, stores the struct length at the beginning offset.
     * In read mode, moves the offset to the end of the struct.
     * @param begin The beginStruct() return value
     * @see Converter#beginStruct()
     */
    public void endStruct(int begin) {
        if (write) {
            if (null != pointer) {
                // The stored length excludes the 2-byte field itself: begin 10 and offset 30 give
                // 18.
                setBE2(pointer, begin, (short) (offset - begin - 2));
            }
        }
        else {
            int length = getBE2(pointer, begin) & 0xFFFF;
            offset = begin + 2;
            forward(length);
        }
    }

    /**
     * An type of encode/decode version number, just like a single BYTE.
     *
     * @param expectVersion Current expect version number in read/write convertor
     * @return The version number written or read.
     */
    public byte convertVersion(byte expectVersion) {
        // The expected version is written as is; on read the stored byte is returned without any
        // comparison.
        return convert(expectVersion);
    }

    /**
     * Encode/Decode/Skip/Calculate a String
     *
     * @param value the string value in write convertor, maybe null.
     * @return value return new string decoded
     */
    public String convert(String value) {
        byte[] buffer = null;
        short valueLen = 0;
        // A null string is written as length 0 and reads back as an empty string, not null.
        if (write && value != null) {
            buffer = value.getBytes(StandardCharsets.UTF_8);
            // The length field is 2 bytes, so the cast keeps the low 16 bits of the UTF-8 byte
            // count.
            valueLen = (short) buffer.length;
        }

        // The stored length is read back unsigned, 0 to 65535.
        int length = convert(valueLen) & 0xFFFF;

        // Reserves (write) or skips (read) the string bytes; the copy below then works from offset
        // - length.
        forward(length);

        if (write) {
            if ((null != pointer) && (null != buffer))
                System.arraycopy(buffer, 0, pointer, offset - length, length);
        }
        else {
            value = new String(pointer, offset - length, length, StandardCharsets.UTF_8);
        }
        return value;
    }

    // Lengths below 0x8000 are stored in 2 bytes.
    // High bit of the first 2 bytes indicates a 4-byte length field.
    public int convertLen(int len) {
        short hi = 0;
        short lo = 0;
        if (write) {
            // Example: 0x12345 is written as hi 0x8001 then lo 0x2345, four bytes in all.
            if (len < 0x8000) { // [0,0x7fff] 2-bytes
                lo = (short) len;
            }
            else {
                hi = (short) ((len >> 16) | 0x8000);
                lo = (short) len;
                convert(hi);
            }
            convert(lo);
        }
        else {
            hi = convert(hi);
            // A set high bit means a second short follows. The two shorts rebuild the length, so
            // 0x8001 and 0x2345 give 0x12345, and the largest length is 0x7fffffff.
            if ((hi & 0x8000) != 0) {
                lo = convert(lo);
                len = ((hi & 0x7fff) << 16) | (lo & 0xffff);
            }
            else {
                len = hi;
            }
        }
        return len;
    }

    public byte[] convert(byte[] value) {
        // A null array is written as length 0. Reading returns an empty array in that case, and
        // otherwise a new copy of the bytes.
        int valueLen = (null != value) ? value.length : 0;
        valueLen = convertLen(valueLen);

        forward(valueLen);

        if (write) {
            if ((null != pointer) && (null != value)) {
                System.arraycopy(value, 0, pointer, offset - valueLen, valueLen);
            }
        }
        else {
            value = Arrays.copyOfRange(pointer, (offset - valueLen), offset);
        }
        return value;
    }

    /**
     * Convert a Big Number as a sign byte followed by the magnitude bytes.
     * See also bigNumSize,bigNumToBin,binToBigNum.
     */
    public BigInteger convert(BigInteger value) {
        if (write) {
            // signum gives -1, 0 or 1. The magnitude follows as a length-prefixed array from
            // toByteArray of the absolute value, which may begin with a 0x00 byte.
            byte sign = (byte) value.signum();
            convert(sign);
            byte[] bin = (sign >= 0 ? value : value.negate()).toByteArray();
            convert(bin);
        }
        else {
            byte sign = convert((byte) 0);
            byte[] bin = convert((byte[]) null);
            // Sign and magnitude rebuild the value; zero is sign 0 with magnitude {0}.
            value = new BigInteger(sign, bin);
        }
        return value;
    }

    public static short getBE2(byte[] in, int offset) {
        // The shift sign-extends the high byte, but the short cast drops those bits. The low byte
        // is masked so its sign does not spill over. Example: 0x12 and 0xF0 give 0x12F0.
        return (short) ((in[offset + 0] << 8) | (in[offset + 1] & 0xff));
    }

    public static short getLE2(byte[] in, int offset) {
        return (short) ((in[offset + 1] << 8) | (in[offset + 0] & 0xff));
    }

    public static int getBE4(byte[] in, int offset) {
        // Masking the low half keeps its sign bits out of the upper 16 bits; getBE8 does the same
        // with 0xffffffffL.
        return (getBE2(in, offset + 0) << 16) | (getBE2(in, offset + 2) & 0xffff);
    }

    public static int getLE4(byte[] in, int offset) {
        // Same as getBE4 with the halves swapped: bytes 01 02 03 04 give 0x04030201.
        return (getLE2(in, offset + 2) << 16) | (getLE2(in, offset + 0) & 0xffff);
    }

    public static long getBE8(byte[] in, int offset) {
        return (((long) getBE4(in, offset + 0)) << 32) | (getBE4(in, offset + 4) & 0xffffffffL);
    }

    public static long getLE8(byte[] in, int offset) {
        return (((long) getLE4(in, offset + 4)) << 32) | (getLE4(in, offset + 0) & 0xffffffffL);
    }

    public static void setBE2(byte[] out, int offset, short v) {
        out[offset + 0] = (byte) (v >> 8);
        out[offset + 1] = (byte) v;
    }

    public static void setLE2(byte[] out, int offset, short v) {
        out[offset + 1] = (byte) (v >> 8);
        out[offset + 0] = (byte) v;
    }

    public static void setBE4(byte[] out, int offset, int v) {
        setBE2(out, offset + 0, (short) (v >> 16));
        setBE2(out, offset + 2, (short) v);
    }

    public static void setLE4(byte[] out, int offset, int v) {
        setLE2(out, offset + 2, (short) (v >> 16));
        setLE2(out, offset + 0, (short) v);
    }

    public static void setBE8(byte[] out, int offset, long v) {
        setBE4(out, offset + 0, (int) (v >> 32));
        setBE4(out, offset + 4, (int) v);
    }

    public static void setLE8(byte[] out, int offset, long v) {
        setLE4(out, offset + 4, (int) (v >> 32));
        setLE4(out, offset + 0, (int) v);
    }

    public static int bigNumSize(BigInteger in) {
        // Minimal unsigned byte count: 255 needs 1 byte, 256 needs 2, and zero needs 0.
        return (in.bitLength() + 7) / 8;
    }

    public static void bigNumToBin(BigInteger in, byte[] out, int offset, int length) {
        // toByteArray is signed, so a value with its top bit set gains a leading 0x00 that is
        // dropped below. For example, 255 yields {0x00, 0xFF} and one output byte.
        byte[] bin = in.toByteArray();
        int binLength = bin.length;

        int padding = (binLength > 0 && bin[0] == 0) ? 1 : 0; //skip the leading sign byte
        binLength -= padding;

        // A negative length means exactly the needed size. A fixed length too short for the value
        // throws rather than truncating, and a longer one is left-padded with zeros.
        if (length < 0) {
            length = binLength;
        }
        else if (length < binLength) {
            throw new BufferOverflowException();
        }

        //Big endian, pad with (length - binLength) leading zeros
        for (int outPadding = length - binLength; outPadding > 0; --outPadding) {
            out[offset++] = 0;
        }
        //Big endian, copy high byte address first
        System.arraycopy(bin, padding, out, offset, binLength);
    }

    public static byte[] bigNumToBin(BigInteger in, int length) {
        if (length < 0) {
            length = bigNumSize(in);
        }
        byte[] out = new byte[length];
        bigNumToBin(in, out, 0, length);
        return out;
    }

    public static byte[] bigNumToBin(BigInteger in) {
        return bigNumToBin(in, -1);
    }

    public static BigInteger binToBigNum(byte[] in) {
        return binToBigNum(in, 0, in.length);
    }

    public static BigInteger binToBigNum(byte[] in, int offset, int length) {
        // The bytes are always read as an unsigned big-endian magnitude; a copy is made only for a
        // sub-range.
        if (offset != 0 || length != in.length)
            in = Arrays.copyOfRange(in, offset, offset + length);
        return new BigInteger(1, in);
    }
}
