/*
 * Locate response item: a list of unique identifiers handed to convertStrList under the
 * UniqueIdentifier tag; log prints one Objects line per identifier.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

public class LocateResponse extends ResponseItem {

  /**
   * Initialised so the converter has a list to write from or fill.
   */
  public ArrayList<String> list = new ArrayList<String>();

  public LocateResponse() {
    super(KMIP.Operation.Locate);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    tr.convertStrList(KMIP.Tag.UniqueIdentifier, list);
  }

  @Override
  public void log() {
    Log fn = Log.func("LocateResponse").end();
    for (String id : list) {
      Log.print("Objects").log("uid", id).end();
    }
    fn.leave();
  }
}
