/*
 * Computes HMAC tags remotely for the JCE Mac API: the actual MAC work happens on the server
 * behind the key's partition, and this class only sends data to it and receives results. Each
 * update sends its data chunk in a MAC request. The request carries the correlation value returned
 * by the previous response, which chains the chunks into one server-side operation. doFinal sends
 * a closing request and returns the tag, then clears the correlation value. The nested subclasses
 * each fix the algorithm code, and engineInit must supply a UBSecretKey whose own code is one of
 * the four they use.
 */
package com.quanetix.provider;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.request.MACRequest;
import com.quanetix.provider.kmip.response.MACResponse;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;

public class SecretKeyMac extends MacSpi {
    
    /**
     * Fixed per instance by the subclass constructor; it selects the tag length and is sent as the
     * request's crypto algorithm.
     */
    private int kmipAlg;
    /**
     * Scratch buffer for single-byte updates, allocated on first use and reused afterwards.
     */
    private byte[] oneByte = null;
    /**
     * Correlation value from the last response; null means no operation is open, so the next
     * request is flagged as the initial one.
     */
    private byte[] corr = null;
    /**
     * Null until engineInit succeeds, and both update and doFinal throw while it is null.
     */
    private UBSecretKey secretKey = null;
    
    SecretKeyMac(int kmipAlg) {
        this.kmipAlg = kmipAlg;
    }
    
    @Override
    protected int engineGetMacLength() {
        // Tag length in bytes for this instance's code, for example code 9 (HmacSHA256) gives 256
        // / 8 = 32; an unknown code gives 0.
        switch(kmipAlg) {
            case 7:
                return 160 / 8;
            
            case 9:
                return 256 / 8;
            
            case 10:
                return 384 / 8;
            
            case 11:
                return 512 / 8;

            default:
                return 0;
        }
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null) {
            throw new InvalidKeyException("Invalid key");
        }

        if (algorithmParameterSpec != null) {
            throw new InvalidAlgorithmParameterException("Parameters not supported");
        }

        if (!(key instanceof UBSecretKey)) {
            throw new InvalidKeyException("Invalid key type");
        }

        UBSecretKey secretKey = (UBSecretKey)key;

        // Only the key's own code is tested here; the algorithm and tag length sent later come
        // from this instance's kmipAlg.
        switch(secretKey.getKmipAlg()) {
                case 7:
                case 9:
                case 10:
                case 11:
                    this.secretKey = secretKey;
                    // A MAC left open by updates before this init is dropped.
                    engineReset();
                    return;

                default:
                    throw new InvalidKeyException("Invalid key type");
        }
    }

    @Override
    protected void engineUpdate(byte b) {
        // Each single byte becomes a full request, so byte-at-a-time input costs one round trip
        // per byte.
        if (oneByte == null) {
            oneByte = new byte[1];
        }

        oneByte[0] = b;
        engineUpdate(oneByte, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) {
        int tagLen = engineGetMacLength();
        
        Log log = Log.func("SecretKeyMac.engineUpdate")
            .log("kmipAlg", kmipAlg)
            .log("tagLen", tagLen)
            .log("offset", offset)
            .log("length", length)
            .end();

        try {
            if (secretKey == null) {
                throw new ProviderException("Key not initialized");
            }
            
            MACRequest req = new MACRequest();
            req.corr = corr;
            // Copies exactly the requested range into the request; an out-of-range offset or
            // length throws here before anything is sent.
            req.data = Arrays.copyOfRange(input, offset, offset + length);
            // The first chunk after init or reset goes out with no correlation value and the
            // initial flag set; later chunks reuse the value the server returned.
            req.initInd = corr == null;
            req.finalInd = false;
            req.uid = UBObject.uidToStr(secretKey.uid);
            req.params = new CryptoParams();
            req.params.cryptoAlg = kmipAlg;
            req.params.tagLength = tagLen;

            MACResponse resp;
            try {
                resp = (MACResponse)secretKey.partition.transmit(req);

            } catch (IOException e) {
                // Wrapped because engineUpdate cannot declare IOException.
                throw new ProviderException(e);
            }

            // Stored only after a successful transmit, so a failed chunk leaves the previous
            // correlation value in place.
            corr = resp.corr;
            
        } catch(Exception e) {
            log.failed(e);
            // Every exception reaching here is unchecked, so it can be rethrown without declaring
            // it.
            throw e;
            
        } finally {
            log.leave();
        }
    }

    @Override
    protected byte[] engineDoFinal() {
        int tagLen = engineGetMacLength();
        
        Log log = Log.func("SecretKeyMac.engineUpdate")
            .log("kmipAlg", kmipAlg)
            .log("tagLen", tagLen)
            .end();

        try {
            if (secretKey == null) {
                throw new ProviderException("Key not initialized");
            }
            
            MACRequest req = new MACRequest();
            req.corr = corr;
            // If no update came since init or reset, the request is both initial and final and
            // carries no data, giving the tag of an empty message.
            req.initInd = corr == null;
            req.finalInd = true;
            req.uid = UBObject.uidToStr(secretKey.uid);
            req.params = new CryptoParams();
            req.params.cryptoAlg = kmipAlg;
            req.params.tagLength = tagLen;

            MACResponse resp;
            try {
                resp = (MACResponse)secretKey.partition.transmit(req);

            } catch (IOException e) {
                throw new ProviderException(e);
            }

            // Clears the correlation value so the next update starts a new operation; this runs
            // only after a successful transmit.
            engineReset();
            
            return resp.data;
            
        } catch(Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.leave();
        }
    }

    @Override
    protected void engineReset() {
        corr = null;
    }
    
    /**
     * No-argument constructors that fix the algorithm code passed to the base class.
     */
    public static final class HmacSHA1 extends SecretKeyMac {
        public HmacSHA1() {
            super(7);
        }
    }

    public static final class HmacSHA256 extends SecretKeyMac {
        public HmacSHA256() {
            super(9);
        }
    }

    public static final class HmacSHA384 extends SecretKeyMac {
        public HmacSHA384() {
            super(10);
        }
    }

    public static final class HmacSHA512 extends SecretKeyMac {
        public HmacSHA512() {
            super(11);
        }
    }
}
