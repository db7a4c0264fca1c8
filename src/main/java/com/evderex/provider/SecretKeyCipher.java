/*
 * Runs block-cipher modes with slot secret keys. The superclass handles modes, IVs and buffering
 * and calls crypt, which looks up the mechanism for the mode, builds its parameters, pads or
 * unpads around the slot call and maps slot errors to padding exceptions. Each nested class gives
 * its key type, block size, a mode and its mode-to-mechanism pairs.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_GCM_PARAMS;
import com.evderex.pkcs11.Library;

import java.security.Key;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A secret-key cipher run in the slot, with the mode, padding, IV and buffering logic of the
 * partition's class; each mode is a mechanism of the slot. PKCS#5 padding is added and checked
 * here, since the mechanisms don't pad.
 */
public abstract class SecretKeyCipher extends com.quanetix.provider.SecretKeyCipher {
	private final int type;
	/**
	 * Pairs of a mode and the mechanism that runs it.
	 */
	private final int[] mechs;

	SecretKeyCipher(int type, int block, int mode, int... mechs) {
		super(0, block, mode);
		this.type = type;
		this.mechs = mechs;
	}

	@Override
	protected boolean isKey(Key key) {
		// A non-slot key, or a slot key of another type, is refused, so an AES cipher never
		// receives a DESede slot key.
		return key instanceof SlotSecretKey && ((SlotSecretKey) key).type == type;
	}

	@Override
	protected byte[] crypt(Key key, boolean decrypt, int mode, int padding, byte[] iv, int tagLength, byte[] add, byte[] in) throws BadPaddingException {
		int mech = 0;
		// Scans in pairs, so mechs runs mode, mechanism, mode, mechanism; a mode listed twice
		// takes its last mechanism.
		for (int i = 0; i < mechs.length; i += 2)
			if (mechs[i] == mode) mech = mechs[i + 1];
		Object params = (iv == null) ? null : new IvParameterSpec(iv);
		if (mode == GCM || mode == CCM || mode == SIV) {
			CK_GCM_PARAMS gcm = new CK_GCM_PARAMS();
			gcm.pIv = iv;
			// Empty associated data goes to the slot as null rather than as a zero-length array.
			gcm.pAAD = (add.length == 0) ? null : add;
			// tagLength is in bytes: 16 becomes 128 bits.
			gcm.ulTagBits = tagLength * 8;
			params = gcm;
		}
		int block = engineGetBlockSize();
		if (padding == 3 && !decrypt) {
			// Always adds from 1 to block bytes. With block 16, 20 input bytes get 12 bytes of
			// value 12, making 32 in all, and 16 input bytes get a whole extra block of 16s.
			int n = block - in.length % block;
			in = Arrays.copyOf(in, in.length + n);
			Arrays.fill(in, in.length - n, in.length, (byte) n);
		}
		byte[] out;
		try {
			out = ((SlotSecretKey) key).pkcs11Key.operate(mech, decrypt ? Library.USAGE_DECRYPT : Library.USAGE_ENCRYPT, params, in);
		} catch (CKException e) {
			// Only CKR_ENCRYPTED_DATA_INVALID means bad input; any other slot failure is raised as
			// a provider fault.
			if (e.getRV() != Library.CKR_ENCRYPTED_DATA_INVALID) throw new ProviderException(e);
			BadPaddingException bad = (params instanceof CK_GCM_PARAMS) ? new AEADBadTagException(e.getMessage()) : new BadPaddingException(e.getMessage());
			throw (BadPaddingException) bad.initCause(e);
		}
		if (padding != 3 || !decrypt) return out;
		// The byte is signed, so a last byte of 0x80 or more reads as negative and fails the n >=
		// 1 test.
		int n = (out.length == 0) ? 0 : out[out.length - 1];
		boolean valid = n >= 1 && n <= block && n <= out.length;
		for (int i = out.length - n; valid && i < out.length; i++)
			valid = out[i] == n;
		if (!valid) throw new BadPaddingException("Invalid padding");
		// With block 16, output ending in four bytes of 4 loses those four; a last byte of 0 or 17
		// throws instead.
		return Arrays.copyOf(out, out.length - n);
	}

	public static final class AES extends SecretKeyCipher {
		public AES() {
			super(SlotSecretKey.AES, 16, ECB, ECB, 4225, CBC, 4226, OFB, 8452, CFB, 8455, CTR, 4230, GCM, 4231, CCM, 4232, WRAP, 8457);
		}
	}

	public static final class AESXTS extends SecretKeyCipher {
		public AESXTS() {
			super(SlotSecretKey.AESXTS, 16, XTS, XTS, -2147451327);
		}
	}

	public static final class AESSIV extends SecretKeyCipher {
		public AESSIV() {
			super(SlotSecretKey.AESSIV, 16, SIV, SIV, -2147451391);
		}
	}

	public static final class DES3 extends SecretKeyCipher {
		public DES3() {
			super(SlotSecretKey.DES3, 8, ECB, ECB, 306, CBC, 307, OFB, 336, CFB, 338);
		}
	}
}
