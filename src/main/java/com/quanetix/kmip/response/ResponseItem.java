/*
 * Reads and writes one KMIP response batch item through a KMIPConverter that serves both
 * directions. On write the caller's item supplies the operation, the status fields and, on
 * success, its payload. On read the operation code picks a subclass from a static registry. That
 * subclass is built with its no-argument constructor and then filled by the same sequence of
 * converter calls. Subclasses supply only the payload body in convert(converter) and a log() dump,
 * and the static convert wraps that body in BatchItem and ResponsePayload structures. Both
 * directions share one call sequence, so moving a line changes reading and writing together.
 */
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
	/**
	 * Operation code of the item. Zero means none: on write no Operation tag is emitted, and on
	 * read a missing tag maps to FailureResponse.
	 */
	public int 			operation = 0;
	/**
	 * This field, reason, resultMsg and asynch go through convertOptional, so they may stay null.
	 * A freshly built instance on read starts them at null.
	 */
	public byte[]		responseUID = null;
	public int			resultStatus = 0;
	public Integer		reason = null;
	public String		resultMsg = null;
	public byte[]		asynch = null;

	/**
	 * Maps operation codes to the class instantiated on read. It is filled once in the static
	 * block and only looked up afterwards. Several codes may share a class, as Create and
	 * ReCertify do here. Each class needs an accessible no-argument constructor for newInstance.
	 */
	private static final Map<Integer,Class<? extends ResponseItem>> registry = new HashMap<Integer,Class<? extends ResponseItem>>();
	public	String		serializedResult = "";

	// to be filled with new response types
	static {
		// Code 0 is the fallback when the Operation tag is absent on read, so an item with no
		// operation still gets an instance.
		registry.put(0x00000000, 		FailureResponse.class);
		registry.put(KMIP.Operation.Create, CreateResponse.class);
		registry.put(KMIP.Operation.CreateKeyPair, CreateKeyPairResponse.class);
		registry.put(KMIP.Operation.Register, RegisterResponse.class);
		registry.put(KMIP.Operation.ReKey, ReKeyResponse.class);
		registry.put(KMIP.Operation.DeriveKey, DeriveResponse.class);
		registry.put(KMIP.Operation.ReCertify, CreateResponse.class);
		registry.put(KMIP.Operation.Locate, LocateResponse.class);
		registry.put(KMIP.Operation.Check, CheckResponse.class);
		registry.put(KMIP.Operation.Get, GetResponse.class);
		registry.put(KMIP.Operation.GetAttributes, GetAttributesResponse.class);
		registry.put(KMIP.Operation.GetAttributeList, GetAttributeListResponse.class);
		registry.put(KMIP.Operation.AddAttribute, AddAttributeResponse.class);
		registry.put(KMIP.Operation.ModifyAttribute, ModifyAttributeResponse.class);
		registry.put(KMIP.Operation.DeleteAttribute, DeleteAttributeResponse.class);
		registry.put(KMIP.Operation.Activate, ActivateResponse.class);
		registry.put(KMIP.Operation.Revoke, RevokeResponse.class);
		registry.put(KMIP.Operation.Destroy, DestroyResponse.class);
		registry.put(KMIP.Operation.Query, QueryResponse.class);
		registry.put(KMIP.Operation.Cancel, CancelResponse.class);
		registry.put(KMIP.Operation.Poll, PollResponse.class);
		registry.put(KMIP.Operation.ReKeyPair, ReKeyPairResponse.class);
		registry.put(KMIP.Operation.DiscoverVersions, DiscoverVersionsResponse.class);
		registry.put(KMIP.Operation.Encrypt, EncryptResponse.class);
		registry.put(KMIP.Operation.Decrypt, DecryptResponse.class);
		registry.put(KMIP.Operation.Sign, SignResponse.class);
		registry.put(KMIP.Operation.SignatureVerify, SignatureVerifyResponse.class);
		registry.put(KMIP.Operation.MAC, MACResponse.class);
		registry.put(KMIP.Operation.MACVerify, MACVerifyResponse.class);
		registry.put(KMIP.Operation.RNGRetrieve, RNGRetrieveResponse.class);
		registry.put(KMIP.Operation.RNGSeed, RNGSeedResponse.class);

		registry.put(KMIP.Operation.DyLocate, DyLocateResponse.class);
		registry.put(KMIP.Operation.DyLogin, DyLoginResponse.class);
		registry.put(KMIP.Operation.DyRegister, DyRegisterClientResponse.class);
		registry.put(KMIP.Operation.DyDerive, DyDeriveResponse.class);
	}

	/**
	 * Subclasses pass their own code here; it is what the write path emits as the Operation tag.
	 */
	public ResponseItem(int _operation) {
		operation = _operation;
	}
	public abstract void	convert(KMIPConverter converter) throws KMIPConvertException;
	public abstract void 	log();

	/**
	 * Returns the caller's item on write, or a new registry instance on read. On read the item
	 * argument is ignored and may be null. The payload is converted only when resultStatus is
	 * Success, so failure items carry just the header fields.
	 */
	public static ResponseItem convert(KMIPConverter converter,ResponseItem item) throws KMIPConvertException
	{
		int begin = converter.convertBegin(KMIP.Tag.BatchItem);
		if (converter.isWrite()) {
			if (item.operation != 0) converter.convert(KMIP.Tag.Operation,item.operation);
		} else {
			// A missing Operation tag is treated as 0 and selects FailureResponse.
			Integer operation = converter.convertOptional(KMIP.Tag.Operation,0);
			if (operation == null) operation = 0;
			try {
				Class<? extends ResponseItem> itemClass = registry.get(operation);
				// A code with no registry entry, or a class that cannot be constructed, leaves
				// item null and is reported below.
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
		
		// The header fields are converted on the item chosen above. On read they land in the
		// subclass instance; on write they come from the caller's item.
		item.responseUID	= converter.convertOptional(KMIP.Tag.UniqueBatchItemID,item.responseUID);
		// ResultStatus uses convert rather than convertOptional, so it is the one mandatory header
		// field.
		item.resultStatus	= converter.convert(KMIP.Tag.ResultStatus,item.resultStatus);
		item.reason			= converter.convertOptional(KMIP.Tag.ResultReason,item.reason);
		item.resultMsg		= converter.convertOptional(KMIP.Tag.ResultMessage,item.resultMsg);
		item.asynch			= converter.convertOptional(KMIP.Tag.AsynchronousCorrelationValue,item.asynch);

		// Any status other than Success skips ResponsePayload entirely, so on read the subclass
		// payload fields keep their initial values.
		if (item.resultStatus == KMIP.ResultStatus.Success) {
			// convertBegin returns a marker that must be passed back to convertEnd. The payload
			// structure closes before the batch item opened at the top.
			int payload_begin = converter.convertBegin(KMIP.Tag.ResponsePayload);
			item.convert(converter);
			converter.convertEnd(payload_begin);
		} 
			
		converter.convertEnd(begin);
		return item;
	}

	public int getOperation() { return operation; }
	/**
	 * Logs reason, status and message, then reports a failure built from resultMsg, which may be
	 * null.
	 */
	public void logStatus() 
	{
		Log log = Log.func("FailureResponseItem").log("reason",reason).log("resultStatus",resultStatus).log("resultMsg",resultMsg).end();
		log.failed(new Exception(resultMsg));
		log.leave();
	}

};
