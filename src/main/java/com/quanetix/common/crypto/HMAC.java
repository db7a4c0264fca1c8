/*
 * Computes HMAC-SHA256 and HMAC-SHA512 through a JCA Mac obtained from SystemProvider. The
 * subclasses fix the algorithm name and add one-shot helpers, while the base class chains update
 * calls and finishes the message with end.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.STR;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC
{ private Mac mac;
    
protected HMAC(String type, byte[] key)
{ mac = SystemProvider.Mac.getInstance(type);
  // A null or empty key leaves the Mac uninitialized, and the JCA Mac then throws
  // IllegalStateException on update.
  if (key != null && key.length > 0)
  { try
    { mac.init(new SecretKeySpec(key, type));
    }
    catch (InvalidKeyException e)
    { throw new IllegalArgumentException(e);
    }
  }
}

/**
 * doFinal resets the Mac, so the same instance can start a new message under the same key.
 */
public byte[] end()
{ return mac.doFinal();
}

public HMAC update(byte[] in)
{ mac.update(in);
  return this;
}

/**
 * Strings are hashed as their UTF-8 bytes.
 */
public HMAC update(String in)
{ mac.update(STR.utf8(in));
  return this;
}

public final static class SHA256 extends HMAC
{

public SHA256(byte[] key)
{ super("HmacSHA256", key);
}

public static byte[] hmac(byte[] key, byte[] in)
{ return new SHA256(key).update(in).end();
}
    
public static byte[] hmac(byte[] key, String in)
{ return new SHA256(key).update(in).end();
}

}


public final static class SHA512 extends HMAC
{

public SHA512(byte[] key)
{ super("HmacSHA512", key);
}

public static byte[] hmac(byte[] key, byte[] in)
{ return new SHA512(key).update(in).end();
}
    
public static byte[] hmac(byte[] key, String in)
{ return new SHA512(key).update(in).end();
}

}

}
