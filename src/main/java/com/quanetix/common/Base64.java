package com.quanetix.common;

/**
* This class provides Base64 encoding and decoding.
* The encoding can include new lines in the output (useful in SSL/PEM for easy readability) 
*/
public final class Base64 {

	/**
	 * Base64 "dictionary" for mapping a value to character
	 */
    private static final char[] alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

   /** 
	* Base64 encodes an array and returns base64 string. With or without new lines
	* @param in byte array to encode
	* @param lineBreak if true, a new line is applied after every 76 chars
	* @return base64 encoded string
   */
    public static String encode(byte[] in,boolean lineBreak) {
    	return encode(in,0,in.length,lineBreak);
    }

   /** 
    * Base64 encodes an array. Without applying new lines
    * @param in Byte array to encode
    * @return base64 encoded string
    */
    public static String encode(byte[] in) {
    	return encode(in,false);
    }

   /** 
    * Base64 encodes of range of bytes of an array. Without applying new lines
	* @param in byte array to encode
	* @param offset the start offset of the range to encode
	* @param length number of bytes to encode
	* @return base64 encoded string
   */
    public static String encode(byte[] in,int offset,int length) {
    	return encode(in,offset,length,false/*linebreak*/);
    }

   /** 
	* Base64 encodes of range of bytes of an array and returns base64 string. With or without new lines
	* @param in byte array to encode
	* @param offset the start offset of the range to encode
	* @param length number of bytes to encode
	* @param lineBreak if true, a new line is applied after every 76 chars
	* @return base64 encoded string
   */
    public static String encode(byte[] in,int offset,int length, boolean lineBreak) {
        int i, v, blocks;
        int c0, c1, c2;
        StringBuilder sb = new StringBuilder();

        // Each pass takes up to three bytes and emits four chars. length drops by three per pass,
        // so it can go below zero on a short last block. Example: one byte 0x4D gives v=0x4D0000,
        // chars 'T','Q', then two '='.
        for (i = offset, blocks = 0; length > 0;) 
        {
            c0 = in[i++] & 0xFF;
			//If we've reached the end before the encoding block is complete we mark the byte as missing (-1) 
            c1 = (--length > 0) ? in[i++] & 0xFF : -1;
            c2 = (--length > 0) ? in[i++] & 0xFF : -1;
            --length;
            // A missing byte adds zero bits, so the partial last char is still valid.
            v   = (c0 << 16) | ((c1 < 0 ? 0 : c1) << 8) | (c2 < 0 ? 0 : c2);

            sb.append(alpha[(v >> 18) & 0x3F]);
            sb.append(alpha[(v >> 12) & 0x3F]);
            sb.append( (c1 == -1) ? '=' : alpha[(v >>  6) & 0x3F]);
            sb.append( (c2 == -1) ? '=' : alpha[v & 0x3F]);

            //19 blocks of 4 characters per line (76 chars)
            if (++blocks == 19) 
            {
            	blocks = 0;
                if(lineBreak)
                	sb.append('\n');
            }
        }
        //trailing line break is added only when requested and in case it wasn't added already
        if(lineBreak && blocks > 0)
        	sb.append('\n');
        
        return sb.toString();
    }

    /**
     * Maps one char to its 6-bit value. Padding and any char outside the chosen alphabet throw, so
     * padding must be handled before calling.
     */
    private static int findIndex(char val, boolean url) 
    {
        if ('A' <= val && val <= 'Z') return val - 'A';
        if ('a' <= val && val <= 'z') return val - 'a' + 26;
        if ('0' <= val && val <= '9') return val - '0' + 52;
        if (url) 
        {
	        if ('-' == val) return 62;
	        if ('_' == val) return 63;      	
        }
        else 
        {
	        if ('+' == val) return 62;
	        if ('/' == val) return 63;   
        }
        throw new IllegalArgumentException("Base64 decode error"); 
    }     

   /** 
    * Base64 decode the input string save the result to an existing memory array
    * @param in input string to be decoded
    * @param out output existing memory array where to store, or null to only compute the decoded length 
    * @param offset output start offset where decoded data start
    * @param url  if true it's doing url alphabet decoding 
    * @return number of bytes the data was decoded to
    */
    public static int decode(String in, byte[] out, int offset, boolean url) 
    {
		int bt1,bt2,bt3,bt4;
		int idx=0, bCount=0;
		// 0x0A doubles as the "nothing read" marker, because CR and LF are skipped anywhere in the
		// input.
		int d1=0x0A, d2=0x0A, d3=0x0A, d4=0x0A;
		int length=in.length();
		char pad=url ? '.' : '=';
		
		while (idx < length) 
		{
			//find next non new line characters
			for(d1=0x0A;idx < length && (d1==0x0A || d1==0x0D);d1=in.charAt(idx++));
			// Only line breaks remain, so decoding ends here.
			if( d1 == 0x0A || d1==0x0D ) 
				break;
			for(d2=0x0A;idx < length && (d2==0x0A || d2==0x0D);d2=in.charAt(idx++));
			for(d3=0x0A;idx < length && (d3==0x0A || d3==0x0D);d3=in.charAt(idx++));
			// Input that ends after two chars is read as if padded, so unpadded tails decode. A
			// lone trailing char leaves d2 at 0x0A and findIndex throws.
			if( d3 == 0x0A || d3==0x0D ) 
				d3=pad;
			for(d4=0x0A;idx < length && (d4==0x0A || d4==0x0D);d4=in.charAt(idx++));
			if( d4 == 0x0A || d4==0x0D ) 
				d4=pad;
	        
			//finally convert from base64
			bt1 = findIndex( (char) d1 , url );
			bt2 = findIndex( (char) d2 , url );
	        
			// First byte: all six bits of the first char and the top two of the second.
			bt1 = ((bt1 << 2) | (bt2 >> 4));
			if(out!=null)
				out[offset+bCount]=(byte)bt1;
			++bCount;
			// Once the third char is padding, the fourth is ignored and the group yields one byte.
			if (d3 != pad) 
			{
				bt3 = findIndex( (char) d3, url );
				bt2 = (((bt2 & 0x0f) << 4) + (bt3 >> 2));
				if(out!=null)
					out[offset+bCount]=(byte)bt2;
				++bCount;
				if (d4 != pad) 
				{
					bt4 = findIndex( (char) d4, url );
					bt3 = (((bt3 & 3) << 6) | bt4);
					if(out!=null)
						out[offset+bCount]=(byte)bt3;
					++bCount;
				}
			}
		}

        return bCount;
    }     

   /** 
    * Base64 decode the input string to a new array
    * @param in input string to decode
    * @return array of bytes
    */
    public static byte[] decode(String in) {
    	return decode(in,false);
    }     

   /** 
    * Base64 decode the input string to a new array
    * @param in input string to decode
    * @param url  if true it's doing url alphabet decoding 
    * @return array of bytes
    */
    public static byte[] decode(String in, boolean url) {
    	// The first pass with a null output only counts bytes, so the array is sized exactly.
    	int len=decode(in,null,0,url);
    	byte[] buf=new byte[len];
    	decode(in,buf,0,url);
    	return buf;
    }

   /** 
    * Base64 decode the input string to a new array. The url alphabet uses "-_." rather than "+/=",
    * so the same data gives a different base64 string.
    * @param in input string to decode
    * @return array of bytes
    */
    public static byte[] decodeUrl(String in) {
    	return decode(in,true);
    }     
}
