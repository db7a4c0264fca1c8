package com.evderex.advapi;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.provider.UBECPRFKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

/**
 * Wraps one PRF key, either a PKCS#11 slot object or a clientless partition key, and derives
 * per-purpose session keys from it.
 */
public final class SDEKey {
	
	/**
	 * These values are passed directly to the key derivation as the purpose. Changing one changes
	 * the derivation input for everything encrypted under that purpose. Zero selects one-way
	 * hashing, and every negative value selects an encryption key type.
	 */
	public static final int  PURPOSE_ONE_WAY  =  0;
	public static final int  PURPOSE_SP_ENC  = -1;
	public static final int  PURPOSE_OP_ENC  = -2;
	public static final int  PURPOSE_EMAIL_ENC = -3;
	public static final int  PURPOSE_CREDIT_CARD_ENC = -4;
	public static final int  PURPOSE_US_PHONE_ENC = -5;
	public static final int  PURPOSE_SSN_ENC = -6;
	public static final int  PURPOSE_STRING_ENC = -7;
	
	/**
	 * Exactly one of these is set, depending on the constructor used. Every method that supports
	 * both backends checks clientlessKey first.
	 */
	private CKPRFKey   prfKey = null;
	private UBECPRFKey clientlessKey = null;
	
	
	private SDEKey(CKPRFKey key) {
		prfKey = key;
	}
	
	private SDEKey(UBECPRFKey key) {
		clientlessKey = key;
	}
	
	/**
	 * Returns null for a null slot or an unknown label instead of throwing.
	 */
	private static SDEKey find(Slot slot, String label){
		if (slot == null) {
			return null;
		}
		else {
			
				CKPRFKey prfKey = CKPRFKey.find(slot, label);
				if (prfKey == null) {
					return null;
				}
				else {
					return new SDEKey(prfKey);
				}
		}
		
		
	}
	
	/**
	 * Find a key by UID
	 * @param slot The slot containing the key
	 * @param uid The 64 bit UID of the objects
	 * @return the SDEKey object or null if the key was not found
	 */
	private static SDEKey find(Slot slot, long uid){
		if (slot == null) {
			return null;
		}
		else {
			
			CKPRFKey prfKey = CKPRFKey.find(slot, uid);
			if (prfKey == null) {
				return null;
			}
			else {
				return new SDEKey(prfKey);
			}
			
			
		}
		
		
	}
	
	private static SDEKey find(String partitionName, long uid){
		if (partitionName == null) {
			return null;
		}
		
		else {
			
			UBECPRFKey prfKey = null;
			
			// Any failure during the partition lookup is reported as not found, so callers only
			// need to check for null.
			try {
				prfKey = UBECPRFKey.find(partitionName, uid);
			} catch (Exception e) {
				return null;
			}
			
			if (prfKey == null) {
				return null;
			}
			else {
				return new SDEKey(prfKey);
			}
			
			
		}
		
		
	}
	
		
	private static SDEKey find(String partitionName, String label){
		if (partitionName == null) {
			return null;
		}
		
		else {
			
			UBECPRFKey prfKey = null;
			
			// As above, lookup exceptions become a null result.
			try {
				prfKey = UBECPRFKey.find(partitionName, label);
			} catch (Exception e) {
				return null;
			}
			
			if (prfKey == null) {
				return null;
			}
			else {
				return new SDEKey(prfKey);
			}
			
			
		}
		
		
	}
	
	
	/**
	 * Find a key by label
	 * @param label ASCII name that identifies the key
	 * @return the SDEKey object or null if the key was not found
	 */
	public static SDEKey findKey(String label){
		// Searches only the default PKCS#11 slot.
		return find(Slot.getDefault(),label);
	}
	
	/**
	 * Find a key by label
	 * @param slotLabel The name of the slot
	 * @param label ASCII name that identifies the key
	 * @return the SDEKey object or null if the key was not found
	 */
	public static SDEKey findKey(String slotLabel, String label){
		
		// If no slot has this name, the key is looked up in the partition of that name.
		Slot slot = Slot.find(slotLabel);
		if (slot == null) {
			return find(slotLabel, label);
		}
		else {
			return find(slot,label);
		}
		
	}
	
	
	
	/**
	 * Get the UID of this PRF key.
	 * @return 64-bit number represented by a Java long
	 * @throws CKException on PKCS#11 error
	 */
	public long getUID() throws CKException{
		
		// Clientless keys report their own UID. Otherwise the PKCS#11 object's UID is used.
		if(clientlessKey != null) {
			return clientlessKey.getUid();
		}
		
		return prfKey.getUID();
		 
	}
	
	/**
	 * Looks in the same slot for the key that this key reports as replaced. Returns null if the
	 * PKCS#11 query fails or no such key is found.
	 */
	public SDEKey getPreviousKey(){
		long replacedUID = 0;
		try {
			replacedUID = prfKey.getReplacedUID();
			
		} catch (CKException ce) {
			return null;
		}
		
		return find(prfKey.getSlot(), replacedUID);
		
	}
	
	/**
	 * Find a key by UID
	 * @param uid 64 bit number represented by a Java long
	 * @return SDEKey object or null if the key was not found
	 */
	public static SDEKey findKey(long uid){
		return find(Slot.getDefault(),uid);
	}
	
	/**
	 * Find a key by UID
	 * @param slotLabel The name of the slot
	 * @param uid the UID of the key
	 * @return the SDEKey object or null if the key was not found
	 */
	public static SDEKey findKey(String slotLabel, long uid){
		
		Slot slot = Slot.find(slotLabel);
		if (slot == null) {
			return find(slotLabel, uid);
		}
		else {
			return find(slot,uid);
		}
		
	}
	
	/**
	 * Encrypt some data using this key. 
	 * An alternative is the generateSessionKey method which
	 * derives a temporary key for encrypting and decrypting data
	 * @param aad - additional data
	 * @param in - data to encrypt
	 * @return The 64-bit UID of the key followed by the encrypted data
	 * @throws SecurityException Encryption error (Implementation or PKCS#11 library internal error)
	 */
	public byte [] encrypt(byte [] aad, byte [] in)  throws SecurityException {
		
		try {
		byte [] enc = null;

		if(clientlessKey != null) {

			// A fresh 16-byte random tweak is drawn on every call, so each message gets its own
			// derived key material. Decrypt recovers the tweak with getDecryptTweak.
			byte [] tweak = CryptoRandom.generate(16);
			
			byte [] KM = clientlessKey.derive(0, tweak, 32);
			
			enc  = CKPRFKey.encrypt(tweak, KM, aad, in);
		}
			
		else {
			
			enc  = prfKey.encrypt(aad, in);
		}
			

		// Output layout is the 8-byte key UID followed by the ciphertext. For example, a 40-byte
		// ciphertext gives a 48-byte result. Decrypt relies on this prefix to find the key.
		byte [] out  = new byte[8+enc.length];
	
		Utils.uidToBytes(getUID(), out, 0);
			
		System.arraycopy(enc, 0, out, 8, enc.length);
		
		return out;
		}
		
		catch (IOException ioe) {
			throw new SecurityException(ioe);
		}
		
		catch (CKException cke) {
			throw new SecurityException(cke);
		}
		
	}
	
	/**
	 * Decrypt data produced by the encrypt method. The key is looked up by the UID
	 * stored at the start of the data
	 * @param aad - the original additional data
	 * @param in - the output of the encrypt method
	 * @return decrypted data
	 * @throws SecurityException Invalid data length, key not found, authentication failed,
	 * or decryption error in the client or PKCS#11 library
	 */
	public byte [] decrypt(byte [] aad, byte [] in) throws SecurityException {
		
		try {
			// Anything shorter than 8 bytes cannot hold the UID prefix. Exactly 8 bytes passes
			// this check with an empty ciphertext.
			if (in.length < 8) {
				throw new SecurityException("Invalid encrypted data length");
			}
		
			// The UID comes from the data itself, not from getUID().
			long uid = Utils.bytesToUID(in, 0);
			
			if(clientlessKey != null) {
				
				// The key is chosen by the UID stored in the data, not by this object. Data
				// encrypted under another key in the same partition, such as a replaced one, still
				// decrypts here. Only this key's partition is searched.
				SDEKey sdeKey = SDEKey.find(clientlessKey.getPartitionName(), uid);
				
				if (sdeKey == null) {
					throw new SecurityException("Key not found");
				}
				
				// The 8-byte UID prefix is stripped; everything after it is what CKPRFKey
				// produced.
				byte [] enc = Arrays.copyOfRange(in, 8, in.length);
				// The random tweak chosen by encrypt is carried inside the ciphertext, so it is
				// recovered here rather than supplied by the caller.
				byte [] tweak = CKPRFKey.getDecryptTweak(enc);
				
				// Rebuilds the same key material that encrypt produced: purpose 0, the tweak read
				// back from the ciphertext, and 32 bytes. Changing any of these on one side only
				// makes old ciphertext undecryptable.
				byte [] KM = sdeKey.clientlessKey.derive(0, tweak, 32);
				
				return CKPRFKey.decrypt(KM, aad, enc);
				
			}
			
			else {
				
				SDEKey sdeKey = SDEKey.find(prfKey.getSlot(), uid);
				
				if (sdeKey == null) {
					throw new SecurityException("Key not found");
				}
				
				return sdeKey.prfKey.decrypt(aad, Arrays.copyOfRange(in, 8, in.length));
				
			}
			
		}
		catch (AEADBadTagException ae) {
			throw new SecurityException(ae);
		}
		catch (IOException ioe) {
			throw new SecurityException(ioe);
		}
		
		catch (CKException cke) {
			throw new SecurityException(cke);
		}
		
	}


	
	/**
	 * Private overload that takes the already encoded tweak bytes. The returned session key keeps
	 * a reference to this SDEKey and to its purpose.
	 */
	private SDESessionKey generateSessionKey(int purpose, byte[] tweak) throws SecurityException{
		
		// key type 16 for one-way hashing, 31 for all encryption purposes
		int keyType = (purpose == PURPOSE_ONE_WAY) ? Library.CKK_GENERIC_SECRET : Library.CKK_AES;
		
		try{
			
			// Both branches feed the PURPOSE value and the tweak into the derivation, so an
			// encrypt method and its decrypt method must use the same purpose and tweak.
			if(clientlessKey != null) {
				return new SDESessionKey(this, purpose, clientlessKey.derive(purpose, tweak, 32));
			}
			else {
				// keyType and the 256-bit length apply only to the PKCS#11 path. 256 bits equals
				// the 32 bytes requested in the clientless branch.
				return new SDESessionKey(this, purpose, prfKey.derive(purpose, 
						tweak, keyType, 256));
			}
			
	
		}
		catch(IOException ioe){
			throw new SecurityException(ioe);
		}
		catch (CKException cke) {
			throw new SecurityException(cke);
			
		}
	}
	
	/**
	 * Derive a session key for the given purpose, e.g. a one-way key for hashing
	 * or a key for type preserving or order preserving encryption.
	 * The returned key can be destroyed using destroy().
	 * @param type SDEKey.PURPOSE_ONE_WAY to hash, SDEKey.PURPOSE_SP_ENC for type preserving encryption or PURPOSE_OP_ENC for order preserving encryption
	 * @param tweak encryption parameter (e.g. table name + column name)
	 * @return The derived session key
	 * @throws SecurityException - If the tweak cannot be encoded or the key derivation fails
	 */
	public SDESessionKey generateSessionKey(int type, String tweak) throws SecurityException {
		
		try {
			// The tweak text is converted to bytes by SDEUtils.generateTweak. An encoding failure
			// is rethrown as SecurityException.
			return generateSessionKey(type, SDEUtils.generateTweak(tweak));
		} catch (UnsupportedEncodingException un) {
			throw new SecurityException(un);
		}
	}
	

	/**
	 * One-way hash the source data. The method will first generate a session key and then perform hashing
	 * @param tweak - Must be identical to the one used for generating the hashed data 
	 * @param data - The input data
	 * @return The hash
	 * @throws SecurityException if either the key cannot be created or there is an encryption error
	 */
	
	public byte[] encryptPRF(String tweak, byte[] data) throws SecurityException {
		// Each call derives a one-use session key and destroys it in finally, so no derived key
		// outlives the call. To process many values, call generateSessionKey once and reuse that
		// key.
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_ONE_WAY, tweak);
			return sessionKey.encryptPRF(data);
		}
		finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	

	/**
	 * Encrypt a byte array into a type-and-format-preserving array of bytes
	 * @param tweak - Must be identical to the one used for decryption 
	 * @param data - The input data
	 * @return The result of scrambling the input 
	 * @throws SecurityException if the key encryption process fails
	 * @throws IllegalArgumentException If the specified data is invalid 
	 */
	
	public byte[] encryptTypePreserving(String tweak, byte[] data) throws SecurityException, IllegalArgumentException {
		SDESessionKey sessionKey = null;
		try {
			// Byte arrays use PURPOSE_SP_ENC, so decryptTypePreserving(String, byte[]) must use
			// the same purpose.
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);	
		}finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt a byte array to produce a cleartext array of bytes
	 * @param tweak - Must be identical to the one used for encryption 
	 * @param encData - The encrypted data 
	 * @return The cleartext result of descrambling the input
	 * @throws SecurityException - If the key encryption process fails
	 * @throws IllegalArgumentException If the specified data is invalid 
	 */
	public byte[] decryptTypePreserving(String tweak, byte[] encData) throws SecurityException, IllegalArgumentException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt a string into a type-and-format-preserving string
	 * @param tweak - Must be identical to the one used for decryption
	 * @param data - The input string
	 * @return The result of scrambling the input 
	 * @throws SecurityException if the key encryption process fails
	 */
	public String encryptTypePreserving(String tweak, String data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			// Strings use PURPOSE_STRING_ENC, while byte arrays and the other types use
			// PURPOSE_SP_ENC. A string encrypted here must be decrypted through the String
			// overload.
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.encryptTypePreserving(data, true);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt a type-and-format-preserving encrypted string to produce a cleartext string
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The encrypted string
	 * @return The cleartext result of descrambling the input
	 * @throws SecurityException - If the key encryption process fails
	 */
	public String decryptTypePreserving(String tweak, String encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData, true);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt a number string into an order-preserving string
	 * @param tweak - Must be identical to the one used for decryption
	 * @param data - The input data in the form of String
	 * @param points - The size parameter of the order-preserving encryption
	 * @return The result of scrambling the input String
	 * @throws SecurityException if there is an error with the key or with the encryption operation
	 */
	public String encryptOrderPreserving(String tweak, String data, int points) throws  SecurityException {
		SDESessionKey sessionKey = null;
		try {
			// The points value is not passed to decrypt, so decryptOrderPreserving(String, String)
			// must recover everything it needs from the encrypted string.
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.encryptOrderPreserving(data, points);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypts the scrambled string to the original number string
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encDataStr - The scrambled number string
	 * @return The result of descrambling the input, a number in String format
	 * @throws SecurityException if the key encryption process fails
	 */
	public String decryptOrderPreserving(String tweak, String encDataStr) throws SecurityException{
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreserving(encDataStr);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt a long into a type-preserving number
	 * @param tweak - Must be identical to the one used for decryption
	 * @param data - The long value to scramble
	 * @return The result of scrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public long encryptTypePreserving(String tweak, long data) throws SecurityException  {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt a type-preserving encrypted long
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The long value to de-scramble
	 * @return The result of descrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public long decryptTypePreserving(String tweak, long encData) throws SecurityException {
			SDESessionKey sessionKey = null;
			try {
				sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
				return sessionKey.decryptTypePreserving(encData);
			} finally {
				if (sessionKey != null) sessionKey.destroy();
			}
			
	}
	
	/**
	 * Encrypt an integer into a type-preserving number
	 * @param tweak - Must be identical to the one used for decryption
	 * @param data - The integer value to scramble 
	 * @return The result of scrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public int encryptTypePreserving(String tweak, int data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt a type-preserving encrypted integer
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The integer value to descramble 
	 * @return The result of descrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public int decryptTypePreserving(String tweak, int encData) throws SecurityException {
			SDESessionKey sessionKey = null;
			try {
				sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
				return sessionKey.decryptTypePreserving(encData);
			} finally {
				if (sessionKey != null) sessionKey.destroy();
			}
	}	
	
	/**
	 * Encrypt an integer into an order-preserving long
	 * @param tweak - Must be identical to the one used for decryption
	 * @param data - The integer value to scramble
	 * @return The result of scrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public long encryptOrderPreserving(String tweak, int data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			// The order-preserving result is a long even for int input.
			// decryptOrderPreserving(String, long) maps it back to an int.
			return sessionKey.encryptOrderPreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt an order-preserving encrypted long back to the original integer
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The scrambled value
	 * @return The result of descrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public int decryptOrderPreserving(String tweak, long encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public short encryptTypePreserving(String tweak, short data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public short decryptTypePreserving(String tweak, short encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * The short is widened to int and sent through the int path. The result therefore decrypts
	 * with decryptOrderPreserving(String, long), which returns an int that the caller narrows
	 * back.
	 */
	public long encryptOrderPreserving(String tweak, short data) throws SecurityException {
		return encryptOrderPreserving(tweak, (int) data);
	}
	
	public float encryptTypePreserving(String tweak, float data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public float decryptTypePreserving(String tweak, float encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public double encryptTypePreserving(String tweak, double data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public double decryptTypePreserving(String tweak, double encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Date encryptTypePreserving(String tweak, Date data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Date decryptTypePreserving(String tweak, Date encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Time encryptTypePreserving(String tweak, Time data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Time decryptTypePreserving(String tweak, Time encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Timestamp encryptTypePreserving(String tweak, Timestamp data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Timestamp decryptTypePreserving(String tweak, Timestamp encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public String encryptOrderPreserving(String tweak, Timestamp data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.encryptOrderPreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * This has a TS suffix because decryptOrderPreserving(String, String) already exists for
	 * number strings. It pairs with encryptOrderPreserving(String, Timestamp).
	 */
	public Timestamp decryptOrderPreservingTS(String tweak, String encDataStr) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreservingTS(encDataStr);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public boolean encryptTypePreserving(String tweak, boolean data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public boolean decryptTypePreserving(String tweak, boolean encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Blob encryptTypePreserving(String tweak, Blob data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Blob decryptTypePreserving(String tweak, Blob encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Clob encryptTypePreserving(String tweak, Clob data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public Clob decryptTypePreserving(String tweak, Clob encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public BigDecimal encryptTypePreserving(String tweak, BigDecimal data) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public BigDecimal decryptTypePreserving(String tweak, BigDecimal encData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt one email address using the format-preserving algorithm
	 * @param tweak - Must be identical to the one used for decryption
	 * @param email - The email address
	 * @param maxSize - The maximum size
	 * @return The encrypted email address
	 * @throws SecurityException if the key encryption process fails
	 */
	public String encryptEMailAddress(String tweak, String email, int maxSize) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			// Email encryption has its own purpose, so the result decrypts only with
			// decryptEMailAddress and the same tweak.
			sessionKey = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sessionKey.encryptEMailAddress(email, maxSize);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * The method will de-scramble an email address
	 * @param tweak - The original tweak used for encryption. 
	 * @param encEmail - The encrypted email address
	 * @return The result of descrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	
	public String decryptEMailAddress(String tweak, String encEmail) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sessionKey.decryptEMailAddress(encEmail);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt a credit card number using the format-preserving algorithm
	 * @param tweak - Must be identical to the one used for decryption
	 * @param ccNum - Credit card number to scramble 
	 * @return The result of scrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public String encryptCreditCard(String tweak, String ccNum) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			// Both credit card overloads share PURPOSE_CREDIT_CARD_ENC. Only the delimiter
			// handling differs.
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.encryptCreditCard(ccNum);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public String encryptCreditCard(String tweak, String ccNum, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			// The delimiter passed here should also be given to decryptCreditCard(String, String,
			// String).
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.encryptCreditCard(ccNum,delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt an encrypted credit card number using the format-preserving algorithm.
	 * @param tweak - Must be identical to the one used for encryption
	 * @param eData - The encrypted data of the credit card number
	 * @return The result of descrambling the input
	 * @throws SecurityException if the key encryption process fails
	 */
	public String decryptCreditCard(String tweak, String eData) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.decryptCreditCard(eData);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	public String decryptCreditCard(String tweak, String eData, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.decryptCreditCard(eData,delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt a US phone number using the format-preserving algorithm
	 * @param tweak - Must be identical to the one used for decryption
	 * @param phoneNum - The phone number to scramble
	 * @param delimeter - The format of the phone number
	 * @return The result of scrambling the input 
	 * @throws SecurityException if there is an error with the key or with the encryption operation
	 */
	public String encryptUSPhone(String tweak, String phoneNum, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			// The same delimiter must be passed to decryptUSPhone.
			return sessionKey.encryptUSPhone(phoneNum, delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt a US phone number encrypted with encryptUSPhone
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The encrypted phone number
	 * @param delimeter - The format of the phone number
	 * @return The result of descrambling the input 
	 * @throws SecurityException if there is an error with the key or with the decryption operation
	 */
	public String decryptUSPhone(String tweak, String encData, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return sessionKey.decryptUSPhone(encData, delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Encrypt an SSN ( social security number ) using the format-preserving algorithm
	 * @param tweak - Must be identical to the one used for decryption
	 * @param ssn - The SSN to scramble
	 * @param delimeter - The format of the SSN
	 * @return The result of scrambling the input 
	 * @throws SecurityException if there is an error with the key or with the encryption operation
	 */
	public String encryptSSN(String tweak, String ssn, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			// The same delimiter must be passed to decryptSSN.
			return sessionKey.encryptSSN(ssn, delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
	
	/**
	 * Decrypt an SSN ( social security number ) encrypted with encryptSSN
	 * @param tweak - Must be identical to the one used for encryption
	 * @param encData - The encrypted SSN
	 * @param delimeter - The format of the SSN
	 * @return The result of descrambling the input 
	 * @throws SecurityException if there is an error with the key or with the decryption operation
	 */
	public String decryptSSN(String tweak, String encData, String delimeter) throws SecurityException {
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return sessionKey.decryptSSN(encData, delimeter);
		} finally {
			if (sessionKey != null) sessionKey.destroy();
		}
	}
}
