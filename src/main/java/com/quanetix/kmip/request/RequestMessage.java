/*
 * Top-level request message: convert opens a RequestMessage structure, converts the header, then
 * each batch item, and closes the structure with the position convertBegin returned.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

public class RequestMessage {
  
  public RequestHeader header = new RequestHeader();
  public ArrayList<RequestItem> batch = new ArrayList<RequestItem>();

  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // A zero count is filled from the batch size, so writing three items with no count set puts 3
    // in the header; a nonzero count is kept as is.
    if (header.batchCount == 0) {
      header.batchCount = batch.size();
    }
    int pos = tr.convertBegin(KMIP.Tag.RequestMessage);

    header.convert(tr);

    if (tr.isWrite()) {
      for (RequestItem item : batch) {
        RequestItem.convert(tr, item);
      }
    }
    else {
      // Reading decodes exactly header.batchCount items, appending each one RequestItem.convert
      // builds.
      for (int n = 0; n < header.batchCount; n++) {
        RequestItem item = RequestItem.convert(tr, null);
        batch.add(item);
      }
    }
    tr.convertEnd(pos);
  }

  public void log() {
    Log fn = Log.func("RequestMessage").end();
    // Logging walks header.batchCount, so batch must hold at least that many items.
    for (int n=0; n<header.batchCount; n++) {
      batch.get(n).log();
    }
    fn.leave();
  }
}
