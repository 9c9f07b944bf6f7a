/*
 * Two repeated integer lists are converted in a fixed order, operation codes before object type
 * codes, and log prints both lists whole.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.util.ArrayList;

/**
 * Query response: the operations and object types the server supports; later fields are skipped.
 */
public class QueryResponse extends ResponseItem {

  /**
   * Both lists start empty so convertIntList has a list to fill on read; on write their contents
   * are what is sent.
   */
  public ArrayList<Integer> operations = new ArrayList<Integer>();
  public ArrayList<Integer> objectTypes = new ArrayList<Integer>();

  public QueryResponse() {
    super(KMIP.Operation.Query);
  }

  @Override
  public void convert(KMIPConverter tr) throws KMIPConvertException {
    tr.convertIntList(KMIP.Tag.Operation, operations);
    tr.convertIntList(KMIP.Tag.ObjectType, objectTypes);
  }

  @Override
  public void log() {
    Log.print("QueryResponse").log("operations", operations).log("objectTypes", objectTypes).end();
  }
}
