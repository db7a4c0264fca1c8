/*
 * Each concrete class fixes a slot mechanism number and a platform algorithm name. The superclass
 * buffers the data and verifies with the platform, and sign passes the buffered input to the slot
 * private key. PSS derives from the partition's PSS class instead, so it shares none of this
 * class's state and sends its own parameter spec.
 */
package com.evderex.provider;

import com.evderex.pkcs11.Library;

import java.io.IOException;

/**
 * A signature made in the slot with its private key and verified with a public key on the
 * platform's provider; the buffering and verification are those of the partition's class. The
 * nested classes are RSA PKCS#1 v1.5 and RSASSA-PSS; ECDSASignature, EDDSASignature and
 * SchnorrSignature extend this class.
 */
public abstract class RSASignature extends com.quanetix.provider.RSASignature {
	/**
	 * Mechanism used for every signature; fixed at construction.
	 */
	private final int mech;

	RSASignature(int mech, String platformAlg, Class<? extends SlotPrivateKey> keyClass) {
		// The superclass gets zeros for its first three arguments, plus the platform name and the
		// key class.
		super(0, 0, 0, platformAlg, keyClass);
		this.mech = mech;
	}

	RSASignature(int mech, String platformAlg) {
		// Subclasses that name no key class sign with RSA slot keys.
		this(mech, platformAlg, RSAPrivateKey.class);
	}

	@Override
	protected byte[] sign(byte[] in) throws IOException {
		// No mechanism parameters are sent; signer comes from the superclass.
		return ((SlotPrivateKey) signer).operate(mech, Library.USAGE_SIGN, null, in);
	}

	public static final class NONEwithRSA extends RSASignature {
		public NONEwithRSA() {
			super(1, "NONEwithRSA");
		}
	}

	public static final class SHA1withRSA extends RSASignature {
		public SHA1withRSA() {
			super(6, "SHA1withRSA");
		}
	}

	public static final class SHA256withRSA extends RSASignature {
		public SHA256withRSA() {
			super(64, "SHA256withRSA");
		}
	}

	public static final class SHA384withRSA extends RSASignature {
		public SHA384withRSA() {
			super(65, "SHA384withRSA");
		}
	}

	public static final class SHA512withRSA extends RSASignature {
		public SHA512withRSA() {
			super(66, "SHA512withRSA");
		}
	}

	/**
	 * RSASSA-PSS with the parameters of the partition's class, which the slot's mechanism takes.
	 */
	public static final class PSS extends com.quanetix.provider.RSASignaturePSS {
		public PSS() {
			super(RSAPrivateKey.class);
		}

		@Override
		protected byte[] sign(byte[] in) throws IOException {
			// Unlike the other signatures, this one sends the PSS parameter spec held by the
			// superclass along with the mechanism.
			return ((SlotPrivateKey) signer).operate(13, Library.USAGE_SIGN, spec, in);
		}
	}
}
