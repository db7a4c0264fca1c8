package com.evderex.provider;

import com.evderex.pkcs11.Policy;

/**
 * The <code>KeyParameters</code> class handles users parameters set for key generation. 
 * It implements the security policy of the created key.
 */
public class  KeyParameters {
	
	/*
	* Export levels for key protection of leaks. They are used when exporting or wrapping the key. 
	* Note that it is cryptographic operations protected only and access to the key material 
	* is not protected.   
	*/ 
	/**
	* Key is exported wrapped (needs workgroup trusted partner). 
	*/ 
	public static final int EXPORT_WRAP_WITH_TRUSTED = 2;

	/**
	* Key is exported by {@link KeyParameters#EXPORT_WRAP_WITH_TRUSTED} or by {@link KeyParameters#EXPORT_WRAP} whichever possible. 
	*/ 
	public static final int EXPORT_WRAP = 1;
	
	/**
	* Key is always exported as plain. 
	*/ 
	public static final int EXPORT_PLAIN = 0;

	/**
	* Key isn't exported at all, including by key derivation. 
	*/ 
	public static final int EXPORT_NONE = 3;

	/**
	 * Export level field, used when export or wrapping this key. This field controls key protection of leaks only. 
	 * Note that it is cryptographic operations protected and not the key material. <br/><br/> 
	 * See {@link KeyParameters#EXPORT_WRAP_WITH_TRUSTED},{@link KeyParameters#EXPORT_WRAP},{@link KeyParameters#EXPORT_PLAIN},{@link KeyParameters#EXPORT_NONE}
	 */
	int exportLevelMode=-1;

	/**
	 * Sign mode field. when false the key is not allowed to be used for signature 
	*/
	int signMode=-1;

	/**
	 * Verify mode field. when false the key is not allowed to be used for verification 
	*/
	int verifyMode=-1;

	/**
	 * Encrypt mode field. when false the key is not allowed to be used for encryption 
	*/
	int encryptMode=-1;

	/**
	 * Decrypt mode field. when false the key is not allowed to be used for decryption 
	 */
	int decryptMode=-1;

	/**
	 * Wrap mode field. when false the key is not allowed to be exported or wrapped by another key 
	 */
	int wrapMode=-1;

	/**
	 * Unwrap mode field. when false the key is not allowed to be imported (un-wrap) by another key 
	 */
	int unwrapMode=-1;

	/**
	 * Derive mode field. when false the key is not allowed in key derivation operation
	 */
	int deriveMode=-1;	

	/**
	 * Trusted mode field. when false the key is not trusted
	 */
	int trustedMode=-1;
	
	/**
	 * Token mode field, set by {@link KeyParameters#setToken}
	 */
	int hwMode=-1;
	
	/**
	 * The mode fields above hold -1 until a setter runs, then 1 or 0. These booleans are what
	 * toPolicy copies, so an unset flag keeps the defaults here: usage and token allowed,
	 * sensitive on, extractable and trusted off.
	 */
	private boolean allowEncrypt=true;
	private boolean allowDecrypt=true;
	private boolean allowSign=true;
	private boolean allowVerify=true;
	private boolean allowDerive=true;
	private boolean extractable = false; 
	private boolean sensitive=true; 
	private boolean trusted=false;
	private boolean token=true;

	/**
	 * Returns true if sign mode is set
	 * @return true if sign mode is set
	 */
	public boolean isSetSign() 
	{
		// Any value of 0 or more counts as set, so an explicit false is also "set".
		return (signMode>=0);
	}

	/**
	 * Returns true if verify mode is set
	 * @return true if verify mode is set
	 */
	public boolean isSetVerify() 
	{
		return (verifyMode>=0);
	}

	/**
	 * Returns true if encrypt mode is set
	 * @return true if encrypt mode is set
	 */
	public boolean isSetEncrypt() 
	{
		return (encryptMode>=0);
	}

	/**
	 * Returns true if decrypt mode is set
	 * @return true if decrypt mode is set
	 */
	public boolean isSetDecrypt() 
	{
		return (decryptMode>=0);
	}

	/**
	 * Returns true if allow to be wrapped configured
	 * @return true if allow to be wrapped configured
	 */
	public boolean isSetWrap() 
	{
		return (wrapMode>=0);
	}

	/**
	 * Returns true if allow to wrap other keys (unwrap) configured
	 * @return true if allow to wrap other keys (unwrap) configured
	 */
	public boolean isSetUnwrap() 
	{
		return (unwrapMode>=0);
	}

	/**
	 * Returns true if allow to be deriving configured
	 * @return true if allow to be deriving configured
	 */
	public boolean isSetDerive() 
	{
		return (deriveMode>=0);
	}

	/**
	 * Returns true if trusted mode is configured
	 * @return true if trusted mode is configured
	 */
	public boolean isSetTrusted() 
	{
		return (trustedMode>=0);
	}	
	
	/**
	 * Returns true if token parameter is set
	 * @return true if token parameter is set
	 */
	public boolean isSetToken()
	{
		return (hwMode>=0);
	}

	/**
	* Returns true if export level is set
	* @return true if export level is set
	*/
	public boolean isSetExportProtection()
	{
		return (exportLevelMode>=0);
	}

	/**
	 * Set if the key is a token object. 
	 * 
	 * @param value an indication of token usage
	 */
	public void setToken(boolean value) 
	{
		// The boolean feeds toPolicy and the mode records that the caller chose; both must change
		// together.
		this.token = value;
		hwMode = value ? 1 : 0;
	}
	
	/**
	 * Set if the key can be used for encryption.
	 * 
	 * @param value indication of allow encrypt
	 */
	public void setAllowEncrypt(boolean value) 
	{
		this.allowEncrypt = value;	
		encryptMode = value ? 1 : 0; 
	}
	
	/**
	 * Set if the key can be used for decryption.
	 * 
	 * @param value indication of allow decrypt
	 */
	public void setAllowDecrypt(boolean value) 
	{
		this.allowDecrypt = value;
		decryptMode = value ? 1 : 0; 
	}
	
	/**
	 * Set if the key can be used for signing.
	 * 
	 * @param value indication of allow sign
	 */
	public void setAllowSign(boolean value) 
	{
		this.allowSign = value;
		signMode = value ? 1 : 0; 
	}

	/**
	 * Set if the key can be used for verify.
	 * 
	 * @param value indication of allow verify
	 */
	public void setAllowVerify(boolean value)
	{
		this.allowVerify = value;
		verifyMode = value ? 1 : 0; 
	}
	
	/**
	 * Set if the key can be used for key derivation.
	 * 
	 * @param value indication of allow derivation 
	 */
	public void setAllowDerive(boolean value)
	{
		this.allowDerive = value;
		deriveMode = value ? 1 : 0; 
	}

	/**
	 * Set if the key is trusted.
	 * 
	 * @param value inidication of trusted
	 */
	public void setTrusted(boolean value)
	{
		this.trusted = value;
		trustedMode = value ? 1 : 0; 
	}

   /**
	* Set the wrap mode of the key
	* 
	* @param value indication of wrapping
	*/
	public void setWrap(boolean value) 
	{
		// Only the mode is recorded. isAllowWrap reads it, so a mode that was never set still
		// reports wrap as allowed.
		wrapMode = value ? 1 : 0;
	}

	/**
	 * Set the unwrap mode of the key
	 * 
	 * @param value indication of un wrapping
	 */
	public void setUnwrap(boolean value) 
	{
		unwrapMode = value ? 1 : 0;
	}

	/**
	 * Sets the export level (protection) of the key.
	 * @param exportLevel Export level can be {@link KeyParameters#EXPORT_WRAP},{@link KeyParameters#EXPORT_WRAP_WITH_TRUSTED},{@link KeyParameters#EXPORT_PLAIN},{@link KeyParameters#EXPORT_NONE}
	 */
	public void setExportProtection(int exportLevel)
	{
		// The accepted range 0 to 3 matches the four EXPORT_ constants. Their numbers are not
		// ordered by strictness, so don't compare levels with < or >.
		if(exportLevel<0 || exportLevel>3)
			throw new IllegalArgumentException("Invalid export level");
		this.exportLevelMode = exportLevel;
	}

	/**
	* Gets the export level (protection) of the key, {@link KeyParameters#EXPORT_NONE} when not set.
	* @return Export level can be {@link KeyParameters#EXPORT_WRAP},{@link KeyParameters#EXPORT_WRAP_WITH_TRUSTED},{@link KeyParameters#EXPORT_PLAIN},{@link KeyParameters#EXPORT_NONE}
	 */
	public int getExportProtection()
	{
		// An unset level (-1) reads as EXPORT_NONE, so this can't tell unset from an explicit
		// none; use isSetExportProtection for that.
		return (this.exportLevelMode<0 ? EXPORT_NONE : this.exportLevelMode);
	}
	
	/**
	 * Set if the key to be extractable (plain export allowed)
	 * 
	 * @param value indication of export
	 */
	public void setExtractable(boolean value) 
	{
		this.extractable = value;
	}
	
	/**
	 * Sets the key to be sensitive or not
	 * 
	 * @param value indication of sensitivity
	 */
	public void setSensitive(boolean value) 
	{
		this.sensitive = value;
	}
	
    /**
     * Returns true if key is allowed to be used with encryption
     * @return true if key is allowed to be used with encryption 
     */
	public boolean isAllowEncrypt() {
		return allowEncrypt;
	}
	
    /**
     * Returns true if key is allowed to be used with decryption
     * @return true if key is allowed to be used with decryption 
     */
	public boolean isAllowDecrypt() {
		return allowDecrypt;
	}
	
	/**
	 * Returns true if key is allowed to be used with signing
	 * @return true if key is allowed to be used with signing
	 */
	public boolean isAllowSign() {
		return allowSign;
	}
	
	/**
	 * Returns true if key is allowed to be used with verifying
	 * @return true if key is allowed to be used with verifying
	 */
	public boolean isAllowVerify() {
		return allowVerify;
	}
	
	/**
	 * Returns true if key is allowed to be used with key derivation
	 * @return true if key is allowed to be used with key derivation 
	 */
	public boolean isAllowDerive() {
		return allowDerive;
	}
	
	/**
	 * Returns true if key is trusted
	 * @return true if key is trusted 
	 */
	public boolean isTrusted() {
		return trusted;
	}
	
	/**
	 * Returns true if key is extractable
	 * @return true if key is extractable 
	 */
	public boolean isExtractable() {
		return extractable;
	}
	
    /**
     * Returns true if key is sensitive
     * @return true if key is sensitive 
     */
	public boolean isSensitive() {
		return sensitive;
	}
	
	/**
	 * Returns false only if wrap mode was explicitly disabled
	 * @return false only if wrap mode was explicitly disabled
	 */
	public boolean isAllowWrap() {
		// Both -1 (never set) and 1 give true.
		return wrapMode != 0;
	}
	
	/**
	 * Returns false only if unwrap mode was explicitly disabled
	 * @return false only if unwrap mode was explicitly disabled
	 */
	public boolean isAllowUnwrap() {
		return unwrapMode != 0;
	}	

	/**
	 * Converts KeyParameters object to {@link Policy}
	 * @param keyParameters {@link KeyParameters} object 
	 * @return Policy object of the key, or null when keyParameters is null
	 */
	static Policy toPolicy(KeyParameters keyParameters) {
		// A null argument gives a null Policy, not one filled with defaults.
		if (keyParameters == null)
			return null;
		
		Policy policy = new Policy();
		// Flags never set keep the defaults from the field declarations.
		policy.setToken	(keyParameters == null || keyParameters.token);
		policy.setEncrypt	(keyParameters == null || keyParameters.allowEncrypt);
		policy.setDecrypt	(keyParameters == null || keyParameters.allowDecrypt);
		policy.setSign		(keyParameters == null || keyParameters.allowSign);
		policy.setVerify	(keyParameters == null || keyParameters.allowVerify);
		policy.setDerive	(keyParameters == null || keyParameters.allowDerive);
		policy.setExtractable	(keyParameters != null && keyParameters.extractable);
		policy.setSensitive	(keyParameters == null || keyParameters.sensitive);
		policy.setTrusted		(keyParameters != null && keyParameters.trusted);
				
		return policy;
	}
}
