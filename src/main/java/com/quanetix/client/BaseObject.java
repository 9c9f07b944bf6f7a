/*
 * Common view of a stored object: its owning partition, type, initial date, uid and replaced uid,
 * and name. Renaming takes a Session, while delete comes both with and without one.
 */
package com.quanetix.client;

import java.util.Date;

public interface BaseObject {

	public Partition getPartition();

	public ObjectType getType();

	public Date getInitialDate();

	public long getUid();
	public long getReplacedUid();

	public String getName();
	public void changeName(Session ses, String newName);
	
	public void delete(Session ses);
	
	public void delete();
}
