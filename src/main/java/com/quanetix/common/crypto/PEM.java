/*
 * Writes and reads PEM text, in which binary blocks are base64-encoded between BEGIN and END lines
 * that carry a label. A PEM built with no arguments collects blocks through append and returns the
 * text as UTF-8 from end. A PEM built from bytes scans lines, and each getNextHeader call must
 * come before the getNext call that reads that block's body. Labels map to the int type constants,
 * and three different labels are all read as X509.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Base64;
import com.quanetix.common.STR;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Scanner;

public class PEM
{
/**
 * Exactly one of reader and writer is set, by whichever constructor was used, so read and write
 * methods cannot be mixed on one instance.
 */
private Scanner reader;
private StringBuilder writer;
    
public static final int X509 = 1;
public static final int PUBLIC_KEY = 2;
public static final int RSA_PRIVATE_KEY = 3;
public static final int RSA_PUBLIC_KEY = 4;
public static final int PKCS8 = 5;
public static final int PKCS8INF = 6;
public static final int EC_PRIVATE_KEY = 7;
public static final int PKCS10 = 8;

private static final String PEM_STRING_X509_OLD = "X509 CERTIFICATE";
private static final String PEM_STRING_X509 = "CERTIFICATE";
private static final String PEM_STRING_X509_TRUSTED = "TRUSTED CERTIFICATE";
private static final String PEM_STRING_PUBLIC = "PUBLIC KEY";
private static final String PEM_STRING_RSA_PRIVATE_KEY = "RSA PRIVATE KEY";
private static final String PEM_STRING_RSA_PUBLIC_KEY = "RSA PUBLIC KEY";
private static final String PEM_STRING_PKCS8 = "ENCRYPTED PRIVATE KEY";
private static final String PEM_STRING_PKCS8INF = "PRIVATE KEY";
private static final String PEM_STRING_EC_PRIVATE_KEY = "EC PRIVATE KEY";
private static final String PEM_STRING_X509_REQ = "CERTIFICATE REQUEST";

/**
 * Gives the label written for a type; X509 always writes CERTIFICATE, and an unknown type gives
 * null.
 */
private static String headerString(int type)
{ switch (type)
  { case X509: return PEM_STRING_X509;
    case PUBLIC_KEY: return PEM_STRING_PUBLIC;
    case RSA_PRIVATE_KEY: return PEM_STRING_RSA_PRIVATE_KEY;
    case RSA_PUBLIC_KEY: return PEM_STRING_RSA_PUBLIC_KEY;
    case PKCS8: return PEM_STRING_PKCS8;
    case PKCS8INF: return PEM_STRING_PKCS8INF;
    case EC_PRIVATE_KEY: return PEM_STRING_EC_PRIVATE_KEY;
    case PKCS10: return PEM_STRING_X509_REQ;
    default: return null;
  }
}

/**
 * Reverse mapping used when reading; an unrecognized label throws instead of returning a code.
 */
private int headerCode(String header)
{ if (header.equals(PEM_STRING_X509_OLD)) return X509; 
  if (header.equals(PEM_STRING_X509)) return X509; 
  if (header.equals(PEM_STRING_X509_TRUSTED)) return X509;   
  if (header.equals(PEM_STRING_PUBLIC)) return PUBLIC_KEY;   
  if (header.equals(PEM_STRING_RSA_PRIVATE_KEY)) return RSA_PRIVATE_KEY;   
  if (header.equals(PEM_STRING_RSA_PUBLIC_KEY)) return RSA_PUBLIC_KEY;                                
  if (header.equals(PEM_STRING_PKCS8)) return PKCS8;    
  if (header.equals(PEM_STRING_PKCS8INF)) return PKCS8INF; 
  if (header.equals(PEM_STRING_EC_PRIVATE_KEY)) return EC_PRIVATE_KEY;    
  if (header.equals(PEM_STRING_X509_REQ)) return PKCS10;    
  throw new IllegalArgumentException("PEM header parser error");      
}

public PEM(byte[] in)
{ STR.utf8(in);
  reader = new Scanner(new ByteArrayInputStream(in));
}
    
public PEM()
{ writer = new StringBuilder();
}
    
/**
 * Each call adds one whole block, so chained calls produce several blocks in the order they were
 * appended.
 */
public PEM append(int type, byte[] in) throws IOException
{ String header = headerString(type);
  writer.append("-----BEGIN ");
  writer.append(header);
  writer.append("-----\n");
  writer.append(Base64.encode(in, true));
  writer.append("-----END ");
  writer.append(header);
  writer.append("-----\n");
  return this;
}

public static byte[] create(int type, byte[] in) throws IOException
{ return new PEM().append(type, in).end();
}

/**
 * Returns everything appended so far as UTF-8; the builder is not cleared, so repeated calls
 * return the growing text.
 */
byte[] end()
{ return STR.utf8(writer.toString());
}

/**
 * Joins the trimmed body lines until an END line and base64-decodes them; if input runs out before
 * that, Scanner throws NoSuchElementException.
 */
public byte[] getNext()
{ StringBuilder sb = new StringBuilder();
  while (true)
  { String s = reader.nextLine().trim();
    if (s.startsWith("-----END ") && s.endsWith("-----")) break;
    sb.append(s);
  }
  return Base64.decode(sb.toString());      
}

/**
 * Skips blank lines, then strips the 11-character "-----BEGIN " prefix and the 5-character "-----"
 * suffix, so "-----BEGIN PUBLIC KEY-----" gives "PUBLIC KEY" and the code PUBLIC_KEY.
 */
public int getNextHeader()
{ String header = "";
  while(header.isEmpty()) header = reader.nextLine().trim();
  if (!header.startsWith("-----BEGIN ") || !header.endsWith("-----"))
    throw new IllegalArgumentException("PEM header parser error");
  header = header.substring(11, header.length() - 5);
  return headerCode(header);
}

/**
 * Reads only the first block and fails unless its type equals the given type.
 */
public static byte[] get(int type, byte[] in)
{ PEM pem = new PEM(in);
  // A mismatch, such as an RSA PRIVATE KEY block when PKCS8INF is asked for, throws before any
  // body is decoded.
  if (type != pem.getNextHeader())
    throw new IllegalArgumentException("PEM header parser error");
  return pem.getNext();
}

}
