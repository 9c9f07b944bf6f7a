/*
 * Represents an Edwards-curve private key held on the KMIP server. getTemplate always requests a
 * signing key, never a deriving one. importKey registers a PKCS#8 export, and generate asks for a
 * key pair; a null curve means ED25519 in the proprietary variant. In both paths the proprietary
 * flag chooses between the EDDSAPrv and EDPrv object types used to load the result.
 * acceptManagedObject decodes the public key from the returned key block.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.Client;
import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.object.PrivateKey;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.provider.KeyParameters;

public class KMIPEDPrivateKey extends KMIPObject implements EDPrivateKeyObject
{
  EDDSA.Key pubKey;
  boolean   proprietary = false;

  KMIPEDPrivateKey(long uid)
  {
    super(ObjectType.EDPrv, uid);
  }


  // API =======================================================================

  public boolean isProprietary()
  { return(proprietary); }


  public EDDSA.Key getPublicKey()
  { return(pubKey); }


  // FROM MANAGED OBJECT =======================================================

  void acceptManagedObject(ManagedObject managedObject)
  {
    // The private-key object's key block is read as an X.509 public-key encoding, which fills
    // pubKey.
    pubKey = EDDSA.Key.importPublicX509(((PrivateKey) managedObject).keyBlock.buf);
  }


  // GET TEMPLATE ==============================================================

  static TemplateAttribute getTemplate(String name, KeyParameters kp)
  {
    TemplateAttribute template = new TemplateAttribute();
    if(kp != null)
    {
      if(name == null)
        name = kp.getName();

      // With parameters, derive is always false and sign always true, whatever kp requests; only
      // the export level comes from kp.
      template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DERIVE, false));
      template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SIGN, true));

      makeExportLevel(template, kp);
    }
    else
      template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,
                         KMIP.CryptographicUsageMask.Sign));

    // The algorithm is sent as EC for Edwards keys too; the curve attribute added by the callers
    // tells the key type.
    template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,
                                         KMIP.CryptographicAlgorithm.EC));
    if(name != null)
      template.attrs.add(new Name(name));

    return(template);
  }


  // IMPORT ====================================================================

  static KMIPEDPrivateKey importKey(KMIPSession session, String name,
                                    EDDSA.Key prvKey, boolean proprietary,
                                    KeyParameters kp)
  {
    long uid = 0;
    Log log = Log.func("KMIPXDHPrivateKey.importKey").end();
    try
    {
      // The UID to wipe is computed differently for the proprietary variant, so it must match the
      // form the key was stored under.
      wipeDeletedObject(session, proprietary ?
                                 Client.getEddsaUid(prvKey) :
                                 Client.getEdUid(prvKey));

      RegisterRequest req = new RegisterRequest();
      req.objectType = KMIP.ObjectType.PrivateKey;
      req.template   = getTemplate(name, kp);
      // The curve is given twice, as a template attribute and as the key block's curve type.
      req.template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve,
                             prvKey.getCurve().kmipCurve));

      PrivateKey mo = new PrivateKey();
      req.object = mo;
      mo.keyBlock.formatType = KMIP.KeyFormatType.PKCS_8;
      mo.keyBlock.curveType  = prvKey.getCurve().kmipCurve;
      mo.keyBlock.buf        = prvKey.exportPrivatePKCS8();
      mo.keyBlock.algorithm  = KMIP.CryptographicAlgorithm.EC;

      uid = register(session, req);
      // The same class is loaded under either object type, depending on the proprietary flag.
      return((KMIPEDPrivateKey) KMIPObject.readNewObject(proprietary ?
                                                           ObjectType.EDDSAPrv :
                                                           ObjectType.EDPrv,
                                                         session, uid));
    }
    catch (Exception e)
    {
      log.failed(e);
      throw e;
    }
    finally
    {
      log.leavePrint().
          logHex("uid", uid).
          end();
    }
  }


  // GENERATE ==================================================================

  static KMIPEDPrivateKey generate(KMIPSession session, String name,
                                   EDDSA.Curve curve, KeyParameters kp)
  {
    // A null curve selects ED25519 and the proprietary type: generate(session, name, null, kp)
    // creates an ED25519 key loaded as EDDSAPrv, while passing ED25519 explicitly loads it as
    // EDPrv.
    boolean proprietary = curve == null;
    if(proprietary)
      curve = EDDSA.ED25519;
    long uid = 0;
    if(kp != null && name == null)
      name = kp.getName();

    Log log = Log.func("KMIPEDPrivateKey.generate").
              log("curve", curve.name).
              end();
    try
    {
      TemplateAttribute template = getTemplate(name, kp);
      template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve,
                                           curve.kmipCurve));

      CreateKeyPairRequest req = new CreateKeyPairRequest();
      req.prv = template;

      uid = createKeyPair(session, req);
      return((KMIPEDPrivateKey) KMIPObject.readNewObject(proprietary ?
                                                           ObjectType.EDDSAPrv :
                                                           ObjectType.EDPrv,
                                                         session, uid));
    }
    catch (Exception e)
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
