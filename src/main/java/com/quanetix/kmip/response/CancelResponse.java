/*
 * Cancel response item holding one asynchronous correlation value under the
 * AsynchronousCorrelationValue tag; log prints only the item name.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class CancelResponse extends ResponseItem {

  /**
   * Null until a caller sets it or convert reads it.
   */
  public byte[] corr = null; 
  
  public CancelResponse() {
    super(KMIP.Operation.Cancel);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    corr = tr.convert(KMIP.Tag.AsynchronousCorrelationValue, corr);
  }
  
  @Override
  public void log() {
    Log.print("CancelResponse").end();
  }
}
