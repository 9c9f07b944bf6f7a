/*
 * Records a per-thread trace of function entries, leaves and labelled prints with named
 * parameters. The trace goes through the dylog native library when it loads, and otherwise into
 * one compact binary file per thread. Callers chain func(name) or print(label), add values with
 * log or logHex, and close each record with end(); leave() writes the function's leave record,
 * with a return code taken from any exception passed to failed(). getInstance gives each thread a
 * cached instance, or the no-op disabled instance when logging is off. In the file form,
 * parameters build up in paramsBuf until end(), while each new name is written at once as a string
 * block.
 */
package com.quanetix.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.crypto.ShortBufferException;

/**
 * Each file-writing instance is built by getInstance for the calling thread and kept in a
 * ThreadLocal; its buffers and string table have no synchronization.
 */
public class Log {
  /**
   * Set once in the static block; when false, getInstance returns disabled and log(String, String)
   * returns it at once.
   */
  private static boolean enabled = false;
  
  private static Log disabled = new DisabledLog();
  /**
   * Per-thread cache filled by getInstance; a thread whose init failed keeps disabled here and
   * does not retry.
   */
  private static final ThreadLocal<Log> thread = new ThreadLocal<>();
  
  /**
   * Wall clock read once per thread in init to anchor the millisecond timer; later readings come
   * from System.nanoTime.
   */
  private static Clock clock = Clock.systemUTC();
  
  /**
   * Only marks the record as pending; the enter block itself is written by the following end(),
   * together with the parameters logged in between.
   */
  public static Log func(String name) {
    Log o = getInstance();
    o.beginFunc(name);
    return o;
  }
  
  public static Log print(String label) {
    Log o = getInstance();
    o.beginPrint(label);
    return o;
  }
  
  /**
   * Only the native library keeps error messages, so the file form yields an empty string; true is
   * passed as the library's clear argument.
   */
  public static String getErrors() {
    return isNative ? jniGetErrorMessages(true) : "";
  }
  
  /**
   * Keeps the exception for the next leave record: end() turns it into a return code through
   * exceptionToRv, and leavePrint logs its message as an Error parameter. Setting either system
   * property to exactly 1 echoes it to standard output.
   */
  public void failed(Exception e) {
    this.failed = e;
    
    if ((System.getProperty("ukc.debug.print.error") != null) && System.getProperty("ukc.debug.print.error").equals("1"))
    {
      // Walks the cause chain, outermost throwable first.
      for (Throwable t = e; t != null; t = t.getCause()) {
        String msg = t.toString();
        if (msg != null) {
          System.out.println(msg);
        }
      }
    }

    if ((System.getProperty("ukc.debug.print.stacktrace") != null) && System.getProperty("ukc.debug.print.stacktrace").equals("1"))
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      System.out.println(sw.toString());
    }
  }
  
  /** @return this or disabled */
  public Log leavePrint() {
    // With no failure, the caller's next end() writes the leave block. Otherwise the message, or
    // toString when it is null, is logged as Error and end() writes the leave block here.
    // Returning disabled makes the second end() in leave() a no-op, so one leave block is written
    // either way.
    if (failed == null) return this;
    String message = failed.getMessage();
    if (message == null) message = failed.toString();
    log("Error", message);
    end();
    return disabled;
  }
  
  public void leave() {
    leavePrint().end();
  }
  
  public Log log(String name, boolean value) {
    return logLong(name, value ? 1 : 0, false);
  }

  public Log log(String name, Boolean value) {
    return value == null ? this : log(name, value.booleanValue());
  }

  /**
   * A null collection is skipped; otherwise it is logged as the text of Arrays.toString, e.g. [a,
   * b].
   */
  public Log log(String name, Collection c) {
    return c == null ? this : log(name, Arrays.toString(c.toArray()));
  }

  public Log log(String name, long value) {
    return logLong(name, value, false);
  }

  public Log logHex(String name, long value) {
    return logLong(name, value, true);
  }

  public Log log(String name, Long value) {
    return value == null ? this : log(name, value.longValue());
  }

  public Log logHex(String name, Long value) {
    return value == null ? this : logHex(name, value.longValue());
  }

  /**
   * Masking makes negative ints log as unsigned: -1 becomes 4294967295, stored as four bytes FF FF
   * FF FF.
   */
  public Log log(String name, int value) {
    return logLong(name, value & 0xFFFFFFFFL , false);
  }

  public Log logHex(String name, int value) {
    return logLong(name, value & 0xFFFFFFFFL, true);
  }

  public Log log(String name, Integer value) {
    return value == null ? this : log(name, value.intValue());
  }

  public Log logHex(String name, Integer value) {
    return value == null ? this : logHex(name, value.intValue());
  }

  /**
   * The same masking at 16 bits: (short) -2 logs as 65534.
   */
  public Log log(String name, short value) {
    return logLong(name, value & 0xFFFF, false);
  }

  public Log logHex(String name, short value) {
    return logLong(name, value & 0xFFFF, true);
  }

  public Log log(String name, Short value) {
    return value == null ? this : log(name, value.shortValue());
  }

  public Log logHex(String name, Short value) {
    return value == null ? this : logHex(name, value.shortValue());
  }

  public Log log(String name, byte value) {
    return logLong(name, value & 0xFF, false);
  }

  public Log logHex(String name, byte value) {
    return logLong(name, value & 0xFF, true);
  }

  public Log log(String name, Byte value) {
    return value == null ? this : log(name, value.byteValue());
  }

  public Log logHex(String name, Byte value) {
    return value == null ? this : logHex(name, value.byteValue());
  }

  /**
   * Strings are stored as UTF-8 bytes under the chars type; null goes through logBytes and becomes
   * a zero-length decimal value.
   */
  public Log log(String name, String value) {
    if (!enabled) return disabled;
    byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    return logBytes(name, bytes, true);
  }

  public Log log(String name, byte[] value) {
    return logBytes(name, value, false);
  }

  /**
   * Logs only the length; a null array is skipped here, while log(name, byte[]) records it.
   */
  public Log logLen(String name, byte[] value) {
    return value == null ? this : log(name, value.length);
  }

  private static native boolean jniEnabled();
  private static native long jniEnter(String name);
  private static native void jniEnterOut(long context);
  private static native void jniPrint(String label);
  private static native void jniLeave(int rv);
  private static native void jniDataInt(String name, long value, int length);
  private static native void jniDataChars(String name, char[] value, int offset, int length);
  private static native void jniDataBytes(String name, byte[] value, int offset, int length);
  private static native void jniDataInts(String name, int[] value, int offset, int length);
  private static native void jniDataShorts(String name, short[] value, int offset, int length);
  private static native void jniDataLongs(String name, long[] value, int offset, int length);
  private static native String jniGetErrorMessages(boolean clear);
  
  /**
   * Returned whenever logging is off. Every override writes nothing and returns this. The
   * inherited boxed, collection and length overloads call into these overrides, so a whole call
   * chain does no work.
   */
  private static final class DisabledLog extends Log {

    @Override
    public void failed(Exception e) {
    }

    @Override
    public Log log(String name, long value) {
      return this;
    }

    @Override
    public Log logHex(String name, long value) {
      return this;
    }

    @Override
    public Log log(String name, int value) {
      return this;
    }

    @Override
    public Log log(String name, boolean value) {
      return this;
    }

    @Override
    public Log log(String name, short value) {
      return this;
    }

    @Override
    public Log log(String name, byte value) {
      return this;
    }

    @Override
    public Log logHex(String name, short value) {
      return this;
    }

    @Override
    public Log logHex(String name, byte value) {
      return this;
    }

    @Override
    public Log logHex(String name, int value) {
      return this;
    }

    @Override
    public Log log(String name, byte[] value) {
      return this;
    }

    @Override
    public Log log(String name, short[] value) {
      return this;
    }

    @Override
    public Log log(String name, int[] value) {
      return this;
    }

    @Override
    public Log log(String name, char[] value) {
      return this;
    }

    @Override
    public Log log(String name, String value) {
      return this;
    }

    @Override
    protected void beginPrint(String label) {
    }

    @Override
    protected void beginFunc(String name) {
    }

    @Override
    public Log leavePrint() {
      return this;
    }

    @Override
    public Log end() {
      return this;
    }
  }

  /**
   * Hands each call to the dylog library instead of buffering; it keeps only the pending enter
   * context, the pending print label and the failure for the next leave.
   */
  private static final class NativeLog extends Log {
    /**
     * ORed into jniDataInt's length argument to ask for hex display; the low bits keep the value's
     * byte width.
     */
    private static final int HEX = 0x01000000;
    
    /**
     * Shadows the base field: end() reads this copy for the return code, while the base copy is
     * what leavePrint checks.
     */
    private Exception failed = null;
    
    private long context = 0;
    private String printLabel = null;
    
    @Override
    public void failed(Exception e) {
      // The base field too, so leavePrint logs the error text before the leave.
      this.failed = super.failed = e;
    }
    
    @Override
    public Log log(String name, boolean value) {
      // Unlike the file form, values are passed signed, with the byte width as a separate
      // argument.
      jniDataInt(name, value ? 1 : 0, Integer.BYTES);
      return this;
    }

    @Override
    public Log log(String name, byte value) {
      jniDataInt(name, value, Byte.BYTES);
      return this;
    }

    @Override
    public Log log(String name, short value) {
      jniDataInt(name, value, Short.BYTES);
      return this;
    }

    @Override
    public Log log(String name, int value) {
      jniDataInt(name, value, Integer.BYTES);
      return this;
    }

    @Override
    public Log log(String name, long value) {
      jniDataInt(name, value, Long.BYTES);
      return this;
    }

    @Override
    public Log logHex(String name, byte value) {
      jniDataInt(name, value, HEX | Byte.BYTES);
      return this;
    }

    @Override
    public Log logHex(String name, short value) {
      jniDataInt(name, value, HEX | Short.BYTES);
      return this;
    }

    @Override
    public Log logHex(String name, int value) {
      jniDataInt(name, value, HEX | Integer.BYTES);
      return this;
    }

    @Override
    public Log logHex(String name, long value) {
      jniDataInt(name, value, HEX | Long.BYTES);
      return this;
    }

    @Override
    public Log log(String name, byte[] value) {
      jniDataBytes(name, value, 0, value == null ? 0 : value.length);
      return this;
    }

    @Override
    public Log log(String name, short[] value) {
      jniDataShorts(name, value, 0, value == null ? 0 : value.length);
      return this;
    }

    @Override
    public Log log(String name, int[] value) {
      jniDataInts(name, value, 0, value == null ? 0 : value.length);
      return this;
    }

    @Override
    public Log log(String name, char[] value) {
      jniDataChars(name, value, 0, value == null ? 0 : value.length);
      return this;
    }

    @Override
    public Log log(String name, String value) {
      // Sent as UTF-16 chars rather than the UTF-8 bytes the file form uses.
      char[] chars = value == null ? null : value.toCharArray();
      jniDataChars(name, chars, 0, chars == null ? 0 : chars.length);
      return this;
    }
    
    @Override
    protected void beginPrint(String label) {
      printLabel = label;
    }

    @Override
    protected void beginFunc(String name) {
      // The returned context stays pending until the next end(), which writes the enter record
      // with it.
      context = jniEnter(name);
    }

    /**
     * Same order as the base end(): a pending enter first, then a pending print, and otherwise a
     * leave carrying the failure's code, after which both failure fields are cleared.
     */
    @Override
    public Log end() {
      if (context != 0) {
        jniEnterOut(context);
        context = 0;
      }
      else if (printLabel != null) {
        jniPrint(printLabel);
        printLabel = null;
      }
      else {
        jniLeave(exceptionToRv(failed));
        failed = super.failed = null;
      }
      return this;
    }
    
  }

  /**
   * Static initializers run in textual order, so this false is set before the static block assigns
   * the real value; moving the declaration below that block would reset the flag.
   */
  private static boolean isNative = false;

  /**
   * Written in the timer slot of the label block that opens each file.
   */
  private static final int DYLOG_SIGNATURE = 0x6e877b21;

  /**
   * Two-bit block codes placed in the top bits of each block header.
   */
  private static final int DYLOG_BLOCK_CONTROL = 0;
  private static final int DYLOG_BLOCK_ENTER = 1;
  private static final int DYLOG_BLOCK_LEAVE = 2;
  private static final int DYLOG_BLOCK_PRINT = 3;

  private static final int DYLOG_CTRL_STRING = 0;
  private static final int DYLOG_CTRL_LABEL = 1;

  /**
   * Three-bit parameter type codes placed in the top bits of each parameter header.
   */
  private static final int DYLOG_DEC = 0;
  private static final int DYLOG_HEX = 1;
  private static final int DYLOG_CHARS = 2;
  private static final int DYLOG_ARR_1 = 3;
  private static final int DYLOG_ARR_2 = 4;
  private static final int DYLOG_ARR_4 = 5;
  private static final int DYLOG_CHARS_ID = 6;

  private static String dir;
  private static long pid;
  private FileOutputStream file;

  /**
   * Maps names to ids for this thread's file. Ids start at 1, so 0 in funcId and printId means
   * nothing is pending.
   */
  private HashMap<String, Integer> strings = new HashMap<>();

  private long timerMs; // last time
  private long timerMsDiff; // System.nanoTime() - timerMs * 1000000

  private byte[] paramsBuf = new byte[64];
  private int paramsLength = 0;
  private int stringsCount = 0;

  /**
   * Scratch space for block headers and for reversing value bytes; a header needs at most 13 bytes
   * (1 plus three 4-byte values).
   */
  private byte[] tempBuf = new byte[32];
  private int tempBufLength = 0;
  private int printId = 0;
  private int funcId = 0;

  private Exception failed = null;

  /**
   * Return codes produced by exceptionToRv; 0 stands for no failure.
   */
  private static final int E_GENERAL = 0xFF010000 | 0x00000001;
  private static final int E_BADARG = 0xFF010000 | 0x00000002;
  private static final int E_TOO_SMALL = 0xFF010000 | 0x00000008;

  static {
    try {
      try {
        // A missing library raises UnsatisfiedLinkError, which is an Error, hence the Throwable
        // catch; on failure the file form is used.
        System.loadLibrary("dylog");
        isNative = true;
      } catch (Throwable t) {
      }
      if (isNative) {
        enabled = jniEnabled();
      }
      else {
        final String envVarName = "DYLOG_ENABLED";
        String enabledEnv = System.getenv(envVarName);
        // A set DYLOG_ENABLED overrides the config, and only the exact value 1 enables logging;
        // when it is unset, the log/enabled config entry decides.
        enabled = enabledEnv == null ? Config.getBool("log", "enabled") : enabledEnv.equals("1");
        if (enabled) {
          RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
          String root = Config.isWindows ? "C:\\Windows\\Temp" : "/tmp";
          dir = root + "/dy.log";
          new File(dir).mkdirs();
          
          String name = runtime.getName();
          // The part of the runtime name before @ is taken as the process id; if it is not a
          // number, the exception reaches the catch below and logging stays off.
          pid = Long.parseLong(name.split("@")[0]);
        }
      }
    }
    catch (Exception e) {
      enabled = false;
    }
  }

  protected void init() throws Exception {
    if (isNative) {
      return;
    }

    // One file per process and thread; an existing file with the same name is overwritten.
    String path = dir + "/java_P" + pid + "_T" + Thread.currentThread().getId() + ".dylog";

    file = new FileOutputStream(path);

    Instant now = Instant.now();
    ZoneOffset offset = ZoneOffset.systemDefault().getRules().getOffset(now);
    // Local time is the UTC epoch plus the zone offset, e.g. an offset of +02:00 adds 7,200,000
    // ms.
    long localTimeMs = now.toEpochMilli() + offset.getTotalSeconds() * 1000;

    timerMs = clock.millis();
    // With timerMs 1000 and nanoTime 5,000,000,000 the diff is 4,000,000,000; a later nanoTime of
    // 5,250,000,000 gives end() a reading of 1250 ms, 250 ms after the anchor.
    timerMsDiff = System.nanoTime() - timerMs * 1000000L;

    outLabel(localTimeMs);
  }

  /**
   * The check compares against paramsLength, the bytes in use, not the array size. Any larger
   * request allocates a new array sized at the request or twice paramsLength, whichever is bigger,
   * and copies the used bytes: at length 10, a request of 11 gives 20.
   */
  private void setParamsCapacity(int capacity) {
    if (capacity <= paramsLength) {
      return;
    }
    if (capacity < paramsLength * 2) {
      capacity = paramsLength * 2;
    }
    byte[] newBuf = new byte[capacity];
    System.arraycopy(paramsBuf, 0, newBuf, 0, paramsLength);
    paramsBuf = newBuf;
  }
  
  /**
   * Width code for outValue: 0 for zero, 1 up to 0xFF, 2 up to 0xFFFF, and 3, meaning four bytes,
   * for anything larger or negative.
   */
  private static int getValueLengthCode(int value) {
    if (value < 0) return 3;
    if (value == 0) return 0;
    if (value <= 0xFF) return 1;
    if (value <= 0xFFFF) return 2;
    return 3;
  }

  private void outByte(byte value) {
    tempBuf[tempBufLength++] = value;
  }

  /**
   * Big-endian in the width getValueLengthCode gives: 0x1234 becomes 12 34, 0x12345 becomes 00 01
   * 23 45, and 0 writes nothing.
   */
  private void outValue(int value) {
    if (value < 0 || value >= 0x10000) {
      outByte((byte) (value >> 24));
      outByte((byte) (value >> 16));
    }
    if (value < 0 || value >= 0x100) {
      outByte((byte) (value >> 8));
    }
    if (value != 0) {
      outByte((byte) value);
    }
  }

  private void outBlockHeader(int code, int length, int id, int timer) {
    // Example: an enter block with 3 parameter bytes, id 1 and a 300 ms delta gives header 0x56,
    // followed by 03, 01 and 01 2C.
    byte header = (byte) ((code << 6) | (getValueLengthCode(length) << 4) | (getValueLengthCode(id) << 2) | getValueLengthCode(timer));
    tempBufLength = 0;
    outByte(header);
    outValue(length);
    outValue(id);
    outValue(timer);
    out(tempBuf, tempBufLength);
  }

  /**
   * Write errors are dropped, so a failing file never throws into the code being traced.
   */
  private void out(byte[] in, int length) {
    try {
      file.write(in, 0, length);
    } catch (Exception e) {
    }
  }

  private void outLabel(long localTimeMs) {
    outBlockHeader(DYLOG_BLOCK_CONTROL, 8, DYLOG_CTRL_LABEL, DYLOG_SIGNATURE);
    // The 8 bytes after the header carry the local time, filled in by Converter.setBE8.
    Converter.setBE8(tempBuf, 0, localTimeMs);
    out(tempBuf, 8);
  }

  /**
   * Goes straight to the file, ahead of the record that uses the id, because parameters are only
   * written at end().
   */
  private void outString(String str) {
    byte[] data = str.getBytes(StandardCharsets.UTF_8);
    outBlockHeader(DYLOG_BLOCK_CONTROL, data.length, DYLOG_CTRL_STRING, 0);
    out(data, data.length);
  }

  private void outFuncEnter(long newTimerMs, int id) {
    // Blocks store the milliseconds since the previous block, cast to int, rather than an absolute
    // time.
    outBlockHeader(DYLOG_BLOCK_ENTER, paramsLength, id, (int) (newTimerMs - timerMs));
    out(paramsBuf, paramsLength);
  }

  private void outFuncLeave(long newTimerMs, int rv) {
    outBlockHeader(DYLOG_BLOCK_LEAVE, paramsLength, rv, (int) (newTimerMs - timerMs));
    out(paramsBuf, paramsLength);
  }

  private void outPrint(long newTimerMs, int id) {
    outBlockHeader(DYLOG_BLOCK_PRINT, paramsLength, id, (int) (newTimerMs - timerMs));
    out(paramsBuf, paramsLength);
  }

  /**
   * The name must be non-null because outString encodes it. The first use takes the next id and
   * writes its string block; repeats return the cached id, so each name is written once per file.
   */
  private int getStringId(String str) {
    Integer i = strings.get(str);

    if (i != null)
      return i.intValue();

    stringsCount++;
    strings.put(str, stringsCount);

    outString(str);

    return stringsCount;
  }

  private void cleanParams() {
    paramsLength = 0;
  }

  /**
   * The first call on each thread builds its instance; if init fails, for example because the file
   * cannot be opened, disabled is cached for that thread.
   */
  private static Log getInstance() {
    if (!enabled)
      return disabled;
    Log out = thread.get();
    if (out == null) {
      if (isNative) {
        out = new NativeLog();
      }
      else {
        out = new Log();
        try {
          out.init();
        } catch (Exception e) {
          out = disabled;
        }
      }
      thread.set(out);
    }
    return out;
  }

  protected void beginFunc(String name) {
    funcId = getStringId(name);
  }

  protected void beginPrint(String label) {
    printId = getStringId(label);
  }
  
  /**
   * A pending func id gives an enter block; otherwise a pending print id gives a print block;
   * otherwise it is a leave block with the failure's code. In each case it then clears the
   * failure, moves the timer base and empties the parameters.
   */
  public Log end() {
    long newTimerMs = (System.nanoTime() - timerMsDiff) / 1000000L;

    if (funcId != 0) {
      outFuncEnter(newTimerMs, funcId);
      funcId = 0;
    } else if (printId != 0) {
      outPrint(newTimerMs, printId);
      printId = 0;
    } else {
      outFuncLeave(newTimerMs, exceptionToRv(failed));
    }
    failed = null;

    timerMs = newTimerMs;

    cleanParams();
    return this;
  }

  /**
   * Lengths 0 to 5 fit in the header; code 6 adds one length byte and code 7 adds two, e.g. 300
   * bytes gives code 7 and then 01 2C.
   */
  private int getParamLengthCode(int length) {
    if (length <= 5)
      return length;
    if (length <= 0xff)
      return 6;
    return 7;
  }

  /**
   * The unsigned shift makes negative values count 8: 0 gives 0, 255 gives 1, 256 gives 2.
   */
  private int getParamValueLength(long value) {
    int length = 0;
    for (; value != 0; value = value >>> 8) {
      length++;
    }
    return length;
  }

  /**
   * Collects bytes lowest first in tempBuf, then copies them back in reverse, so paramsBuf gets
   * them big-endian with no leading zeros; the caller reserves the space.
   */
  private void outParamValue(long value) {
    int length = 0;
    for (; value != 0; value = value >>> 8) {
      tempBuf[length++] = (byte) value;
    }
    while (length != 0) {
      paramsBuf[paramsLength++] = tempBuf[--length];
    }
  }

  private void outParamByte(byte value) {
    setParamsCapacity(paramsLength + 1);
    paramsBuf[paramsLength++] = value;
  }

  private void outParamHeader(int code, int length, int id) {
    int paramLengthCode = getParamLengthCode(length);
    int idLengthCode = getValueLengthCode(id);
    // Packs the type (3 bits), the length code (3 bits) and the id width code (2 bits); the extra
    // length bytes and the id follow, big-endian.
    byte header = (byte) ((code << 5) | (paramLengthCode << 2) | idLengthCode);
    outParamByte(header);

    if (length > 5) {
      if (length > 0xff) {
        outParamByte((byte) (length >> 8));
      }
      outParamByte((byte) length);
    }
    if (id > 0xffff || id < 0) {
      outParamByte((byte) (id >> 24));
      outParamByte((byte) (id >> 16));
    }
    if (id > 0xff) {
      outParamByte((byte) (id >> 8));
    }
    if (id > 0) {
      outParamByte((byte) id);
    }
  }

  /**
   * Example: a first logHex("n", 0x1234) takes id 1 and writes its string block, then appends
   * header 0x29, id 01 and value 12 34. Zero has no value bytes, so its type is forced to decimal.
   */
  private Log logLong(String name, long value, boolean hex) {
    int id = getStringId(name);
    if (value == 0)
      hex = false;
    int code = hex ? DYLOG_HEX : DYLOG_DEC;
    int outLength = getParamValueLength(value);
    outParamHeader(code, outLength, id);
    setParamsCapacity(paramsLength + outLength);
    outParamValue(value);
    return this;
  }

  private Log logBytes(String name, byte[] value, boolean chars) {
    // Null arrays and strings are all stored as a zero-length decimal value.
    if (value == null)
      return logLong(name, 0, false);

    int id = getStringId(name);
    int code = chars ? DYLOG_CHARS : DYLOG_ARR_1;
    outParamHeader(code, value.length, id);
    setParamsCapacity(paramsLength + value.length);
    System.arraycopy(value, 0, paramsBuf, paramsLength, value.length);
    paramsLength += value.length;
    return this;
  }

  public Log log(String name, short[] value) {
    if (value == null)
      return logLong(name, 0, false);

    int id = getStringId(name);
    outParamHeader(DYLOG_ARR_2, value.length * 2, id);
    setParamsCapacity(paramsLength + value.length * 2);
    // Two bytes per element, big-endian.
    for (short v : value) {
      paramsBuf[paramsLength++] = (byte) (v >> 8);
      paramsBuf[paramsLength++] = (byte) v;
    }
    return this;
  }

  public Log log(String name, int[] value) {
    if (value == null)
      return logLong(name, 0, false);

    int id = getStringId(name);
    outParamHeader(DYLOG_ARR_4, value.length * 4, id);
    setParamsCapacity(paramsLength + value.length * 4);
    // Four bytes per element, big-endian.
    for (int v : value) {
      paramsBuf[paramsLength++] = (byte) (v >> 24);
      paramsBuf[paramsLength++] = (byte) (v >> 16);
      paramsBuf[paramsLength++] = (byte) (v >> 8);
      paramsBuf[paramsLength++] = (byte) v;
    }
    return this;
  }

  public Log log(String name, char[] value) {
    if (value == null)
      return logLong(name, 0, false);

    int id = getStringId(name);
    outParamHeader(DYLOG_CHARS, value.length, id);
    setParamsCapacity(paramsLength + value.length);
    // Each char is stored as its low 8 bits: 'A' gives 0x41, and U+20AC gives 0xAC.
    for (char v : value) {
      paramsBuf[paramsLength++] = (byte) v;
    }
    return this;
  }

  /**
   * None gives 0. IllegalArgumentException and ShortBufferException, and their subclasses, each
   * get their own code, and any other exception gets the general code.
   */
  private static int exceptionToRv(Exception e) {
    if (e == null)
      return 0;
    if (e instanceof IllegalArgumentException) {
      return E_BADARG;
    } else if (e instanceof ShortBufferException) {
      return E_TOO_SMALL;
    }
    return E_GENERAL;
  }

}
