/*
 * Reads, writes and copies single bits in byte arrays: bit index i is bit i&7, counted from the
 * least significant bit, of byte i>>3, so index 10 is bit 2 of byte 1.
 */
package com.quanetix.common;

public class  Bits {

	public static int get(byte[] src,int index) {
		int arrIdx=index>>3;
		int bit=index&0x07;
		int val=src[arrIdx];
		return (val>>bit)&0x01;
	}

	
	public static void set(byte[] dst,int index,int value) {
		int arrIdx=index>>3;
		int bit=index&0x07;
		dst[arrIdx]&=~(1<<bit);
		// The bit was cleared above, so value is ORed in shifted and must be 0 or 1.
		dst[arrIdx]|=(value<<bit);
	}
	
	public static void copy(byte[] dst, int dstBitIdx, byte[] src, int srcBitIdx, int bitSize) {
		/* Optimized - copy in bytes */
		if( 0==(srcBitIdx&7) && 0==(dstBitIdx&7) ) {
			int srcIdx=srcBitIdx/8, dstIdx=dstBitIdx/8;
			int byteSize=bitSize/8;
			System.arraycopy(src, srcIdx, dst, dstIdx, byteSize);
			srcBitIdx+=(8*byteSize);
			dstBitIdx+=(8*byteSize);
			bitSize-=(8*byteSize);
		}
		/* copy bit by bit */
		for(int i=0;i<bitSize;++i,++srcBitIdx,++dstBitIdx) {
			int v = Bits.get(src, srcBitIdx);
			Bits.set(dst, dstBitIdx, v);
		}
	}
}
