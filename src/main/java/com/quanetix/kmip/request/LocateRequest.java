/*
 * Builds a locate request from an optional maximum item count followed by an attribute list used
 * as the search filter.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attributes;

public class LocateRequest extends RequestItem {

  /**
   * A null value means no limit is sent.
   */
  public Integer maxItems = null;
  public Attributes attrs = new Attributes();

  public LocateRequest() {
    super(KMIP.Operation.Locate);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    maxItems = tr.convertOptional(KMIP.Tag.MaximumItems, maxItems);
    // The attributes are always converted, even when the list is empty, and they must come after
    // the item count.
    attrs.convert(tr);
  }

  @Override
  public void log() {
    Log log = Log.func("LocateRequest")
        .log("maxItems", maxItems)
        .end();
    attrs.log();
    log.leave();
  }
}
