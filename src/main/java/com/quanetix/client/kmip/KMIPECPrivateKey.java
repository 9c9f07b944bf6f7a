/*
 * Represents an EC private key held on the KMIP server. getTemplate picks either key-agreement
 * (ECDH) or signing usage from the key parameters. importKey registers a PKCS#8 encoding, and
 * generate asks for a key pair on a given curve; both then load the new object by UID.
 * acceptManagedObject parses the key block the server returns and caches its curve and public
 * point. getCurve and getPoint return that cache, which KMIPDeriveOper uses to encode an ECDH peer
 * point.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.Client;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;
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

import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class KMIPECPrivateKey extends KMIPObject implements ECPrivateKeyObject
{
  /**
   * Both caches stay null until acceptManagedObject has run for this object.
   */
  private EC.Curve curve = null;
  private ECPoint point = null;


  KMIPECPrivateKey(long uid)
  {
    super(ObjectType.ECPrv, uid);
  }


  // GET TEMPLATE ==============================================================

  static TemplateAttribute getTemplate(String name, KeyParameters kp)
  {
    TemplateAttribute template = new TemplateAttribute();
    if(kp != null)
    {
      if(name == null)
        name = kp.getName();

      boolean ecdsaExp = kp.isSetSign();
      boolean ecdsa    = kp.isAllowSign();
      boolean ecdhExp  = kp.isSetDerive();
      boolean ecdh     = kp.isAllowDerive();
      // ECDH usage is chosen only when derive is both set and allowed and signing is not both set
      // and allowed. For example, derive set and allowed with sign not set gives ECDH, while
      // derive and sign both set and allowed gives a signing key.
      boolean isEcdh   = ecdhExp && ecdh && (!ecdsaExp || !ecdsa);

      if(isEcdh)
      {
        template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SIGN, false));
        template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DERIVE, true));
        template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DECRYPT, kp.isAllowDecrypt()));

        // derive, plus decrypt if allowed
        int mask = KMIP.CryptographicUsageMask.DeriveKey;
        // The usage mask always includes DeriveKey and adds Decrypt only when kp allows
        // decryption.
        if(kp.isAllowDecrypt())
          mask |= KMIP.CryptographicUsageMask.Decrypt;

        template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, mask));
      }
      else
      {
        // The signing branch sends only the two CKA booleans, with no usage mask or decrypt flag.
        template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SIGN, true));
        template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DERIVE, false));
      }

      makeExportLevel(template, kp);
    }
    else
      template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,
                         KMIP.CryptographicUsageMask.Sign));

    template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,
                                         KMIP.CryptographicAlgorithm.EC));
    if(name != null)
      template.attrs.add(new Name(name));

    return(template);
  }


  // FROM MANAGED OBJECT =======================================================

  void acceptManagedObject(ManagedObject managedObject)
  {
    PrivateKey kmipPrivateKey = (PrivateKey) managedObject;
    try
    {
      // The key block of the returned private-key object is decoded as an X.509 public-key
      // encoding. A failure to parse is rethrown as ProviderException.
      X509EncodedKeySpec   spec = new X509EncodedKeySpec(kmipPrivateKey.keyBlock.buf);
      KeyFactory             kf = SystemProvider.KeyFactory.getInstance("EC");
      ECPublicKey           ecc = (ECPublicKey) kf.generatePublic(spec);

      curve = EC.getCurve(ecc);
      point = ecc.getW();
    }
    catch(InvalidKeySpecException e)
    {
      throw new ProviderException(e);
    }
  }


  // API =======================================================================

  public EC.Curve getCurve()
  { return(curve); }


  public ECPoint getPoint()
  { return(point); }


  // IMPORT ====================================================================

  static KMIPECPrivateKey importKey(KMIPSession session, String name,
                                    ECPrivateKey keyValue, KeyParameters kp)
  {
    long uid = 0;
    Log log = Log.func("KMIPECPrivateKey.importKey").end();
    try
    {
      // Any deleted object whose UID is computed from this key value is wiped before the new
      // registration.
      wipeDeletedObject(session, Client.getEcUid(keyValue));

      RegisterRequest req = new RegisterRequest();
      req.objectType = KMIP.ObjectType.PrivateKey;
      req.template   = getTemplate(name, kp);

      PrivateKey mo = new PrivateKey();
      req.object = mo;
      mo.keyBlock.formatType = KMIP.KeyFormatType.PKCS_8;
      // ECPrivateKey.getEncoded yields the PKCS#8 form, matching the declared format type.
      mo.keyBlock.buf        = keyValue.getEncoded();
      mo.keyBlock.algorithm  = KMIP.CryptographicAlgorithm.EC;

      uid = register(session, req);
      return((KMIPECPrivateKey) KMIPObject.readNewObject(ObjectType.ECPrv,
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

  static KMIPECPrivateKey generate(KMIPSession session, String name,
                                   EC.Curve curve, KeyParameters kp)
  {
    long uid = 0;
    // The name is resolved before logging; getTemplate repeats the same fallback, which has no
    // further effect once name is set.
    if(kp != null && name == null)
      name = kp.getName();

    Log log = Log.func("KMIPECPrivateKey.generate").
              log("curve", curve.name).
              end();
    try
    {
      TemplateAttribute template = getTemplate(name, kp);
      // The curve is added to the template after getTemplate, through its KMIP code.
      template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve,
                                          curve.kmipCode));

      CreateKeyPairRequest req = new CreateKeyPairRequest();
      req.prv = template;

      uid = createKeyPair(session, req);
      return((KMIPECPrivateKey) KMIPObject.readNewObject(ObjectType.ECPrv,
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
