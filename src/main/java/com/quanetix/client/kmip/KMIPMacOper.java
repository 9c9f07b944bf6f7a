/*
 * Computes a MAC on the KMIP server in one or more requests. Each execMac call sends a chunk and
 * keeps the correlation value the server returns, which links later chunks to the same operation.
 * A request is flagged as initial when no correlation value is held, and as final on hwFinalMac or
 * hwMac. reset drops the value so the next chunk starts a new operation.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.MacOper;
import com.quanetix.common.Log;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.attribute.MessageExt;
import com.quanetix.kmip.request.MACRequest;
import com.quanetix.kmip.response.MACResponse;

public class KMIPMacOper extends MacOper
{
  /**
   * A null value means no multi-part operation is open on the server.
   */
  private byte[] corr = null;


  private long getKeyUid()
  {
    return ((KMIPObject)keyObject).uid;
  }

  private KMIPSession getKmipSession()
  {
    return ((KMIPSession)session);
  }

  public void reset()
  {
    corr = null;
    super.reset();
  }

  private void setCryptoParams(MACRequest req)
  {
    req.params = new CryptoParams();
    req.params.cryptoAlg = ((KMIPObject)keyObject).type.getKmipAlg();

    // A hash type means a hash-based MAC, whose algorithm comes from mode and hash; otherwise a
    // block-cipher mode and the tag length are sent.
    if (hashType != null)
    {
      req.params.cryptoAlg  = mode.getKmipAlg(hashType);
      req.params.hashingAlg = hashType.getKmipHashAlg();
    }
    else
    {
      req.params.mode      = mode.getKmipBlockMode();
      req.params.tagLength = tagLen;
    }
    if (iv != null)
    {
      req.ext = new MessageExt();
      req.ext.iv = iv;
    }
  }

  @Override
  protected void hwUpdateMac(byte[] in)
  {
    execMac(in, false);
  }

  @Override
  protected byte[] hwFinalMac(byte[] in)
  {
    return execMac(in, true);
  }

  @Override
  protected byte[] hwMac(byte[] in)
  {
    // One-shot MAC goes through the final path; with no open operation, that single request has
    // both the initial and final flags set.
    return hwFinalMac(in);
  }

  private byte[] execMac(byte[] in, boolean doFinal)
  {
    int outLen = 0;
    Log log = Log.func("KMIPMacOper.execMac").
        log("doFinal", doFinal).
        logLen("length", in).end();
    try
    {
      MACRequest req = new MACRequest();
      req.corr      = corr;
      req.data      = in;
      req.initInd   = corr == null;
      req.finalInd  = doFinal;
      req.uid       = KMIPObject.uidToStr(getKeyUid());
      setCryptoParams(req);

      MACResponse resp = (MACResponse) getKmipSession().transmit(req);
      // The correlation value is replaced by the response's, including after the final chunk; only
      // reset clears it.
      corr = resp.corr;
      return (resp.data);
    }
    catch (Exception e)
    {
      log.failed(e);
      throw e;
    }
    finally
    {
      log.leavePrint().
          log("outLen", outLen).end();
    }
  }
 }
