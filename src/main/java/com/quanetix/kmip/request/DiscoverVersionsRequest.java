/*
 * DiscoverVersions request item carrying a list of protocol versions, written in list order or
 * read until the next tag is no longer ProtocolVersion.
 */
package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Version;

import java.util.ArrayList;

public class DiscoverVersionsRequest extends RequestItem {

  public ArrayList<Version> list = new ArrayList<Version>();

  public DiscoverVersionsRequest() {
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
      // Reading appends to list without clearing it, so items already present stay ahead of the
      // decoded ones; if no ProtocolVersion tag comes next, the list is unchanged.
      while (tr.getNextTag() == KMIP.Tag.ProtocolVersion) {
        Version item = new Version();
        item.convert(tr);
        list.add(item);
      }
    }
  }

  @Override
  public void log() {
    Log fn = Log.func("DiscoverVersionsRequest").end();
    for (Version element : list) {
      element.log();
    }
    fn.leave();
  }
}
