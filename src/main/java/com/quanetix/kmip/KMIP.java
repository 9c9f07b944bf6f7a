/*
 * Defines the integer codes of a KMIP message vocabulary: tags that name items, and the
 * enumeration and bit-mask values those items carry. Each tag packs three parts into one int: a
 * prefix byte, a 16-bit item number and a one-byte type code. stdTag builds tags with prefix 0x42
 * and extTag builds them with prefix 0x54, and small typed helpers supply a TagType code to each.
 * Tag holds the packed codes, computed when that class first initializes. Every other nested class
 * holds plain literal values. Every field is static final, so nothing changes after initialization
 * and no call order matters.
 */
package com.quanetix.kmip;

/**
 * For any tag built here, tag >>> 24 gives the prefix (0x42 or 0x54), (tag >>> 8) & 0xFFFF gives
 * the item number, and tag & 0xFF gives the TagType code. For example, 0x42000109 splits into
 * 0x42, 0x0001 and 0x09, which is DateTime.
 */
public class KMIP {

	/**
	 * Shifts the item number up one byte and ORs in the type code under the 0x42 prefix byte. The
	 * layout holds only while x fits in 16 bits and y fits in 8. With x = 0x10000, bit 24 would be
	 * set and the prefix would become 0x43. A y above 0xFF would spill into the number bits.
	 * Standard numbers below run from 0x01 to 0x124, so the largest gives 0x42012406 with Boolean.
	 */
	private static int stdTag(int x, int y){
		return 0x42000000 | (x << 8) | y;
	}

	/**
	 * Uses the same packing as stdTag but under prefix 0x54, so an extension tag never equals a
	 * standard tag even when number and type match. For example, number 0x01 with Boolean gives
	 * 0x54000106 here and 0x42000106 from stdTag. The 16-bit limit on x matters more here, because
	 * extension numbers reach 0xFFE5. Even so, 0xFFE5 with Boolean still yields 0x54FFE506 with
	 * the prefix intact.
	 */
	private static int extTag(int x, int y){
		return 0x54000000 | (x << 8) | y;
	}
	
	/**
	 * The only public builder: it fixes item number 0x0B and lets the caller choose the type byte,
	 * so one number can be written or matched with any type. For example,
	 * tagAttributeValue(TagType.TextString) gives 0x42000B07 and
	 * tagAttributeValue(TagType.Integer) gives 0x42000B02. Callers should pass a TagType code,
	 * because any y above 0xFF spills into the number field as in stdTag.
	 */
	public static int tagAttributeValue(int y) {
		return stdTag(0x0B, y);
	}

	/**
	 * Each private helper fixes the type byte under the standard prefix, so a Tag constant states
	 * its type by which helper it calls. For example, tagStruct(0x08) gives 0x42000801 and
	 * tagText(0x0a) gives 0x42000A07. Switching a constant to another helper changes its low byte
	 * and therefore its whole tag value.
	 */
	private static int tagStruct(int x) {
		return stdTag(x, TagType.Structure);
	}

	private static int tagInt(int x) {
		return stdTag(x, TagType.Integer);
	}

	private static int tagInt64(int x) {
		return stdTag(x, TagType.LongInteger);
	}

	private static int tagBigInt(int x) {
		return stdTag(x, TagType.BigInteger);
	}

	private static int tagEnum(int x) {
		return stdTag(x, TagType.Enumeration);
	}

	private static int tagBool(int x) {
		return stdTag(x, TagType.Boolean);
	}

	private static int tagText(int x) {
		return stdTag(x, TagType.TextString);
	}

	private static int tagBytes(int x) {
		return stdTag(x, TagType.ByteString);
	}

	private static int tagDateTime(int x) {
		return stdTag(x, TagType.DateTime);
	}

	private static int tagInterval(int x) {
		return stdTag(x, TagType.Interval);
	}
	
	/**
	 * These are the extension counterparts of the helpers above, with the same type bytes under
	 * the 0x54 prefix. For example, extTagInt(0xFF03) gives 0x54FF0302 and extTagStructure(0xFF8F)
	 * gives 0x54FF8F01.
	 */
	private static int extTagInt(int x) {
		return extTag(x, TagType.Integer);
	}
	
	private static int extTagInt64(int x) {
		return extTag(x, TagType.LongInteger);
	}
	
	private static int extTagEnum(int x) {
		return extTag(x, TagType.Enumeration);
	}
	
	private static int extTagBool(int x) {
		return extTag(x, TagType.Boolean);
	}

	private static int extTagBytes(int x) {
		return extTag(x, TagType.ByteString);
	}

	private static int extTagText(int x) {
		return extTag(x, TagType.TextString);
	}
	
	private static int extTagBigInt(int x) {
		return extTag(x, TagType.BigInteger);
	}
	
	private static int extTagDateTime(int x) {
		return extTag(x, TagType.DateTime);
	}
	
	private static int extTagStructure(int x) {
		return extTag(x, TagType.Structure);
	}

	/**
	 * Type codes that occupy the low byte of every tag. They are literal compile-time constants,
	 * so the helpers read them with no class-initialization dependency. They can also serve as
	 * switch case labels, for example when dispatching on tag & 0xFF. All fit in one byte; the
	 * highest is Interval at 0x0a.
	 */
	public static class TagType {
		public static final int Structure = 0x01;
		public static final int Integer = 0x02;
		public static final int LongInteger = 0x03;
		public static final int BigInteger = 0x04;
		public static final int Enumeration = 0x05;
		public static final int Boolean = 0x06;
		public static final int TextString = 0x07;
		public static final int ByteString = 0x08;
		public static final int DateTime = 0x09;
		public static final int Interval = 0x0a;
	}

	/**
	 * Packed tag codes, one int per item name. Each comes from a helper call, so none is a
	 * compile-time constant. They are assigned when Tag first initializes and cannot be used as
	 * switch case labels. Two names may share an item number when their type bytes differ, and
	 * their ints still differ. Declaration order has no effect, because each value depends only on
	 * its own arguments.
	 */
	public static class Tag {
		/**
		 * Worked packing example: tagDateTime(0x01) is stdTag(0x01, 0x09), which evaluates to
		 * 0x42000000 | 0x100 | 0x09 = 0x42000109.
		 */
		public static final int ActivationDate = tagDateTime(0x01);
		public static final int ApplicationData = tagText(0x02);
		public static final int ApplicationNamespace = tagText(0x03);
		public static final int ApplicationSpecificInformation = tagStruct(0x04);
		public static final int ArchiveDate = tagDateTime(0x05);
		public static final int AsynchronousCorrelationValue = tagBytes(0x06);
		public static final int AsynchronousIndicator = tagBool(0x07);
		public static final int Attribute = tagStruct(0x08);
		public static final int AttributeIndex = tagInt(0x09);
		public static final int AttributeName = tagText(0x0a);
		/**
		 * Numbering jumps from 0x0a to 0x0c here. A tag with item number 0x0B comes only from
		 * tagAttributeValue, with the type byte the caller passes.
		 */
		public static final int Authentication = tagStruct(0x0c);
		public static final int BatchCount = tagInt(0x0d);
		public static final int BatchErrorContinuationOption = tagEnum(0x0e);
		public static final int BatchItem = tagStruct(0x0f);
		public static final int BatchOrderOption = tagBool(0x10);
		public static final int BlockCipherMode = tagEnum(0x11);
		public static final int CancellationResult = tagEnum(0x12);
		public static final int Certificate = tagStruct(0x13);
		public static final int CertificateIdentifier = tagStruct(0x14);
		public static final int CertificateIssuer = tagStruct(0x15);
		public static final int CertificateIssuerAlternativeName = tagText(0x16);
		public static final int CertificateIssuerDistinguishedName = tagText(0x17);
		public static final int CertificateRequest = tagBytes(0x18);
		public static final int CertificateRequestType = tagEnum(0x19);
		public static final int CertificateSubject = tagStruct(0x1a);
		public static final int CertificateSubjectAlternativeName = tagText(0x1b);
		public static final int CertificateSubjectDistinguishedName = tagText(0x1c);
		public static final int CertificateType = tagEnum(0x1d);
		public static final int CertificateValue = tagBytes(0x1e);
		public static final int CommonTemplateAttribute = tagStruct(0x1f);
		public static final int CompromiseDate = tagDateTime(0x20);
		public static final int CompromiseOccurrenceDate = tagDateTime(0x21);
		public static final int ContactInformation = tagText(0x22);
		public static final int Credential = tagStruct(0x23);
		public static final int CredentialType = tagEnum(0x24);
		public static final int CredentialValue = tagStruct(0x25);
		public static final int CriticalityIndicator = tagBool(0x26);
		public static final int CRTCoefficient = tagBigInt(0x27);
		public static final int CryptographicAlgorithm = tagEnum(0x28);
		public static final int CryptographicDomainParameters = tagStruct(0x29);
		public static final int CryptographicLength = tagInt(0x2a);
		public static final int CryptographicParameters = tagStruct(0x2b);
		/**
		 * Integer-typed tag 0x42002C02. It shares its name with the CryptographicUsageMask value
		 * class further down, but the two are separate constants.
		 */
		public static final int CryptographicUsageMask = tagInt(0x2c);
		public static final int D = tagBigInt(0x2e);
		public static final int DeactivationDate = tagDateTime(0x2f);
		public static final int DerivationData = tagBytes(0x30);
		public static final int DerivationMethod = tagEnum(0x31);
		public static final int DerivationParameters = tagStruct(0x32);
		public static final int DestroyDate = tagDateTime(0x33);
		public static final int Digest = tagStruct(0x34);
		public static final int DigestValue = tagBytes(0x35);
		public static final int EncryptionKeyInformation = tagStruct(0x36);
		public static final int G = tagBigInt(0x37);
		public static final int HashingAlgorithm = tagEnum(0x38);
		public static final int InitialDate = tagDateTime(0x39);
		public static final int InitializationVector = tagBytes(0x3a);
		public static final int Issuer = tagText(0x3b);
		public static final int IterationCount = tagInt(0x3c);
		public static final int IVCounterNonce = tagBytes(0x3d);
		public static final int J = tagBigInt(0x3e);
		public static final int Key = tagBytes(0x3F);
		public static final int KeyBlock = tagStruct(0x40);
		public static final int KeyCompressionType = tagEnum(0x41);
		public static final int KeyFormatType = tagEnum(0x42);
		/**
		 * KeyMaterialStruct and KeyMaterialBuf share item number 0x43 and differ only in type
		 * byte. The Structure form is 0x42004301 and the ByteString form is 0x42004308. Code that
		 * compares whole tags sees two tags, while code that masks off the low byte sees one
		 * number. Use the constant that matches the type actually present.
		 */
		public static final int KeyMaterialStruct = tagStruct(0x43);
		public static final int KeyMaterialBuf = tagBytes(0x43);
		public static final int KeyPartIdentifier = tagInt(0x44);
		/**
		 * Same pairing for item number 0x45: 0x42004501 as a Structure and 0x42004508 as a
		 * ByteString.
		 */
		public static final int KeyValueStruct = tagStruct(0x45);
		public static final int KeyValueBuf = tagBytes(0x45);
		public static final int KeyWrappingData = tagStruct(0x46);
		public static final int KeyWrappingSpecification = tagStruct(0x47);
		public static final int LastChangeDate = tagDateTime(0x48);
		/**
		 * One of two Interval-typed tags in this class; the other is Offset. tagInterval(0x49)
		 * gives 0x4200490A, and Offset at 0x58 gives 0x4200580A.
		 */
		public static final int LeaseTime = tagInterval(0x49);
		public static final int Link = tagStruct(0x4a);
		public static final int LinkType = tagEnum(0x4b);
		public static final int LinkedObjectIdentifier = tagText(0x4c);
		public static final int MacSignature = tagBytes(0x4d);
		public static final int MacSignatureKeyInformation = tagStruct(0x4e);
		public static final int MaximumItems = tagInt(0x4f);
		public static final int MaximumResponseSize = tagInt(0x50);
		public static final int MessageExtension = tagStruct(0x51);
		public static final int Modulus = tagBigInt(0x52);
		public static final int Name = tagStruct(0x53);
		public static final int NameType = tagEnum(0x54);
		public static final int NameValue = tagText(0x55);
		public static final int ObjectGroup = tagText(0x56);
		public static final int ObjectType = tagEnum(0x57);
		public static final int Offset = tagInterval(0x58);
		public static final int OpaqueDataType = tagEnum(0x59);
		public static final int OpaqueDataValue = tagBytes(0x5a);
		public static final int OpaqueObject = tagStruct(0x5b);
		public static final int Operation = tagEnum(0x5c);
		public static final int OperationPolicyName = tagText(0x5d);
		public static final int P = tagBigInt(0x5e);
		public static final int PaddingMethod = tagEnum(0x5f);
		public static final int PrimeExponentP = tagBigInt(0x60);
		public static final int PrimeExponentQ = tagBigInt(0x61);
		public static final int PrimeFieldSize = tagBigInt(0x62);
		public static final int PrivateExponent = tagBigInt(0x63);
		public static final int PrivateKey = tagStruct(0x64);
		public static final int PrivateKeyTemplateAttribute = tagStruct(0x65);
		public static final int PrivateKeyUniqueIdentifier = tagText(0x66);
		public static final int ProcessStartDate = tagDateTime(0x67);
		public static final int ProtectStopDate = tagDateTime(0x68);
		/**
		 * Structure tag 0x42006901. The two entries after it are Integer tags under the next
		 * numbers: 0x42006A02 and 0x42006B02.
		 */
		public static final int ProtocolVersion = tagStruct(0x69);
		public static final int ProtocolVersionMajor = tagInt(0x6a);
		public static final int ProtocolVersionMinor = tagInt(0x6b);
		public static final int PublicExponent = tagBigInt(0x6c);
		public static final int PublicKey = tagStruct(0x6d);
		public static final int PublicKeyTemplateAttribute = tagStruct(0x6e);
		public static final int PublicKeyUniqueIdentifier = tagText(0x6f);
		public static final int PutFunction = tagEnum(0x70);
		public static final int Q = tagBigInt(0x71);
		public static final int QString = tagBytes(0x72);
		public static final int QLength = tagInt(0x73);
		public static final int QueryFunction = tagEnum(0x74);
		public static final int RecommendedCurve = tagEnum(0x75);
		public static final int ReplacedUniqueIdentifier = tagText(0x76);
		/**
		 * The header, message and payload tags for requests and responses occupy numbers 0x77 to
		 * 0x7c, all Structures. RequestMessage is 0x42007801 and ResponseMessage is 0x42007B01.
		 */
		public static final int RequestHeader = tagStruct(0x77);
		public static final int RequestMessage = tagStruct(0x78);
		public static final int RequestPayload = tagStruct(0x79);
		public static final int ResponseHeader = tagStruct(0x7a);
		public static final int ResponseMessage = tagStruct(0x7b);
		public static final int ResponsePayload = tagStruct(0x7c);
		public static final int ResultMessage = tagText(0x7d);
		public static final int ResultReason = tagEnum(0x7e);
		public static final int ResultStatus = tagEnum(0x7f);
		public static final int RevocationMessage = tagText(0x80);
		public static final int RevocationReason = tagStruct(0x81);
		public static final int RevocationReasonCode = tagEnum(0x82);
		public static final int KeyRoleType = tagEnum(0x83);
		public static final int Salt = tagBytes(0x84);
		public static final int SecretData = tagStruct(0x85);
		public static final int SecretDataType = tagEnum(0x86);
		public static final int SerialNumber = tagText(0x87);
		public static final int ServerInformation = tagStruct(0x88);
		public static final int SplitKey = tagStruct(0x89);
		public static final int SplitKeyMethod = tagEnum(0x8a);
		public static final int SplitKeyParts = tagInt(0x8b);
		public static final int SplitKeyThreshold = tagInt(0x8c);
		public static final int State = tagEnum(0x8d);
		public static final int StorageStatusMask = tagInt(0x8e);
		public static final int SymmetricKey = tagStruct(0x8f);
		public static final int Template = tagStruct(0x90);
		public static final int TemplateAttribute = tagStruct(0x91);
		public static final int TimeStamp = tagDateTime(0x92);
		public static final int UniqueBatchItemID = tagBytes(0x93);
		public static final int UniqueIdentifier = tagText(0x94);
		public static final int UsageLimits = tagStruct(0x95);
		/**
		 * UsageLimitsCount and UsageLimitsTotal use the LongInteger type byte 0x03, giving
		 * 0x42009603 and 0x42009703. UsageLimitsUnit beside them is an Enumeration at 0x42009805.
		 */
		public static final int UsageLimitsCount = tagInt64(0x96);
		public static final int UsageLimitsTotal = tagInt64(0x97);
		public static final int UsageLimitsUnit = tagEnum(0x98);
		public static final int Username = tagText(0x99);
		public static final int ValidityDate = tagDateTime(0x9a);
		public static final int ValidityIndicator = tagEnum(0x9b);
		public static final int VendorExtension = tagStruct(0x9c);
		public static final int VendorIdentification = tagText(0x9d);
		public static final int WrappingMethod = tagEnum(0x9e);
		public static final int X = tagBigInt(0x9f);
		public static final int Y = tagBigInt(0xa0);
		
		public static final int Password = tagText(0xa1);
		public static final int DeviceIdentifier = tagText(0xa2);
		public static final int EncodingOption = tagEnum(0xa3);
		public static final int ExtensionInformation = tagStruct(0xa4);
		public static final int ExtensionName = tagText(0xa5);
		public static final int ExtensionTag = tagInt(0xa6);
		public static final int ExtensionType = tagInt(0xa7);
		public static final int Fresh = tagBool(0xa8);
		public static final int MachineIdentifier = tagText(0xa9);
		public static final int MediaIdentifier = tagText(0xaa);
		public static final int NetworkIdentifier = tagText(0xab);
		public static final int ObjectGroupMember = tagEnum(0xac);
		public static final int CertificateLength = tagInt(0xad);
		public static final int DigitalSignatureAlgorithm = tagEnum(0xae);
		public static final int CertificateSerialNumber = tagBytes(0xaf);
		public static final int DeviceSerialNumber = tagText(0xb0);
		public static final int IssuerAlternativeName = tagBytes(0xb1);
		public static final int IssuerDistinguishedName = tagBytes(0xb2);
		public static final int SubjectAlternativeName = tagBytes(0xb3);
		public static final int SubjectDistinguishedName = tagBytes(0xb4);
		public static final int X509CertificateIdentifier = tagStruct(0xb5);
		public static final int X509CertificateIssuer = tagStruct(0xb6);
		public static final int X509CertificateSubject = tagStruct(0xb7);
		public static final int KeyValueLocation = tagStruct(0xb8);
		public static final int KeyValueLocationValue = tagText(0xb9);
		public static final int KeyValueLocationType = tagEnum(0xba);
		public static final int OriginalCreationDate = tagDateTime(0xbc);
		public static final int PGPKey = tagStruct(0xbd);
		public static final int PGPKeyVersion = tagInt(0xbe);
		public static final int AlternativeName = tagStruct(0xbf);
		public static final int AlternativeNameValue = tagText(0xc0);
		public static final int AlternativeNameType = tagEnum(0xc1);
		public static final int Data = tagBytes(0xc2);
		public static final int SignatureData = tagBytes(0xc3);
		public static final int DataLength = tagInt(0xc4);
		public static final int RandomIV = tagBool(0xc5);
		public static final int MACData = tagBytes(0xc6);
		public static final int AttestationType = tagEnum(0xc7);
		public static final int Nonce = tagStruct(0xc8);
		public static final int NonceID = tagBytes(0xc9);
		public static final int NonceValue = tagBytes(0xca);
		public static final int AttestationMeasurement = tagBytes(0xcb);
		public static final int AttestationAssertion = tagBytes(0xcc);
		public static final int IVLength = tagInt(0xcd);
		public static final int TagLength = tagInt(0xce);
		public static final int FixedFieldLength = tagInt(0xcf);
		public static final int CounterLength = tagInt(0xd0);
		public static final int InitialCounterValue = tagInt(0xd1);
		public static final int InvocationFieldLength = tagInt(0xd2);
		public static final int AttestationCapableIndicator = tagBool(0xd3);

		public static final int OffsetItems = tagInt(0xd4);
		public static final int LocatedItems = tagInt(0xd5);
		public static final int CorrelationValue = tagBytes(0xd6);
		public static final int InitIndicator = tagBool(0xd7);
		public static final int FinalIndicator = tagBool(0xd8);
		public static final int RNGParameters = tagStruct(0xd9);
		public static final int RNGAlgorithm = tagEnum(0xda);
		public static final int DRBGAlgorithm = tagEnum(0xdb);
		public static final int FIPS186Variation = tagEnum(0xdc);
		public static final int PredictionResistance = tagBool(0xdd);
		public static final int RandomNumberGenerator = tagEnum(0xde);
		public static final int ValidationInformation = tagStruct(0xdf);
		public static final int ValidationAuthorityType = tagEnum(0xe0);
		public static final int ValidationAuthorityCountry = tagText(0xe1);
		public static final int ValidationAuthorityURI = tagText(0xe2);
		public static final int ValidationVersionMajor = tagInt(0xe3);
		public static final int ValidationVersionMinor = tagInt(0xe4);
		public static final int ValidationType = tagEnum(0xe5);
		public static final int ValidationLevel = tagEnum(0xe6);
		public static final int ValidationCertificateIdentifier = tagText(0xe7);
		public static final int ValidationCertificateURI = tagText(0xe8);
		public static final int ValidationVendorURI = tagText(0xe9);
		public static final int ValidationProfile = tagText(0xea);
		public static final int ProfileInformation = tagStruct(0xeb);
		public static final int ProfileName = tagEnum(0xec);
		public static final int ServerURI = tagText(0xed);
		public static final int ServerPort = tagInt(0xee);
		public static final int StreamingCapability = tagBool(0xef);
		public static final int AsynchronousCapability = tagBool(0xf0);
		public static final int AttestationCapability = tagBool(0xf1);
		public static final int UnwrapMode = tagEnum(0xf2);
		public static final int DestroyAction = tagEnum(0xf3);
		public static final int ShreddingAlgorithm = tagEnum(0xf4);
		public static final int RNGMode = tagEnum(0xf5);
		public static final int ClientRegistrationMethod = tagEnum(0xf6);
		public static final int CapabilityInformation = tagStruct(0xf7);
		public static final int KeyWrapType = tagEnum(0xf8);
		public static final int BatchUndoCapability = tagBool(0xf9);
		public static final int BatchContinueCapability = tagBool(0xfa);
		public static final int PKCS12FriendlyName = tagText(0xfb);

		public static final int Description = tagText(0xfc);
		public static final int Comment = tagText(0xfd);
		public static final int AuthenticatedEncryptionAdditionalData = tagBytes(0xfe);
		/**
		 * The last number that fits in the low byte of the number field: tagBytes(0xFF) gives
		 * 0x4200FF08. From SaltLength onward, numbers exceed 0xFF and use the upper byte of the
		 * 16-bit field; for example, tagInt(0x100) gives 0x42010002.
		 */
		public static final int AuthenticatedEncryptionTag = tagBytes(0xFF);
		public static final int SaltLength = tagInt(0x100);
		public static final int MaskGenerator = tagEnum(0x101);
		public static final int MaskGeneratorHashingAlgorithm = tagEnum(0x102);
		public static final int PSource = tagBytes(0x103);
		public static final int TrailerField = tagInt(0x104);
		public static final int ClientCorrelationValue = tagText(0x105);
		public static final int ServerCorrelationValue = tagText(0x106);
		public static final int DigestedData = tagBytes(0x107);
		public static final int CertificateSubjectCN = tagText(0x108);
		public static final int CertificateSubjectO = tagText(0x109);
		public static final int CertificateSubjectOU = tagText(0x10a);
		public static final int CertificateSubjectEmail = tagText(0x10b);
		public static final int CertificateSubjectC = tagText(0x10c);
		public static final int CertificateSubjectST = tagText(0x10d);
		public static final int CertificateSubjectL = tagText(0x10e);
		public static final int CertificateSubjectUID = tagText(0x10f);
		public static final int CertificateSubjectSerialNumber = tagText(0x110);
		public static final int CertificateSubjectTitle = tagText(0x111);
		public static final int CertificateSubjectDC = tagText(0x112);
		public static final int CertificateSubjectDNQualifier = tagText(0x113);
		public static final int CertificateIssuerCN = tagText(0x114);
		public static final int CertificateIssuerO = tagText(0x115);
		public static final int CertificateIssuerOU = tagText(0x116);
		public static final int CertificateIssuerEmail = tagText(0x117);
		public static final int CertificateIssuerC = tagText(0x118);
		public static final int CertificateIssuerST = tagText(0x119);
		public static final int CertificateIssuerL = tagText(0x11a);
		public static final int CertificateIssuerUID = tagText(0x11b);
		public static final int CertificateIssuerSerialNumber = tagText(0x11c);
		public static final int CertificateIssuerTitle = tagText(0x11d);
		public static final int CertificateIssuerDC = tagText(0x11e);
		public static final int CertificateIssuerDNQualifier = tagText(0x11f);
		
		/**
		 * The last standard-prefix block, all Boolean. ReplaceExisting at 0x124 is the largest
		 * standard number here, giving 0x42012406, well inside the 16-bit limit of stdTag.
		 */
		public static final int Sensitive = tagBool(0x120);
		public static final int AlwaysSensitive = tagBool(0x121);
		public static final int Extractable = tagBool(0x122);
		public static final int NeverExtractable = tagBool(0x123);
		public static final int ReplaceExisting =  tagBool(0x124);

		// CryptoKI
		public static final int CKA_CLASS = extTagEnum(0x0000);
		/**
		 * From here to the end of Tag, every constant uses an extTag helper, so its high byte is
		 * 0x54. CKA_CLASS above packs number 0x0000 with Enumeration into 0x54000005, and
		 * CKA_TOKEN gives 0x54000106. Number zero is valid because the prefix and type bytes keep
		 * the result nonzero.
		 */
		public static final int CKA_TOKEN = extTagBool(0x0001);
		public static final int CKA_PRIVATE = extTagBool(0x0002);
		public static final int CKA_LABEL = extTagText(0x0003);
		public static final int CKA_APPLICATION = extTagText(0x0010);
		public static final int CKA_VALUE = extTagBytes(0x0011);
		public static final int CKA_CERTIFICATE_TYPE = extTagEnum(0x80);
		public static final int CKA_ISSUER = extTagBytes(0x81);
		public static final int CKA_SERIAL_NUMBER = extTagBytes(0x82);
		public static final int CKA_CERTIFICATE_CATEGORY = extTagEnum(0x87);
		public static final int CKA_URL = extTagText(0x89);
		public static final int CKA_OBJECT_ID = extTagBytes(0x12);
		public static final int CKA_CHECK_VALUE = extTagBytes(0x90);
		/**
		 * This block is not in numeric order; for example, 0x166 sits between 0x90 and 0x100.
		 * Order has no effect, since each value depends only on its own arguments. This constant
		 * evaluates to 0x54016605.
		 */
		public static final int CKA_KEY_GEN_MECHANISM = extTagEnum(0x166);
		public static final int CKA_KEY_TYPE = extTagEnum(0x100);
		public static final int CKA_SUBJECT = extTagBytes(0x101);
		public static final int CKA_ID = extTagBytes(0x102);
		public static final int CKA_SENSITIVE = extTagBool(0x103);
		public static final int CKA_ENCRYPT = extTagBool(0x104);
		public static final int CKA_DECRYPT = extTagBool(0x105);
		public static final int CKA_WRAP = extTagBool(0x106);
		public static final int CKA_UNWRAP = extTagBool(0x107);
		public static final int CKA_SIGN = extTagBool(0x108);
		public static final int CKA_SIGN_RECOVER = extTagBool(0x109);
		public static final int CKA_VERIFY = extTagBool(0x10a);
		public static final int CKA_VERIFY_RECOVER = extTagBool(0x10b);
		public static final int CKA_DERIVE = extTagBool(0x10c);
		public static final int CKA_START_DATE = extTagDateTime(0x110);
		public static final int CKA_END_DATE = extTagDateTime(0x111);
		/**
		 * The key-part entries here use the BigInteger type byte 0x04; for example, number 0x120
		 * gives 0x54012004. CKA_MODULUS_BITS on the next line is an Integer tag, 0x54012102.
		 */
		public static final int CKA_MODULUS = extTagBigInt(0x120);
		public static final int CKA_MODULUS_BITS = extTagInt(0x121);
		public static final int CKA_PUBLIC_EXPONENT = extTagBigInt(0x122);
		public static final int CKA_PRIVATE_EXPONENT = extTagBigInt(0x123);
		public static final int CKA_PRIME_1 = extTagBigInt(0x124);
		public static final int CKA_PRIME_2 = extTagBigInt(0x125);
		public static final int CKA_EXPONENT_1 = extTagBigInt(0x126);
		public static final int CKA_EXPONENT_2 = extTagBigInt(0x127);
		public static final int CKA_COEFFICIENT = extTagBigInt(0x128);
		public static final int CKA_VALUE_LEN = extTagInt(0x161);
		public static final int CKA_EXTRACTABLE = extTagBool(0x162);
		public static final int CKA_LOCAL = extTagBool(0x163);
		public static final int CKA_NEVER_EXTRACTABLE = extTagBool(0x164);
		public static final int CKA_ALWAYS_SENSITIVE = extTagBool(0x165);
		public static final int CKA_MODIFIABLE = extTagBool(0x170);
		public static final int CKA_ALWAYS_AUTHENTICATE = extTagBool(0x202);
		public static final int CKA_EC_PARAMS = extTagBytes(0x180);
		public static final int CKA_EC_POINT = extTagBytes(0x181);
		public static final int CKA_MECHANISM_TYPE = extTagEnum(0x500);
		public static final int CKA_TRUSTED = extTagBool(0x86);
		public static final int CKA_WRAP_WITH_TRUSTED = extTagBool(0x210);
		public static final int xID = extTagBool(0x211);
		
		/**
		 * Numbers in the 0x72xx range carry mixed types. This one is LongInteger, so
		 * extTagInt64(0x7201) gives 0x54720103.
		 */
		public static final int DyDYCKA_UID = extTagInt64(0x7201); // 7201/ unsigned long UID 
		public static final int DyDYCKA_PASS_EC_POINT = extTagBytes(0x7202);  // 7202/ byte array Pass EcPoint,
		public static final int DyDYCKA_DATA_EC_POINT = extTagBytes(0x7203);  // 7203/ byte array Data EcPoint,
		/**
		 * Built with the BigInteger type byte rather than ByteString like its neighbours, so its
		 * full tag is 0x54720604. A reader matching whole tags finds it only under that type.
		 */
		public static final int DyDYCKA_ECDSA_ENC_PUB_KEY = extTagBigInt(0x7206); // 7206/ byte array ECDSA EncPublicKey
		public static final int DyDYCKA_LIMA_PUB_KEY = extTagBytes(0x7207); // 7207/ byte array LIMA Pub Key
		public static final int DyDYCKA_EDDSA_PUB_KEY = extTagBytes(0x7208);  // 7208/ byte arrayEDDSA LIMA Pub Key
		public static final int DyDYCKA_ERASE_KEY_MATERIAL = extTagBool(0x7209);  // 7209/ boolean Erase Key material
		public static final int DyDYCKA_FIPS = extTagBool(0x720A);  // 720A/ boolean FIPS
		public static final int DyCKA_MPC_SIGN_PROTECTED = extTagBool(0x720B); 
		public static final int DyCKA_INTEGRITY_SIGNATURE = extTagBytes(0x720C); 
		public static final int DYCKA_OBJECT_GROUPS = extTagText(0x720F);
		/**
		 * The ECDSA and EDDSA groups use parallel numbers that differ only in the third hex digit.
		 * This one gives 0x54721002, and DYCKA_EDDSA_BIP_LEVEL at 0x7230 gives 0x54723002.
		 */
		public static final int DYCKA_ECDSA_BIP_LEVEL = extTagInt(0x7210);
		public static final int DYCKA_ECDSA_BIP_CHILD_NUMBER = extTagInt(0x7211);
		public static final int DYCKA_ECDSA_BIP_PARENT_FINGERPRINT = extTagBytes(0x7212);
		public static final int DYCKA_ECDSA_BIP_CPAR = extTagBytes(0x7213);
		public static final int DYCKA_ECDSA_BIP_PARENT_UID = extTagInt64(0x7214);
		public static final int DYCKA_ECDSA_BIP_HARDENED = extTagBool(0x7215);
		public static final int DYCKA_EDDSA_BIP_LEVEL = extTagInt(0x7230);
		public static final int DYCKA_EDDSA_BIP_CHILD_NUMBER = extTagInt(0x7231);
		public static final int DYCKA_EDDSA_BIP_CPAR = extTagBytes(0x7233);
		public static final int DYCKA_EDDSA_BIP_PARENT_UID = extTagInt64(0x7234);
		public static final int DYCKA_EDDSA_BIP_HARDENED = extTagBool(0x7235);

		/**
		 * Four ByteString tags on consecutive numbers 0x7220 to 0x7223, giving 0x54722008 through
		 * 0x54722308.
		 */
		public static final int DYCKA_DIGEST_SHA_1 = extTagBytes(0x7220); // Object Digest SHA1
		public static final int DYCKA_DIGEST_SHA256 = extTagBytes(0x7221); // Object Digest SHA2-256
		public static final int DYCKA_DIGEST_SHA384 = extTagBytes(0x7222); // Object Digest SHA2-384
		public static final int DYCKA_DIGEST_SHA512 = extTagBytes(0x7223); // Object Digest SHA2-512
		

		/**
		 * Numbers in the 0xFFxx range use the full 16-bit field. extTagBytes(0xFF01) gives
		 * 0x54FF0108, and the prefix byte stays 0x54 because 0xFF01 << 8 is 0xFF0100, below
		 * 0x1000000.
		 */
		public static final int DyAuth = extTagBytes(0xFF01); 
		public static final int DyMgfAlg = extTagEnum(0xFF02); 
		public static final int DyPssSaltSize = extTagInt(0xFF03); 
		public static final int DySecretSize = extTagInt(0xFF04); 
		public static final int DyPartitionName = extTagText(0xFF05); 
		public static final int DyPartitionId = extTagText(0xFF06); 
		public static final int DyServer = extTagText(0xFF07); 
		public static final int DyLIMAKeyType = extTagEnum(0xFF08); 
		public static final int DyLIMAPrivateKey = extTagBytes(0xFF09); 
		public static final int DyLIMAPublicKey = extTagBytes(0xFF0A); 
		public static final int DyPaillierKey = extTagBytes(0xFF0B); 
		public static final int DyDetails = extTagBytes(0xFF10); 
		public static final int DyAuthType = extTagEnum(0xFF11); 
		public static final int DyRole = extTagText(0xFF12); 
		public static final int DyMode = extTagEnum(0xFF13); 
		public static final int DyActivationCode = extTagText(0xFF14); 
		public static final int DyCertificateRequest = extTagBytes(0xFF15); 
		public static final int DyPfxPassword = extTagText(0xFF16); 
		public static final int DyPFX = extTagBytes(0xFF17); 
		public static final int DyCertificate = extTagBytes(0xFF18); 
		public static final int DyObject = extTagText(0xFF19); 
		public static final int DyPublicKey = extTagBytes(0xFF1A); 
		
		/**
		 * The numbers in this block do not form one run: 0x1004 to 0x1008 sit beside 0xFF2x and
		 * 0xFF4x entries. extTagText(0x1004) gives 0x54100407.
		 */
		public static final int DySecret = extTagText(0x1004);
		public static final int DyOperation = extTagBool(0x1005);
		public static final int DyOperations = extTagInt(0x1006);
		public static final int DyPrivateOperation = extTagBool(0x1008);
		public static final int DyEp = extTagText(0xFF20);
		public static final int DyPartner = extTagText(0xFF21);
		public static final int DyAuxiliary=extTagText(0xFF22);
		public static final int DyEpPublic=extTagText(0xFF23);
		public static final int DyPartnerPublic = extTagText(0xFF24);
		public static final int DyAuxiliaryPublic=extTagText(0xFF25);
		public static final int DyEpCertificateThumbPrint=extTagText(0xFF26);
		public static final int DyPartnerCertificateThumbPrint=extTagText(0xFF27);
		public static final int DyAuxiliaryCertificateThumbPrint=extTagText(0xFF28);
		public static final int DyForce=extTagText(0xFF29);
		public static final int DyTopology = extTagText(0xFF40); 
		public static final int DyStatus = extTagText(0xFF41); 
		public static final int DyFull = extTagBool(0xFF42); 
		public static final int DyPassword = extTagText(0xFF43); 
		public static final int DyPartition = extTagText(0xFF44); 
		public static final int DyPresent = extTagBool(0xFF45); 
		public static final int DyPairOnly = extTagBool(0xFF46);
		public static final int DyTitle = extTagText(0xFF47);
		public static final int DySoUser = extTagText(0xFF48);
		public static final int DyEpCertificate=extTagBytes(0xFF30);
		public static final int DyPartnerCertificate=extTagBytes(0xFF31);
		public static final int DyAuxiliaryCertificate=extTagBytes(0xFF32);
		public static final int DyGetAllCAs = extTagBool(0xFF33);
		
		/**
		 * Numbers 0xFF40 to 0xFF43 appear both here and in the DyTopology block, but each pair has
		 * different type bytes, so the ints differ too. DyTopology is 0x54FF4007 (TextString) and
		 * DyExportable is 0x54FF4002 (Integer). DyPassword is 0x54FF4307 and DyNonExportable is
		 * 0x54FF4306. Code that keys on the whole tag keeps them apart; code that keys only on
		 * (tag >>> 8) & 0xFFFF does not.
		 */
		public static final int DyExportable = extTagInt(0xFF40); 
		public static final int DyWrapable = extTagBytes(0xFF41); 
		public static final int DyWrapableWithTrusted = extTagBytes(0xFF42); 
		public static final int DyNonExportable = extTagBool(0xFF43); 
		
		// DSE
		public static final int DyClient = extTagText(0xFF52); // FF52
		public static final int DyServerName = extTagText(0xFF53); // FF53
		public static final int DyRetries = extTagInt(0xFF54); // FF54/ integer
		public static final int DyGenerateAttestation = extTagBool(0xFF55); // FF55/ boolean : True - generate new attestation for get request
		public static final int DyCaCertificate = extTagBytes(0xFF56); // FF56/ byte array  : CA certificate
		public static final int DyOperationsGroup = extTagBytes(0xFF57); // FF57/ byte array  : export operations group
		public static final int DyTemplate = extTagText(0xFF58); // FF58/ byte array : CRT template
		public static final int DyGenericKey = extTagText(0xFF59); // FF59/ byte array : key GENERIC KEY
		
		// Partition Binder		
		public static final int DyBackup = extTagText(0xFF70); // FF70/ string backup Name

		// Object get
		public static final int DyChain = extTagText(0xFE5A); // FE5A/ byte array PEM Chain
		/**
		 * This is a packed TextString tag, 0x54FE5B07. It is distinct from the nested class
		 * KMIP.DyObjectGroup, which holds plain int values, so refer to this one as
		 * Tag.DyObjectGroup.
		 */
		public static final int DyObjectGroup = extTagText(0xFE5B); // FE5B/ byte array  : object group
		public static final int DyIsPrimaryObject = extTagBool(0xFE5C); // FE5C/ boolean Primary Object
		public static final int DyCreatedUsingDerive =  extTagBool(0xFE5D); // FE5D/ boolean Created using derive
		public static final int DyIsSync = extTagBool(0xFE5E); // FE5E/ boolean Synced Object
		public static final int DyDateCreated = extTagText(0xFF60); // FF60/ String : Date Created 	
		public static final int DyLastUpdated = extTagText(0xFF61); // FF61/ String : Last Updated
		public static final int DyLastPasswordUpdated = extTagText(0xFF62); // FF62/ String : Last Password Updated
		
		// Configuration
		public static final int DyClientRegistrainRetries = extTagInt(0xFF80); // FF80/ Integer Client Activation Retries
		public static final int DyClientRegistrationTimeout = extTagInt(0xFF81); // FF81/ Integer Client Activation Timeout (minutes)
		public static final int DyUserLoginRetries = extTagInt(0xFF82); // FF82/ Integer Logon_Max_Retries
		public static final int DySamlTimeout = extTagInt(0xFF83); // FF83/ Integer SAML Assertion Timeout (minutes)
		public static final int DySamlCertificate = extTagBytes(0xFF84); // FF84/ byte array SAML Certificate
		public static final int DyPasswordComplexity = extTagBool(0xFF85); // FF85/ boolean Password Complexity
		public static final int DyPasswordLength = extTagBytes(0xFF86); // FF86/ Password Length
		public static final int DyCheckClientIp = extTagBool(0xFF87); // FF87/ check client IP
		public static final int DyPartitionInheritance = extTagBool(0xFF88); // FF88/ Partition Inheritance
		public static final int DyCertificatePropagation = extTagBool(0xFF89); // FF89/ certificate propagation
		/**
		 * Item number 0xFF90 is also used by DyRefreshInterval further down. This Enumeration form
		 * gives 0x54FF9005 and the Integer form gives 0x54FF9002, so the whole tags differ. The
		 * nested class with the same name at the end holds separate int values, not tags.
		 */
		public static final int DyPartitionFipsRequirements = extTagEnum(0xFF90); // FF90/ enum PartitionFipsRequirements
		public static final int DyDoActivate = extTagBool(0xFF8A); // FF8A/ boolean DoActivate
		public static final int DyKeyOnly = extTagBool(0xFF8B); // FF8B/ boolean KeyOnly
		public static final int DyTestMode = extTagBool(0xFF8C); // FF8C/ boolean test Mode
		public static final int DyDeleteCertificate = extTagBool(0xFF8D); // FF8D/ boolean Delete Certificate after usage
		public static final int DyJwtTimeout = extTagInt(0xFF8E); // FF8E/ integer JWT Timeout (Mins)
		public static final int DyJwtLimit = extTagInt(0xFF5C); // FF5C/ integer JWT Limit (KBytes)
		public static final int DyRoleObjectPermission = extTagStructure(0xFF8F); // FF8F/ structure RoleObjectPermission
		public static final int DyRefreshInterval = extTagInt(0xFF90); // FF90/ Integer Certificate Refresh interval (minutes)
		public static final int DySyncInterval = extTagInt(0xFF91); // FF91/ Integer Key Sync Interval (minutes)
		public static final int DyCheckAllowServers = extTagInt(0xFF92); // FF92/ integer Check Allow Servers interval (minutes)
		public static final int DyAllowNoCertificate = extTagBool(0xFF93); // FF93/ boolean Allow No Certificate
		public static final int DyAllowDefaultClient = extTagBool(0xFF94); // FF94/ boolean Allow Default Client
		public static final int DySeedInterval = extTagInt(0xFF95); // FF95/ integer Seed Interval (seconds)
		public static final int DyLicense = extTagInt(0xFF96); // FF96/ integer License (days)
		public static final int DyVersion = extTagText(0xFF97); // FF97/ string Version 
		public static final int DyAllowNat = extTagBool(0xFF98); // FF98/ boolean Allow Nat
		public static final int DyRootCaCertificateExpiration = extTagInt(0xFF99); // FF99/ Integer CA Certificate Expiration (days)
		public static final int DyServerCertificateExpiration = extTagInt(0xFF9A); // FF9A/ Integer Server Certificate Expiration (days)
		public static final int DyClientCertificateExpiration = extTagInt(0xFF9B); // FF9B/ Integer Client Certificate Expiration (days)
		public static final int DyRootCaCertificatePreExpiry = extTagInt(0xFF9C); // FF9C/ Integer CA Certificate Pre-expiry (days)
		public static final int DyServerCertificatePreExpiry = extTagInt(0xFF9D); // FF9D/ Integer Server Certificate Pre-expiry (days)
		public static final int DyClientCertificatePreExpiry = extTagInt(0xFF9E); // FF9E/ Integer Client Certificate Pre-expiry (days)
		public static final int DyActivationCodeLength = extTagInt(0xFF9F); // FF9F/ Integer Client Activation Code Length
		public static final int DyExpiration = extTagText(0xFF5A); // FF5A/ String Expiration 
		public static final int DyClientCertExpiring = extTagBool(0xFF5B); // FF5B/ Boolean Client Certificate Expiring
		public static final int DyIpRange = extTagText(0xFFC0); // FFC0/ String min IP - max IP
		public static final int DyEnforceUniqueName = extTagBool(0xffc1); // ffc1/ boolean Enforce unique name for sub partition
		public static final int DyEnforceUniqueDescription = extTagBool(0xffc2); // ffc2/ boolean Enforce unique description for sub partition
		public static final int DyOfflineBackupKey = extTagBytes(0xffc3); // ffc3/ byte array public offline backup key file	
		public static final int DyGrantType = extTagInt(0xFFC4);  // FFC4 / Integer Password/JWT/None grant type
		public static final int DyClientSecretExpiration = extTagInt(0xFFC5);  // FFC5 / timestamp Client Secret Expiration
		public static final int DyJwtExpiresAt = extTagText(0xFFC6);  // FFC6 / string JWT expires at
		public static final int DyJwtExpiresIn = extTagInt(0xFFC7);  // FFC7 / Integer JWT expires in
		public static final int DyRefreshJwt = extTagInt(0xFFC8);  // FFC8 / Integer refresh Jwt interval (minutes)
		public static final int DyLastActivity = extTagText(0xFFC9);  // FFC9 / String Last activity
		public static final int DyLastLogout = extTagText(0xFFCA);  // FFCA / String Last logout
		
		// Quorum 
		public static final int DyQuorumValue = extTagText(0xFFA0);  // FFA0 / string QuorumValue
		public static final int DyQuorumInitiator = extTagText(0xFFA1);   // FFA1 / string QuorumInitiator
		public static final int DyQuorumIsApproved = extTagBool(0xFFA2);   // FFA2 / bool QuorumIsApproved
		public static final int DyQuorumApprover = extTagText(0xFFA3);   // FFA3 / string  QuorumApprover
		/**
		 * LongInteger type: extTagInt64(0xFFA4) gives 0x54FFA403.
		 */
		public static final int DyQuorumDate = extTagInt64(0xFFA4);   // FFA4 / long64 QuorumDate
		public static final int DyQuorumOperations = extTagText(0xFFA5);   // FFA5 / string Quorum Restricted Operations
		public static final int DyQuorumTimeout = extTagInt(0xFFA6);   // FFA6 / integer Quorum timeout (hours)
		public static final int DyAllowOnlyCrypto = extTagBool(0xFFB0);   // FFB0 / bool signature is mandatory for crypto operations
		public static final int DyLdapProviderUrl = extTagText(0xFFB1);   // FFB1 / string ldap provider url, ldapUrl:ldapPort
		public static final int DyLdapBindDn = extTagText(0xFFB2);   // FFB2 / string ldap bind dn
		public static final int DyLdapBindDnPwd = extTagText(0xFFB3);   // FFB3  / string ldap bind dn password
		public static final int DyLdapCaCert = extTagBytes(0xFFB4);  // FFB4  / byte array ldap ca cert BASE64
		public static final int DyLdapSearchFilter = extTagText(0xFFB5);  // FFB5 / string ldap search filter
		public static final int DyLdapDoNotVerifyCert = extTagBool(0xFFB7);  // FFB7 / boolean ldap do not verify cert from server
		public static final int DyKeyRotationExecTime = extTagText(0xFFB8);  // FFB8 / string hh:mm (24 hour format) Execution time for Auto Key Rotation
		public static final int DyLdapSearchBase = extTagText(0xFFB9);  // FFB9 / string ldap search base  e.g. dc=MyCompanyDomain,dc=Com
		public static final int DySignAttributes = extTagBool(0xFFE0);   // FFE0 / bool Attribute signature is mandatory
		public static final int DyFips = extTagBool(0xFFE1);   // FFE1 / bool  FIPS 1=on,0=off (default)
		public static final int DyKeyRotationInterval = extTagInt(0xFFE2);   // FFE2 / integer Autokey rotation interval (minutes)
		public static final int DyNextKeyRotationTime = extTagInt64(0xFFE3);   // FFE3 / int64  Next Autokey Rotation time (represents timestamp in ms)
				
		public static final int DyConnectTimeout = extTagInt(0xFFD0);    // FFD0 / integer httpconnect timeout seconds 
		public static final int DyReadTimeout = extTagInt(0xFFD1);    // FFD1 / integer httpread timeout seconds 
		public static final int DyWriteTimeout = extTagInt(0xFFD2);    // FFD2 / integer http write timeout seconds 
		public static final int DyCipherSuite = extTagText(0xFFD3);    // FFD3 / string   cipher suite
		public static final int DyKeepAliveIdle = extTagInt(0xFFD4);   // FFD4 / integer idle timeout seconds for keep alive 
		public static final int DyKeepAliveInterval = extTagInt(0xFFD5);   // FFD5 / integer keep alive inteval 
		public static final int DyKeepAliveCount = extTagInt(0xFFD6);  // FFD6 / integer retries for keep alive 
		public static final int DyJws = extTagBytes(0xFFD7);  // FFD7 / bytearray JSON Web Signature 
		/**
		 * DyDateFrom and DyDateTo are DateTime-typed extension tags, 0x54FFD809 and 0x54FFD909.
		 * DyPeriod after them is an Enumeration, 0x54FFDA05.
		 */
		public static final int DyDateFrom = extTagDateTime(0xFFD8); // FFD8 / time range from 
		public static final int DyDateTo = extTagDateTime(0xFFD9); // FFD9 / time range to 
		public static final int DyPeriod = extTagEnum(0xFFDA); // FFDA period as enum 
		public static final int DyDseVersion = extTagText(0xFFDB); // FFDB String DSE Version
		public static final int DyDseKeyNamespace = extTagText(0xFFDC); // FFDC String Key Namespace
		public static final int DyCheckJwtOriginator = extTagText(0xFFDD); // FFDD String JWT must be from Server or Client
		public static final int DyFullDelete = extTagBool(0xFFDE); //FFDE boolean FullDelete in Hsm simulator
		public static final int DyEncDecForWrapUnWrap = extTagBool(0xFFE5); //FFE5 boolean Wrap/Unwrap or Encrypt/Decrypt in Hsm simulator
	}

	/**
	 * Holds the same three values as BatchErrorContinuationOption further down. Like every value
	 * class below, its fields are literal compile-time constants, so unlike Tag they can be switch
	 * case labels. Java also inlines them into the code that reads them, so changing a value means
	 * recompiling that code.
	 */
	public static class ErrorOption {
		public static final int Continue = 1;
		public static final int Stop = 2;
		public static final int Undo = 3;
	}
	
	public static class AttestationType {
		public static final int Quote = 1;
		public static final int TCGIntegrityReport = 2;
		public static final int SAMLAssertion = 3;
		/**
		 * A value with the top bit set, such as 0x80000001, is negative as a Java int
		 * (-2147483647), so it compares less than every standard value. It widens with sign
		 * extension: (long) 0x80000001 is 0xFFFFFFFF80000001, while Integer.toUnsignedLong gives
		 * 0x80000001L. The same holds for every 0x8000xxxx constant in the classes below.
		 */
		public static final int DyJwtAssertion = 0x80000001;
	}
	
	public static class RevocationReason {
		public static final int Unspecified = 1;
		public static final int KeyCompromise = 2;
		public static final int CACompromise = 3;
		public static final int AffiliationChanged = 4;
		public static final int Superseded = 5;
		public static final int CessationOfOperation = 6;
		public static final int PrivilegeWithdrawn = 7;
	}
	
	public static class CredentialType {
		public static final int UsernameAndPassword = 1;
		public static final int Device = 2;
		public static final int Attestation = 3;
	}
	
	public static class KeyCompressionType {
		public static final int ECPublicKeyTypeUncompressed = 1;
		public static final int ECPublicKeyTypeX9_62CompressedPrime = 2;
		public static final int ECPublicKeyTypeX9_62CompressedChar2 = 3;
		public static final int ECPublicKeyTypeX9_62Hybrid = 4;
	}
	
	/**
	 * Standard formats run from 1 to 22 with no gaps, and the six extension formats count up from
	 * 0x80000001. A test of 1 <= value && value <= 22 selects the standard ones, whereas value <=
	 * 22 alone also accepts the negative extension values.
	 */
	public static class KeyFormatType {
		public static final int Raw = 1;
		public static final int Opaque = 2;
		public static final int PKCS_1 = 3;
		public static final int PKCS_8 = 4;
		public static final int X_509 = 5;
		public static final int ECPrivateKey = 6;
		public static final int TransparentSymmetricKey = 7;
		public static final int TransparentDSAPrivateKey = 8;
		public static final int TransparentDSAPublicKey = 9;
		public static final int TransparentRSAPrivateKey = 10;
		public static final int TransparentRSAPublicKey = 11;
		public static final int TransparentDHPrivateKey = 12;
		public static final int TransparentDHPublicKey = 13;
		public static final int TransparentECDSAPrivateKey = 14;
		public static final int TransparentECDSAPublicKey = 15;
		public static final int TransparentECDHPrivateKey = 16;
		public static final int TransparentECDHPublicKey = 17;
		public static final int TransparentECMQVPrivateKey = 18;
		public static final int TransparentECMQVPublicKey = 19;
		public static final int TransparentECPrivateKey = 20;
		public static final int TransparentECPublicKey = 21;
		public static final int PKCS_12 = 22;
		public static final int TransparentLIMAPrivateKey = 0x80000001;
		public static final int PUBLIC_PEM = 0x80000002;
		public static final int PFX = 0x80000003;
		public static final int OBFUSCATED_PEM = 0x80000004;
		public static final int NOTARY = 0x80000005;
		public static final int PRIVATE_PEM = 0x80000006;
	}
	
	public static class WrappingMethod {
		public static final int Encrypt = 1;
		public static final int MACsign = 2;
		public static final int EncryptthenMACsign = 3;
		public static final int MACsignthenencrypt = 4;
		public static final int TR_31 = 5;
	}
	
	/**
	 * Values are not contiguous: 1 to 15, then 25, 69 and 70. These 18 constants cannot index a
	 * dense array directly without a lookup.
	 */
	public static class RecommendedCurve {
		public static final int P_192 = 1;
		public static final int K_163 = 2;
		public static final int B_163 = 3;
		public static final int P_224 = 4;
		public static final int K_233 = 5;
		public static final int B_233 = 6;
		public static final int P_256 = 7;
		public static final int K_283 = 8;
		public static final int B_283 = 9;
		public static final int P_384 = 10;
		public static final int K_409 = 11;
		public static final int B_409 = 12;
		public static final int P_521 = 13;
		public static final int K_571 = 14;
		public static final int B_571 = 15;
		public static final int SECP256K1 = 25;
		public static final int Curve25519 = 69;
		public static final int Curve448 = 70;
	}
	/**
	 * None is 0 here, outside the numbering from 1 used by most value classes; ObjectType does the
	 * same.
	 */
	public static class CertificateType {
		public static final int None = 0;
		public static final int X_509 = 1;
	}
	
	/**
	 * Values run from 1 to 19 with no gaps.
	 */
	public static class DigitalSignatureAlgorithm {
		public static final int Md2WithRSAEncryption = 1;
		public static final int Md5WithRSAEncryption = 2;
		public static final int SHA_1WithRSAEncryption = 3;
		public static final int SHA_224WithRSAEncryption = 4;
		public static final int SHA_256WithRSAEncryption = 5;
		public static final int SHA_384WithRSAEncryption = 6;
		public static final int SHA_512WithRSAEncryption= 7;
		public static final int RSASSA_PSS = 8;
		public static final int DSAWithSHA_1 = 9;
		public static final int DSAWithSHA224 = 10;
		public static final int DSAWithSHA256 = 11;
		public static final int ECDSAWithSHA_1 = 12;
		public static final int ECDSAWithSHA224 = 13;
		public static final int ECDSAWithSHA256 = 14;
		public static final int ECDSAWithSHA384 = 15;
		public static final int ECDSAWithSHA512 = 16;
		public static final int SHA3_256WithRSAEncryption = 17;
		public static final int SHA3_384WithRSAEncryption = 18;
		public static final int SHA3_512WithRSAEncryption= 19;

	}
	
	public static class SecretDataType {
		public static final int Password = 1;
		public static final int Seed = 2;
	}
	
	public static class NameType {
		public static final int UninterpretedTextString = 1;
		public static final int Uri = 2;
	}
	
	/**
	 * Standard values run from 0 to 9, with 0 meaning None. Five extension types follow, from
	 * 0x80000001 to 0x80000005.
	 */
	public static class ObjectType {
		public static final int None = 0;
		public static final int Certificate = 1;
		public static final int SymmetricKey = 2;
		public static final int PublicKey = 3;
		public static final int PrivateKey = 4;
		public static final int SplitKey = 5;
		public static final int Template = 6;
		public static final int SecretData = 7;
		public static final int OpaqueObject = 8;
		public static final int PGPKey = 9;
		public static final int DyPartition = 0x80000001;
		public static final int DyClient = 0x80000002;
		public static final int DyPartitionUser = 0x80000003;   // sub partition object
		public static final int DyRole = 0x80000004;
		public static final int DyGenericKey = 0x80000005;
	}
	
	/**
	 * Three extension-range values, all negative as ints. They are plain ints, not the packed
	 * Tag.DyObjectGroup tag.
	 */
	public static class DyObjectGroup {
		public static final int Crypto = 0x8000000A;
		public static final int SecretData = 0x8000000C;
		public static final int PublicData = 0x8000000D;
	}

	/**
	 * Standard values are not contiguous: 26 is followed by 28, and 30 is followed by 36. The
	 * extension algorithms run from 0x80000001 to 0x8000000c.
	 */
	public static class CryptographicAlgorithm {
		public static final int DES = 1;
		public static final int DES3 = 2;
		public static final int AES = 3;
		public static final int RSA = 4;
		public static final int DSA = 5;
		public static final int ECDSA = 6;
		public static final int HMAC_SHA1 = 7;
		public static final int HMAC_SHA224 = 8;
		public static final int HMAC_SHA256 = 9;
		public static final int HMAC_SHA384 = 10;
		public static final int HMAC_SHA512 = 11;
		public static final int HMAC_MD5 = 12;
		public static final int DH = 13;
		public static final int ECDH  = 14;
		public static final int ECMQV = 15;
		public static final int Blowfish = 16;
		public static final int Camellia = 17;
		public static final int Cast5 = 18;
		public static final int Idea = 19;
		public static final int Mars = 20;
		public static final int RC2 = 21;
		public static final int RC4 = 22;
		public static final int RC5 = 23;
		public static final int Skipjack = 24;
		public static final int Twofish = 25;
		public static final int EC = 26;
		public static final int ChaCha20 = 28;
		public static final int Poly1305 = 29;
		public static final int ChaCha20Poly1305 = 30;
		public static final int HMAC_SHA3_256 = 36;
		public static final int HMAC_SHA3_384 = 37;
		public static final int HMAC_SHA3_512 = 38;
		
		public static final int DyPRF = 0x80000001;
		public static final int DyPWD = 0x80000002;
		public static final int DyAES_SIV = 0x80000003;
		public static final int DyAES_XTS = 0x80000004;
		public static final int DyLIMA = 0x80000005;
		public static final int DyECDSAEnc = 0x80000006;
		public static final int DyDeriveConcat = 0x80000007;
		public static final int DyEDDSA = 0x80000008;
		public static final int DyPrfCMacCtr = 0x80000009;
		public static final int DySchnorr = 0x8000000a;
		public static final int DyTOTS = 0x8000000b;
		public static final int DyXMSS = 0x8000000c;
	}
	
	public static class BlockCipherMode {
		public static final int CBC = 1;
		public static final int ECB = 2;
		public static final int PCBC = 3;
		public static final int CFB = 4;
		public static final int OFB = 5;
		public static final int CTR = 6;
		public static final int CMAC = 7;
		public static final int CCM = 8;
		public static final int GCM = 9;
		public static final int CBCMAC = 10;
		public static final int XTS = 11;
		public static final int AESKeyWrappadding = 12;
		public static final int NISTKeyWrap = 13;

		/**
		 * 0x80000001 and 0x80000002 also appear in other classes here under other names. A bare
		 * value in that range only has meaning together with the tag it was read under.
		 */
		public static final int SIV = 0x80000001;
		public static final int GMAC = 0x80000002;
	}
	
	/**
	 * None is 1 here, not 0 as in CertificateType and ObjectType, so a zero value does not mean no
	 * padding.
	 */
	public static class PaddingMethod {
		public static final int None = 1;
		public static final int OAEP = 2;
		public static final int PKCS5 = 3;
		public static final int SSL3 = 4;
		public static final int Zeros = 5;
		public static final int ANSIX9_23 = 6;
		public static final int ISO = 7;
		public static final int PKCS1_V1_5 = 8;
		public static final int X9_31 = 9;
		public static final int PSS = 10;
		public static final int DyPrefix = 0x80000001;
		public static final int DySuffix = 0x80000002;
	}
	
	/**
	 * Values run from 1 to 11, then jump to 15 through 17.
	 */
	public static class HashingAlgorithm {
		public static final int MD2 = 1;
		public static final int MD4 = 2;
		public static final int MD5 = 3;
		public static final int SHA_1 = 4;
		public static final int SHA_224 = 5;
		public static final int SHA_256 = 6;
		public static final int SHA_384 = 7;
		public static final int SHA_512 = 8;
		public static final int RIPEMD_160 = 9;
		public static final int TIGER = 10;
		public static final int WHIRLPOOL = 11;
		public static final int SHA3_256 = 15;
		public static final int SHA3_384 = 16;
		public static final int SHA3_512 = 17;
	}
	
	/**
	 * Values run from 1 to 24 with no gaps.
	 */
	public static class KeyRoleType {
		public static final int BDK = 1;
		public static final int CVK = 2;
		public static final int DEK = 3;
		public static final int MKAC = 4;
		public static final int MKSMC = 5;
		public static final int MKSMI = 6;
		public static final int MKDAC = 7;
		public static final int MKDN = 8;
		public static final int MKCP = 9;
		public static final int MKOTH = 10;
		public static final int KEK = 11;
		public static final int MAC16609 = 12;
		public static final int MAC97971 = 13;
		public static final int MAC97972 = 14;
		public static final int MAC97973 = 15;
		public static final int MAC97974 = 16;
		public static final int MAC97975 = 17;
		public static final int ZPK = 18;
		public static final int PVKIBM = 19;
		public static final int PVKPVV = 20;
		public static final int PVKOTH = 21;
		public static final int DUKPT = 22;
		public static final int IV = 23;
		public static final int TRKBK = 24;
	}
	
	/**
	 * Six values, 1 to 6; no constant is 0.
	 */
	public static class State {
		public static final int PreActive = 1;
		public static final int Active = 2;
		public static final int Deactivated = 3;
		public static final int Compromised = 4;
		public static final int Destroyed = 5;
		public static final int DestroyedCompromised = 6;
	}
	
	/**
	 * Uses the same numbers as RevocationReason above. One member is spelled CessationofOperation
	 * here and CessationOfOperation there, so code that switches between the two classes must use
	 * the matching spelling.
	 */
	public static class RevocationReasonCode {
		public static final int Unspecified = 1;
		public static final int KeyCompromise  = 2;
		public static final int CACompromise = 3;
		public static final int AffiliationChanged = 4;
		public static final int Superseded = 5;
		public static final int CessationofOperation = 6;
		public static final int PrivilegeWithdrawn = 7;
	}
	
	/**
	 * Values run from 0x0101 to 0x010D, so none fits in one byte; PKCS_12PasswordLink is 269.
	 */
	public static class LinkType {
		public static final int CertificateLink = 0x0101;
		public static final int PublicKeyLink = 0x0102;
		public static final int PrivateKeyLink = 0x0103;
		public static final int DerivationBaseObjectLink = 0x0104;
		public static final int DerivedKeyLink = 0x0105;
		public static final int ReplacementObjectLink = 0x0106;
		public static final int ReplacedObjectLink = 0x0107;
		public static final int ParentLink = 0x0108;
		public static final int ChildLink = 0x0109;
		public static final int PreviousLink = 0x010A;
		public static final int NextLink = 0x010B;
		public static final int PKCS_12CertificateLink = 0x010C;
		public static final int PKCS_12PasswordLink = 0x010D;
	}
	
	/**
	 * Standard methods take 1 to 7, and eight extension methods run from 0x80000001 to 0x80000008.
	 */
	public static class DerivationMethod {
		public static final int Pbkdf2 = 1;
		public static final int Hash = 2;
		public static final int Hmac = 3;
		public static final int Encrypt = 4;
		public static final int NIST800_108_C = 5;
		public static final int NIST800_108_F = 6;
		public static final int NIST800_108_DPI = 7;
		public static final int DyConcat = 0x80000001;
		public static final int DyEcdsaBipNormal = 0x80000002;
		public static final int DyEcdsaBipHardened = 0x80000003;
		public static final int DyEcdsaToEddsa = 0x80000004;
		public static final int DyEcdsaBipCaspHardened = 0x80000005;
		public static final int DyEddsaBipNormal = 0x80000006;
		public static final int DyEddsaBipHardened = 0x80000007;
		public static final int DyEddsaBipCaspHardened = 0x80000008;
	}
	
	public static class CertificateRequestType {
		public static final int CRMF = 1;
		public static final int PKCS_10 = 2;
		public static final int PEM = 3;
		public static final int PGP = 4;
	}
	
	public static class ValidityIndicator {
		public static final int Valid = 1;
		public static final int Invalid = 2;
		public static final int Unknown = 3;
	}
	
	/**
	 * Values run from 1 to 12 with no gaps.
	 */
	public static class QueryFunction {
		public static final int QueryOperations = 1;
		public static final int QueryObjects = 2;
		public static final int QueryServerInformation = 3;
		public static final int QueryApplicationNamespaces  = 4;
		public static final int QueryExtensionList = 5;
		public static final int QueryExtensionMap = 6;
		public static final int QueryAttestationTypes = 7;
		public static final int QueryRNGs = 8;
		public static final int QueryValidations = 9;
		public static final int QueryProfiles = 10;
		public static final int QueryCapabilities = 11;
		public static final int QueryClientRegistrationMethods = 12;
	}
	
	/**
	 * Values run from 1 to 5; no constant is 0.
	 */
	public static class CancellationResult {
		public static final int Canceled =  1;
		public static final int UnableToCancel = 2;
		public static final int Completed = 3;
		public static final int Failed = 4;
		public static final int Unavailable = 5;
	}
	
	public static class PutFunction {
		public static final int New = 1;
		public static final int Replace = 2;
	}
	
	/**
	 * Standard operations take 1 to 41. Extension operations start at 0x80000001 and run upward in
	 * several runs with gaps; for example, 0x8000000c is followed by 0x8000000f, and 0x80000032 by
	 * 0x80000040. Because those values are negative ints, Operation.DyCreate < Operation.Create is
	 * true.
	 */
	public static class Operation {
		public static final int Create = 1;
		public static final int CreateKeyPair  = 2;
		public static final int Register = 3;
		public static final int ReKey = 4;
		public static final int DeriveKey = 5;
		public static final int Certify = 6;
		public static final int ReCertify = 7;
		public static final int Locate = 8;
		public static final int Check = 9;
		public static final int Get = 10;
		public static final int GetAttributes = 11;
		public static final int GetAttributeList = 12;
		public static final int AddAttribute = 13;
		public static final int ModifyAttribute = 14;
		public static final int DeleteAttribute = 15;
		public static final int ObtainLease = 16;
		public static final int GetUsageAllocation = 17;
		public static final int Activate = 18;
		public static final int Revoke = 19;
		public static final int Destroy = 20;
		public static final int Archive = 21;
		public static final int Recover = 22;
		public static final int Validate = 23;
		public static final int Query = 24;
		public static final int Cancel = 25;
		public static final int Poll = 26;
		public static final int Notify = 27;
		public static final int Put = 28;
		public static final int ReKeyPair = 29;
		public static final int DiscoverVersions = 30;
		public static final int Encrypt = 31;
		public static final int Decrypt = 32;
		public static final int Sign = 33;
		public static final int SignatureVerify = 34;
		public static final int MAC = 35;
		public static final int MACVerify = 36;
		public static final int RNGRetrieve = 37;
		public static final int RNGSeed = 38;
		public static final int Hash = 39;
		public static final int CreateSplitKey = 40;
		public static final int JoinSplitKey = 41;

		public static final int DyCreate = 0x80000001;
		public static final int DyDestroy = 0x80000002;
		public static final int DyLocate = 0x80000003;
		public static final int DyGet = 0x80000004;
		public static final int DyModifyAttribute = 0x80000005;
		public static final int DyModifyAttributes = 0x80000006;
		public static final int DyRegister = 0x80000007;
		public static final int DyRefreshKey = 0x80000008;
		public static final int DyDerive = 0x80000009;
		public static final int DyWrap = 0x8000000a;
		public static final int DyUnWrap = 0x8000000b;
		public static final int DyUpdateData = 0x8000000c;
		public static final int DyAddPair = 0x8000000f;
		public static final int DyAddAuxiliary = 0x80000010;
		public static final int DyRemovePair = 0x80000011;
		public static final int DyRemoveAuxiliary = 0x80000012;
		public static final int DyGetTopology = 0x80000013;
		public static final int DyTestTopology = 0x80000014;
		public static final int DyLogin = 0x80000015;
		public static final int DyUpdateUserPassword = 0x80000016;
		public static final int DyRecoverSoPassword = 0x80000017;
		public static final int DyRecoverPartition = 0x80000018;
		public static final int DyGetAttributes = 0x80000019;
		public static final int DyGetRootCaCertificate = 0x80000020;
		public static final int DyGetQuorumTransaction = 0x80000021;
		public static final int DyListQuorumTransactions = 0x80000022;
		public static final int DyDeleteQuorumTransaction = 0x80000023;
		public static final int DyApproveQuorumTransaction = 0x80000024;
		public static final int DyGetSelfCertificate = 0x80000025;
		public static final int DyGetServerCertificate = 0x80000026;
		public static final int DyExecuteQuorumTransaction = 0x80000027;
		public static final int DyDestroySecretData = 0x80000028;
		public static final int DyUpdateSecretData = 0x80000029;
		public static final int DyRenewClientCertificate = 0x8000002A;
		public static final int DyUpdateRole = 0x8000002B;
		public static final int DyTestHealth = 0x8000002C;
		public static final int DyGetObjectGroups = 0x8000002D;
		public static final int DyChangePartitionUserRole = 0x8000002E;
		public static final int DyLogout = 0x8000002F;
		public static final int DyGetSystemKey = 0x80000030;
		public static final int DyCreateSecretData = 0x80000031;
		public static final int DyAddTriplet = 0x80000032;
		
		/**
		 * A new run begins at 0x80000040. From here to 0x8000006c the values are consecutive,
		 * except for the step from 0x80000049 to 0x80000050.
		 */
		public static final int DyCreatePartition = 0x80000040;
		public static final int DyDestroyPartition = 0x80000041;
		public static final int DyGetKeyMaterial = 0x80000042;
		public static final int DyGenerateTrustedKey = 0x80000043;
		public static final int DyGetSecretData = 0x80000044;
		public static final int DyCreateSoUser = 0x80000045;
		public static final int DyDeleteSoUser = 0x80000046;
		public static final int DyUpdateUserRetries = 0x80000047;
		public static final int DyDestroyStaticUsers = 0x80000048;
		public static final int DyDestroyStaticRoles = 0x80000049;
		
		public static final int DyModifyProtectedAttribute = 0x80000050;
		public static final int DyGetProtectedAttribute = 0x80000051;
		public static final int DySetQuorumTransaction = 0x80000052;
		public static final int DyRecoverQuorumValue = 0x80000053;
		public static final int DyUpdateSoLastActivity = 0x80000054;
		public static final int DyCreateClient = 0x80000055;
		public static final int DyDeleteClient = 0x80000056;
		public static final int DyCreatePartitionUser = 0x80000057;
		public static final int DyDeletePartitionUser = 0x80000058;
		public static final int DyRecoverRootSoPassword = 0x80000059;
		public static final int DyLocatePartitions = 0x8000005a;
		public static final int DyGetPartition = 0x8000005b;
		public static final int DyCryptoDeriveKey = 0x8000005c;
		public static final int DyUpdateClientVersion = 0x8000005d;
		public static final int DyRefreshClientActivationCode = 0x8000005e;
		public static final int DyUpdateClient = 0x8000005f;
		public static final int DyGetObfuscatedAttribute = 0x80000060;
		public static final int DyPrecreateObject = 0x80000061;
		public static final int DyBackupDB = 0x80000062;
		public static final int DyRemoveFromCache = 0x80000063;
		public static final int DyUpdateReadOnlyAttributes = 0x80000064;
		public static final int DyListDbBackup = 0x80000065;
		public static final int DyDeleteDbBackup = 0x80000066;
		public static final int DyGetDbBackup = 0x80000067;
		public static final int DySignLogs = 0x80000068;
		public static final int DyRefreshClientSecret = 0x80000069;
		public static final int DyRefreshClientPublicKey = 0x8000006a;
		public static final int DyCreateRole = 0x8000006b;
		public static final int DyDeleteRole = 0x8000006c;
		
	}
	
	/**
	 * Success is 0 and every other status is nonzero, so a zero test identifies success.
	 * DyFatalError is negative as an int.
	 */
	public static class ResultStatus {
		public static final int Success = 0;
		public static final int OperationFailed = 1;
		public static final int OperationPending = 2;
		public static final int OperationUndone = 3;
		public static final int DyFatalError = 0x80000001; 
	}
	
	public static class ResultReason {
		public static final int ItemNotFound = 1;
		public static final int ResponseTooLarge = 2;
		public static final int AuthenticationNotSuccessful = 3;
		public static final int InvalidMessage = 4;
		public static final int OperationNotSupported = 5;
		public static final int MissingData = 6;
		public static final int InvalidField = 7;
		public static final int FeatureNotSupported = 8;
		public static final int OperationCanceledByRequester = 9;
		public static final int CryptographicFailure = 10;
		public static final int IllegalOperation = 11;
		public static final int PermissionDenied = 12;
		public static final int ObjectArchived = 13;
		public static final int IndexOutOfBounds = 14;
		public static final int ApplicationNamespaceNotSupported = 15;
		public static final int KeyFormatTypeNotSupported = 16;
		public static final int KeyCompressionTypeNotSupported = 17;
		public static final int EncodingOptionError = 18;
		
		public static final int KeyValueNotPresent = 19;
		public static final int AttestationRequired = 20;
		public static final int AttestationFailed = 21;
		/**
		 * 0x100 (256) sits well above the run from 1 to 21. It is a positive value, unlike the
		 * 0x8000xxxx extension codes in the other classes.
		 */
		public static final int GeneralFailure = 0x100;
	}
	
	public static class BatchErrorContinuationOption {
		public static final int Continue = 1;
		public static final int Stop = 2;
		public static final int Undo = 3;
	}
	
	/**
	 * Two values, 1 and 2; no constant is 0.
	 */
	public static class UsageLimitsUnit {
		public static final int Byte = 1;
		public static final int Object = 2;
	}
	
	public static class EncodingOption {
		public static final int NoEncoding = 1;
		public static final int TTLVEncoding = 2;
	}
	
	public static class ObjectGroupMember {
		public static final int GroupMemberFresh = 1;
		public static final int GroupMemberDefault = 2;
	}
	
	public static class AlternativeNameType {
		public static final int UninterpretedTextString = 1;
		public static final int URI = 2;
		public static final int ObjectSerialNumber = 3;
		public static final int EmailAddress = 4;
		public static final int DNSName = 5;
		public static final int X_500DistinguishedName  = 6;
		public static final int IPAddress = 7;
	}
	
	public static class KeyValueLocationType {
		public static final int UninterpretedTextString = 1;
		public static final int URI = 2;
	}
	
	public static class RNGAlgorithm {
		public static final int Unspecified = 1;
		public static final int FIPS186_2 = 2;
		public static final int DRBG = 3;
		public static final int NRBG = 4;
		public static final int ANSIX9_31 = 5;
		public static final int ANSIX9_62 = 6;
		public static final int DyRngAlg = 0x80000001;
	}
	
	public static class DRBGAlgorithm {
		public static final int Unspecified = 1;
		public static final int Dual_EC = 2;
		public static final int Hash = 3;
		public static final int HMAC = 4;
		public static final int CTR = 5;
	}
	
	public static class ValidationAuthorityType {
		public static final int Unspecified = 1;
		public static final int NISTCMVP = 2;
		public static final int CommonCriteria = 3;
	}
	
	public static class ValidationType {
		public static final int Unspecified = 1;
		public static final int Hardware = 2;
		public static final int Software = 3;
		public static final int Firmware = 4;
		public static final int Hybrid = 5;
	}
	
	public static class UnwrapMode {
		public static final int Unspecified = 1;
		public static final int Processed = 2;
		public static final int NotProcessed = 3;
	}
	
	/**
	 * Values run from 1 to 7 with no gaps.
	 */
	public static class DestroyAction {
		public static final int Unspecified = 1;
		public static final int KeyMaterialDeleted = 2;
		public static final int KeyMaterialShredded = 3;
		public static final int MetaDataDeleted = 4;
		public static final int MetaDataShredded = 5;
		public static final int Deleted = 6;
		public static final int Shredded = 7;
	}
	
	public static class ShreddingAlgorithm {
		public static final int Unspecified = 1;
		public static final int Cryptographic = 2;
		public static final int Unsupported = 3;
	}
	
	public static class RNGMode {
		public static final int Unspecified = 1;
		public static final int SharedInstantiation = 2;
		public static final int NonSharedInstantiation = 3;
	}
	
	public static class ClientRegistrationMethod {
		public static final int Unspecified = 1;
		public static final int ServerPreGenerated = 2;
		public static final int ServerOnDemand = 3;
		public static final int ClientGenerated = 4;
		public static final int ClientRegistered = 5;
	}
	
	public static class KeyWrapType {
		public static final int NotWrapped = 1;
		public static final int AsRegistered = 2;
	}
	
	public static class MaskGenerator {
		public static final int MGF1 = 1;
	}

	/**
	 * Each value is a single bit from 0x1 through 0x80000, so masks combine them with | and test
	 * them with &. Sign | Verify is 0x3, and Encrypt | Decrypt is 0x0C, where (mask & Decrypt) !=
	 * 0 checks bit 3. Twenty bits are defined, bits 0 to 19. None sets the sign bit, so any mask
	 * built from them is a nonnegative int.
	 */
	public static class CryptographicUsageMask {
		public static final int Sign = 0x00000001;
		public static final int Verify = 0x00000002;
		public static final int Encrypt = 0x00000004;
		public static final int Decrypt = 0x00000008;
		public static final int WrapKey = 0x00000010;
		public static final int UnwrapKey = 0x00000020;
		public static final int Export = 0x00000040;
		public static final int MACGenerate = 0x00000080;
		public static final int MACVerify = 0x00000100;
		public static final int DeriveKey = 0x00000200;
		public static final int ContentCommitment = 0x00000400;
		public static final int KeyAgreement  = 0x00000800;
		public static final int CertificateSign = 0x00001000;
		public static final int CrlSign = 0x00002000;
		public static final int GenerateCryptogram = 0x00004000;
		public static final int ValidateCryptogram = 0x00008000;
		public static final int TranslateEncrypt = 0x00010000;
		public static final int TranslateDecrypt = 0x00020000;
		public static final int TranslateWrap = 0x00040000;
		public static final int TranslateUnwrap = 0x00080000;
	}

	
	/**
	 * Values run from 0 to 8, with 0 for None. These are plain ints, distinct from Tag.DyMode,
	 * which is the Enumeration tag 0x54FF1305.
	 */
	public static class DyMode {
		public static final int None = 0;
		public static final int Activation = 1;
		public static final int Csr = 2;
		public static final int Full = 3;
		public static final int External = 4;
		public static final int Template = 5;
		public static final int Ephemeral = 6;
		public static final int Secret = 7;
		public static final int PublicKey = 8;
	}
	
	/**
	 * 0 means None, followed by 1 to 4. Tag.DyPeriod is the Enumeration tag 0x54FFDA05, a
	 * different kind of value from any of these.
	 */
	public static class DyPeriod {
		public static final int None = 0;
		public static final int LastDay = 1;
		public static final int LastWeek = 2;
		public static final int LastMonth = 3;
		public static final int LastYear = 4;
	}

	/**
	 * Values run from 0 to 3, with None at 0. Tag.DyGrantType is built with extTagInt rather than
	 * extTagEnum, giving 0x54FFC402.
	 */
	public static class DyGrantType {
		public static final int None = 0;
		public static final int ClientCredentials = 1;
		public static final int Password = 2;
		public static final int JwtBearer = 3;		
	}

	/**
	 * Values run from 0 to 2, with None at 0. By contrast, Tag.DyPartitionFipsRequirements is the
	 * packed tag 0x54FF9005.
	 */
	public static class DyPartitionFipsRequirements {
		public static final int None = 0;
		public static final int Preferred = 1;
		public static final int Mandatory = 2;
		
	}
}
