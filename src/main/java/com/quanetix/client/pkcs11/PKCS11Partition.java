package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CK;
import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_TOKEN_INFO;
import com.evderex.cryptoki.Library;
import com.quanetix.client.Partition;
import com.quanetix.provider.UBKeyStore;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implementation of {@linkplain Partition} for a token slot, named by the token label. Sessions are
 * pooled: a released session stays open for the next acquire.
 */
public final class PKCS11Partition extends Partition {
    /** table of registered partitions */
    private static final HashMap<String, PKCS11Partition> partitions = new HashMap<>();

    /** The first partition registered */
    private static PKCS11Partition defaultPartition = null;

    private final UBKeyStore keyStore = new UBKeyStore(this);
    private final String name;
    private final int slotId;

    /** Open sessions waiting for reuse */
    private final ArrayList<PKCS11Session> sessions = new ArrayList<>();

    private PKCS11Partition(String name, int slotId, Set<String> groups) {
        super(groups);
        this.name = name;
        this.slotId = slotId;
    }

    /**
     * Registers the token in the slot under its label; an existing entry is returned unchanged, a
     * token not yet initialised is skipped (null).
     */
    static synchronized PKCS11Partition register(int slotId, Set<String> groups) throws CKR_Exception {
        // Read on every call, so a token that was skipped as uninitialised can register later.
        CK_TOKEN_INFO info = Library.C_GetTokenInfo(slotId);
        if ((info.flags & CK.CKF_TOKEN_INITIALIZED) == 0)
            return null;
        // The blank-padded label is trimmed into the name, so two slots with the same label share
        // one entry, the first registered.
        String name = new String(info.label).trim();
        PKCS11Partition partition = partitions.get(name);
        if (partition == null) {
            partition = new PKCS11Partition(name, slotId, groups);
            // The first token registered becomes the default.
            if (defaultPartition == null)
                defaultPartition = partition;
            partitions.put(name, partition);
        }
        return partition;
    }

    /** A null name gives the default partition. */
    public static synchronized PKCS11Partition get(String name) {
        if (name == null)
            return defaultPartition;
        return partitions.get(name);
    }

    public int getSlotId() {
        return slotId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UBKeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public PKCS11Session acquireSession() {
        synchronized (sessions) {
            // Last in, first out: the most recently released session is reused first.
            if (!sessions.isEmpty())
                return sessions.remove(sessions.size() - 1);
        }
        try {
            // Opened outside the lock, so other threads need not wait for the token.
            return PKCS11Session.open(this, slotId);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Pools the session; one with an operation still active is closed instead, as the token would
     * refuse a new Init on it. A null session is ignored.
     */
    void releaseSession(PKCS11Session session) {
        if (session == null)
            return;
        if (session.isOperationInProgress()) {
            session.close();
            return;
        }
        synchronized (sessions) {
            // The pool has no limit, and every idle session that is released stays open.
            sessions.add(session);
        }
    }

    /**
     * Logs the user in; the login holds for every session of the token while one stays open, so
     * the session that logged in is kept open.
     */
    @Override
    public void login(char[] pin) {
        PKCS11Session session = acquireSession();
        try {
            Library.C_Login(session.getHandle(), CK.CKU_USER, pin);
            // Nulling session stops finally from pooling it, so the session that logged in stays
            // open outside the pool.
            session = null;
        } catch (CKR_Exception e) {
            // Already logged in counts as success, and the session goes back to the pool.
            if (e.errorCode != CK.CKR_USER_ALREADY_LOGGED_IN)
                throw new ProviderException(e);
        } finally {
            releaseSession(session);
        }
    }

    @Override
    public void seedRandom(byte[] seed) {
        PKCS11Session session = acquireSession();
        try {
            Library.C_SeedRandom(session.getHandle(), seed);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        } finally {
            releaseSession(session);
        }
    }

    @Override
    public void genRandom(byte[] data) {
        PKCS11Session session = acquireSession();
        try {
            Library.C_GenerateRandom(session.getHandle(), data);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        } finally {
            releaseSession(session);
        }
    }
}
