/*
 * Collects message data for one signature operation and finishes it either by signing in hardware
 * or by verifying in software. For signing, input is kept raw when no hash type is set, or fed to
 * a MessageDigest or SHA3 digest, and finalSign passes the result to the subclass's hwSign. For
 * verifying, a JCA Signature checks the data directly, except that SHA-3 hashes are computed here
 * and checked with a NONEwith algorithm. The public fields must be set before the first update,
 * and every final call resets the accumulated state.
 */
package com.quanetix.client;

import com.quanetix.common.Converter;
import com.quanetix.common.crypto.SHA3;
import com.quanetix.common.crypto.SystemProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PSSParameterSpec;

public abstract class SignatureOper extends CryptoOper {
  private MessageDigest md = null;
  private SHA3 sha3 = null;
  private ByteArrayOutputStream buffer = null;
  public Signature swSignature = null;

  /**
   * Returns an empty array when nothing has been buffered yet.
   */
  public byte[] getBufferBytes() {
    if (buffer == null) {
      return new byte[0];
    }

    return buffer.toByteArray();
  }

  public boolean swVerify = true;
  public SignatureMode mode = null;
  public HashType hashType = null;
  public HashType mgfHashType = null;
  public int pssSaltLen = 0;
  public PublicKey verifyKey = null;

  protected abstract byte[] hwSign(byte[] data);

  /**
   * Drops every accumulator and the verifier so the next update starts a new operation. The
   * configuration fields of this class are not cleared here.
   */
  @Override
  public void reset() {
    this.swSignature = null;
    this.buffer = null;
    this.md = null;
    this.sha3 = null;

    super.reset();
  }

  /**
   * Creates one accumulator lazily: a buffer without a hash type, a MessageDigest when the SHA-3
   * mode is 0, or a SHA3 instance otherwise.
   */
  private void checkSignInit() {
    if (this.hashType == null) {
      if (this.buffer == null) {
        this.buffer = new ByteArrayOutputStream();
      }
    } else {
      int sha3Mode = this.hashType.getSha3Mode();
      if (sha3Mode == 0) {
        if (this.md == null) {
          this.md = this.hashType.getMessageDigest();
        }
      } else {
        if (this.sha3 == null) {
          this.sha3 = new SHA3(sha3Mode);
        }
      }
    }
  }

  public void updateSign(byte[] in) {
    this.checkSignInit();

    if (this.hashType == null) {
      // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which declares
      // IOException, so the call needs a catch even though the stream is in memory.
      try {
        this.buffer.write(in);
      } catch (IOException e) {
        throw new ProviderException(e);
      }
    } else {
      if (this.sha3 != null) {
        this.sha3.update(in);
      } else {
        this.md.update(in);
      }
    }
  }

  public void updateSign(byte[] in, int offset, int length) {
    this.checkSignInit();

    if (this.hashType == null) {
      this.buffer.write(in, offset, length);
    } else {
      if (this.sha3 != null) {
        this.sha3.update(in, offset, length);
      } else {
        this.md.update(in, offset, length);
      }
    }
  }

  public void updateSign(byte in) {
    this.checkSignInit();

    if (this.hashType == null) {
      this.buffer.write(in);
    } else {
      if (this.sha3 != null) {
        this.sha3.update(in);
      } else {
        this.md.update(in);
      }
    }
  }

  /**
   * Calling checkSignInit here lets a sign with no prior update proceed over empty input. Without
   * a hash type, the raw buffered bytes, not a digest, go to hwSign. The reset in finally clears
   * state even when hwSign throws.
   */
  public byte[] finalSign() {
    this.checkSignInit();

    byte[] hash;
    if (this.hashType == null) {
      hash = this.buffer.toByteArray();
    } else {
      if (this.sha3 != null) {
        hash = this.sha3.end();
      } else {
        hash = this.md.digest();
      }
    }

    this.checkSession();
    try {
      return this.hwSign(hash);
    } finally {
      this.reset();
    }
  }

  public byte[] sign(byte[] in) {
    this.updateSign(in);
    return this.finalSign();
  }

  /**
   * Runs its setup once per operation, since an existing verifier or SHA3 digest ends it early. A
   * null algorithm name from the mode, as for Schnorr, or swVerify set to false leaves only a
   * buffer. RSA_PSS needs hashType and mgfHashType to be set beforehand.
   */
  private void checkVerifyInit() {
    if (this.swSignature != null) {
      return;
    }
    if (this.sha3 != null) {
      return;
    }

    // SHA-3 digests are verified in finalVerify on the precomputed hash
    if (this.hashType != null && this.hashType.getSha3Mode() != 0) {
      int sha3Mode = this.hashType.getSha3Mode();
      this.sha3 = new SHA3(sha3Mode);
    } else {
      String swAlg = this.mode.getAlg(this.hashType);
      if (swAlg != null && this.swVerify) {
        this.swSignature = SystemProvider.Signature.getInstance(swAlg);
        try {
          // PSS takes the operation's message hash, MGF1 hash and salt length, as signing does
          if (this.mode == SignatureMode.RSA_PSS) {
            this.swSignature.setParameter(new PSSParameterSpec(this.hashType.getMdName(), "MGF1",
                this.mgfHashType.getMgfSpec(), this.pssSaltLen, 1));
          }
          this.swSignature.initVerify(this.verifyKey);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
          throw new ProviderException(e);
        }
      } else {
        if (this.buffer == null) {
          this.buffer = new ByteArrayOutputStream();
        }
      }
    }
  }

  public void updateVerify(byte[] in, int offset, int length) throws SignatureException {
    this.checkVerifyInit();

    if (this.swSignature != null) {
      this.swSignature.update(in, offset, length);
    } else if (this.sha3 != null) {
      this.sha3.update(in, offset, length);
    } else if (this.md != null) {
      // md is set only by signing init; without a verifier the data is buffered.
      this.md.update(in, offset, length);
    } else {
      this.buffer.write(in, offset, length);
    }
  }

  public void updateVerify(byte in) throws SignatureException {
    this.checkVerifyInit();

    if (this.swSignature != null) {
      this.swSignature.update(in);
    } else if (this.sha3 != null) {
      this.sha3.update(in);
    } else if (this.md != null) {
      this.md.update(in);
    } else {
      this.buffer.write(in);
    }
  }

  /**
   * Routes to signing only while no verifier exists and verifyKey is unset, so setting verifyKey
   * before the first update selects verification.
   */
  public void update(byte in) throws SignatureException {
    if (this.swSignature == null && this.verifyKey == null) {
      this.updateSign(in);
    } else {
      this.updateVerify(in);
    }
  }

  public void update(byte[] in, int offset, int length) throws SignatureException {
    if (this.swSignature == null && this.verifyKey == null) {
      this.updateSign(in, offset, length);
    } else {
      this.updateVerify(in, offset, length);
    }
  }

  /**
   * With SHA-3, the digest is finished here and checked as a precomputed value. For RSA, the hash
   * type's OID bytes are prepended before NONEwithRSA. EC uses the bare hash with NONEwithECDSA. A
   * SignatureException during verify counts as a mismatch and returns false. Data that only
   * reached the buffer ends in the unsupported-operation exception.
   */
  public boolean finalVerify(byte[] signature) throws SignatureException {
    if (this.sha3 != null) {
      byte[] hash = this.sha3.end();

      String alg;
      if (this.verifyKey instanceof RSAPublicKey) {
        alg = "NONEwithRSA";
        hash = Converter.concat(this.hashType.getOid(), hash);
      } else if (this.verifyKey instanceof ECPublicKey) {
        alg = "NONEwithECDSA";
      } else {
        throw new ProviderException("Operation is not supported");
      }

      this.swSignature = SystemProvider.Signature.getInstance(alg);
      try {
        this.swSignature.initVerify(this.verifyKey);
      } catch (InvalidKeyException e) {
        this.reset();
        throw new ProviderException(e);
      }
      this.swSignature.update(hash);
    }

    if (this.swSignature != null) {
      try {
        return this.swSignature.verify(signature);
      } catch (SignatureException e) {
        return false;
      } finally {
        this.reset();
      }
    }

    throw new ProviderException("Operation is not supported");
  }

  /**
   * Needs a verifier built by an earlier update call, because this method does not create one. It
   * appends in to the data already fed and resets afterwards.
   */
  public boolean verify(byte[] in, byte[] signature) {
    if (this.swSignature == null) {
      throw new ProviderException("Operation is not supported");
    }

    try {
      this.swSignature.update(in);
      return this.swSignature.verify(signature);
    } catch (SignatureException e) {
      return false;
    } finally {
      this.reset();
    }
  }
}
