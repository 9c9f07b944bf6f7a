package com.quanetix.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The request asks for information about supported KMIP profiles, operations, 
 * object types, extensions etc. The request contains a list of Query Function codes.
 */
public class QueryRequest extends RequestItem {

  public List<Integer> functions = new ArrayList<Integer>();

  public QueryRequest() {
    super(KMIP.Operation.Query);
  }

  public QueryRequest(List<Integer> functions) {
    this();
    // The given list is stored as is, not copied, and convertIntList fills or writes this same
    // list.
    this.functions = functions;
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    // Decoded codes are added to the existing list, so it should be empty before reading.
    tr.convertIntList(KMIP.Tag.QueryFunction, functions);
  }

  @Override
  public void log() {
    Log fn = Log.func("QueryRequest").end();
    for (Integer data : functions) {
      Log.print("Funcion").log("code", data);
    }
    fn.leave();
  }
}
