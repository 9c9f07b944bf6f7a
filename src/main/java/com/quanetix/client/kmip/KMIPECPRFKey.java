/*
 * Creates ECPRF keys on the KMIP server. getTemplate builds the attribute list, using either the
 * key-parameter flags or a fixed usage mask. generate puts that list in the private-key template
 * of a create-key-pair request and adds a fixed key-type attribute and partition groups. It
 * batches the request with an activate request and loads the new object from the returned
 * private-key UID.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.ECPRFKey;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.CreateKeyPairResponse;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.provider.KeyParameters;

public class KMIPECPRFKey extends KMIPObject implements ECPRFKey
{
  KMIPECPRFKey(long uid)
  {
    super(ObjectType.ECPrf, uid);
  }


  // GENERATE ==================================================================

  static TemplateAttribute getTemplate(String name, KeyParameters kp)
  {
    TemplateAttribute template = new TemplateAttribute();
    template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,
                                         KMIP.CryptographicAlgorithm.DyPRF));

    // With parameters, usage is sent as three CKA booleans taken from kp, plus an export level;
    // without them, one usage mask allowing encrypt, decrypt and key derivation is sent.
    if(kp != null)
    {
      // An explicit name argument takes precedence; kp's name is used only when none was given.
      if(name == null)
        name = kp.getName();

      template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_ENCRYPT, kp.isAllowEncrypt()));
      template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DECRYPT, kp.isAllowDecrypt()));
      template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DERIVE, kp.isAllowDerive()));

      makeExportLevel(template, kp);
    }
    else
    {
      template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,
                         KMIP.CryptographicUsageMask.Encrypt | KMIP.CryptographicUsageMask.Decrypt | KMIP.CryptographicUsageMask.DeriveKey));
    }

    // When both the argument and kp give no name, the template has no Name attribute.
    if(name != null)
      template.attrs.add(new Name(name));

    return(template);
  }


  static KMIPECPRFKey generate(KMIPSession session, String name,
                               KeyParameters kp)
  {
    long uid = 0;
    Log log = Log.func("KMIPECPRFKey.generate").
              log("name", name).
              end();
    try
    {
      CreateKeyPairRequest req = new CreateKeyPairRequest();
      req.prv = getTemplate(name, kp);

      req.prv.attrs.add(new EnumAttribute(KMIP.Tag.CKA_KEY_TYPE,
                                          -2147454717));
      // Groups are added after the template is built, so they sit after the key-type attribute.
      setGroups(session.getPartition(), req.prv.attrs);

      RequestMessage reqMsg = new RequestMessage();
      reqMsg.batch.add(req);
      reqMsg.batch.add(new ActivateRequest());

      ResponseMessage respMsg = session.transmit(reqMsg);

      // The create-key-pair response is the first batch item; the activate response is not
      // examined.
      CreateKeyPairResponse resp = (CreateKeyPairResponse) respMsg.batch.get(0);

      // uid is set before readNewObject so the exit log shows it even if reading the object fails;
      // on an earlier failure it logs as 0.
      uid = strToUid(resp.prvUID);
      return((KMIPECPRFKey) KMIPObject.readNewObject(ObjectType.ECPrf, session,
                                                     uid));
    }
    catch(Exception e)
    {
      log.failed(e);
      throw e;
    }
    finally
    {
      log.leavePrint().
          logHex("UID", uid).
          end();
    }
  }
}
