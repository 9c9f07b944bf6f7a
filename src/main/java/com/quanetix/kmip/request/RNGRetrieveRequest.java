/*
 * RNGRetrieve request item with one integer, converted under the DataLength tag in both
 * directions; log prints that length.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Requests random data of the given length.
 */
public class RNGRetrieveRequest extends RequestItem {
  /**
   * Zero until set by a caller or by reading, and written as is.
   */
  public int length = 0;

  public RNGRetrieveRequest() {
    super(KMIP.Operation.RNGRetrieve);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    length = tr.convert(KMIP.Tag.DataLength, length);
  }

  @Override
  public void log() {
    Log.print("RNGRetrieveRequest").log("length", length).end();
  }
}
