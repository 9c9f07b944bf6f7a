/*
 * Runs key derivation on the KMIP server with the key object behind this operation. hwDerive sends
 * a proprietary derive request and returns the raw bytes from the response. hwDeriveKey sends a
 * standard derive request, carrying a template for the new key, in the same batch as an activate
 * request. It then reads the derived key back by the UID the server returned. setCryptoParams has
 * one overload per request type, and each derive method calls the one for its own request.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.DeriveMode;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.ObjectType;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.DeriveRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.request.dy.DyDeriveRequest;
import com.quanetix.kmip.response.DeriveResponse;
import com.quanetix.kmip.response.dy.DyDeriveResponse;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;

public class KMIPDeriveOper extends DeriveOper
{
  private long getKeyUid()
  {
    return((KMIPObject) keyObject).uid;
  }

  private KMIPSession getKmipSession()
  {
    return((KMIPSession) session);
  }

  private void setCryptoParams(DyDeriveRequest req)
  {
    req.params = new CryptoParams();
    // The derive mode's KMIP algorithm wins; when the mode maps to none (null), the algorithm of
    // the key object's own type is sent instead.
    req.params.cryptoAlg = mode.getKmipAlg();
    if(req.params.cryptoAlg == null)
      req.params.cryptoAlg = ((KMIPObject) keyObject).type.getKmipAlg();

    if(mode == DeriveMode.ECDH)
    {
      // An XDH peer key is sent as its raw value in a DER OCTET STRING. Otherwise the key object
      // is a KMIPECPrivateKey, whose curve DER-encodes the peer point sent as request data.
      if(xdhPubKey != null)
        req.data = xdhPubKey.getPublicDER();
      else
      {
        EC.Curve curve = ((KMIPECPrivateKey) keyObject).getCurve();
        req.data = curve.toDer(ecdhPubKey);
      }
    }

    // For ECPRF the data is a 4-byte big-endian purpose followed by the tweak, e.g. purpose 1 with
    // a 3-byte tweak gives 7 bytes: 00 00 00 01 t0 t1 t2; secretSize asks the server for resultLen
    // output bytes.
    if(mode == DeriveMode.ECPRF)
    {
      req.secretSize = resultLen;
      req.data = new byte[4 + prfTweak.length];
      Converter.setBE4(req.data, 0, prfPurpose);
      System.arraycopy(prfTweak, 0, req.data, 4, prfTweak.length);
    }
  }

  private void setCryptoParams(DeriveRequest req)
  {
    throw new ProviderException("Not implemented");
  }


// API -------------------------------------------------------------------------

  protected byte[] hwDerive()
  {
    int outLen = 0;
    Log log = Log.func("KMIPDeriveOper.hwDerive").end();
    try
    {
      DyDeriveRequest req = new DyDeriveRequest();
      req.uid = KMIPObject.uidToStr(getKeyUid());
      setCryptoParams(req);

      DyDeriveResponse resp = (DyDeriveResponse)
                              getKmipSession().transmit(req);
      // outLen exists only for the exit log in finally, so it stays 0 when transmit fails.
      outLen = resp.data.length;
      return(resp.data);
    }
    catch (Exception e)
    {
      log.failed(e);
      // The exception is logged and rethrown unchanged; the finally block still writes the exit
      // log.
      throw e;
    }
    finally
    {
      log.leavePrint().
          log("outLen", outLen).
          end();
    }
  }


  protected SecretKeyObject hwDeriveKey(ObjectType objectType, String name,
                                        KeyParameters kp)
  {
    long uid = 0;
    Log log = Log.func("KMIPDeriveOper.hwDeriveKey").end();
    try
    {
      DeriveRequest req = new DeriveRequest();
      req.template = KMIPSecretKey.getTemplate(name, objectType, kp);
      // Group attributes for the session's partition are appended to the new key's template before
      // sending.
      KMIPSecretKey.setGroups(session.getPartition(), req.template.attrs);
      req.uid = KMIPObject.uidToStr(getKeyUid());
      setCryptoParams(req);

      RequestMessage reqMsg = new RequestMessage();
      reqMsg.batch.add(req);
      // The activate request carries no UID and rides in the same message, after the derive
      // request.
      reqMsg.batch.add(new ActivateRequest());

      KMIPSession session = getKmipSession();
      // Only the first batch item, the derive response, is read; its UID identifies the new key.
      DeriveResponse resp =  (DeriveResponse) session.transmit(reqMsg).
                             batch.get(0);
      uid = KMIPObject.strToUid(resp.uid);
      return((KMIPSecretKey) KMIPObject.readNewObject(objectType, session, uid));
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
}
