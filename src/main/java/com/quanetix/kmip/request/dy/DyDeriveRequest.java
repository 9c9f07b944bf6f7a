/*
 * DyDerive request item converting, in this fixed order, an identifier, an optional derivation
 * method, optional cryptographic parameters, data and an optional secret size; reading expects the
 * fields in the same order.
 */
package com.quanetix.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.request.RequestItem;

public class DyDeriveRequest extends RequestItem {

  public String uid = null;
  public CryptoParams params = null;
  /**
   * Integer rather than int so the optional field can be null.
   */
  public Integer derivationMethod = null;
  public Integer secretSize = null;
  public byte[] data = null;
  
  public DyDeriveRequest() {
    super(KMIP.Operation.DyDerive);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    uid = tr.convert(KMIP.Tag.UniqueIdentifier, uid);
    derivationMethod = tr.convertOptional(KMIP.Tag.DerivationMethod, derivationMethod);
    // On read, parameters are built only when the next tag is CryptographicParameters; on write
    // they are converted only when set, so null leaves them out.
    if (!tr.isWrite() && tr.getNextTag() == KMIP.Tag.CryptographicParameters) {
      params = new CryptoParams();
    }
    if (params != null) {
      params.convertValue(tr);
    }
    // Data goes through convert, not convertOptional, like the identifier.
    data = tr.convert(KMIP.Tag.Data, data);
    secretSize = tr.convertOptional(KMIP.Tag.DySecretSize, secretSize);    
  }

  @Override
  public void log() {
    Log log = Log.func("DyDeriveRequest")
        .log("uid", uid)
        .logLen("dataLen", data)
        .log("secretSize", secretSize)
        .log("derivationMethod", derivationMethod)
        .end();

    if (params != null) {
      params.log();
    }
    
    log.leave();
  }
}
