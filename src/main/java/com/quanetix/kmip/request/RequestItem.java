package com.quanetix.kmip.request;

import com.quanetix.common.HEX;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.MessageExt;
import com.quanetix.kmip.request.dy.DyDeriveRequest;
import com.quanetix.kmip.request.dy.DyLocateRequest;
import com.quanetix.kmip.request.dy.DyLoginRequest;
import com.quanetix.kmip.request.dy.DyRegisterClientRequest;

import java.util.HashMap;
import java.util.Map;

/** RequestItem
	a batch item abstract base class for every request
**/


public abstract class RequestItem {
	public int 			operation = 0;
	public byte[]		requestUID = null;
	public MessageExt	ext = null;

	/**
	 * Maps a KMIP operation code to the request class created when reading a batch item; codes
	 * with no entry make reading fail.
	 */
	private static final Map<Integer,Class<? extends RequestItem>> registry = new HashMap<Integer,Class<? extends RequestItem>>();

	static {
		registry.put(0x00000001, 		CreateRequest.class);
		registry.put(0x00000002, 		CreateKeyPairRequest.class);
		registry.put(0x00000003, 		RegisterRequest.class);
		registry.put(0x00000005, 		DeriveRequest.class);
		registry.put(0x00000008, 		LocateRequest.class);
		registry.put(0x0000000A, 		GetRequest.class);
		registry.put(0x0000000B, 		GetAttributesRequest.class);
		registry.put(0x0000000E, 		ModifyAttributeRequest.class);
		registry.put(0x00000012, 		ActivateRequest.class);
		registry.put(0x00000013, 		RevokeRequest.class);
		registry.put(0x00000014, 		DestroyRequest.class);
		registry.put(0x00000018, 		QueryRequest.class);
		registry.put(0x00000019, 		CancelRequest.class);
		registry.put(0x0000001A, 		PollRequest.class);
		registry.put(0x0000001E, 		DiscoverVersionsRequest.class);
		registry.put(0x0000001F, 		EncryptRequest.class);
		registry.put(0x00000020, 		DecryptRequest.class);
		registry.put(0x00000021, 		SignRequest.class);
		registry.put(0x00000023, 		MACRequest.class);
		registry.put(0x00000025, 		RNGRetrieveRequest.class);
		registry.put(0x00000026, 		RNGSeedRequest.class);

		registry.put(0x80000003, 		DyLocateRequest.class);
		registry.put(0x80000007, 		DyRegisterClientRequest.class);
		registry.put(0x80000009, 		DyDeriveRequest.class);
		registry.put(0x80000015, 		DyLoginRequest.class);
	}

	public RequestItem(int _operation) {
		operation = _operation;
	}
	public abstract void	convert(KMIPConverter converter) throws KMIPConvertException;
	public abstract void 	log();

	/**
	 * Writes the given item when the converter is writing; when reading, ignores the passed item
	 * and returns a new one chosen by the Operation tag.
	 */
	public static RequestItem convert(KMIPConverter converter,RequestItem item) throws KMIPConvertException
	{
		int begin = converter.convertBegin(KMIP.Tag.BatchItem);
		if (converter.isWrite()) {
			converter.convert(KMIP.Tag.Operation,item.operation);
		} else {
			Integer operation = converter.convert(KMIP.Tag.Operation,(Integer) null);
			try {
				Class<? extends RequestItem> itemClass = registry.get(operation);
				item = itemClass == null ? null : itemClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				item = null;
			}
			if (item == null) {
				KMIPConverter.setError("Unexpected request item for 0x" + HEX.toString(operation.intValue()));
			}
		}

		item.requestUID = converter.convertOptional(KMIP.Tag.UniqueBatchItemID,item.requestUID);

		int payload_begin = converter.convertBegin(KMIP.Tag.RequestPayload);
		item.convert(converter);
		converter.convertEnd(payload_begin);

		// The message extension follows the payload and is present only when set.
		if (!converter.isWrite() && converter.getNextTag() == KMIP.Tag.MessageExtension) {
			item.ext = new MessageExt();
		}
		if (item.ext != null) {
			item.ext.convert(converter);
		}

		converter.convertEnd(begin);
		return item;
	}

};
