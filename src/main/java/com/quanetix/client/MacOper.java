package com.quanetix.client;

import com.quanetix.common.Converter;

import java.util.Arrays;

public abstract class MacOper extends CryptoOper {

  public MacMode mode = null;
  public HashType hashType = null;
  public byte[] iv  = null;
  public byte[] auth = null;
  public int tagLen = 0; 
  public int dataLen = 0; 

  /**
   * Up to 64 bytes of small updates are held here before anything is sent to the hardware.
   */
  private byte[] cache = new byte[64];
  private int cacheLen = 0;
  
  protected abstract void hwUpdateMac(byte[] buf);
  protected abstract byte[] hwFinalMac(byte[] buf);
  protected abstract byte[] hwMac(byte[] buf);
  
  
  @Override
  public void reset() {
    // GMAC's tag length goes back to 12 on each reset, so a custom tagLen must be set again after
    // each MAC.
    if (mode == MacMode.GMAC) {
      tagLen = 12;
    }
    cacheLen = 0;
    super.reset();
  }
  
  private byte[] oneByte = null;
  public void update(byte oneByte) {
    if (this.oneByte == null) {
      this.oneByte = new byte[1];
    }
    this.oneByte[0] = oneByte;
    update(this.oneByte);
  }
  
  public void update(byte[] buf, int bufOfs, int bufLen) {
    if ((bufLen == 0)) {
      return;
    }
    // Copies only when a slice is requested; a null buf with nonzero length reaches
    // update(byte[]), which ignores it.
    if (buf != null && (bufOfs != 0 || bufLen != buf.length)) {
      buf = Arrays.copyOfRange(buf, bufOfs, bufOfs + bufLen);
    }
    this.update(buf);
  }

  public void update(byte[] buf) {
    if ((buf == null) || (buf.length == 0)) {
      return;
    }
    checkSession();

    // Small inputs are buffered until the cache is full
    if (cacheLen + buf.length <= cache.length) {
      System.arraycopy(buf, 0, cache, cacheLen, buf.length);
      cacheLen += buf.length;
      return; 
    }
    
    // Cached bytes are placed before the new data to keep the input order.
    if (cacheLen > 0) {
      buf = Converter.concat(Arrays.copyOf(cache, cacheLen), buf);
      cacheLen = 0;
    }

    hwUpdateMac(buf);
    
  }

  /**
   * Finishes the MAC operation over the cached data followed by the given data.
   * 
   * @param buf the final data
   * @return the MAC value
   */
  public byte[] finalMac(byte[] buf) {
    // Every finalMac or mac call ends in reset, which clears the cache and releases the session
    // even on failure.
    checkSession();

    if (cacheLen > 0) {
      buf = Converter.concat(Arrays.copyOf(cache, cacheLen), buf);
      cacheLen = 0;
    }

    try {
      return hwFinalMac(buf);
    } finally {
      reset();
    }
  }
  
  /**
   * Sends buf in one call, bypassing the cache, and must not be mixed with pending update calls.
   */
  public byte[] mac(byte[] buf) {
    checkSession();
    try {
      return hwMac(buf);
    } finally {
      reset();
    }
  }
  
  /**
   * With a hash, the length is the digest size, e.g. SHA256 gives 32 bytes; GMAC gives its tag
   * length; otherwise it is the key type's block size.
   */
  public int getMacLen() {
    if (hashType != null) {
      return hashType.getBitSize() / 8;
    }
    if (mode == MacMode.GMAC) {
      return tagLen;
    }
    return keyObject.getType().getBlockSize();
  }

}
