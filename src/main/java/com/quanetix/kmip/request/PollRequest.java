/*
 * Poll request item whose only field is converted under the AsynchronousCorrelationValue tag in
 * both directions; log reports just the byte length of that value.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Poll request carrying the asynchronous correlation value of a pending operation.
 * @see com.quanetix.kmip.response.PollResponse
 */
public class PollRequest extends RequestItem {
  /**
   * Stays null until a caller sets it or convert reads it.
   */
  public byte[] asynch = null;

  public PollRequest() {
    super(KMIP.Operation.Poll);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    asynch = tr.convert(KMIP.Tag.AsynchronousCorrelationValue, asynch);
  }

  @Override
  public void log() {
    Log.print("PollRequest").logLen("asynchLen", asynch).end();
  }
}
