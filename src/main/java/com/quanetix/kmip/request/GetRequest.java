/*
 * Builds a get request: an optional uid, an optional key format type and an optional key wrapping
 * specification, converted in that order. log prints the nested wrapping specification only when
 * it is present.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.KeyWrappingSpec;

public class GetRequest extends RequestItem {

  public String uid = null;
  /**
   * A null format type leaves the tag out on write, and it stays null on read when the tag is
   * absent.
   */
  public Integer formatType = null;
  public KeyWrappingSpec keyWrap = null;

  public GetRequest() {
    super(KMIP.Operation.Get);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    formatType = tr.convertOptional(KMIP.Tag.KeyFormatType, formatType);
    // The wrapping specification is read only when it is the next tag; a null one is not written.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.KeyWrappingSpecification) {
      keyWrap = new KeyWrappingSpec();
    }
    if (keyWrap != null) {
      // The specification converts its own structure, so no begin or end marker is needed here.
      keyWrap.convert(tr);
    }
  }

  @Override
  public void log() {
    Log log = Log.func("GetRequest").log("uid", uid).log("formatType", formatType).end();
    if (keyWrap != null) {
      keyWrap.log();
    }
    log.leave();
  }
}
