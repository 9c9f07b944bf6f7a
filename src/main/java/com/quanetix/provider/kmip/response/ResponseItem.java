/*
 * Base for KMIP batch response items, whose static convert both encodes and decodes a BatchItem.
 * Reading picks the subclass from the registry by operation code and creates it, while writing
 * uses the given item. Both directions then handle the shared header fields in one fixed order
 * and, only for a zero result status, the ResponsePayload, whose contents each subclass supplies
 * through its own convert.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.HEX;
import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;
import com.quanetix.provider.kmip.response.dy.DyDeriveResponse;
import com.quanetix.provider.kmip.response.dy.DyLoginResponse;
import com.quanetix.provider.kmip.response.dy.DyRegisterClientResponse;

import java.util.HashMap;
import java.util.Map;

abstract public class ResponseItem
{
	// Common Attributes
	public int     operation = 0;
	public byte[]  responseUID = null;
	public int     resultStatus = 0;
	/**
	 * Optional header fields such as this one may stay null when the element is absent.
	 */
	public Integer reason = null;
	public String  resultMsg = null;
	public byte[]  asynch = null;

	// Response classes by operation code.
	private final static Map<Integer, Class<? extends ResponseItem>> registry = new HashMap<>();

	static
	{
		// A batch item without an Operation element also decodes as code 0, so it becomes a
		// FailureResponse; codes 1 and 7 both map to CreateResponse.
		registry.put(0          , FailureResponse.class);
		registry.put(1          , CreateResponse.class);
		registry.put(2          , CreateKeyPairResponse.class);
		registry.put(3          , RegisterResponse.class);
		registry.put(4          , ReKeyResponse.class);
		registry.put(5          , DeriveResponse.class);
		registry.put(7          , CreateResponse.class);
		registry.put(8          , LocateResponse.class);
		registry.put(9          , CheckResponse.class);
		registry.put(10         , GetResponse.class);
		registry.put(11         , GetAttributesResponse.class);
		registry.put(12         , GetAttributeListResponse.class);
		registry.put(13         , AddAttributeResponse.class);
		registry.put(14         , ModifyAttributeResponse.class);
		registry.put(15         , DeleteAttributeResponse.class);
		registry.put(18         , ActivateResponse.class);
		registry.put(19         , RevokeResponse.class);
		registry.put(20         , DestroyResponse.class);
		registry.put(24         , QueryResponse.class);
		registry.put(25         , CancelResponse.class);
		registry.put(26         , PollResponse.class);
		registry.put(29         , ReKeyPairResponse.class);
		registry.put(30         , DiscoverVersionsResponse.class);
		registry.put(31         , EncryptResponse.class);
		registry.put(32         , DecryptResponse.class);
		registry.put(33         , SignResponse.class);
		registry.put(34         , SignatureVerifyResponse.class);
		registry.put(35         , MACResponse.class);
		registry.put(36         , MACVerifyResponse.class);
		registry.put(37         , RNGRetrieveResponse.class);
		registry.put(38         , RNGSeedResponse.class);
		// Vendor-specific operations.
		registry.put(-2147483627, DyLoginResponse.class);
		registry.put(-2147483641, DyRegisterClientResponse.class);
		registry.put(-2147483639, DyDeriveResponse.class);
	}

	/**
	 * On read the passed item is ignored and replaced by a new instance; on write it must be
	 * non-null.
	 */
	public static ResponseItem convert(KMIPConverter converter, ResponseItem item) throws KMIPConvertException
	{
		final int batch = converter.convertBegin(KMIP.Tag.BatchItem);
		if (converter.isWrite())
		{
			// A zero operation is not written, which matches the read side treating a missing
			// Operation as 0.
			if (item.operation != 0)
				converter.convert(KMIP.Tag.Operation, item.operation);
		}
		else
		{
			// The default does not rule out null, so null is mapped to 0 here as well.
			Integer operation = converter.convertOptional(KMIP.Tag.Operation, 0);
			if (operation == null)
				operation = 0;
			try
			{
				Class<? extends ResponseItem> itemClass = registry.get(operation);
				// newInstance needs a public no-argument constructor; an unregistered code such as
				// 6 finds no class and yields a null item.
				item = itemClass == null ? null : itemClass.newInstance();
			}
			catch (InstantiationException | IllegalAccessException e)
			{
				item = null;
			}
			if (item == null)
				KMIPConverter.setError("Unexpected response item for 0x" + HEX.toString(operation.intValue()));
		}

		// Read and write handle the header fields in this same order, so it must match the order
		// on the wire.
		item.responseUID = converter.convertOptional(KMIP.Tag.UniqueBatchItemID, item.responseUID);
		item.resultStatus = converter.convert(KMIP.Tag.ResultStatus, item.resultStatus);
		item.reason = converter.convertOptional(KMIP.Tag.ResultReason, item.reason);
		item.resultMsg = converter.convertOptional(KMIP.Tag.ResultMessage, item.resultMsg);
		item.asynch = converter.convertOptional(KMIP.Tag.AsynchronousCorrelationValue, item.asynch);

		// The payload is only present on success.
		if (item.resultStatus == 0)
		{
			// Brackets the subclass's fields inside a ResponsePayload element, with convertEnd
			// taking the value returned here.
			final int payload = converter.convertBegin(KMIP.Tag.ResponsePayload);
			item.convert(converter);
			converter.convertEnd(payload);
		}
		converter.convertEnd(batch);

		return item;
	}

	public ResponseItem(int _operation)
	{
		operation = _operation;
	}

	public int getOperation() { return operation; };

	public abstract void convert(KMIPConverter converter) throws KMIPConvertException;

	public abstract void log();

	/**
	 * Logs reason and status, then passes resultMsg to failed as the message of a new Exception.
	 */
	public void logStatus()
	{
		Log log = Log.func("FailureResponseItem")
				.log("reason", reason)
				.log("resultStatus", resultStatus)
				.end();
		log.failed(new Exception(resultMsg));
		log.leave();
	}

	/**
	 * Not touched by convert, so it takes no part in the encoding.
	 */
	public String serializedResult = "";
}
