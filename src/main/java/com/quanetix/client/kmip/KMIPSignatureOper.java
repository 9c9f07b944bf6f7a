/*
 * Signs data on the KMIP server with the key held by this operation: it fills a Sign request with
 * the key's uid and with crypto parameters taken from the signature mode and hash settings, sends
 * it through the session, and converts ECDSA results to DER.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.attribute.MessageExt;
import com.quanetix.kmip.request.SignRequest;
import com.quanetix.kmip.response.SignResponse;

public class KMIPSignatureOper extends SignatureOper {

	//private Methods
	private long getKeyUid()                           {return ((KMIPObject) keyObject).uid;}
	private KMIPSession getKmipSession()               {return (KMIPSession) session;}

	private void setCryptoParams(SignRequest req) {
		req.params = new CryptoParams();
		// Schnorr mode sends the DySchnorr algorithm whatever the key type; other modes use the
		// key type's own KMIP algorithm.
		req.params.cryptoAlg = mode == SignatureMode.Schnorr ? KMIP.CryptographicAlgorithm.DySchnorr : ((KMIPObject) keyObject).type.getKmipAlg();
		req.params.signingAlg = mode.getKmipSigAlg(hashType);
		if (hashType != null) req.params.hashingAlg = hashType.getKmipHashAlg();
		req.params.padding = mode.getKmipPadding();
		// The message extension carrying the salt size and MGF hash is added only when an MGF hash
		// is set.
		if (mgfHashType != null) {
			req.ext = new MessageExt();
			req.ext.pssSaltSize = pssSaltLen;
			req.ext.mgf = mgfHashType.getKmipHashAlg();
		}
	}

	@Override
	protected byte[] hwSign(byte[] in) {
		int outLen = 0;
		Log log = Log.func("KMIPSignatureOper.hwSign").log("inLen", in.length).end();
		try {
			SignRequest req = new SignRequest();
			req.uid = KMIPObject.uidToStr(getKeyUid());
			req.data = in;
			setCryptoParams(req);
			SignResponse resp = (SignResponse) getKmipSession().transmit(req);
			byte[] out = resp.data;
			if (mode == SignatureMode.ECDSA) {
				EC.Curve curve = ((KMIPECPrivateKey) keyObject).getCurve();
				// ECDSA output is converted with the key's curve from binary to DER encoding; the
				// cast requires an EC private key.
				out = curve.sigBinToDer(out);
			}
			outLen = out.length;
			return out;
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leavePrint().log("outLen", outLen).end();
		}
	}
}
