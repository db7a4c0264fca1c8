package com.evderex.pkcs11;

/**
 * The usage policy a new key is created with.
 */
public class Policy {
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
}
