/*
 * RNGSeed response item carrying one integer under the DataLength tag, converted in both
 * directions and logged as length.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class RNGSeedResponse extends ResponseItem  {

  /**
   * Zero until set by a caller or read.
   */
  public int length = 0;
  
  public RNGSeedResponse() {
    super(KMIP.Operation.RNGSeed);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    length = tr.convert(KMIP.Tag.DataLength, length);
  }
  
  @Override
  public void log() {
    Log.print("RNGSeedResponse").log("length", length).end();
  }
}
