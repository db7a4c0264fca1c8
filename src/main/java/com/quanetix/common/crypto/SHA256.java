/*
 * Wraps a SHA-256 MessageDigest obtained through SystemProvider with chainable update calls;
 * strings pass through STR.utf8 first, and end returns the 32-byte digest, which also resets the
 * digest for reuse.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.STR;

import java.security.MessageDigest;

public final class SHA256 {
	
	private MessageDigest md; 

	public SHA256() {
		md = SystemProvider.MessageDigest.getInstance("SHA-256");
	}
	
	public SHA256 update(byte[] in) {
		md.update(in);
		return this;
	}

	public SHA256 update(byte[] in, int offset, int len) {
		md.update(in, offset, len);
		return this;
	}

	public SHA256 update(String in) {
		md.update(STR.utf8(in));
		return this;
	}
	
	public byte[] end() {
		return md.digest();
	}
	

	public static byte[] hash(byte[] in) {
		return new SHA256().update(in).end();
	}
	
	public static byte[] hash(String in) {
		return new SHA256().update(in).end();
	}
}
