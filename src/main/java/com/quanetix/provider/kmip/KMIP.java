/*
 * Collects the protocol numbers that the codec and the key classes share: item tags, operation
 * codes, result codes, object types, formats, algorithms and usage mask bits, each in its own
 * holder class. It also maps the attribute names sent in Get Attributes requests to the tags their
 * values carry, in both directions, so the request and response classes can convert between them.
 */
package com.quanetix.provider.kmip;

/**
 * Numbers of the KMIP 1.x specification, and the vendor extensions in its vendor ranges (tags
 * 0x54xxxx, enumerations 0x8000xxxx).
 */
public final class KMIP
{
	/**
	 * Private constructors here and in each holder stop instances; only the constants and the two
	 * lookups are used.
	 */
	private KMIP() {}

	public static final class Tag
	{
		private Tag() {}

		/**
		 * Values are 24-bit numbers because a TTLV tag takes 3 bytes; TTLV.next compares them with
		 * the first 3 bytes of each item.
		 */
		public static final int Attribute = 0x420008;
		public static final int AttributeName = 0x42000A;
		public static final int AttributeValue = 0x42000B;
		public static final int Authentication = 0x42000C;
		public static final int BatchCount = 0x42000D;
		public static final int BatchItem = 0x42000F;
		public static final int BlockCipherMode = 0x420011;
		public static final int Certificate = 0x420013;
		public static final int CertificateType = 0x42001D;
		public static final int CertificateValue = 0x42001E;
		public static final int CommonTemplateAttribute = 0x42001F;
		public static final int Credential = 0x420023;
		public static final int CredentialType = 0x420024;
		public static final int CredentialValue = 0x420025;
		public static final int CriticalityIndicator = 0x420026;
		public static final int CRTCoefficient = 0x420027;
		public static final int CryptographicAlgorithm = 0x420028;
		public static final int CryptographicLength = 0x42002A;
		public static final int CryptographicParameters = 0x42002B;
		public static final int CryptographicUsageMask = 0x42002C;
		public static final int D = 0x42002E;
		public static final int EncryptionKeyInformation = 0x420036;
		public static final int HashingAlgorithm = 0x420038;
		public static final int InitialDate = 0x420039;
		public static final int IVCounterNonce = 0x42003D;
		public static final int KeyBlock = 0x420040;
		public static final int KeyFormatType = 0x420042;
		public static final int KeyMaterial = 0x420043;
		public static final int KeyValue = 0x420045;
		public static final int KeyWrappingData = 0x420046;
		public static final int MessageExtension = 0x420051;
		public static final int Modulus = 0x420052;
		public static final int Name = 0x420053;
		public static final int NameType = 0x420054;
		public static final int NameValue = 0x420055;
		public static final int ObjectType = 0x420057;
		public static final int Operation = 0x42005C;
		public static final int P = 0x42005E;
		public static final int PaddingMethod = 0x42005F;
		public static final int PrimeExponentP = 0x420060;
		public static final int PrimeExponentQ = 0x420061;
		public static final int PrivateExponent = 0x420063;
		public static final int PrivateKey = 0x420064;
		public static final int PrivateKeyUniqueIdentifier = 0x420066;
		public static final int ProtocolVersion = 0x420069;
		public static final int ProtocolVersionMajor = 0x42006A;
		public static final int ProtocolVersionMinor = 0x42006B;
		public static final int PublicExponent = 0x42006C;
		public static final int PublicKeyUniqueIdentifier = 0x42006F;
		public static final int Q = 0x420071;
		public static final int RecommendedCurve = 0x420075;
		public static final int RequestHeader = 0x420077;
		public static final int RequestMessage = 0x420078;
		public static final int RequestPayload = 0x420079;
		public static final int ResponseHeader = 0x42007A;
		public static final int ResponseMessage = 0x42007B;
		public static final int ResponsePayload = 0x42007C;
		public static final int ResultMessage = 0x42007D;
		public static final int ResultReason = 0x42007E;
		public static final int ResultStatus = 0x42007F;
		public static final int SymmetricKey = 0x42008F;
		public static final int TemplateAttribute = 0x420091;
		public static final int UniqueIdentifier = 0x420094;
		public static final int VendorExtension = 0x42009C;
		public static final int VendorIdentification = 0x42009D;
		public static final int WrappingMethod = 0x42009E;
		public static final int DigitalSignatureAlgorithm = 0x4200AE;
		public static final int Data = 0x4200C2;
		public static final int SignatureData = 0x4200C3;
		public static final int MACData = 0x4200C6;
		public static final int TagLength = 0x4200CE;
		public static final int AuthenticatedEncryptionAdditionalData = 0x4200FE;
		public static final int AuthenticatedEncryptionTag = 0x4200FF;

		/**
		 * The Dy tags carry vendor data such as key uid, export level and trusted flag, which
		 * UBObject and UBCertificate send in templates and locate filters.
		 */
		public static final int DyMgf = 0x540001;
		public static final int DyAuth = 0x540002;
		public static final int DyPssSaltSize = 0x540003;
		public static final int DySecretSize = 0x540004;
		public static final int DyPartitionName = 0x540005;
		public static final int DyClientName = 0x540006;
		public static final int DyTemplateName = 0x540007;
		public static final int DyActivationCode = 0x540008;
		public static final int DyCsr = 0x540009;
		public static final int DyKeyUid = 0x54000A;
		public static final int DyExportLevel = 0x54000B;
		public static final int DyTrusted = 0x54000C;
	}

	public static final class Op
	{
		private Op() {}

		/**
		 * Operation codes go into each batch item as an enumeration; Response.create picks the
		 * reply class from this value.
		 */
		public static final int Create = 1;
		public static final int CreateKeyPair = 2;
		public static final int Register = 3;
		public static final int Locate = 8;
		public static final int Get = 10;
		public static final int GetAttributes = 11;
		public static final int ModifyAttribute = 14;
		public static final int Activate = 18;
		public static final int Destroy = 20;
		public static final int Encrypt = 31;
		public static final int Decrypt = 32;
		public static final int Sign = 33;
		public static final int MAC = 35;
		/**
		 * 0x80000001 and up exceed Integer.MAX_VALUE, so in Java these ints are negative; TTLV
		 * writes their low 4 bytes, which keeps the bit pattern.
		 */
		public static final int DyDerive = 0x80000001;
		public static final int DyPartitionInfo = 0x80000002;
		public static final int DyRegisterClient = 0x80000003;
	}

	public static final class ResultStatus
	{
		private ResultStatus() {}

		/**
		 * Status values read from each batch item's result; a failed operation comes with one of
		 * the reasons below.
		 */
		public static final int Success = 0;
		public static final int OperationFailed = 1;
	}

	public static final class ResultReason
	{
		private ResultReason() {}

		public static final int ItemNotFound = 1;
		public static final int AuthenticationNotSuccessful = 3;
		public static final int InvalidMessage = 4;
		public static final int OperationNotSupported = 5;
		public static final int MissingData = 6;
		public static final int InvalidField = 7;
		public static final int FeatureNotSupported = 8;
		public static final int CryptographicFailure = 10;
		public static final int IllegalOperation = 11;
		public static final int PermissionDenied = 12;
		public static final int KeyFormatTypeNotSupported = 16;
		public static final int GeneralFailure = 0x100;
		// Vendor range: an authenticated decryption whose tag does not match.
		public static final int DyTagInvalid = 0x80000001;
	}

	public static final class ObjectType
	{
		private ObjectType() {}

		/**
		 * UBObject.read switches on these three; any other object type is refused there.
		 */
		public static final int Certificate = 1;
		public static final int SymmetricKey = 2;
		public static final int PrivateKey = 4;
	}

	public static final class KeyFormatType
	{
		private KeyFormatType() {}

		public static final int X509 = 5;
	}

	public static final class CryptographicAlgorithm
	{
		private CryptographicAlgorithm() {}

		/**
		 * A vendor algorithm, negative as a Java int like the vendor operations; UBObject.read
		 * sends any private key whose algorithm is not 4 or 26 to UBECPRFKey.
		 */
		public static final int DyECPRF = 0x80000001;
	}

	public static final class UsageMask
	{
		private UsageMask() {}

		/**
		 * Single bits combined by OR into the Cryptographic Usage Mask; a key allowed to sign and
		 * verify has mask 0x3, and UBObject.setBit clears one with AND NOT.
		 */
		public static final int Sign = 0x1;
		public static final int Verify = 0x2;
		public static final int Encrypt = 0x4;
		public static final int Decrypt = 0x8;
		public static final int WrapKey = 0x10;
		public static final int UnwrapKey = 0x20;
		public static final int MACGenerate = 0x80;
		public static final int MACVerify = 0x100;
		public static final int DeriveKey = 0x200;
	}

	// An attribute travels under its name; its tag is the tag of the same index. "x-" starts the
	// name of a custom attribute, as the specification asks.
	private static final int[] ATTRIBUTE_TAGS = { Tag.Name, Tag.ObjectType, Tag.CryptographicAlgorithm, Tag.CryptographicLength,
		Tag.CryptographicUsageMask, Tag.RecommendedCurve, Tag.InitialDate, Tag.DyKeyUid, Tag.DyExportLevel, Tag.DyTrusted };
	/**
	 * Both arrays must keep the same length and order, since a lookup on one returns the entry at
	 * the same index of the other.
	 */
	private static final String[] ATTRIBUTE_NAMES = { "Name", "Object Type", "Cryptographic Algorithm", "Cryptographic Length",
		"Cryptographic Usage Mask", "Recommended Curve", "Initial Date", "x-Key UID", "x-Export Level", "x-Trusted" };

	/** Throws IllegalArgumentException for a tag with no attribute name. */
	public static String attributeName(int tag)
	{
		// Linear scan over ten entries; Tag.InitialDate is found at index 6 and yields "Initial
		// Date".
		for (int i = 0; i < ATTRIBUTE_TAGS.length; i++) if (ATTRIBUTE_TAGS[i] == tag) return ATTRIBUTE_NAMES[i];
		throw new IllegalArgumentException("Unknown attribute tag 0x" + Integer.toHexString(tag));
	}

	/** Throws IllegalArgumentException for a name that is not known. */
	public static int attributeTag(String name)
	{
		// Names compare exactly, case and spaces included, so "Initial Date" maps to
		// Tag.InitialDate while "initial date" throws.
		for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) if (ATTRIBUTE_NAMES[i].equals(name)) return ATTRIBUTE_TAGS[i];
		throw new IllegalArgumentException("Unknown attribute " + name);
	}
}
