package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Batch item without an Operation; it has no payload.
 */
public class FailureResponse extends ResponseItem {

  public FailureResponse() {
    // Operation code 0 matches the batch item that has no Operation.
    super(0);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
  }

  @Override
  public void log() {
    Log.print("FailureResponse").end();
  }
}
