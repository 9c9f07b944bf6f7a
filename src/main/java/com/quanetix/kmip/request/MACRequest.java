/*
 * Builds the payload of a multi-part MAC request. It carries the optional uid, crypto parameters,
 * data, correlation value and init and final indicators, in that fixed order, and log prints byte
 * lengths only.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.CryptoParams;

public class MACRequest extends RequestItem {

  public String uid = null;
  public CryptoParams params = null;
  public byte[] data = null;
  public byte[] corr = null;
  public Boolean initInd = null;
  public Boolean finalInd = null;

  public MACRequest() {
    super(KMIP.Operation.MAC);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Every field is optional; the final part may carry no data.
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The parameters are read only when their tag comes next. On write, null parameters are
    // skipped.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.CryptographicParameters) {
      params = new CryptoParams();
    }
    if (params != null) {
      params.convertValue(tr);
    }
    data = tr.convertOptional(KMIP.Tag.Data, data);
    // The correlation value links one part to the next. A null value leaves it out on write.
    corr = tr.convertOptional(KMIP.Tag.CorrelationValue, corr);
    initInd = tr.convertOptional(KMIP.Tag.InitIndicator, initInd);
    // Both indicators use Boolean so that null can mean the flag is absent rather than false.
    finalInd = tr.convertOptional(KMIP.Tag.FinalIndicator, finalInd);
  }

  @Override
  public void log() {
    Log log = Log.func("MACRequest")
        .log("uid", uid)
        .logLen("dataLen", data)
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
