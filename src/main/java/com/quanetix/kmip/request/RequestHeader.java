/*
 * Builds the request header structure: a protocol version, an optional authentication block and
 * the batch count, converted in that order.
 */
package com.quanetix.kmip.request;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Authentication;
import com.quanetix.kmip.attribute.Version;

/**
 * Request header: protocol version, optional authentication and the batch count.
 */
public class RequestHeader {

  /**
   * The version defaults to 1.4 unless the caller sets it or a read replaces its fields.
   */
  public Version version = new Version(1, 4);
  public Authentication auth = null;
  public int batchCount = 0;

  public void convert(KMIPConverter tr) throws KMIPConvertException {
    int begin = tr.convertBegin(KMIP.Tag.RequestHeader);
    version.convert(tr);
    // Authentication is read only when its tag comes next, and a null one is not written.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.Authentication) {
      auth = new Authentication();
    }
    if (auth != null) {
      auth.convert(tr);
    }
    // The batch count is written as set; nothing here checks it against the real item count.
    batchCount = tr.convert(KMIP.Tag.BatchCount, batchCount);
    tr.convertEnd(begin);
  }
}
