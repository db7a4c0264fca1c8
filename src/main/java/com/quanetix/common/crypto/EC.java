/*
 * Wraps named prime-field elliptic curves from the JCA provider and adds point encoding, signature
 * format conversion and point arithmetic that the standard API lacks. A static initializer
 * registers four curves into the curves array and into the P256, P256k, P384 and P521 fields,
 * leaving null for any curve the provider cannot set up; lookups scan that array in index order.
 * Each Curve derives a byte size from its group order and uses it for every fixed-width encoding.
 * Scalar multiplication is built on ECDH, which yields only an x coordinate, and gets y from the
 * curve equation, a square root and one point addition.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Arithmetic;
import com.quanetix.common.Converter;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public final class EC
{
/**
 * Each of these stays null when its curve failed to register; the same objects are also held in
 * curves.
 */
public static Curve P256 = null;
public static Curve P256k = null;
public static Curve P384 = null;
public static Curve P521 = null;

public static final class Curve
{ public ECParameterSpec spec;
  public ECFieldFp field;
  public EllipticCurve ec;
  public AlgorithmParameters algParam;
  public byte[] oid;
  public String name;
  public ECGenParameterSpec genSpec;
  public ECPoint generator;
  public BigInteger order;
  public int bits;
  public int size;
  /**
   * kmipCode and dyCode are the numeric identifiers matched by getCurveByKmipCode and
   * getCurveByDyCode; their values are fixed per curve in the static initializer.
   */
  public int kmipCode;
  public int dyCode;
  
  private Curve(String name, int kmipCode, int dyCode)
  { this.name = name;
    this.kmipCode = kmipCode;
    this.dyCode = dyCode;
  }
 
  /**
   * Fills every derived field from the provider's named-curve parameters. It returns false instead
   * of throwing when the name is unknown or the field is not a prime field, because the ECFieldFp
   * cast then fails inside the try.
   */
  private boolean register()
  { genSpec = new ECGenParameterSpec(name);

    try
    { algParam = AlgorithmParameters.getInstance("EC");
      algParam.init(genSpec);
      // oid holds the provider's encoded form of these parameters.
      oid = algParam.getEncoded();
      spec = algParam.getParameterSpec(ECParameterSpec.class);
      order = spec.getOrder();
      generator = spec.getGenerator();
      bits = order.bitLength();
      // Byte width of one coordinate or one signature half, taken from the order's bit length: 256
      // gives 32, 384 gives 48, and 521 gives (521+7)/8 = 66.
      size = (bits == 256)? 32: ((bits + 7) / 8);
      ec = spec.getCurve();
      field = (ECFieldFp)ec.getField();
      return true;
    }
    catch (Exception e)
    { return false;
    }
  }  
  
  private static Curve register(String name, int kmipCode, int dyCode)
  { Curve curve = new Curve(name, kmipCode, dyCode);
    if (!curve.register()) return null;
    return curve;
  }
  
  private static void invalidSignature()
  { throw new IllegalArgumentException("Invalid EC signature");
  }
  
  /**
   * Wraps the uncompressed point encoding in a DER OCTET STRING.
   */
  public byte[] toDer(ECPoint point)
  { return new DER.Builder().beginOctetString().add(toOct(point)).end().toByteArray();
  }

  /**
   * Uncompressed form: the byte 4, then x and y, each left-padded to size bytes, so a 256-bit
   * curve gives 65 bytes.
   */
  public byte[] toOct(ECPoint point)
  { byte[] oct = new byte[1 + 2 * size];
    oct[0] = 4;
    Converter.bigNumToBin(point.getAffineX(), oct, 1, size);
    Converter.bigNumToBin(point.getAffineY(), oct, 1 + size, size);
    return oct;
  }

  public byte[] toCompressedOct(ECPoint point)
  { BigInteger x = point.getAffineX();
    BigInteger y = point.getAffineY();
    byte[] oct = new byte[1 + size];
    // Compressed form keeps only x; prefix 2 marks an even y and 3 an odd y, so a 256-bit curve
    // gives 33 bytes.
    oct[0] = y.testBit(0)? (byte)3: (byte)2;
    Converter.bigNumToBin(x, oct, 1, size); 
    return oct;
  }

  public ECPoint fromOct(byte[] oct)
  { return fromOct(oct, 0, oct.length);   
  }

  /**
   * Chord addition in affine coordinates, all mod p: slope s = (y0 - y1)/(x0 - x1), x2 = s² - x0 -
   * x1, y2 = s(x0 - x2) - y0. The slope division needs the two x coordinates to differ.
   */
  public ECPoint add(ECPoint a, ECPoint b)
  { BigInteger p = field.getP();
    BigInteger x0 = a.getAffineX();
    BigInteger y0 = a.getAffineY();
    BigInteger x1 = b.getAffineX();
    BigInteger y1 = b.getAffineY();
    BigInteger s = Arithmetic.divP(Arithmetic.subP(y0, y1, p), Arithmetic.subP(x0, x1, p), p);
    BigInteger x2 = Arithmetic.subP(Arithmetic.subP(s.multiply(s).mod(p), x0, p), x1, p);
    BigInteger y2 = Arithmetic.subP(Arithmetic.subP(x0, x2, p).multiply(s).mod(p), y0, p);
    return new ECPoint(x2, y2);    
  }
  
  // Computes d*P via ECDH (x only); the sign of y is chosen by checking against the x of (d+1)*P
  private ECPoint mul(ECPrivateKey prvKey, BigInteger d, ECPublicKey pubKey, ECPoint p)
  { if (prvKey == null) prvKey = getPrivateKey(d);
    if (pubKey == null) pubKey = getPublicKey(p);
    if (p == null) p = pubKey.getW(); 

    // The ECDH secret is the x coordinate of the private scalar times the point, read here as an
    // unsigned number.
    BigInteger x = new BigInteger(1, ecdh(prvKey, pubKey));   
    // (d+1)P equals dP + P for exactly one of the two y values that share this x, so the x of
    // (d+1)P decides the sign.
    BigInteger d1 = prvKey.getS().add(BigInteger.ONE);
    ECPrivateKey next = getPrivateKey(d1);
    BigInteger xNext = new BigInteger(1, ecdh(next, pubKey));
    BigInteger y0 = recoverY(x, false);
    ECPoint point = new ECPoint(x, y0);
    // If the even-y candidate is right, adding P to it lands on the x of (d+1)P; otherwise the
    // other root, p - y0, is returned.
    BigInteger xTest = add(point, p).getAffineX();
    if (xTest.equals(xNext)) return point;

    BigInteger y1 = field.getP().subtract(y0);
    return new ECPoint(x, y1);
  }
  
  public ECPoint mul(BigInteger d, ECPoint p)
  { return mul(null, d, null, p);
  }
  
  public ECPrivateKey getPrivateKey(BigInteger d)
  { try
    { return (ECPrivateKey)SystemProvider.KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, spec));
    }
    catch (Exception e)
    { throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Solves y² = x³ + ax + b, computed as ((x² + a)x + b) mod p, then keeps the root whose lowest
   * bit equals bit0; the final mod keeps y = 0 at 0.
   */
  private BigInteger recoverY(BigInteger x, boolean bit0)
  { BigInteger a = ec.getA();    
    BigInteger b = ec.getB();
    BigInteger p = field.getP();
    BigInteger y2 = x.multiply(x).add(a).multiply(x).add(b).mod(p);
    BigInteger y = Arithmetic.sqrtP(y2, p);
    if (bit0 != y.testBit(0)) y = p.subtract(y).mod(p);
    return y;
  }

  public ECPoint fromOct(byte[] oct, int offset, int length)
  { if (length < 0) throw new IllegalArgumentException("Invalid OCT length");

    // A prefix of 4 needs exactly 1 + 2·size bytes, while prefixes 2 and 3 need 1 + size bytes and
    // take y's parity from the prefix; on a 256-bit curve these lengths are 65 and 33.
    if (oct[offset] == 4) 
    { if (length != 1 + size * 2) throw new IllegalArgumentException("Invalid OCT length");
      BigInteger x = new BigInteger(1, Arrays.copyOfRange(oct, offset + 1, offset + 1 + size));
      BigInteger y = new BigInteger(1, Arrays.copyOfRange(oct, offset + 1 + size, offset + length));
      return new ECPoint(x, y);        
    }

    if (oct[offset] != 2 && oct[offset] != 3) throw new IllegalArgumentException("Invalid OCT data");
    if (length != 1 + size) throw new IllegalArgumentException("Invalid OCT length");
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(oct, offset + 1, offset + length));
    boolean bit0 = (oct[offset] == 3);
    BigInteger y = recoverY(x, bit0);
    return new ECPoint(x, y);
  }

  /**
   * Turns a DER SEQUENCE of the INTEGERs r and s, the way JCA ECDSA signatures are encoded, into r
   * followed by s, each padded to size bytes; P-256 yields 64 bytes.
   */
  public byte[] sigDerToBin(byte[] bin)
  { DER.Parser parser = new DER.Parser(bin);
    parser.beginSequence();
    BigInteger r = parser.getBigInteger();
    BigInteger s = parser.getBigInteger();
    parser.end();
    byte[] out = new byte[size * 2];
    Converter.bigNumToBin(r, out, 0, size);
    Converter.bigNumToBin(s, out, size, size);
    return out;      
  }

  /**
   * Inverse of sigDerToBin; the input must be exactly 2·size bytes, or IllegalArgumentException is
   * thrown.
   */
  public byte[] sigBinToDer(byte[] bin)
  { if (bin.length != 2 * size) invalidSignature();
    BigInteger r = Converter.binToBigNum(bin, 0, size);
    BigInteger s = Converter.binToBigNum(bin, size, size);
    return new DER.Builder().beginSequence().add(r).add(s).end().toByteArray();
  }
  
  ECPublicKey getPublicKey(ECPoint point)
  { try
    { return (ECPublicKey)SystemProvider.KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
    }
    catch (Exception e)
    { throw new IllegalArgumentException(e);
    }  
  }
  
}

/**
 * Index order decides lookups: secp256r1 and secp256k1 both have 256-bit orders, so
 * getCurveBySize(256) returns P256 when it registered and P256k only otherwise.
 */
static Curve[] curves = new Curve[4];

static
{ curves[0] = P256 = Curve.register("secp256r1", 7, 0);
  curves[2] = P384 = Curve.register("secp384r1", 10, 1);
  curves[3] = P521 = Curve.register("secp521r1", 13, 2);
  curves[1] = P256k = Curve.register("secp256k1", 25, 3);
}

private EC()  
{ }

public static Curve getCurve(ECPublicKey key)
{ return getCurve(key.getParams());
}

/**
 * Returns the registered curve whose spec equals the given one, or null when none matches.
 */
public static Curve getCurve(ECParameterSpec paramSpec)
{ for (Curve curve: curves)
    if (curve != null && paramSpec.equals(curve.spec)) return curve;
  return null;
}

public static Curve getCurveBySize(int bitSize)
{ for (Curve curve: curves)
    if (curve != null && curve.bits == bitSize) return curve;
  return null;
}

public static Curve getCurveByKmipCode(int kmipCode)
{ for (Curve curve: curves)
    if (curve != null && curve.kmipCode == kmipCode) return curve;
  return null;
}

public static Curve getCurveByDyCode(int dyCode)
{ for (Curve curve: curves) 
    if (curve != null && curve.dyCode == dyCode) return curve;
  return null;
}

/**
 * Returns the raw shared secret; every exception from the provider is rethrown as
 * IllegalArgumentException.
 */
public static byte[] ecdh(ECPrivateKey prv, ECPublicKey pub)
{ try
  { KeyAgreement ka = SystemProvider.KeyAgreement.getInstance("ECDH");
    ka.init(prv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }     
  catch (Exception e)
  { throw new IllegalArgumentException(e);
  }
}

public static ECPoint getPoint(ECPrivateKey prvKey)
{ Curve curve = getCurve(prvKey.getParams());
  if (curve == null) throw new IllegalArgumentException("Curve not supported");

  // Treating the generator as a public key lets the ECDH-based mul compute d·G, which is the
  // public point of prvKey.
  ECPublicKey G = curve.getPublicKey(curve.generator);
  return curve.mul(prvKey, null, G, null);
}

public static ECPublicKey getPublicKey(ECPrivateKey prvKey)
{ Curve curve = getCurve(prvKey.getParams());
  if (curve == null) throw new IllegalArgumentException("Curve not supported");
  return curve.getPublicKey(getPoint(prvKey));
}

public static byte[] ecdsa(ECPrivateKey prv, String hashName, byte[] in) 
{ try
  { Signature signature = SystemProvider.Signature.getInstance(hashName + "withECDSA");
    signature.initSign(prv);
    signature.update(in);
    return signature.sign();
  }
  catch (Exception e)
  { throw new IllegalArgumentException(e);
  }
}

public static boolean ecdsaVerify(ECPublicKey pub, String hashName, byte[] in, byte[] sig)
{ try
  { Signature signature = SystemProvider.Signature.getInstance(hashName + "withECDSA");
    signature.initVerify(pub);
    signature.update(in);
    // A mismatch returns false, but any exception the provider raises, including on malformed
    // input, is rethrown as IllegalArgumentException.
    return signature.verify(sig);
  }
  catch (Exception e)
  { throw new IllegalArgumentException(e);
  }
  
}

}
