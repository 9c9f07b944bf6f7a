/*
 * Payload of the DyLocate response: a name, an object type and a list of UniqueIdentifier strings,
 * converted in that order. log() prints the header fields, then one line per identifier.
 */
package com.quanetix.kmip.response.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.response.ResponseItem;

import java.util.ArrayList;

public class DyLocateResponse extends ResponseItem {
	public int					objectType = 0;
	public String				name = "";
	public ArrayList<String>	list = new ArrayList<String>();

	public DyLocateResponse() {
		super(KMIP.Operation.DyLocate);
	}
	public void convert(KMIPConverter converter) throws KMIPConvertException {
		name = converter.convert(KMIP.Tag.NameValue,name);
		objectType = converter.convert(KMIP.Tag.ObjectType,objectType);
		// The list is passed in and never reassigned, so it must already exist; the field
		// initializer guarantees that.
		converter.convertStrList(KMIP.Tag.UniqueIdentifier,list);
	}

	public void log() {
		Log log = Log.func("DyLocateResponse").
			log("objectType",objectType).
			log("name",name).
			end();
		for (String s : list) {
			Log.print("Item").
				log("value",s).
				end();
		}
		log.leave();
	}
}
