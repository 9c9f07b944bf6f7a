/*
 * RNGRetrieve response item carrying the returned bytes under the Data tag; log prints only their
 * length, not the bytes.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class RNGRetrieveResponse extends ResponseItem  {

  /**
   * Null until set by a caller or read.
   */
  public byte[] data = null;
  
  public RNGRetrieveResponse() {
    super(KMIP.Operation.RNGRetrieve);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    data = tr.convert(KMIP.Tag.Data, data);
  }
  
  @Override
  public void log() {
    Log.print("RNGRetrieveResponse").logLen("dataLen", data).end();
  }
}
