package com.quanetix.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.request.RequestItem;

/**
 * Registers a client of a partition: the client name, the partition, an optional certificate
 * template name and the PKCS#10 request to be signed.
 */
public class DyRegisterClientRequest extends RequestItem {

  public String name = null;
  public String partitionName = null;
  public String template = null;
  public byte[] csr = null;

  public DyRegisterClientRequest() {
    super(KMIP.Operation.DyRegister);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Order: client, partition, optional template, then the CSR. Name, partition and CSR use the
    // non-optional converter.
    name = tr.convert(KMIP.Tag.DyClient, name);
    partitionName = tr.convert(KMIP.Tag.DyPartitionName, partitionName);
    // A null template is not written.
    template = tr.convertOptional(KMIP.Tag.DyTemplate, template);
    csr = tr.convert(KMIP.Tag.DyCertificateRequest, csr);
  }

  @Override
  public void log() {
    // The CSR is logged by length only.
    Log.print("DyRegisterClientRequest")
        .log("name", name)
        .log("partitionName", partitionName)
        .log("template", template)
        .logLen("csrLen", csr)
        .end();
  }
}
