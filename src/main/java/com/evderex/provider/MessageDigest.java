/*
 * Each subclass fixes a mechanism number. Updates gather bytes in memory, and engineDigest hands
 * all of them to the default slot's session in one digest call, then empties the buffer. The
 * session is looked up once per instance, when the instance is created.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;
import java.security.ProviderException;

/**
 * Digests computed by the token of the default slot. The input is kept until digest, which hands
 * it to the token in one call.
 */
public class MessageDigest extends MessageDigestSpi {
	private final int mech;
	private final Session session = Slot.getDefault().getPersistentSession();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	MessageDigest(int mech) {
		this.mech = mech;
	}

	@Override
	protected void engineUpdate(byte input) {
		data.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		data.write(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		try {
			return session.digest(mech, data.toByteArray());
		} catch (CKException e) {
			throw new ProviderException(e);
		} finally {
			// Resetting in finally means a failed digest leaves the object empty and ready to
			// start over, just as a completed one does.
			data.reset();
		}
	}

	@Override
	protected void engineReset() {
		data.reset();
	}

	public static final class SHA1 extends MessageDigest {
		public SHA1() {
			super(544);
		}
	}

	public static final class SHA256 extends MessageDigest {
		public SHA256() {
			super(592);
		}
	}

	public static final class SHA384 extends MessageDigest {
		public SHA384() {
			super(608);
		}
	}

	public static final class SHA512 extends MessageDigest {
		public SHA512() {
			super(624);
		}
	}
}
