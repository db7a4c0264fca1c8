/*
 * Each subclass pairs a slot mechanism number with the platform's name for the same algorithm. It
 * hands both to RSASignature, together with ECPrivateKey.class, and RSASignature signs in the slot
 * and verifies on the platform. The EC variants differ from the RSA ones only in these constructor
 * values.
 */
package com.evderex.provider;

/**
 * ECDSA made in the slot, DER encoded as the platform's; verified on the platform.
 */
public abstract class ECDSASignature extends RSASignature {
	ECDSASignature(int mech, String platformAlg) {
		super(mech, platformAlg, ECPrivateKey.class);
	}

	/**
	 * The given bytes (a digest) are signed as they are.
	 */
	public static final class Raw extends ECDSASignature {
		public Raw() {
			super(4161, "NONEwithECDSA");
		}
	}

	public static final class SHA1 extends ECDSASignature {
		public SHA1() {
			super(4162, "SHA1withECDSA");
		}
	}

	public static final class SHA256 extends ECDSASignature {
		public SHA256() {
			super(4164, "SHA256withECDSA");
		}
	}

	public static final class SHA384 extends ECDSASignature {
		public SHA384() {
			super(4165, "SHA384withECDSA");
		}
	}

	public static final class SHA512 extends ECDSASignature {
		public SHA512() {
			super(4166, "SHA512withECDSA");
		}
	}
}
