/*
 * Base class of every batch request item. The static convert walks one BatchItem structure: the
 * operation code, then an optional batch item ID, then a RequestPayload structure filled by the
 * subclass's own convert, then an optional message extension. On read, the operation code is
 * looked up in a registry to pick the subclass to build; on write, the given item's operation code
 * is sent. Each subclass sets its operation code through the constructor.
 */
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
	/**
	 * Set only by the constructor. On write it becomes the operation tag.
	 */
	public int 			operation = 0;
	/**
	 * A null value leaves out the UniqueBatchItemID on write; on read it stays null when that tag
	 * is absent.
	 */
	public byte[]		requestUID = null;
	/**
	 * A null extension means no MessageExtension structure follows the payload.
	 */
	public MessageExt	ext = null;

	/**
	 * Maps a KMIP operation code to the request class created when reading a batch item; codes
	 * with no entry make reading fail.
	 */
	private static final Map<Integer,Class<? extends RequestItem>> registry = new HashMap<Integer,Class<? extends RequestItem>>();

	static {
		registry.put(KMIP.Operation.Create, CreateRequest.class);
		registry.put(KMIP.Operation.CreateKeyPair, CreateKeyPairRequest.class);
		registry.put(KMIP.Operation.Register, RegisterRequest.class);
		registry.put(KMIP.Operation.DeriveKey, DeriveRequest.class);
		registry.put(KMIP.Operation.Locate, LocateRequest.class);
		registry.put(KMIP.Operation.Get, GetRequest.class);
		registry.put(KMIP.Operation.GetAttributes, GetAttributesRequest.class);
		registry.put(KMIP.Operation.ModifyAttribute, ModifyAttributeRequest.class);
		registry.put(KMIP.Operation.Activate, ActivateRequest.class);
		registry.put(KMIP.Operation.Revoke, RevokeRequest.class);
		registry.put(KMIP.Operation.Destroy, DestroyRequest.class);
		registry.put(KMIP.Operation.Query, QueryRequest.class);
		registry.put(KMIP.Operation.Cancel, CancelRequest.class);
		registry.put(KMIP.Operation.Poll, PollRequest.class);
		registry.put(KMIP.Operation.DiscoverVersions, DiscoverVersionsRequest.class);
		registry.put(KMIP.Operation.Encrypt, EncryptRequest.class);
		registry.put(KMIP.Operation.Decrypt, DecryptRequest.class);
		registry.put(KMIP.Operation.Sign, SignRequest.class);
		registry.put(KMIP.Operation.MAC, MACRequest.class);
		registry.put(KMIP.Operation.RNGRetrieve, RNGRetrieveRequest.class);
		registry.put(KMIP.Operation.RNGSeed, RNGSeedRequest.class);

		registry.put(KMIP.Operation.DyLocate, DyLocateRequest.class);
		registry.put(KMIP.Operation.DyRegister, DyRegisterClientRequest.class);
		registry.put(KMIP.Operation.DyDerive, DyDeriveRequest.class);
		registry.put(KMIP.Operation.DyLogin, DyLoginRequest.class);
	}

	/**
	 * A subclass in the registry also needs a no-argument constructor that calls this one, because
	 * reading builds items by reflection.
	 */
	public RequestItem(int _operation) {
		operation = _operation;
	}
	public abstract void	convert(KMIPConverter converter) throws KMIPConvertException;
	public abstract void 	log();

	/**
	 * On write the passed item is converted and returned. On read the passed item is ignored, and
	 * a new instance for the decoded operation is returned instead.
	 */
	public static RequestItem convert(KMIPConverter converter,RequestItem item) throws KMIPConvertException
	{
		int begin = converter.convertBegin(KMIP.Tag.BatchItem);
		if (converter.isWrite()) {
			converter.convert(KMIP.Tag.Operation,item.operation);
		} else {
			// With a null default on read, the result is only the operation code found in the
			// message.
			Integer operation = converter.convert(KMIP.Tag.Operation,(Integer) null);
			try {
				Class<? extends RequestItem> itemClass = registry.get(operation);
				// Both an unregistered code and a failed reflective construction lead to a null
				// item. For example, a code with no registry entry gives itemClass null, and so
				// item null.
				item = itemClass == null ? null : itemClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				item = null;
			}
			if (item == null) {
				KMIPConverter.setError("Unexpected request item for 0x" + HEX.toString(operation.intValue()));
			}
		}

		item.requestUID = converter.convertOptional(KMIP.Tag.UniqueBatchItemID,item.requestUID);

		// The subclass payload always sits inside its own RequestPayload structure; subclasses
		// convert only their fields.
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

		// The outer BatchItem structure closes only after the payload and the extension, so the
		// two end calls come in reverse order of their begins.
		converter.convertEnd(begin);
		return item;
	}

};
