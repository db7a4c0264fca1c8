/*
 * Binds RSASignature's signing path to EC keys. Every variant passes the same fixed codes and
 * UBECPrivateKey as the key class. The variants differ only in the hash code and the platform
 * algorithm name they hand to the superclass.
 */
package com.quanetix.provider;

/**
 * ECDSA made in the partition, DER encoded as the platform's; verified on the platform.
 */
public abstract class ECDSASignature extends RSASignature
{
	ECDSASignature(int kmipHashAlg, String platformAlg)
	{
		super(6, 0, kmipHashAlg, platformAlg, UBECPrivateKey.class);
	}

	/**
	 * The given bytes (a digest) are signed as they are.
	 */
	public static final class Raw extends ECDSASignature
	{
		public Raw()
		{
			super(0, "NONEwithECDSA");
		}
	}

	public static final class SHA1 extends ECDSASignature
	{
		public SHA1()
		{
			super(4, "SHA1withECDSA");
		}
	}

	public static final class SHA256 extends ECDSASignature
	{
		public SHA256()
		{
			super(6, "SHA256withECDSA");
		}
	}

	public static final class SHA384 extends ECDSASignature
	{
		public SHA384()
		{
			super(7, "SHA384withECDSA");
		}
	}

	public static final class SHA512 extends ECDSASignature
	{
		public SHA512()
		{
			super(8, "SHA512withECDSA");
		}
	}
}
