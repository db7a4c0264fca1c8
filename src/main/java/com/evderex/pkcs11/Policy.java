/*
 * Collects usage flags through setters and packs them for the native calls; flags maps the nine
 * booleans, in field order, to bits 0 to 8.
 */
package com.evderex.pkcs11;

/**
 * The usage policy a new key is created with.
 */
public class Policy {
	/**
	 * Package-private, read only by flags.
	 */
	boolean token;
	boolean encrypt;
	boolean decrypt;
	boolean sign;
	boolean verify;
	boolean derive;
	boolean extractable;
	boolean sensitive;
	boolean trusted;

	public void setToken(boolean value) {
		token = value;
	}

	public void setEncrypt(boolean value) {
		encrypt = value;
	}

	public void setDecrypt(boolean value) {
		decrypt = value;
	}

	public void setSign(boolean value) {
		sign = value;
	}

	public void setVerify(boolean value) {
		verify = value;
	}

	public void setDerive(boolean value) {
		derive = value;
	}

	public void setExtractable(boolean value) {
		extractable = value;
	}

	public void setSensitive(boolean value) {
		sensitive = value;
	}

	public void setTrusted(boolean value) {
		trusted = value;
	}

	/**
	 * The policy as the token takes it: token 0x1, encrypt 0x2, decrypt 0x4, sign 0x8, verify 0x10,
	 * derive 0x20, extractable 0x40, sensitive 0x80, trusted 0x100. A null policy gives the
	 * defaults: token, every usage and sensitive.
	 */
	static int flags(Policy p) {
		if (p == null) return 0xBF;
		boolean[] bits = {p.token, p.encrypt, p.decrypt, p.sign, p.verify, p.derive, p.extractable, p.sensitive, p.trusted};
		// For example, setEncrypt(true) and setDecrypt(true) alone give 0x2 | 0x4 = 0x6; a Policy
		// with no setter called packs to 0, unlike a null one.
		int flags = 0;
		for (int i = 0; i < bits.length; i++)
			if (bits[i]) flags |= 1 << i;
		return flags;
	}
}
