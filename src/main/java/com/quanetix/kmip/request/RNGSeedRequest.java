package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Provides seed data for the random number generator in a Data field.
 */
public class RNGSeedRequest extends RequestItem {
  public byte[] data = null;

  public RNGSeedRequest() {
    super(KMIP.Operation.RNGSeed);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // On read, data holds the seed bytes received; on write, the current array is emitted.
    data = tr.convert(KMIP.Tag.Data, data);
  }

  @Override
  public void log() {
    // Logs only the seed length so the seed itself stays out of logs.
    Log.print("RNGSeedRequest").logLen("dataLen", data).end();
  }
}
