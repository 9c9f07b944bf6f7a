/*
 * Builds a request for the attributes of one object. It sends an optional uid and then a list of
 * attribute names, and log prints one line per name.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the attributes of an object by attribute name.
 */
public class GetAttributesRequest extends RequestItem {

  public String uid = null;
  /**
   * The list starts empty and is never replaced; convertStrList is given it directly, so on read
   * the names end up in this same list.
   */
  public List<String> names = new ArrayList<String>();

  public GetAttributesRequest() {
    super(KMIP.Operation.GetAttributes);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The names must follow the uid, matching the order a reader expects.
    tr.convertStrList(KMIP.Tag.AttributeName, names);
  }

  @Override
  public void log() {
    Log fn = Log.func("GetAttributesRequest").log("uid", uid).end();
    for (String name : names) {
      Log.print("Attribute").log("name", name).end();
    }
    fn.leave();
  }
}
