/*
 * DyLocate request item: a name, an object type, optional maximum and offset item counts, then a
 * set of attributes, converted in that order in both directions.
 */
package com.quanetix.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attributes;
import com.quanetix.kmip.request.RequestItem;

public class DyLocateRequest extends RequestItem {

  public int objectType = 0;
  public String name = "";
  /**
   * Integers rather than ints so either count can be null and passed to convertOptional.
   */
  public Integer maxItems = null;
  public Integer offsetItems = null;
  /**
   * Initialised so convert and log can call it without a null check.
   */
  public Attributes attrs = new Attributes();

  public DyLocateRequest() {
    super(KMIP.Operation.DyLocate);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    name = tr.convert(KMIP.Tag.NameValue, name);
    objectType = tr.convert(KMIP.Tag.ObjectType, objectType);
    maxItems = tr.convertOptional(KMIP.Tag.MaximumItems, maxItems);
    offsetItems = tr.convertOptional(KMIP.Tag.OffsetItems, offsetItems);
    attrs.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("DyRegisterClientRequest")
        .log("objectType", objectType)
        .log("name", name)
        .log("maxItems", maxItems)
        .log("offsetItems", offsetItems)
        .end();
    attrs.log();
    log.leave();
  }
}
