package com.quanetix.client.kmip;

import com.quanetix.client.CipherMode;
import com.quanetix.client.CipherOper;
import com.quanetix.client.KeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.attribute.KeyWrappingData;
import com.quanetix.kmip.attribute.KeyWrappingInfo;
import com.quanetix.kmip.attribute.KeyWrappingSpec;
import com.quanetix.kmip.attribute.MessageExt;
import com.quanetix.kmip.object.KeyBlock;
import com.quanetix.kmip.object.PrivateKey;
import com.quanetix.kmip.object.SymmetricKey;
import com.quanetix.kmip.request.DecryptRequest;
import com.quanetix.kmip.request.EncryptRequest;
import com.quanetix.kmip.request.GetRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.response.DecryptResponse;
import com.quanetix.kmip.response.EncryptResponse;
import com.quanetix.kmip.response.GetResponse;
import com.quanetix.provider.KeyParameters;

import java.util.ArrayList;

/**
 * External interface for KMIP cryptographic operations.
 */
public class KMIPCipherOper extends CipherOper {

    /**
     * The correlation token ties multipart requests together; null means the next request starts a
     * new operation.
     */
    private byte[] corr = null;

    private long getKeyUid() {
        return ((KMIPObject) this.keyObject).uid;
    }

    private KMIPSession getKmipSession() {
        return  (KMIPSession) this.session;
    }

    /* (non-Javadoc)
     * @see com.quanetix.client.CipherOper#reset()
     */
    @Override
    public void reset() {
        // Clearing corr makes the next encrypt or decrypt request start a new operation.
        this.corr = null;
        super.reset();
    }

    private MessageExt setCryptoParams(CryptoParams params) {
        params.cryptoAlg = mode.getKmipAlg();
        if (params.cryptoAlg == null) {
            // If the cipher mode gives no algorithm, the algorithm of the key's type is used.
            params.cryptoAlg = ((KMIPObject) this.keyObject).type.getKmipAlg();
        }
        if (hashType != null) {
            params.hashingAlg = hashType.getKmipHashAlg();
        }
        params.mode = mode.getKmipBlockCipherMode(padding);
        params.padding = mode.getKmipPadding(padding);
        MessageExt ext = null;
        if (iv != null) {
            ext = new MessageExt();
            ext.iv = iv;
        }
        if (mode == CipherMode.Chacha20Poly1305) { // authenticated encryption
            // For Chacha20Poly1305 the extension is created only when an IV is set; without an IV
            // ext is null and this line throws.
            ext.auth = authParam(auth);
        }
        if (mode == CipherMode.GCM || mode == CipherMode.CCM) { // authenticated encryption
            // GCM and CCM always build a fresh extension holding both IV and authentication data,
            // replacing the one made above.
            ext = new MessageExt(); // iv must be placed in the same structure
            ext.iv = iv;
            ext.auth = authParam(auth);
            params.tagLength = tagLen;
        }
        if (mode == CipherMode.CTR) {
            // CTR always uses a 32-bit counter length.
            params.counterLength = 32;
        }
        if (mode == CipherMode.RSA_OAEP) {
            // OAEP replaces any IV extension with one carrying the MGF hash and the label as
            // authentication data.
            ext = new MessageExt();
            ext.mgf = mgfHashType.getKmipHashAlg();
            ext.auth = authParam(oaepLabel);
        }
        return ext;
    }

    /**
     * Block encryption or the last encryption operation.
     * @param in
     * @param wrapPurpose if this encryption is for the key wrap purpose in which case there is special treatment for padding depending on the implementation.
     * @param doFinal true if it is the last operation and the accumulated data must be padded and transformed.
     * @return encrypted output
     */
    private byte[] execEnc(byte[] in, boolean wrapPurpose, boolean doFinal) {
        int outLen = 0;
        Log log = Log.func("KMIPCryptoOperation.encrypt").log("doFinal", doFinal).logLen("inLen", in).end();
        try {
            EncryptRequest req = new EncryptRequest();
            req.corr = this.corr;
            req.data = in; // for now only send all data at once.
            // The first request of an operation is recognised by the absence of a correlation
            // token.
            req.initInd = this.corr == null;
            req.finalInd = doFinal;
            req.uid = KMIPObject.uidToStr(getKeyUid());
            req.iv = iv; // in fact 2 places have it. the corr is null for the first message so we should only set the iv once
            req.params = new CryptoParams();
            req.ext = setCryptoParams(req.params);
            if (wrapPurpose) {
                // Modes without an IV (ECB) get no extension from setCryptoParams.
                if (req.ext == null) req.ext = new MessageExt();
                req.ext.encDecForWrapUnwrap = true;
            }
            EncryptResponse resp = (EncryptResponse) getKmipSession().transmit(req);
            this.corr = resp.corr; // save correlation token for the next request
            outLen = resp.data.length;
            return resp.data;
        }
        catch (Exception e) {
            log.failed(e);
            throw e; // e is runtime already
        }
        finally {
            log.leavePrint().log("outLen", outLen).end();
        }
    }

    /**
     * Block decryption or the last decryption operation.
     * @param in
     * @param doFinal true if it is the last operation and the accumulated data must be padded and transformed. For regular encryption it should be always true and will not have any effect. The input can be accumulated only for a specific block cipher mode if needed.
     * @return decrypted output
     */
    private byte[] execDec(byte[] in, boolean unwrapPurpose, boolean doFinal) {
        int outLen = 0;
        Log log = Log.func("KMIPCryptoOperation.decrypt").log("doFinal", doFinal).logLen("inLen", in).end();
        try {
            DecryptRequest req = new DecryptRequest();
            req.corr = this.corr;
            req.data = in; // for now only send all data at once.
            req.initInd = this.corr == null;
            req.finalInd = doFinal;
            req.uid = KMIPObject.uidToStr(getKeyUid());
            req.iv = iv; // in fact 2 places have it. the corr is null for the first message so we should only set the iv once
            req.params = new CryptoParams();
            req.ext = setCryptoParams(req.params);
            if (unwrapPurpose) {
                req.ext.encDecForWrapUnwrap = true;
            }
            DecryptResponse resp = (DecryptResponse) getKmipSession().transmit(req);
            this.corr = resp.corr; // save correlation token for the next request
            outLen = resp.data.length;
            return resp.data;
        }
        catch (Exception e) {
            log.failed(e);
            throw e; // e is runtime already
        }
        finally {
            log.leavePrint().log("outLen", outLen).end();
        }
    }

    /**
     * A null value is sent as a single empty array, so the field is always present.
     */
    private static ArrayList<byte[]> authParam(byte[] auth) {
        if (auth == null) {
            auth = new byte[0];
        }
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        result.add(auth);
        return result;
    }

    @Override
    protected byte[] hwUpdateEnc(byte[] in) {
        return execEnc(in,false,false);
    }

    @Override
    protected byte[] hwFinalEnc(byte[] in) {
        return execEnc(in,false,true);
    }

    @Override
    protected byte[] hwEnc(byte[] in, boolean wrapPurpose) {
        return execEnc(in,wrapPurpose,true);
    }

    @Override
    protected byte[] hwUpdateDec(byte[] in) {
        return execDec(in,false,false);
    }

    @Override
    protected byte[] hwFinalDec(byte[] in) {
        return execDec(in,false,true);
    }

    @Override
    protected byte[] hwDec(byte[] in, boolean unwrapPurpose) {
        return execDec(in,unwrapPurpose,true);
    }

    @Override
    protected byte[] hwWrap(KeyObject wrappedKey) {
        int outLen = 0;
        Log log = Log.func("KMIPCryptoOperation.wrap").end();
        try {
            GetRequest req = new GetRequest();
            req.uid = ((KMIPObject) wrappedKey).getUidStr();
            // Format type 1 is requested for the wrapped key block.
            req.formatType = KMIP.KeyFormatType.Raw;
            req.keyWrap = new KeyWrappingSpec();
            req.keyWrap.encKey = new KeyWrappingInfo();
            req.keyWrap.encKey.uid = KMIPObject.uidToStr(getKeyUid());
            req.keyWrap.encKey.params = new CryptoParams();
            req.ext = setCryptoParams(req.keyWrap.encKey.params);
            GetResponse resp = (GetResponse) getKmipSession().transmit(req);
            // Object type 4 is read as a private key; any other type is read as a symmetric key.
            KeyBlock keyBlock = resp.objectType == KMIP.ObjectType.PrivateKey ? ((PrivateKey) resp.object).keyBlock : ((SymmetricKey) resp.object).keyBlock;
            outLen = keyBlock.buf.length;
            return keyBlock.buf;
        }
        catch (Exception e) {
            log.failed(e);
            throw e; // e is runtime already
        }
        finally {
            log.leavePrint().log("outLen", outLen).end();
        }
    }

    @Override
    protected KeyObject hwUnwrap(byte[] in, String name, ObjectType type, KeyParameters kp) {
        long uid = 0;
        Log log = Log.func("KMIPCryptoOperation.unwrap").end();
        try {
            RegisterRequest req = new RegisterRequest();
            req.objectType = type.getKmipObjectType();
            req.template = KMIPObject.getTemplate(name,type,kp);
            KMIPObject.setGroups(session.getPartition(),req.template.attrs);
            KeyBlock keyBlock = new KeyBlock();
            keyBlock.keyWrap = new KeyWrappingData();
            keyBlock.keyWrap.encKey = new KeyWrappingInfo(); // the key that wraps, i.e. the current key
            keyBlock.keyWrap.encKey.uid = KMIPObject.uidToStr(getKeyUid());
            keyBlock.keyWrap.encKey.params = new CryptoParams();
            keyBlock.keyWrap.iv = iv;
            keyBlock.formatType = KMIP.KeyFormatType.Raw; // does not matter hopefully
            keyBlock.buf = in;
            req.ext = setCryptoParams(keyBlock.keyWrap.encKey.params);
            if (type.isPrivateKey()) {
                PrivateKey privateKey = new PrivateKey();
                req.object = privateKey;
                privateKey.keyBlock = keyBlock;
            }
            else {
                SymmetricKey symmetricKey = new SymmetricKey();
                req.object = symmetricKey;
                symmetricKey.keyBlock = keyBlock;
            }
            // The wrapped bytes are registered as a new object, and the server unwraps them with
            // the current key named in encKey.
            uid = KMIPObject.register(getKmipSession(), req);
            return (KeyObject) KMIPObject.readNewObject(type,getKmipSession(),uid);
        }
        catch (Exception e) {
            log.failed(e);
            throw e; // e is runtime already
        }
        finally {
            log.leavePrint().logHex("uid",uid).end();
        }
    }
}
