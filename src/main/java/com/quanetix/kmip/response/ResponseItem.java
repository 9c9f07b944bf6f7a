package com.quanetix.kmip.response;

import com.quanetix.common.HEX;
import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.response.dy.DyDeriveResponse;
import com.quanetix.kmip.response.dy.DyLocateResponse;
import com.quanetix.kmip.response.dy.DyLoginResponse;
import com.quanetix.kmip.response.dy.DyRegisterClientResponse;

import java.util.HashMap;
import java.util.Map;

/** ResponseItem
	a batch item abstract base class for every response
**/


public abstract class ResponseItem {
	public int 			operation = 0;
	public byte[]		responseUID = null;
	public int			resultStatus = 0;
	public Integer		reason = null;
	public String		resultMsg = null;
	public byte[]		asynch = null;

	/**
	 * Maps a KMIP operation code to the response class created when reading a batch item; codes
	 * with no entry make reading fail.
	 */
	private static final Map<Integer,Class<? extends ResponseItem>> registry = new HashMap<Integer,Class<? extends ResponseItem>>();
	public	String		serializedResult = "";

	// to be filled with new response types
	static {
		registry.put(0x00000000, 		FailureResponse.class);
		registry.put(0x00000001, 		CreateResponse.class);
		registry.put(0x00000002, 		CreateKeyPairResponse.class);
		registry.put(0x00000003, 		RegisterResponse.class);
		registry.put(0x00000004, 		ReKeyResponse.class);
		registry.put(0x00000005, 		DeriveResponse.class);
		// Codes 1 and 7 both decode into CreateResponse.
		registry.put(0x00000007, 		CreateResponse.class);
		registry.put(0x00000008, 		LocateResponse.class);
		registry.put(0x00000009, 		CheckResponse.class);
		registry.put(0x0000000A, 		GetResponse.class);
		registry.put(0x0000000B, 		GetAttributesResponse.class);
		registry.put(0x0000000C, 		GetAttributeListResponse.class);
		registry.put(0x0000000D, 		AddAttributeResponse.class);
		registry.put(0x0000000E, 		ModifyAttributeResponse.class);
		registry.put(0x0000000F, 		DeleteAttributeResponse.class);
		registry.put(0x00000012, 		ActivateResponse.class);
		registry.put(0x00000013, 		RevokeResponse.class);
		registry.put(0x00000014, 		DestroyResponse.class);
		registry.put(0x00000018, 		QueryResponse.class);
		registry.put(0x00000019, 		CancelResponse.class);
		registry.put(0x0000001A, 		PollResponse.class);
		registry.put(0x0000001D, 		ReKeyPairResponse.class);
		registry.put(0x0000001E, 		DiscoverVersionsResponse.class);
		registry.put(0x0000001F, 		EncryptResponse.class);
		registry.put(0x00000020, 		DecryptResponse.class);
		registry.put(0x00000021, 		SignResponse.class);
		registry.put(0x00000022, 		SignatureVerifyResponse.class);
		registry.put(0x00000023, 		MACResponse.class);
		registry.put(0x00000024, 		MACVerifyResponse.class);
		registry.put(0x00000025, 		RNGRetrieveResponse.class);
		registry.put(0x00000026, 		RNGSeedResponse.class);

		// Codes with the high bit set are vendor-specific operations, not part of the standard
		// operation enumeration.
		registry.put(0x80000003, 		DyLocateResponse.class);
		registry.put(0x80000015, 		DyLoginResponse.class);
		registry.put(0x80000007, 	    DyRegisterClientResponse.class);
		registry.put(0x80000009, 		DyDeriveResponse.class);
	}

	public ResponseItem(int _operation) {
		operation = _operation;
	}
	public abstract void	convert(KMIPConverter converter) throws KMIPConvertException;
	public abstract void 	log();

	/**
	 * Writes the given item when the converter is writing; when reading, ignores the passed item
	 * and returns a new one chosen by the Operation tag.
	 */
	public static ResponseItem convert(KMIPConverter converter,ResponseItem item) throws KMIPConvertException
	{
		int begin = converter.convertBegin(KMIP.Tag.BatchItem);
		if (converter.isWrite()) {
			// An operation of 0 is left out when writing, and reading treats a missing Operation
			// tag as 0, which maps to FailureResponse.
			if (item.operation != 0) converter.convert(KMIP.Tag.Operation,item.operation);
		} else {
			Integer operation = converter.convertOptional(KMIP.Tag.Operation,0);
			if (operation == null) operation = 0;
			try {
				Class<? extends ResponseItem> itemClass = registry.get(operation);
				item = itemClass == null ? null : itemClass.newInstance();
			} catch (InstantiationException|IllegalAccessException ex) {
				item = null;
			}
			// setError throws, so an unknown operation never reaches the code below with a null
			// item.
			if (item == null) {
                converter.setError("Unexpected response item for 0x" + HEX.toString(operation.intValue()));
			}
		}
		
		item.responseUID	= converter.convertOptional(KMIP.Tag.UniqueBatchItemID,item.responseUID);
		item.resultStatus	= converter.convert(KMIP.Tag.ResultStatus,item.resultStatus);
		item.reason			= converter.convertOptional(KMIP.Tag.ResultReason,item.reason);
		item.resultMsg		= converter.convertOptional(KMIP.Tag.ResultMessage,item.resultMsg);
		item.asynch			= converter.convertOptional(KMIP.Tag.AsynchronousCorrelationValue,item.asynch);

		// The payload is converted only on status 0; any other status leaves the subclass fields
		// at their defaults.
		if (item.resultStatus == 0) {
			int payload_begin = converter.convertBegin(KMIP.Tag.ResponsePayload);
			item.convert(converter);
			converter.convertEnd(payload_begin);
		} 
			
		converter.convertEnd(begin);
		return item;
	}

	public int getOperation() { return operation; }
	public void logStatus() 
	{
		// Logs as a failure whatever the status, using resultMsg as the exception text.
		Log log = Log.func("FailureResponseItem").log("reason",reason).log("resultStatus",resultStatus).log("resultMsg",resultMsg).end();
		log.failed(new Exception(resultMsg));
		log.leave();
	}

};
