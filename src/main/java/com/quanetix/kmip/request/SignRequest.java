/*
 * Builds a sign request from an optional uid, optional crypto parameters and optional data,
 * converted in that order. log prints the data length and the parameters when they are present.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.CryptoParams;

public class SignRequest extends RequestItem {

  public String uid = null;
  public CryptoParams params = null;
  public byte[] data = null;

  public SignRequest() {
    super(KMIP.Operation.Sign);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convertOptional(KMIP.Tag.UniqueIdentifier, uid);
    // The parameters are made on read only when their tag is next, and they are not written when
    // null.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.CryptographicParameters) {
      params = new CryptoParams();
    }
    if (params != null) {
      // convertValue fills the existing object, so it must not be null here.
      params.convertValue(tr);
    }
    data = tr.convertOptional(KMIP.Tag.Data, data);
  }

  @Override
  public void log() {
    // Only the data length is logged, not the data.
    Log log = Log.func("SignRequest").log("uid", uid).logLen("dataLen", data).end();
    if (params != null) {
      params.log();
    }
    log.leave();
  }
}
