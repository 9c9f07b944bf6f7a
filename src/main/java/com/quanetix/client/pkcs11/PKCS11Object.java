/*
 * Wraps one token object by its handle. newObject picks the subclass for an ObjectType, and
 * reading goes through read, where getReadTemplate builds the attribute list and
 * acceptReadTemplate consumes it in the same order: base attributes first at indexes 0 to 3, then
 * subclass attributes from the index it returns. The static helpers either build creation
 * templates (getNewTemplate, setGroups, makeExportLevel) or search the token (findHandles, used by
 * locateObject and locateObjects). All of them use the session the caller passes. Renaming and
 * deleting write to the token through a given session; delete() without one goes through the
 * partition stored by read.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CK;
import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_DATE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.BaseObject;
import com.quanetix.client.Client;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.Session;
import com.quanetix.common.Log;
import com.quanetix.provider.KeyParameters;

import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Client-side view of one object on the token, identified by its PKCS#11 handle. The uid, the
 * replaced uid, the name (CKA_ID) and the start date are read when the object is constructed.
 */
public class PKCS11Object implements BaseObject, CK {
    /**
     * Set by the caller of the constructor, not read from the token.
     */
    protected final ObjectType objectType;
    final int handle;
    /**
     * Null until read runs; delete() depends on it.
     */
    protected PKCS11Partition partition = null;
    /**
     * Zero until read; the search code also treats 0 as "no uid".
     */
    protected long uid = 0;
    protected long replacedUid = 0;
    /**
     * Stays null when the object has no start date.
     */
    protected Date initialDate = null;
    protected String name = null;

    /**
     * Stores the type and handle only; no token call happens until read.
     */
    PKCS11Object(ObjectType objectType, int handle) {
        this.objectType = objectType;
        this.handle = handle;
    }

    /** Reads the attributes of getReadTemplate and hands them to acceptReadTemplate. */
    void read(PKCS11Session session) {
        // The partition is taken from the session the object was read with.
        partition = (PKCS11Partition) session.getPartition();
        ArrayList<CK_ATTRIBUTE> template = new ArrayList<>();
        getReadTemplate(template);
        CK_ATTRIBUTE[] attrs = getAttrs(template);
        try {
            // Fills the attributes in place, in template order, so acceptReadTemplate can address
            // them by index.
            Library.C_GetAttributeValue(session.getHandle(), handle, attrs);
            acceptReadTemplate(attrs);
        } catch (CKR_Exception e) {
            // Only CKR_Exception is wrapped here; other runtime exceptions from acceptReadTemplate
            // pass through unchanged.
            throw new ProviderException(e);
        }
    }

    /** The attributes every object reads; subclasses append theirs after these. */
    protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> template) {
        // The order here must match the indexes 0 to 3 in acceptReadTemplate; moving a line would
        // shift every value read.
        template.add(new CK_ATTRIBUTE(DYCKA_UID));
        template.add(new CK_ATTRIBUTE(DYCKA_REPLACED_UID));
        template.add(new CK_ATTRIBUTE(CKA_ID));
        template.add(new CK_ATTRIBUTE(CKA_START_DATE));
    }

    /** Consumes the attributes of this class and returns the index of the first subclass one. */
    protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
        uid = attrs[0].getLongValue();
        replacedUid = attrs[1].getLongValue();
        // Decodes UTF-8, the reverse of strToId, so a name written by changeName reads back the
        // same.
        name = new String(attrs[2].getBytesValue(), StandardCharsets.UTF_8);
        // An empty start date leaves initialDate null.
        if (attrs[3].pValue instanceof CK_DATE) {
            CK_DATE d = (CK_DATE) attrs[3].pValue;
            // Each part is parsed as a decimal number; a non-digit character throws
            // NumberFormatException, which read does not catch.
            LocalDate date = LocalDate.of(Integer.parseInt(new String(d.year)),
                    Integer.parseInt(new String(d.month)), Integer.parseInt(new String(d.day)));
            // Midnight UTC is used, so the same stored date gives the same instant whatever the
            // local time zone.
            initialDate = Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant());
        }
        // 4 is the number of base attributes added by getReadTemplate; a subclass reads its own
        // from this index.
        return 4;
    }

    /** The name is stored in CKA_ID as UTF-8 bytes. */
    static byte[] strToId(String name) {
        // Used both when searching and when renaming, so a name matches the exact bytes stored in
        // CKA_ID.
        return name.getBytes(StandardCharsets.UTF_8);
    }

    static CK_ATTRIBUTE[] getAttrs(ArrayList<CK_ATTRIBUTE> template) {
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /** Tags new objects with every group configured on the partition. */
    static void setGroups(Partition partition, ArrayList<CK_ATTRIBUTE> template) throws CKR_Exception {
        // A null or empty group set adds nothing; otherwise each group adds its own
        // DYCKA_OBJECT_GROUPS attribute.
        Set<String> objectGroups = partition.getObjectGroups();
        if (objectGroups == null || objectGroups.isEmpty())
            return;

        for (String str : objectGroups) {
            template.add(new CK_ATTRIBUTE(DYCKA_OBJECT_GROUPS, str));
        }
    }

    /** Maps export protection 0/1/2 to PKCS#11 flags; any other level adds nothing. */
    static void makeExportLevel(ArrayList<CK_ATTRIBUTE> template, KeyParameters kp) throws CKR_Exception {
        // Level 0 makes the key non-sensitive; 1 makes it extractable by any wrapping key; 2 makes
        // it extractable only with a trusted wrapping key.
        switch (kp.getExportProtection()) {
            case 0:
                template.add(new CK_ATTRIBUTE(CKA_SENSITIVE, false));
                break;
            case 1:
                template.add(new CK_ATTRIBUTE(CKA_EXTRACTABLE, true));
                template.add(new CK_ATTRIBUTE(CKA_WRAP_WITH_TRUSTED, false));
                break;
            case 2:
                template.add(new CK_ATTRIBUTE(CKA_EXTRACTABLE, true));
                template.add(new CK_ATTRIBUTE(CKA_WRAP_WITH_TRUSTED, true));
                break;
        }
    }

    /** Chooses the template builder by type; any type not listed throws. */
    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, ObjectType type, KeyParameters kp) {
        // Specific types are checked before the isSecretKey fallback. EDDSAPrv and EDPrv share one
        // builder and differ only in the boolean passed.
        if (type == ObjectType.RSAPub)
            return PKCS11RSAPublicKey.getNewTemplate(name, kp);
        else if (type == ObjectType.RSAPrv)
            return PKCS11RSAPrivateKey.getNewTemplate(name, kp);
        else if (type == ObjectType.ECPrv)
            return PKCS11ECPrivateKey.getNewTemplate(name, kp);
        else if (type == ObjectType.EDDSAPrv)
            return PKCS11EDPrivateKey.getNewTemplate(name, true, kp);
        else if (type == ObjectType.EDPrv)
            return PKCS11EDPrivateKey.getNewTemplate(name, false, kp);
        else if (type == ObjectType.XDHPrv)
            return PKCS11XDHPrivateKey.getNewTemplate(name, kp);
        else if (type == ObjectType.ECPrf)
            return PKCS11ECPRFKey.getNewTemplate(name, kp);
        else if (type.isSecretKey())
            return PKCS11SecretKey.getNewTemplate(name, type, kp);
        throw new ProviderException("Unsupported object type");
    }

    /** Picks the subclass for the type; the constructor reads the object. */
    static PKCS11Object newObject(ObjectType type, PKCS11Session session, int handle) {
        // EDDSAPrv and EDPrv map to the same class; any secret key type reaches PKCS11SecretKey,
        // which also takes the type.
        if (type == ObjectType.Certificate)
            return new PKCS11Cert(session, handle);
        else if (type == ObjectType.RSAPub)
            return new PKCS11RSAPublicKey(session, handle);
        else if (type == ObjectType.RSAPrv)
            return new PKCS11RSAPrivateKey(session, handle);
        else if (type == ObjectType.ECPrv)
            return new PKCS11ECPrivateKey(session, handle);
        else if (type == ObjectType.EDDSAPrv || type == ObjectType.EDPrv)
            return new PKCS11EDPrivateKey(session, handle);
        else if (type == ObjectType.XDHPrv)
            return new PKCS11XDHPrivateKey(session, handle);
        else if (type == ObjectType.ECPrf)
            return new PKCS11ECPRFKey(session, handle);
        else if (type.isSecretKey())
            return new PKCS11SecretKey(type, session, handle);
        throw new ProviderException("Unsupported object type");
    }

    /**
     * Reads the type from CKA_CLASS and CKA_KEY_TYPE. Certificates have no key type, and EC-PRF
     * keys are not in ObjectType's lookup list, so both are matched here.
     */
    private static ObjectType readObjectType(PKCS11Session session, int handle) throws CKR_Exception {
        // CKA_CLASS is read on its own first, because a certificate has no CKA_KEY_TYPE to read.
        CK_ATTRIBUTE[] cls = { new CK_ATTRIBUTE(CKA_CLASS) };
        Library.C_GetAttributeValue(session.getHandle(), handle, cls);
        if (cls[0].getIntValue() == CKO_CERTIFICATE)
            return ObjectType.Certificate;

        CK_ATTRIBUTE[] keyType = { new CK_ATTRIBUTE(CKA_KEY_TYPE) };
        Library.C_GetAttributeValue(session.getHandle(), handle, keyType);
        // The EC-PRF check must come before the generic lookup below.
        if (keyType[0].getIntValue() == ObjectType.ECPrf.getPkcs11KeyType())
            return ObjectType.ECPrf;
        // Any other class and key type pair goes to ObjectType's lookup.
        return ObjectType.getPkcs11(cls[0].getIntValue(), keyType[0].getIntValue());
    }

    /** Searches the token for objects matching every criterion that was set. */
    private static int[] findHandles(PKCS11Session session, LocateParams params, int maxCount) throws CKR_Exception {
        // Only criteria that are set are added: uid and privateKeyUid count as set when nonzero,
        // the other criteria when non-null. An empty template matches every object.
        ArrayList<CK_ATTRIBUTE> template = new ArrayList<>();
        if (params.uid != 0)
            template.add(new CK_ATTRIBUTE(DYCKA_UID, params.uid));
        if (params.name != null)
            template.add(new CK_ATTRIBUTE(CKA_ID, strToId(params.name)));
        // objectType wins over objectClass; a key type of -1 means the type has none, so only the
        // class is matched.
        if (params.objectType != null) {
            template.add(new CK_ATTRIBUTE(CKA_CLASS, params.objectType.getPkcs11Class()));
            if (params.objectType.getPkcs11KeyType() != -1)
                template.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, params.objectType.getPkcs11KeyType()));
        } else if (params.objectClass != null) {
            template.add(new CK_ATTRIBUTE(CKA_CLASS, params.objectClass.getPkcs11Class()));
        }
        if (params.privateKeyUid != 0)
            template.add(new CK_ATTRIBUTE(DYCKA_PRIVATE_KEY_UID, params.privateKeyUid));
        if (params.subject != null)
            template.add(new CK_ATTRIBUTE(CKA_SUBJECT, params.subject.getEncoded()));
        if (params.x509 != null) {
            try {
                // The certificate's encoded bytes must equal CKA_VALUE exactly.
                template.add(new CK_ATTRIBUTE(CKA_VALUE, params.x509.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new ProviderException(e);
            }
        }

        // The find operation must be initialised before C_FindObjects on the same session.
        Library.C_FindObjectsInit(session.getHandle(), getAttrs(template));
        try {
            return Library.C_FindObjects(session.getHandle(), maxCount);
        } finally {
            // The find operation is ended even when C_FindObjects throws; otherwise the session
            // stays in a search and a later FindObjectsInit on it fails.
            Library.C_FindObjectsFinal(session.getHandle());
        }
    }

    static BaseObject locateObject(PKCS11Session session, LocateParams params) {
        // Stays 0 in the log when nothing is found or the search fails.
        int handle = 0;
        Log log = Log.func("PKCS11Object.locateObject").end();
        try {
            // a token that ignores the vendor uid criteria: the first match of the filtered list
            if (params.uid != 0 || params.privateKeyUid != 0) {
                ArrayList<BaseObject> found = locateObjects(session, params);
                return found.isEmpty() ? null : found.get(0);
            }
            // Only one handle is asked for; which match comes first is up to the token.
            int[] handles = findHandles(session, params, 1);
            if (handles.length == 0)
                return null;

            handle = handles[0];
            ObjectType type = params.objectType;
            // Only when the caller gave no type is it read from the token, which costs up to two
            // extra attribute calls.
            if (type == null)
                type = readObjectType(session, handle);
            return newObject(type, session, handle);
        } catch (CKR_Exception e) {
            // CKR errors are logged and wrapped as ProviderException; other exceptions are logged
            // and rethrown as they are.
            log.failed(e);
            throw new ProviderException(e);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("handle", handle).end();
        }
    }

    /** Lists up to 1024 matches; objects that fail to read or have an unknown type are dropped. */
    static ArrayList<BaseObject> locateObjects(PKCS11Session session, LocateParams params) {
        Log log = Log.func("PKCS11Object.locateObjects").end();
        try {
            ArrayList<BaseObject> outList = new ArrayList<BaseObject>();
            // At most 1024 handles are looked at; further matches are not returned.
            for (int handle : findHandles(session, params, 1024)) {
                try {
                    ObjectType type = params.objectType;
                    if (type == null)
                        type = readObjectType(session, handle);
                    PKCS11Object object = newObject(type, session, handle);
                    // Filters again on the uid criteria, which locateObject relies on for a token
                    // that ignores them.
                    if (object.matches(params))
                        outList.add(object);
                    Log.print("Object").logHex("handle", handle).end();
                } catch (Exception e) {}
            }
            return outList;
        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);
        } finally {
            log.leave();
        }
    }

    /** The vendor uid criteria, checked again for a token that does not keep them. */
    private boolean matches(LocateParams params) {
        // A zero criterion always matches. With a nonzero privateKeyUid the cast needs a
        // certificate; any other object throws ClassCastException, and locateObjects drops it in
        // its catch.
        return (params.uid == 0 || params.uid == uid) && (params.privateKeyUid == 0
                || params.privateKeyUid == Client.getCertKeyUid(((PKCS11Cert) this).getCert()));
    }

    @Override
    public Partition getPartition() {
        return partition;
    }

    @Override
    public ObjectType getType() {
        return objectType;
    }

    @Override
    public Date getInitialDate() {
        // Null when the object had no start date.
        return initialDate;
    }

    @Override
    public long getUid() {
        return uid;
    }

    @Override
    public long getReplacedUid() {
        return replacedUid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Writes the new name into CKA_ID; the cached name changes only after the token accepted it. */
    @Override
    public void changeName(Session session, String newName) {
        try {
            CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(CKA_ID, strToId(newName)) };
            Library.C_SetAttributeValue(((PKCS11Session) session).getHandle(), handle, t);
            name = newName;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public void delete(Session session) {
        try {
            // Cached fields stay as they were; the handle no longer names an object after this.
            Library.C_DestroyObject(((PKCS11Session) session).getHandle(), handle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public void delete() {
        // Uses the partition stored by read, which decides how the deletion is carried out.
        partition.deleteObject(this);
    }
}
