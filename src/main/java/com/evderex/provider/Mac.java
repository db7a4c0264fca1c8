/*
 * The superclass does the buffering and calls isKey and mac. Each subclass fixes three values: the
 * mechanism number, the SlotSecretKey type the key must have, and the MAC length in bytes. mac
 * sends the whole buffered input to the slot key as a sign operation with params, and only GMAC
 * sets params.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.Library;
import com.quanetix.provider.SecretKeyMac;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * MACs made in the slot with its secret key, with the buffering of the partition's class: CMAC
 * and GMAC with an AES key, HMAC with an HMAC key.
 */
public abstract class Mac extends SecretKeyMac {
	private final int mech;
	private final int type;
	/**
	 * Null except in GMAC, where it holds the IV spec that goes out as the mechanism parameter
	 * with every MAC.
	 */
	AlgorithmParameterSpec params = null;

	Mac(int mech, int type, int length) {
		super(0, length);
		this.mech = mech;
		this.type = type;
	}

	@Override
	protected boolean isKey(Key key) {
		// A key of the wrong SlotSecretKey type is rejected, for example an HMAC key given to
		// CMAC.
		return key instanceof SlotSecretKey && ((SlotSecretKey) key).type == type;
	}

	@Override
	protected byte[] mac(Key key, byte[] in) throws IOException {
		try {
			return ((SlotSecretKey) key).pkcs11Key.operate(mech, Library.USAGE_SIGN, params, in);
		} catch (CKException e) {
			// Token errors are wrapped as IOException, the only checked exception mac declares.
			throw new IOException(e);
		}
	}

	public static final class CMAC extends Mac {
		public CMAC() {
			super(4234, SlotSecretKey.AES, 16);
		}
	}

	/**
	 * GCM's tag over the data as additional data, under the IV of an IvParameterSpec.
	 */
	public static final class GMAC extends Mac {
		public GMAC() {
			super(4238, SlotSecretKey.AES, 16);
		}

		@Override
		protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
			if (!(params instanceof IvParameterSpec)) throw new InvalidAlgorithmParameterException("GMAC takes an IvParameterSpec");
			// The superclass gets no parameters. The IV is stored only after the key is accepted,
			// so a refused key leaves the previous IV in place.
			super.engineInit(key, null);
			this.params = params;
		}
	}

	public static final class HmacSHA1 extends Mac {
		public HmacSHA1() {
			super(545, SlotSecretKey.HMAC, 20);
		}
	}

	public static final class HmacSHA256 extends Mac {
		public HmacSHA256() {
			super(593, SlotSecretKey.HMAC, 32);
		}
	}

	public static final class HmacSHA384 extends Mac {
		public HmacSHA384() {
			super(609, SlotSecretKey.HMAC, 48);
		}
	}

	public static final class HmacSHA512 extends Mac {
		public HmacSHA512() {
			super(625, SlotSecretKey.HMAC, 64);
		}
	}
}
