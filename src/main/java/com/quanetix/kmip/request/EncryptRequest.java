/*
 * Builds the payload of a multi-part encrypt request, and DecryptRequest reuses it under another
 * operation code. Every field is optional and is converted in a fixed order. log prints byte
 * lengths rather than contents, under the name of the running class.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.CryptoParams;

/**
 * A null field stands for an absent tag both ways: it is skipped on write and stays null on read
 * when its tag does not appear.
 */
public class EncryptRequest extends RequestItem {

  public String uid = null;
  public CryptoParams params = null;
  public byte[] data = null;
  public byte[] iv = null;
  public byte[] corr = null;
  public Boolean initInd = null;
  public Boolean finalInd = null;

  public EncryptRequest() {
    super(KMIP.Operation.Encrypt);
  }

  /** The same layout under another operation code (DecryptRequest). */
  public EncryptRequest(int operation) {
    super(operation);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Every field is optional; the correlation value chains the parts of a multi-part operation.
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The parameters are read only when their tag is next, and null parameters are not written.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.CryptographicParameters) {
      params = new CryptoParams();
    }
    if (params != null) {
      // The CryptoParams are converted through convertValue in place, so the object must exist
      // before this call.
      params.convertValue(tr);
    }
    data = tr.convertOptional(KMIP.Tag.Data, data);
    iv = tr.convertOptional(KMIP.Tag.IVCounterNonce, iv);
    corr = tr.convertOptional(KMIP.Tag.CorrelationValue, corr);
    initInd = tr.convertOptional(KMIP.Tag.InitIndicator, initInd);
    finalInd = tr.convertOptional(KMIP.Tag.FinalIndicator, finalInd);
  }

  @Override
  public void log() {
    // getSimpleName makes a DecryptRequest log under its own class name rather than
    // EncryptRequest.
    Log log = Log.func(getClass().getSimpleName())
        .log("uid", uid)
        .logLen("dataLen", data)
        .logLen("ivLen", iv)
        .logLen("corrLen", corr)
        .log("initInd", initInd)
        .log("finalInd", finalInd)
        .end();
    if (params != null) {
      params.log();
    }
    log.leave();
  }
}
