/*
 * Computes keyed message authentication codes in two ways: SHA-2 variants delegate to a JCE Mac
 * obtained from SystemProvider, while SHA3 variants build the HMAC construction by hand on top of
 * the SHA3 class. The constructor chosen decides which path an instance takes, and every update
 * and end method branches on whether mac is set. Callers feed data through chained update calls
 * and call end to get the tag. The nested subclasses only fix the algorithm and add one-shot hmac
 * helpers.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.HEX;
import com.quanetix.common.STR;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** message authentication code */
public class HMAC {

  /**
   * Exactly one of these two is set and the other stays null; a null mac selects the SHA3 path.
   */
  private final SHA3 sha3;
  private final Mac mac;

  /** only used for SHA3-derived Macs */
  private int sha3Type = -1;

  /** only used for SHA3-derived Macs */
  private byte[] okeyPad = null;

  /**
   * A rejected key surfaces as an unchecked RuntimeException wrapping the InvalidKeyException, so
   * callers need not declare it.
   */
  protected HMAC(String type, byte[] key) {
    sha3 = null;
    mac = SystemProvider.Mac.getInstance(type);
    try {
      mac.init(new SecretKeySpec(key, type));
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e);
    }
  }

  protected HMAC(int sha3Type, byte[] key) {
    mac = null;
    this.sha3Type = sha3Type;
    sha3 = new SHA3(sha3Type);

    // Keys longer than the SHA3 block are hashed down first. A key of exactly the block length,
    // such as the 72-byte key in the second SHA3-512 test, is used unchanged. Shorter keys act as
    // zero-padded, because bytes past key.length keep the plain 0x36 value.
    final int blockLen = sha3.getBlockLength();
    if (key.length > blockLen)
      key = new SHA3(sha3Type).update(key).end();

    okeyPad = new byte[blockLen];
    int i;
    for (i = 0; i < blockLen; i++)
      okeyPad[i] = (byte)0x36;
    for (i = 0; i < key.length; i++)
      okeyPad[i] ^= key[i];

    // The inner pad is absorbed at once, so later update calls append the message after it. XORing
    // each byte with 0x6a then turns key^0x36 into key^0x5c, since 0x36^0x6a is 0x5c, and the same
    // array is reused as the outer pad.
    sha3.update(okeyPad);
    for (i = 0; i < blockLen; i++)
      okeyPad[i] ^= (byte)0x6a;
  }

  /**
   * The JCE algorithm name is built by prefixing Hmac to the type name, so Hash.SHA256 yields
   * HmacSHA256.
   */
  protected HMAC(Hash.Type type, byte[] key) {
    this("Hmac" + type.getName(), key);
  }

  public byte[] end() {
    if (mac != null)
      return mac.doFinal();

    // The outer hash runs on a fresh SHA3 over the outer pad, followed by the finished inner
    // digest.
    return new SHA3(sha3Type).update(okeyPad).update(sha3.end()).end();
  }

  public HMAC update(byte[] in) {
    if (mac != null)
      mac.update(in);
    else
      sha3.update(in);
    return this;
  }

  public HMAC update(byte in) {
    if (mac != null)
      mac.update(in);
    else
      sha3.update(in);
    return this;
  }

  public HMAC update(String in) {
    return update(STR.utf8(in));
  }

  /**
   * Numeric overloads write the value into a buffer of its byte width (8, 4 or 2) through
   * Converter and feed those bytes as a single update.
   */
  public HMAC update(long in) {
    byte[] buf = new byte[8];
    Converter.setBE8(buf, 0, in);
    return update(buf);
  }

  public HMAC update(int in) {
    byte[] buf = new byte[4];
    Converter.setBE4(buf, 0, in);
    return update(buf);
  }

  public HMAC update(short in) {
    byte[] buf = new byte[2];
    Converter.setBE2(buf, 0, in);
    return update(buf);
  }

  public HMAC update(byte[] in, int offset, int length) {
    if (mac != null)
      mac.update(in, offset, length);
    else
      sha3.update(in, offset, length);
    return this;
  }

  /** HMAC based on SHA-256 */
  public static final class SHA256 extends HMAC {
    public SHA256(byte[] key) {
      super("HmacSHA256", key);
    }

    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA256(key).update(in).end();
    }

    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA256(key).update(in).end();
    }
  }

  /** HMAC based on SHA-384 */
  public static final class SHA384 extends HMAC {
    public SHA384(byte[] key) {
      super("HmacSHA384", key);
    }

    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA384(key).update(in).end();
    }

    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA384(key).update(in).end();
    }
  }

  /** HMAC based on SHA-512 */
  public static final class SHA512 extends HMAC {
    public SHA512(byte[] key) {
      super("HmacSHA512", key);
    }

    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA512(key).update(in).end();
    }

    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA512(key).update(in).end();
    }
  }

  /** HMAC based on SHA3-256 */
  public static final class SHA3_256 extends HMAC {
    public SHA3_256(byte[] key) {
      super(256, key);
    }

    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA3_256(key).update(in).end();
    }

    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA3_256(key).update(in).end();
    }
  }

  /** HMAC based on SHA3-384 */
  public static final class SHA3_384 extends HMAC {
    public SHA3_384(byte[] key) {
      super(384, key);
    }

    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA3_384(key).update(in).end();
    }

    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA3_384(key).update(in).end();
    }
  }

  /** HMAC based on SHA3-512 */
  public static final class SHA3_512 extends HMAC {
    public SHA3_512(byte[] key) {
      super(512, key);
    }
    public static byte[] hmac(byte[] key, byte[] in) {
      return new HMAC.SHA3_512(key).update(in).end();
    }
    public static byte[] hmac(byte[] key, String in) {
      return new HMAC.SHA3_512(key).update(in).end();
    }
  }

  /** Known-answer test for HMAC SHA3-512 */
  private static void testHmacSha3_512(String inStr, String keyHex, String macHex) {
    // String.getBytes uses the platform default charset, unlike update(String), which goes through
    // STR.utf8.
    byte[] in = inStr.getBytes();
    byte[] key = HEX.from(keyHex);
    byte[] mac = HEX.from(macHex);
    byte[] hmac = HMAC.SHA3_512.hmac(key, in);
    // This check runs only when the JVM has assertions enabled; otherwise a mismatch goes
    // unreported.
    assert Arrays.equals(mac, hmac);
  }

  /**
   * The three vectors use keys of 64, 72 and 136 bytes, which are below, equal to and above the
   * 72-byte SHA3-512 block. Together they exercise each key-length case of the SHA3 constructor.
   */
  public static void main(String[] args) {
    testHmacSha3_512("Sample message for keylen<blocklen",
        "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f",
        "4efd629d6c71bf86162658f29943b1c308ce27cdfa6db0d9c3ce81763f9cbce5f7ebe9868031db1a8f8eb7b6b95e5c5e3f657a8996c86a2f6527e307f0213196");
    testHmacSha3_512("Sample message for keylen=blocklen",
        "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f4041424344454647",
        "544e257ea2a3e5ea19a590e6a24b724ce6327757723fe2751b75bf007d80f6b360744bf1b7a88ea585f9765b47911976d3191cf83c039f5ffab0d29cc9d9b6da");
    testHmacSha3_512("Sample message for keylen>blocklen",
        "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f404142434445464748494a4b4c4d4e4f505152535455565758595a5b5c5d5e5f606162636465666768696a6b6c6d6e6f707172737475767778797a7b7c7d7e7f8081828384858687",
        "5f464f5e5b7848e3885e49b2c385f0694985d0e38966242dc4a5fe3fea4b37d46b65ceced5dcf59438dd840bab22269f0ba7febdb9fcf74602a35666b2a32915");
  }

}
