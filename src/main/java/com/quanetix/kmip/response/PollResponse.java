package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Response to a Poll request; holds the response item of the polled operation, if any.
 * @see com.quanetix.kmip.request.PollRequest
 */
public class PollResponse extends ResponseItem {

  public ResponseItem responseItem;

  public PollResponse() {
    super(KMIP.Operation.Poll);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
  }

  @Override
  public void log() {
    Log fn = Log.func("PollResponse").end();
    // Logs the nested item only when it is set.
    if (responseItem != null) {
      responseItem.log();
    }
    fn.leave();  }
}
