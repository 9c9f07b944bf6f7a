/*
 * DiscoverVersions response item listing protocol versions: written one by one in list order, or
 * read while the next tag is ProtocolVersion.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Version;

import java.util.ArrayList;

public class DiscoverVersionsResponse extends ResponseItem {

  public ArrayList<Version> list = new ArrayList<Version>();

  public DiscoverVersionsResponse() {
    super(KMIP.Operation.DiscoverVersions);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {

    if (tr.isWrite()) {
      for (Version element : list) {
        element.convert(tr);
      }
    }
    else {
      // Decoded versions are appended to list without clearing it; when no ProtocolVersion tag
      // comes next, the list stays as it was.
      while (tr.getNextTag() == KMIP.Tag.ProtocolVersion) {
        Version item = new Version();
        item.convert(tr);
        list.add(item);
      }
    }
  }

  @Override
  public void log() {
    Log fn = Log.func("DiscoverVersionsResponse").end();
    for (Version element : list) {
      element.log();
    }
    fn.leave();
  }
}
