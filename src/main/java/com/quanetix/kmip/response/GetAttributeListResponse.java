/*
 * Get attribute list response: the object's unique identifier, followed by a repeated attribute
 * name list that convertStrList fills on read or emits on write.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

public class GetAttributeListResponse extends ResponseItem {

  public String uid = null;
  /**
   * Starts empty rather than null, so convertStrList always has a list to fill and log can iterate
   * it.
   */
  public ArrayList<String> names = new ArrayList<String>();

  public GetAttributeListResponse() {
    super(KMIP.Operation.GetAttributeList);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    tr.convertStrList(KMIP.Tag.AttributeName, names);
  }

  @Override
  public void log() {
    Log fn = Log.func("GetAttributeListResponse").log("uid", uid).end();
    for (String name : names) {
      Log.print("Attribute").log("name", name).end();
    }
    fn.leave();
  }
}
