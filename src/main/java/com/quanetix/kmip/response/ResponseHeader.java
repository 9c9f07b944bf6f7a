/*
 * Converted as one nested structure in the order version, time stamp, batch count; a new header
 * writes version 1.4 and the current time.
 */
package com.quanetix.kmip.response;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Version;

/**
 * Response header: protocol version, time stamp in seconds and the batch count.
 */
public class ResponseHeader {

  public Version version = new Version(1, 4);
  /**
   * Whole seconds: 1999 ms divides down to 1.
   */
  public long timeStamp = System.currentTimeMillis() / 1000;
  public int batchCount = 0;

  public void convert(KMIPConverter tr) throws KMIPConvertException {
    int begin = tr.convertBegin(KMIP.Tag.ResponseHeader);
    version.convert(tr);
    timeStamp = tr.convert(KMIP.Tag.TimeStamp, timeStamp);
    batchCount = tr.convert(KMIP.Tag.BatchCount, batchCount);
    tr.convertEnd(begin);
  }
}
