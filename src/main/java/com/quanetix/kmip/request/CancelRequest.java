/*
 * Cancel request item holding one asynchronous correlation value, which convert writes or reads
 * under the AsynchronousCorrelationValue tag; log prints only the item name, not the value.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class CancelRequest extends RequestItem {

  public byte[] corr = null;

  public CancelRequest() {
    super(KMIP.Operation.Cancel);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    corr = tr.convert(KMIP.Tag.AsynchronousCorrelationValue, corr);
  }

  @Override
  public void log() {
    Log.print("CancelRequest").end();
  }
}
