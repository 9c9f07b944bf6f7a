/*
 * Whole response message: a header followed by batch items. On write the count comes from the
 * batch list unless already set; on read exactly batchCount items are decoded by
 * ResponseItem.convert and appended.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

public class ResponseMessage {

  public ResponseHeader header = new ResponseHeader();
  public ArrayList<ResponseItem> batch = new ArrayList<ResponseItem>();

  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Zero means unset: for example three batch items with batchCount 0 write a count of 3.
    if (header.batchCount == 0) {
      header.batchCount = batch.size();
    }
    int pos = tr.convertBegin(KMIP.Tag.ResponseMessage);

    header.convert(tr);

    if (tr.isWrite()) {
      for (ResponseItem item : batch) {
        ResponseItem.convert(tr, item);
      }
    }
    else {
      for (int n = 0; n < header.batchCount; n++) {
        // Null asks ResponseItem.convert to build a new item, which it returns.
        ResponseItem item = ResponseItem.convert(tr, null);
        batch.add(item);
      }
    }
    tr.convertEnd(pos);
  }

  public void log() {
    Log fn = Log.func("ResponseMessage").end();
    // A failed item has no payload, so its status is logged instead.
    for (ResponseItem item : batch) {
      if (item.resultStatus != KMIP.ResultStatus.Success) {
        item.logStatus();
      }
      else {
        item.log();
      }
    }
    fn.leave();
  }
}
