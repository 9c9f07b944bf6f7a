/*
 * libekmpkcs11_jni.so: a plain stand-in for the vendor JNI library ekmpkcs11_jni, handing on to softhsm2.
 *
 * It exports the natives of com.evderex.cryptoki.Native that the Java code calls and forwards each one to a standard PKCS#11
 * module: Debian's softhsm2 (/usr/lib/softhsm/libsofthsm2.so, or the path in EKM_PKCS11_MODULE), loaded
 * with dlopen and C_GetFunctionList. It is no token: keys and crypto are softhsm2's.
 *
 * Layout (as Native, CK_ATTRIBUTE and CK_MECHANISM imply): every native returns the CK_RV in the high
 * 32 bits and the result (handle, count, length) in the low 32; Java ints are zero-extended to CK_ULONG;
 * a null output array asks for the length; the "flags" arguments are not used; C_GetExtReturnValue
 * gives the private key handle of this thread's last C_GenerateKeyPair.
 *
 * What softhsm2 lacks and the Java code needs is done here:
 *  - vendor attributes (types >= 0x80000000) are dropped from every template;
 *  - Edwards keys: the vendor key type DYCKK_EDDSA (Ed25519) and its generation mechanism become softhsm2's,
 *    and the curve name that softhsm2 keeps in a private key's CKA_EC_PARAMS is answered as its OID;
 *  - an AES key wrap parameter equal to the default IV, which softhsm2 refuses, is dropped;
 *  - a key template with CKA_SENSITIVE=false and no CKA_EXTRACTABLE gets CKA_EXTRACTABLE=true;
 *  - a private EC/Edwards key keeps its public key in CKA_PUBLIC_KEY_INFO (copied from its public twin
 *    after C_GenerateKeyPair, computed with libcrypto when it is created from CKA_VALUE) and answers
 *    CKA_EC_POINT from it;
 *  - DYC_SelfSignX509 builds the X.509 certificate here and has the token hash and sign it;
 *  - the vendor data-protection mechanisms are computed here: the PRF key (DYCKM_PRF_KEY_GEN) is a
 *    generic secret on the token, marked by its label, that answers the vendor class, key type and a
 *    UID; DYCKM_PRF derives the session key from it with HMAC-SHA256 on the token, by the rule of
 *    stubs/kmip-server; DYCKM_SPE and DYCKM_FPE call back through JNI into the project's own
 *    com.quanetix.common.crypto.SPE and FPE (as KMIP mode runs them); DYCKM_OPE is a small keyed
 *    order-preserving map (ope below).
 * Everything else gets softhsm2's own answer (e.g. CKR_MECHANISM_INVALID).
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <time.h>
#include <p11-kit/pkcs11.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#define CKK_EC_MONTGOMERY 0x41UL
#define DYCKK_ADV_PRF 0x80007103UL
#define DYCKK_EDDSA 0x80007108UL
#define DYCKA_UID 0x80007201UL
#define DYCKM_PRF 0x80007E11UL
#define DYCKM_PRF_KEY_GEN 0x80007E12UL
#define DYCKM_FPE 0x80007E14UL
#define DYCKM_OPE 0x80007E15UL
#define DYCKM_SPE 0x80007E16UL
#define DYCKM_EDDSA_KEY_GEN 0x80007E82UL
static const char PRF[] = "DYCKK_ADV_PRF";		/* CKA_LABEL of the PRF keys */

static CK_FUNCTION_LIST_PTR F;
static __thread CK_ULONG ext;		/* second result of the last C_GenerateKeyPair */

#define U(x) ((CK_ULONG)(uint32_t)(x))
#define NAT(n) JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_##n
#define SH(s) U(gi(e, s, "handle"))
#define CKP "com/evderex/cryptoki/"

static jlong R(CK_RV rv, CK_ULONG v) { return (jlong)(((uint64_t)(uint32_t)rv << 32) | (uint32_t)v); }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	const char *path = getenv("EKM_PKCS11_MODULE");
	void *h = dlopen(path && *path ? path : "/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW);
	CK_C_GetFunctionList gfl = h ? (CK_C_GetFunctionList)dlsym(h, "C_GetFunctionList") : NULL;
	if (!gfl || gfl(&F) != CKR_OK) {
		fprintf(stderr, "ekmpkcs11_jni: no PKCS#11 module: %s\n", h ? "C_GetFunctionList failed" : dlerror());
		return JNI_ERR;
	}
	return JNI_VERSION_1_8;
}

/* ---- allocations freed together at the end of a call ---- */
typedef struct blk { struct blk *next; long long pad; } blk;
static void *al(blk **a, size_t n) { blk *b = calloc(1, sizeof *b + n + 1); b->next = *a; *a = b; return b + 1; }
static void freeall(blk *a) { while (a) { blk *n = a->next; free(a); a = n; } }

/* ---- JNI fields ---- */
static jfieldID fid(JNIEnv *e, jobject o, const char *n, const char *sig) {
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, n, sig);
	(*e)->DeleteLocalRef(e, c);
	return f;
}
static jint gi(JNIEnv *e, jobject o, const char *n) { jfieldID f = o ? fid(e, o, n, "I") : 0; return f ? (*e)->GetIntField(e, o, f) : 0; }
static jobject go(JNIEnv *e, jobject o, const char *n, const char *sig) { jfieldID f = o ? fid(e, o, n, sig) : 0; return f ? (*e)->GetObjectField(e, o, f) : NULL; }
static void si(JNIEnv *e, jobject o, const char *n, CK_ULONG v) { jfieldID f = fid(e, o, n, "I"); if (f) (*e)->SetIntField(e, o, f, (jint)v); }
static void schars(JNIEnv *e, jobject o, const char *n, const CK_UTF8CHAR *v, jsize len) {
	jchar c[64];
	jcharArray a = (*e)->NewCharArray(e, len);
	jfieldID f = fid(e, o, n, "[C");
	for (jsize i = 0; i < len; i++) c[i] = v[i];
	(*e)->SetCharArrayRegion(e, a, 0, len, c);
	if (f) (*e)->SetObjectField(e, o, f, a);
	(*e)->DeleteLocalRef(e, a);
}
static int isa(JNIEnv *e, jobject o, const char *cls) {
	jclass c = (*e)->FindClass(e, cls);
	int r = c && (*e)->IsInstanceOf(e, o, c);
	if (c) (*e)->DeleteLocalRef(e, c); else (*e)->ExceptionClear(e);
	return r;
}

/* ---- byte[] and char[] ---- */
static CK_BYTE *bin(JNIEnv *e, blk **a, jbyteArray b, jint off, jint len) {
	if (!b) return NULL;
	CK_BYTE *p = al(a, len > 0 ? len : 0);
	if (len > 0) (*e)->GetByteArrayRegion(e, b, off, len, (jbyte *)p);
	return p;
}
static CK_BYTE *ball(JNIEnv *e, blk **a, jbyteArray b, CK_ULONG *n) { *n = b ? (*e)->GetArrayLength(e, b) : 0; return bin(e, a, b, 0, *n); }
static CK_BYTE *fbytes(JNIEnv *e, blk **a, jobject o, const char *n, CK_ULONG *len) {
	jbyteArray b = go(e, o, n, "[B");
	CK_BYTE *p = ball(e, a, b, len);
	if (b) (*e)->DeleteLocalRef(e, b);
	return p;
}
/* output buffer: a null array asks for the length; the room is out.length - offs */
static CK_BYTE *bout(JNIEnv *e, blk **a, jbyteArray b, jint off, CK_ULONG *room) {
	if (!b) { *room = 0; return NULL; }
	*room = (*e)->GetArrayLength(e, b) - off;
	return al(a, *room);
}
static void bback(JNIEnv *e, jbyteArray b, jint off, const CK_BYTE *p, CK_ULONG n, CK_ULONG room, CK_RV rv) {
	if (b && rv == CKR_OK) (*e)->SetByteArrayRegion(e, b, off, n < room ? n : room, (const jbyte *)p);
}
static CK_BYTE *utf8(JNIEnv *e, blk **a, jcharArray c, CK_ULONG *n) {
	if (!c) { *n = 0; return NULL; }
	jsize m = (*e)->GetArrayLength(e, c);
	jchar *s = al(a, m * sizeof(jchar));
	CK_BYTE *p = al(a, m * 3), *q = p;
	(*e)->GetCharArrayRegion(e, c, 0, m, s);
	for (jsize i = 0; i < m; i++) {
		jchar ch = s[i];
		if (ch < 0x80) *q++ = ch;
		else if (ch < 0x800) { *q++ = 0xC0 | ch >> 6; *q++ = 0x80 | (ch & 0x3F); }
		else { *q++ = 0xE0 | ch >> 12; *q++ = 0x80 | (ch >> 6 & 0x3F); *q++ = 0x80 | (ch & 0x3F); }
	}
	*n = q - p;
	return p;
}

/* ---- mechanisms, marshalled by the parameter's class ---- */
typedef struct { CK_ULONG ulDataLen; CK_BYTE_PTR pNonce; CK_ULONG ulNonceLen; CK_BYTE_PTR pAAD; CK_ULONG ulAADLen; CK_ULONG ulMACLen; } CCM_PARAMS;
typedef struct { CK_BYTE_PTR pBlockCounter; CK_ULONG blockCounterBits; CK_BYTE_PTR pNonce; CK_ULONG ulNonceBits; } CHACHA20_PARAMS;
typedef struct { CK_BYTE_PTR pNonce; CK_ULONG ulNonceLen; CK_BYTE_PTR pAAD; CK_ULONG ulAADLen; } POLY1305_PARAMS;
#define PARAM(T, v) T *v = al(a, sizeof *v); m->pParameter = v; m->ulParameterLen = sizeof *v

static CK_MECHANISM *mech(JNIEnv *e, blk **a, jobject jm) {
	CK_MECHANISM *m = al(a, sizeof *m);
	CK_ULONG n;
	m->mechanism = U(gi(e, jm, "mechanism"));
	if (m->mechanism == DYCKM_EDDSA_KEY_GEN) m->mechanism = CKM_EC_EDWARDS_KEY_PAIR_GEN;
	jobject p = go(e, jm, "pParameter", "Ljava/lang/Object;");
	if (!p) return m;
	if (isa(e, p, "[B")) {
		m->pParameter = ball(e, a, p, &m->ulParameterLen);
		if (m->mechanism == CKM_AES_KEY_WRAP && m->ulParameterLen == 8 && !memcmp(m->pParameter, "\xA6\xA6\xA6\xA6\xA6\xA6\xA6\xA6", 8))
			m->pParameter = NULL, m->ulParameterLen = 0;	/* the default IV, which softhsm2 refuses as a parameter */
	} else if (isa(e, p, "java/lang/Integer")) {
		PARAM(CK_ULONG, v); *v = U(gi(e, p, "value"));
	} else if (isa(e, p, CKP "CK_GCM_PARAMS")) {
		PARAM(CK_GCM_PARAMS, v);
		v->pIv = fbytes(e, a, p, "pIv", &v->ulIvLen); v->ulIvBits = v->ulIvLen * 8;
		v->pAAD = fbytes(e, a, p, "pAAD", &v->ulAADLen); v->ulTagBits = U(gi(e, p, "ulTagBits"));
	} else if (isa(e, p, CKP "CK_CCM_PARAMS")) {
		PARAM(CCM_PARAMS, v);
		v->ulDataLen = U(gi(e, p, "ulDataLen")); v->pNonce = fbytes(e, a, p, "pNonce", &v->ulNonceLen);
		v->pAAD = fbytes(e, a, p, "pAAD", &v->ulAADLen); v->ulMACLen = U(gi(e, p, "ulMACLen"));
	} else if (isa(e, p, CKP "CK_AES_CTR_PARAMS")) {
		PARAM(CK_AES_CTR_PARAMS, v);
		CK_BYTE *cb = fbytes(e, a, p, "cb", &n);
		v->ulCounterBits = U(gi(e, p, "ulCounterBits")); memcpy(v->cb, cb ? cb : v->cb, n < 16 ? n : 16);
	} else if (isa(e, p, CKP "CK_RSA_PKCS_OAEP_PARAMS")) {
		PARAM(CK_RSA_PKCS_OAEP_PARAMS, v);
		v->hashAlg = U(gi(e, p, "hashAlg")); v->mgf = U(gi(e, p, "mgf")); v->source = U(gi(e, p, "source"));
		v->pSourceData = fbytes(e, a, p, "pSourceData", &v->ulSourceDataLen);
	} else if (isa(e, p, CKP "CK_RSA_PKCS_PSS_PARAMS")) {
		PARAM(CK_RSA_PKCS_PSS_PARAMS, v);
		v->hashAlg = U(gi(e, p, "hashAlg")); v->mgf = U(gi(e, p, "mgf")); v->sLen = U(gi(e, p, "sLen"));
	} else if (isa(e, p, CKP "CK_ECDH1_DERIVE_PARAMS")) {
		PARAM(CK_ECDH1_DERIVE_PARAMS, v);
		v->kdf = U(gi(e, p, "kdf")); v->pSharedData = fbytes(e, a, p, "pSharedData", &v->ulSharedDataLen);
		v->pPublicData = fbytes(e, a, p, "pPublicData", &v->ulPublicDataLen);
	} else if (isa(e, p, CKP "CK_KEY_DERIVATION_STRING_DATA")) {
		PARAM(CK_KEY_DERIVATION_STRING_DATA, v); v->pData = fbytes(e, a, p, "pData", &v->ulLen);
	} else if (isa(e, p, CKP "CK_CHACHA20_PARAMS")) {
		PARAM(CHACHA20_PARAMS, v); v->pNonce = fbytes(e, a, p, "pNonce", &n); v->ulNonceBits = n * 8;
	} else if (isa(e, p, CKP "CK_SALSA20_CHACHA20_POLY1305_PARAMS")) {
		PARAM(POLY1305_PARAMS, v);
		v->pNonce = fbytes(e, a, p, "pNonce", &v->ulNonceLen); v->pAAD = fbytes(e, a, p, "pAAD", &v->ulAADLen);
	}
	/* the vendor DYCK_* parameters are read where their mechanisms are computed, below */
	(*e)->DeleteLocalRef(e, p);
	return m;
}

/* ---- attributes: CK_ATTRIBUTE.getAttrMode without the vendor types (dropped before it is asked).
 * bool and int travel in longValue, every other mode (bytes, str, bigint, date) in bufValue/size ---- */
enum { A_BUF, A_BOOL, A_INT };
static int amode(CK_ULONG t) {
	switch (t) {
	case 1: case 2: case 134: case 259: case 260: case 261: case 262: case 263: case 264: case 265: case 266:
	case 267: case 268: case 354: case 355: case 356: case 357: case 368: case 512: case 514: case 528:
		return A_BOOL;
	case 0: case 128: case 135: case 256: case 289: case 352: case 353: case 358:
		return A_INT;
	default:
		return A_BUF;
	}
}
#define VENDOR(t) ((uint32_t)(t) >= 0x80000000u)

static CK_ATTRIBUTE *find(CK_ATTRIBUTE *t, CK_ULONG n, CK_ATTRIBUTE_TYPE type) {
	for (CK_ULONG i = 0; i < n; i++) if (t[i].type == type) return &t[i];
	return NULL;
}

/* Java template -> C template, vendor attributes dropped; keys made non-sensitive also become extractable;
 * the vendor key types become softhsm2's (room is left for attributes the callers add) */
static CK_ATTRIBUTE *tmpl(JNIEnv *e, blk **a, jobjectArray t, CK_ULONG *n, int key) {
	static CK_BBOOL yes = CK_TRUE;
	static CK_ULONG secret = CKO_SECRET_KEY;
	jsize m = t ? (*e)->GetArrayLength(e, t) : 0;
	CK_ATTRIBUTE *ct = al(a, (m + 6) * sizeof *ct), *s, *c;
	CK_ULONG k = 0;
	for (jsize i = 0; i < m; i++) {
		jobject ja = (*e)->GetObjectArrayElement(e, t, i);
		jint type = gi(e, ja, "type");
		if (!VENDOR(type)) {
			int mode = amode(U(type));
			jlong v = (*e)->GetLongField(e, ja, fid(e, ja, "longValue", "J"));
			ct[k].type = U(type);
			if (mode == A_BOOL) {
				CK_BBOOL *b = al(a, 1); *b = v != 0; ct[k].pValue = b; ct[k].ulValueLen = 1;
			} else if (mode == A_INT) {
				CK_ULONG *u = al(a, sizeof *u); *u = U(v); ct[k].pValue = u; ct[k].ulValueLen = sizeof *u;
			} else {
				ct[k].pValue = fbytes(e, a, ja, "bufValue", &ct[k].ulValueLen);
			}
			k++;
		}
		(*e)->DeleteLocalRef(e, ja);
	}
	if (key && (s = find(ct, k, CKA_SENSITIVE)) && !*(CK_BBOOL *)s->pValue && !find(ct, k, CKA_EXTRACTABLE))
		ct[k++] = (CK_ATTRIBUTE){ CKA_EXTRACTABLE, &yes, 1 };
	c = find(ct, k, CKA_CLASS);
	if ((s = find(ct, k, CKA_KEY_TYPE)) && *(CK_ULONG *)s->pValue == DYCKK_EDDSA) {
		*(CK_ULONG *)s->pValue = CKK_EC_EDWARDS;	/* Ed25519: its curve is given where a key is made */
		if (key && !find(ct, k, CKA_EC_PARAMS) && (!c || *(CK_ULONG *)c->pValue != CKO_PRIVATE_KEY || find(ct, k, CKA_VALUE)))
			ct[k++] = (CK_ATTRIBUTE){ CKA_EC_PARAMS, "\x06\x03\x2b\x65\x70", 5 };
	} else if (s && *(CK_ULONG *)s->pValue == DYCKK_ADV_PRF) {
		*(CK_ULONG *)s->pValue = CKK_GENERIC_SECRET;
		if (c) c->pValue = &secret;
		ct[k++] = (CK_ATTRIBUTE){ CKA_LABEL, (void *)PRF, sizeof PRF - 1 };
	}
	*n = k;
	return ct;
}

/* value of one attribute of an object, or NULL */
static void *getattr(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_TYPE type, blk **a, CK_ULONG *len) {
	CK_ATTRIBUTE t = { type, NULL, 0 };
	if (F->C_GetAttributeValue(h, o, &t, 1) != CKR_OK || t.ulValueLen == CK_UNAVAILABLE_INFORMATION || !t.ulValueLen)
		return NULL;
	t.pValue = al(a, t.ulValueLen);
	if (F->C_GetAttributeValue(h, o, &t, 1) != CKR_OK) return NULL;
	*len = t.ulValueLen;
	return t.pValue;
}

/* ---- DER ---- */
typedef struct { CK_BYTE *p; size_t n; } der;
static void put(der *d, const void *s, size_t n) {
	d->p = realloc(d->p, d->n + n + 1);
	if (n) memcpy(d->p + d->n, s, n);
	d->n += n;
}
static void wrap(der *d, int tag) {	/* d = tag, length, d */
	CK_BYTE h[6];
	int k = 0, b;
	h[k++] = tag;
	if (d->n < 0x80) h[k++] = d->n;
	else for (b = d->n > 0xFFFF ? 3 : d->n > 0xFF ? 2 : 1, h[k++] = 0x80 | b; b--; ) h[k++] = d->n >> (8 * b);
	d->p = realloc(d->p, d->n + k + 1);
	memmove(d->p + k, d->p, d->n);
	memcpy(d->p, h, k);
	d->n += k;
}
static void tlv(der *d, int tag, const void *s, size_t n) { der t = { 0 }; put(&t, s, n); wrap(&t, tag); put(d, t.p, t.n); free(t.p); }
static void cat(der *d, der *s, int tag) { if (tag) wrap(s, tag); put(d, s->p, s->n); free(s->p); s->p = NULL; s->n = 0; }
static int b128(CK_BYTE *b, unsigned long v) {
	CK_BYTE t[10];
	int k = 0, n = 0;
	do t[k++] = v & 0x7F; while (v >>= 7);
	while (k--) b[n++] = t[k] | (k ? 0x80 : 0);
	return n;
}
static int oid(der *d, const char *s) {	/* dotted text -> OBJECT IDENTIFIER */
	CK_BYTE b[64];
	char *end;
	unsigned long x = strtoul(s, &end, 10);
	if (*end != '.') return 0;
	int k = b128(b, x * 40 + strtoul(end + 1, &end, 10));
	while (*end == '.' && k < 54) k += b128(b + k, strtoul(end + 1, &end, 10));
	if (*end) return 0;
	tlv(d, 6, b, k);
	return 1;
}
static void integer(der *d, const CK_BYTE *v, size_t n) {	/* unsigned big-endian -> INTEGER */
	der t = { 0 };
	while (n > 1 && !*v) v++, n--;
	if (!n || *v & 0x80) put(&t, "", 1);
	put(&t, v, n);
	cat(d, &t, 2);
}
/* content of the single TLV at p with this tag, or NULL */
static const CK_BYTE *unwrap(const CK_BYTE *p, CK_ULONG n, int tag, CK_ULONG *len) {
	CK_ULONG l, k = 2;
	if (n < 2 || p[0] != tag) return NULL;
	l = p[1];
	if (l & 0x80) {
		int b = l & 0x7F;
		if (b > 3 || n < 2 + (CK_ULONG)b) return NULL;
		for (l = 0; b--; ) l = l << 8 | p[k++];
	}
	if (k + l > n) return NULL;
	*len = l;
	return p + k;
}

/* SubjectPublicKeyInfo of an EC, Edwards or Montgomery key from its CKA_EC_PARAMS and raw point */
static void spki(der *d, CK_ULONG kt, const CK_BYTE *par, CK_ULONG pl, const CK_BYTE *pt, CK_ULONG ql) {
	der alg = { 0 }, bits = { 0 };
	if (kt == CKK_EC) oid(&alg, "1.2.840.10045.2.1");
	put(&alg, par, pl);		/* Edwards/Montgomery: the curve OID is the algorithm */
	put(&bits, "", 1);
	put(&bits, pt, ql);
	cat(d, &alg, 0x30);
	cat(d, &bits, 3);
	wrap(d, 0x30);
}

/* public point (raw) of a private EC/Edwards/Montgomery key value, computed with libcrypto */
static size_t pubpoint(CK_ULONG kt, const CK_BYTE *par, CK_ULONG pl, const CK_BYTE *val, CK_ULONG vl, CK_BYTE *out, size_t room) {
	size_t n = 0;
	if (kt == CKK_EC) {
		const CK_BYTE *q = par;
		EC_GROUP *g = d2i_ECPKParameters(NULL, &q, pl);
		BIGNUM *d = BN_bin2bn(val, vl, NULL);
		EC_POINT *pt = g ? EC_POINT_new(g) : NULL;
		if (pt && d && EC_POINT_mul(g, pt, d, NULL, NULL, NULL))
			n = EC_POINT_point2oct(g, pt, POINT_CONVERSION_UNCOMPRESSED, out, room, NULL);
		EC_POINT_free(pt);
		BN_free(d);
		EC_GROUP_free(g);
	} else if (pl == 5 && !memcmp(par, "\x06\x03\x2b\x65", 4) && par[4] >= 110 && par[4] <= 113) {
		static const int nid[] = { EVP_PKEY_X25519, EVP_PKEY_X448, EVP_PKEY_ED25519, EVP_PKEY_ED448 };
		EVP_PKEY *k = EVP_PKEY_new_raw_private_key(nid[par[4] - 110], NULL, val, vl);
		if (!k || !EVP_PKEY_get_raw_public_key(k, out, &room)) room = 0;
		EVP_PKEY_free(k);
		n = room;
	}
	return n;
}

/* after C_GenerateKeyPair: keep the public twin's point on the private key */
static void keeppoint(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE pub, CK_OBJECT_HANDLE prv) {
	blk *a = NULL;
	CK_ULONG kl, pl, ql, rl;
	CK_ULONG *kt = getattr(h, pub, CKA_KEY_TYPE, &a, &kl);
	CK_BYTE *par = getattr(h, pub, CKA_EC_PARAMS, &a, &pl), *pt = getattr(h, pub, CKA_EC_POINT, &a, &ql);
	const CK_BYTE *raw = pt ? unwrap(pt, ql, 4, &rl) : NULL;
	der d = { 0 };
	if (kt && par && raw) {
		spki(&d, *kt, par, pl, raw, rl);
		CK_ATTRIBUTE t = { CKA_PUBLIC_KEY_INFO, d.p, d.n };
		F->C_SetAttributeValue(h, prv, &t, 1);
	}
	free(d.p);
	freeall(a);
}

/* at C_CreateObject of a private EC/Edwards/Montgomery key from its value: add its public key */
static void addpki(blk **a, CK_ATTRIBUTE *t, CK_ULONG *n) {
	CK_ATTRIBUTE *cls = find(t, *n, CKA_CLASS), *kt = find(t, *n, CKA_KEY_TYPE);
	CK_ATTRIBUTE *par = find(t, *n, CKA_EC_PARAMS), *val = find(t, *n, CKA_VALUE);
	CK_BYTE pt[160];
	size_t pl;
	der d = { 0 };
	if (!cls || *(CK_ULONG *)cls->pValue != CKO_PRIVATE_KEY || !kt || !par || !val || find(t, *n, CKA_PUBLIC_KEY_INFO))
		return;
	if (!(pl = pubpoint(*(CK_ULONG *)kt->pValue, par->pValue, par->ulValueLen, val->pValue, val->ulValueLen, pt, sizeof pt)))
		return;
	spki(&d, *(CK_ULONG *)kt->pValue, par->pValue, par->ulValueLen, pt, pl);
	t[*n] = (CK_ATTRIBUTE){ CKA_PUBLIC_KEY_INFO, memcpy(al(a, d.n), d.p, d.n), d.n };
	(*n)++;
	free(d.p);
}

/* CKA_EC_POINT of a private key, which softhsm2 refuses, from its CKA_PUBLIC_KEY_INFO; the curve name
 * that softhsm2 gives in a generated Edwards private key's CKA_EC_PARAMS, as its OID */
static CK_RV ecpoint(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE *t, CK_ULONG n, CK_RV rv) {
	CK_ULONG i, len, l, bl;
	for (i = 0; i < n; i++) {
		blk *a = NULL;
		const CK_BYTE *p = t[i].type == CKA_EC_PARAMS ? getattr(h, o, CKA_EC_PARAMS, &a, &len) : NULL;
		int ed = !p ? 0 : len == 14 && !memcmp(p, "\x13\x0c" "edwards25519", 14) ? 0x70 : len == 12 && !memcmp(p, "\x13\x0a" "edwards448", 12) ? 0x71 : 0;
		freeall(a);
		if (!ed) continue;
		if (t[i].pValue) memcpy(t[i].pValue, "\x06\x03\x2b\x65", 4), ((CK_BYTE *)t[i].pValue)[4] = ed;
		t[i].ulValueLen = 5;
	}
	for (i = 0; i < n; i++) {
		if (t[i].type != CKA_EC_POINT || t[i].ulValueLen != CK_UNAVAILABLE_INFORMATION) continue;
		blk *a = NULL;
		const CK_BYTE *p = getattr(h, o, CKA_PUBLIC_KEY_INFO, &a, &len), *end, *bits;
		if (p && (p = unwrap(p, len, 0x30, &l)) && unwrap(p, l, 0x30, &bl)) {
			end = p + l;
			p = unwrap(p, l, 0x30, &bl) + bl;		/* skip the algorithm */
			if ((bits = unwrap(p, end - p, 3, &bl)) && bl > 1) {
				der d = { 0 };
				tlv(&d, 4, bits + 1, bl - 1);
				if (t[i].pValue && t[i].ulValueLen < d.n) rv = CKR_BUFFER_TOO_SMALL;
				else if (t[i].pValue) memcpy(t[i].pValue, d.p, d.n);
				if (rv != CKR_BUFFER_TOO_SMALL) t[i].ulValueLen = d.n;
				free(d.p);
			}
		}
		freeall(a);
	}
	if (rv == CKR_ATTRIBUTE_TYPE_INVALID || rv == CKR_BUFFER_TOO_SMALL) {
		CK_RV was = rv;
		for (rv = CKR_OK, i = 0; i < n; i++) if (t[i].ulValueLen == CK_UNAVAILABLE_INFORMATION) rv = was;
	}
	return rv;
}

/* HMAC-SHA256 on the token with a generic secret key */
static CK_RV hmac(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE k, CK_BYTE *in, CK_ULONG n, CK_BYTE *out) {
	CK_MECHANISM m = { CKM_SHA256_HMAC, NULL, 0 };
	CK_ULONG l = 32;
	CK_RV rv = F->C_SignInit(h, &m, k);
	return rv == CKR_OK ? F->C_Sign(h, in, n, out, &l) : rv;
}

/* a PRF key: its label, set when it was generated */
static int isprf(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o) {
	blk *a = NULL;
	CK_ULONG l = 0;
	void *p = getattr(h, o, CKA_LABEL, &a, &l);
	int r = p && l == sizeof PRF - 1 && !memcmp(p, PRF, l);
	freeall(a);
	return r;
}

/* ================= General purpose ================= */
NAT(C_1GetExtReturnValue)(JNIEnv *e, jclass c) { return R(CKR_OK, ext); }

NAT(C_1Initialize)(JNIEnv *e, jclass c) {
	CK_C_INITIALIZE_ARGS args = { NULL, NULL, NULL, NULL, CKF_OS_LOCKING_OK, NULL };
	return R(F->C_Initialize(&args), 0);
}

/* ================= Slots and tokens ================= */
/* int[] list of slots: a null array asks for the count */
static jlong ulist(JNIEnv *e, jintArray list, CK_RV (*f)(CK_ULONG, CK_ULONG_PTR, CK_ULONG_PTR), CK_ULONG arg) {
	CK_ULONG n = list ? (*e)->GetArrayLength(e, list) : 0;
	CK_ULONG *p = list ? calloc(n + 1, sizeof *p) : NULL;
	CK_RV rv = f(arg, p, &n);
	for (CK_ULONG i = 0; rv == CKR_OK && list && i < n; i++) {
		jint v = (jint)p[i];
		(*e)->SetIntArrayRegion(e, list, i, 1, &v);
	}
	free(p);
	return R(rv, n);
}
static CK_RV slotlist(CK_ULONG present, CK_ULONG_PTR p, CK_ULONG_PTR n) { return F->C_GetSlotList(present, p, n); }

NAT(C_1GetSlotList)(JNIEnv *e, jclass c, jboolean present, jintArray list) { return ulist(e, list, slotlist, present); }

NAT(C_1GetTokenInfo)(JNIEnv *e, jclass c, jint slot, jobject info) {
	CK_TOKEN_INFO i;
	CK_RV rv = F->C_GetTokenInfo(U(slot), &i);
	if (rv == CKR_OK) {
		schars(e, info, "label", i.label, 32);
		si(e, info, "flags", i.flags);
	}
	return R(rv, 0);
}

/* ================= Sessions ================= */
NAT(C_1OpenSession)(JNIEnv *e, jclass c, jint slot, jint flags) {
	CK_SESSION_HANDLE h = 0;
	CK_RV rv = F->C_OpenSession(U(slot), U(flags), NULL, NULL, &h);
	return R(rv, h);
}
NAT(C_1CloseSession)(JNIEnv *e, jclass c, jobject s, jint flags) { return R(F->C_CloseSession(SH(s)), 0); }

NAT(C_1Login)(JNIEnv *e, jclass c, jobject s, jint userType, jint flags, jcharArray pin) {
	blk *a = NULL;
	CK_ULONG n;
	CK_BYTE *p = utf8(e, &a, pin, &n);
	CK_RV rv = F->C_Login(SH(s), U(userType), p, n);
	freeall(a);
	return R(rv, 0);
}

/* ================= Objects ================= */
NAT(C_1CreateObject)(JNIEnv *e, jclass c, jobject s, jint flags, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_OBJECT_HANDLE o = 0;
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 1);
	addpki(&a, ct, &n);
	CK_RV rv = F->C_CreateObject(SH(s), ct, n, &o);
	freeall(a);
	return R(rv, o);
}

NAT(C_1DestroyObject)(JNIEnv *e, jclass c, jobject s, jint obj, jint flags) { return R(F->C_DestroyObject(SH(s), U(obj)), 0); }

/* fills size, and longValue (bool, int) or bufValue (others, when given); vendor attributes are left as they are */
NAT(C_1GetAttributeValue)(JNIEnv *e, jclass c, jobject s, jint obj, jint flags, jobjectArray t) {
	blk *a = NULL;
	CK_SESSION_HANDLE h = SH(s);
	jsize m = t ? (*e)->GetArrayLength(e, t) : 0, *idx = al(&a, m * sizeof *idx);
	CK_ATTRIBUTE *ct = al(&a, m * sizeof *ct);
	CK_ULONG k = 0, j;
	CK_BYTE uid[32];
	int prf = isprf(h, U(obj));
	for (jsize i = 0; i < m; i++) {
		jobject ja = (*e)->GetObjectArrayElement(e, t, i);
		jint type = gi(e, ja, "type");
		if (prf && U(type) == DYCKA_UID && hmac(h, U(obj), (CK_BYTE *)"UID", 3, uid) == CKR_OK) {	/* the PRF key's UID */
			jlong v = 0;
			for (j = 0; j < 8; j++) v = v << 8 | uid[j];
			(*e)->SetLongField(e, ja, fid(e, ja, "longValue", "J"), v);
			si(e, ja, "size", 8);
		} else if (!VENDOR(type)) {
			int mode = amode(U(type));
			idx[k] = i;
			ct[k].type = U(type);
			if (mode != A_BUF) {
				ct[k].pValue = al(&a, sizeof(CK_ULONG));
				ct[k].ulValueLen = mode == A_BOOL ? sizeof(CK_BBOOL) : sizeof(CK_ULONG);
			} else {
				jbyteArray b = go(e, ja, "bufValue", "[B");
				ct[k].ulValueLen = b ? (*e)->GetArrayLength(e, b) : 0;
				ct[k].pValue = b ? al(&a, ct[k].ulValueLen) : NULL;
				if (b) (*e)->DeleteLocalRef(e, b);
			}
			k++;
		}
		(*e)->DeleteLocalRef(e, ja);
	}
	CK_RV rv = F->C_GetAttributeValue(h, U(obj), ct, k);
	rv = ecpoint(h, U(obj), ct, k, rv);
	for (j = 0; j < k; j++) {
		jobject ja = (*e)->GetObjectArrayElement(e, t, idx[j]);
		int mode = amode(ct[j].type);
		si(e, ja, "size", ct[j].ulValueLen);
		if (ct[j].ulValueLen != CK_UNAVAILABLE_INFORMATION && ct[j].pValue) {
			if (prf && (ct[j].type == CKA_CLASS || ct[j].type == CKA_KEY_TYPE))
				*(CK_ULONG *)ct[j].pValue = ct[j].type == CKA_CLASS ? CKO_PRIVATE_KEY : DYCKK_ADV_PRF;
			if (mode != A_BUF) {
				jlong v = mode == A_BOOL ? *(CK_BBOOL *)ct[j].pValue : (jlong)*(CK_ULONG *)ct[j].pValue;
				(*e)->SetLongField(e, ja, fid(e, ja, "longValue", "J"), v);
			} else {
				jbyteArray b = go(e, ja, "bufValue", "[B");
				jsize bl = (*e)->GetArrayLength(e, b);
				(*e)->SetByteArrayRegion(e, b, 0, ct[j].ulValueLen < (CK_ULONG)bl ? (jsize)ct[j].ulValueLen : bl, ct[j].pValue);
				(*e)->DeleteLocalRef(e, b);
			}
		}
		(*e)->DeleteLocalRef(e, ja);
	}
	freeall(a);
	return R(rv, 0);
}

NAT(C_1SetAttributeValue)(JNIEnv *e, jclass c, jobject s, jint obj, jint flags, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 0);
	CK_RV rv = F->C_SetAttributeValue(SH(s), U(obj), ct, n);
	freeall(a);
	return R(rv, 0);
}

static __thread int findprf;		/* the last search on this thread asked for PRF keys */

NAT(C_1FindObjectsInit)(JNIEnv *e, jclass c, jobject s, jint flags, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 0), *l = find(ct, n, CKA_LABEL);
	CK_RV rv = F->C_FindObjectsInit(SH(s), ct, n);
	findprf = l && l->pValue == (void *)PRF;
	freeall(a);
	return R(rv, 0);
}

NAT(C_1FindObjects)(JNIEnv *e, jclass c, jobject s, jint max, jintArray objects) {
	CK_ULONG n = 0, got = 1, i, k, room = objects ? (*e)->GetArrayLength(e, objects) : 0, want = U(max) < room ? U(max) : room;
	CK_OBJECT_HANDLE *p = calloc(room + 1, sizeof *p);
	CK_RV rv = CKR_OK;
	while (rv == CKR_OK && got && n < want) {	/* a PRF key is found only by a search for its key type */
		rv = F->C_FindObjects(SH(s), p + n, want - n, &got);
		for (i = k = n; rv == CKR_OK && i < n + got; i++) if (findprf || !isprf(SH(s), p[i])) p[k++] = p[i];
		n = k;
	}
	for (i = 0; rv == CKR_OK && i < n; i++) {
		jint v = (jint)p[i];
		(*e)->SetIntArrayRegion(e, objects, i, 1, &v);
	}
	free(p);
	return R(rv, n);
}

NAT(C_1FindObjectsFinal)(JNIEnv *e, jclass c, jobject s, jint flags) { return R(F->C_FindObjectsFinal(SH(s)), 0); }

/* ================= Encrypt, decrypt, digest, sign, verify ================= */
typedef CK_RV (*init_fn)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);
typedef CK_RV (*inout_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*out_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*in_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG);

static jlong init(JNIEnv *e, init_fn f, jobject s, jobject jm, jint key) {
	blk *a = NULL;
	CK_RV rv = f(SH(s), mech(e, &a, jm), U(key));
	freeall(a);
	return R(rv, 0);
}
static jlong inout(JNIEnv *e, inout_fn f, jobject s, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) {
	blk *a = NULL;
	CK_ULONG room, n;
	CK_BYTE *p = bout(e, &a, out, oo, &room);
	n = room;
	CK_RV rv = f(SH(s), bin(e, &a, in, io, il), il, p, &n);
	bback(e, out, oo, p, n, room, rv);
	freeall(a);
	return R(rv, n);
}
static jlong outonly(JNIEnv *e, out_fn f, jobject s, jbyteArray out, jint oo) {
	blk *a = NULL;
	CK_ULONG room, n;
	CK_BYTE *p = bout(e, &a, out, oo, &room);
	n = room;
	CK_RV rv = f(SH(s), p, &n);
	bback(e, out, oo, p, n, room, rv);
	freeall(a);
	return R(rv, n);
}
static jlong inonly(JNIEnv *e, in_fn f, jobject s, jbyteArray in, jint io, jint il) {
	blk *a = NULL;
	CK_RV rv = f(SH(s), bin(e, &a, in, io, il), il);
	freeall(a);
	return R(rv, 0);
}

/* ---- the vendor data-protection ciphers on the value of the session key, computed here: one single-part
 * call after its Init, both on one thread (as PKCS11CipherOper makes them) ---- */
static __thread struct { CK_SESSION_HANDLE h; CK_ULONG mech, bits, mode, maxlen, kl, n, bmp; int enc; char *fmt; CK_BYTE key[64], *out; } vop;

static void vend(void) { free(vop.fmt); free(vop.out); memset(&vop, 0, sizeof vop); }

static int vendor(JNIEnv *e, jobject jm) {
	CK_ULONG m = U(gi(e, jm, "mechanism"));
	return m == DYCKM_SPE || m == DYCKM_FPE || m == DYCKM_OPE;
}

static jlong vinit(JNIEnv *e, jobject s, jobject jm, jint key, int enc) {
	blk *a = NULL;
	CK_ULONG l = 0;
	CK_BYTE *v = getattr(SH(s), U(key), CKA_VALUE, &a, &l), *f;
	jobject p = go(e, jm, "pParameter", "Ljava/lang/Object;");
	CK_RV rv = v && l <= sizeof vop.key ? CKR_OK : CKR_KEY_HANDLE_INVALID;
	if (rv == CKR_OK) {
		vop.h = SH(s);
		vop.mech = U(gi(e, jm, "mechanism"));
		vop.enc = enc;
		memcpy(vop.key, v, vop.kl = l);
	}
	if (rv == CKR_OK && vop.mech == DYCKM_SPE) vop.bits = U(gi(e, p, "ulBits"));
	if (rv == CKR_OK && vop.mech == DYCKM_FPE) {
		vop.mode = U(gi(e, p, "ulMode"));
		vop.maxlen = U(gi(e, p, "ulMaxLen"));
		jobject fa = go(e, p, "pFormat", "[C");
		if ((f = utf8(e, &a, fa, &l))) vop.fmt = strdup((char *)f);
		vop.bmp = f && !strcmp((char *)f, "ISO-10646-UCS-2");
	}
	freeall(a);
	return R(rv, 0);
}

/* SPE and FPE: the project's com.quanetix.common.crypto.SPE and FPE, called back through JNI; an exception
 * they throw (e.g. for an invalid card number) stays pending and reaches the Java caller */
static CK_RV jcrypt(JNIEnv *e, const CK_BYTE *in, jint il) {
	static const char *fpe[] = { "EMail", "CreditCard", "USPhone", "SSN", "STR" };
	const char *op = vop.enc ? "encrypt" : "decrypt";
	char cls[64];
	jbyteArray key = (*e)->NewByteArray(e, vop.kl), data = (*e)->NewByteArray(e, il), r = NULL;
	(*e)->SetByteArrayRegion(e, key, 0, vop.kl, (const jbyte *)vop.key);
	(*e)->SetByteArrayRegion(e, data, 0, il, (const jbyte *)in);
	if (vop.mech == DYCKM_SPE) {
		jclass c = (*e)->FindClass(e, "com/quanetix/common/crypto/SPE");
		r = (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, op, "([B[BI)[B"), key, data, (jint)vop.bits);
	} else if (vop.mode >= 1 && vop.mode <= 5) {	/* text: UTF-16BE for strings (mode 5), else UTF-8 */
		jclass sc = (*e)->FindClass(e, "java/lang/String"), c;
		jstring cs = (*e)->NewStringUTF(e, vop.mode == 5 ? "UTF-16BE" : "UTF-8"), fmt = vop.fmt ? (*e)->NewStringUTF(e, vop.fmt) : NULL;
		jobject t = (*e)->NewObject(e, sc, (*e)->GetMethodID(e, sc, "<init>", "([BLjava/lang/String;)V"), data, cs);
		snprintf(cls, sizeof cls, "com/quanetix/common/crypto/FPE$%s", fpe[vop.mode - 1]);
		c = (*e)->FindClass(e, cls);
		jmethodID m = (*e)->GetStaticMethodID(e, c, op, vop.mode == 5 ? "([BLjava/lang/String;Z)Ljava/lang/String;"
				: vop.mode > 1 ? "([BLjava/lang/String;Ljava/lang/String;)Ljava/lang/String;"
				: vop.enc ? "([BLjava/lang/String;I)Ljava/lang/String;" : "([BLjava/lang/String;)Ljava/lang/String;");
		if (vop.mode > 1 && vop.mode < 5) t = (*e)->CallStaticObjectMethod(e, c, m, key, t, fmt);
		else t = (*e)->CallStaticObjectMethod(e, c, m, key, t, (jint)(vop.mode == 5 ? vop.bmp : vop.maxlen));
		if (t) r = (*e)->CallObjectMethod(e, t, (*e)->GetMethodID(e, sc, "getBytes", "(Ljava/lang/String;)[B"), cs);
	} else return CKR_MECHANISM_PARAM_INVALID;
	if (!r) return CKR_FUNCTION_FAILED;
	vop.n = (*e)->GetArrayLength(e, r);
	vop.out = malloc(vop.n + 1);
	(*e)->GetByteArrayRegion(e, r, 0, vop.n, (jbyte *)vop.out);
	return CKR_OK;
}

/* OPE: a small keyed order-preserving map. Byte i of the input becomes the two big-endian bytes g(b) =
 * sum over j <= b of 1 + r[j] % 255, r being 256 bytes of HMAC-SHA256(session key, input[0..i) || c),
 * c = 0..7: g rises strictly with b and equal prefixes give equal tables, so equal-length inputs keep
 * their order (an int's 4 bytes give 8, and a non-negative int a non-negative long); decrypt inverts g */
static void opetable(const CK_BYTE *prefix, CK_ULONG i, unsigned g[256]) {
	CK_BYTE *m = malloc(i + 1), r[256];
	unsigned sum = 0;
	memcpy(m, prefix, i);
	for (int c = 0; c < 8; c++) m[i] = c, HMAC(EVP_sha256(), vop.key, vop.kl, m, i + 1, r + 32 * c, NULL);
	for (int j = 0; j < 256; j++) g[j] = sum += 1 + r[j] % 255;
	free(m);
}
static CK_RV ope(const CK_BYTE *in, CK_ULONG n) {
	unsigned g[256];
	CK_ULONG i, on = vop.enc ? 2 * n : n / 2;
	int b;
	if (!vop.enc && n % 2) return CKR_ENCRYPTED_DATA_LEN_RANGE;
	vop.out = malloc(on + 1);
	for (i = 0; i < n && vop.enc; i++) {
		opetable(in, i, g);
		vop.out[2 * i] = g[in[i]] >> 8;
		vop.out[2 * i + 1] = g[in[i]];
	}
	for (i = 0; i < on && !vop.enc; i++) {
		opetable(vop.out, i, g);
		for (b = 0; b < 256 && g[b] != (unsigned)(in[2 * i] << 8 | in[2 * i + 1]); b++);
		if (b == 256) return CKR_ENCRYPTED_DATA_INVALID;
		vop.out[i] = b;
	}
	vop.n = on;
	return CKR_OK;
}

/* the result is computed once: a length query keeps it for the call that fetches it */
static jlong vrun(JNIEnv *e, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) {
	blk *a = NULL;
	CK_RV rv = CKR_OK;
	CK_ULONG n;
	if (!vop.out) {
		CK_BYTE *p = bin(e, &a, in, io, il);
		rv = vop.mech == DYCKM_OPE ? ope(p, il) : jcrypt(e, p, il);
	}
	n = vop.n;
	if (rv == CKR_OK && out && (*e)->GetArrayLength(e, out) - oo < (jsize)n) rv = CKR_BUFFER_TOO_SMALL;
	else if (rv == CKR_OK && out) (*e)->SetByteArrayRegion(e, out, oo, n, (const jbyte *)vop.out);
	if (rv != CKR_BUFFER_TOO_SMALL && (rv != CKR_OK || out)) vend();
	freeall(a);
	return R(rv, n);
}
#define VOP(s) (vop.mech && vop.h == SH(s))

NAT(C_1EncryptInit)(JNIEnv *e, jclass c, jobject s, jint f, jobject m, jint k) { vend(); return vendor(e, m) ? vinit(e, s, m, k, 1) : init(e, F->C_EncryptInit, s, m, k); }
NAT(C_1Encrypt)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) { return VOP(s) ? vrun(e, in, io, il, out, oo) : inout(e, F->C_Encrypt, s, in, io, il, out, oo); }
NAT(C_1EncryptUpdate)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) { return inout(e, F->C_EncryptUpdate, s, in, io, il, out, oo); }
NAT(C_1EncryptFinal)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray out, jint oo) { return outonly(e, F->C_EncryptFinal, s, out, oo); }

NAT(C_1DecryptInit)(JNIEnv *e, jclass c, jobject s, jint f, jobject m, jint k) { vend(); return vendor(e, m) ? vinit(e, s, m, k, 0) : init(e, F->C_DecryptInit, s, m, k); }
NAT(C_1Decrypt)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) { return VOP(s) ? vrun(e, in, io, il, out, oo) : inout(e, F->C_Decrypt, s, in, io, il, out, oo); }
NAT(C_1DecryptUpdate)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) { return inout(e, F->C_DecryptUpdate, s, in, io, il, out, oo); }
NAT(C_1DecryptFinal)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray out, jint oo) { return outonly(e, F->C_DecryptFinal, s, out, oo); }

NAT(C_1SignInit)(JNIEnv *e, jclass c, jobject s, jint f, jobject m, jint k) { return init(e, F->C_SignInit, s, m, k); }
NAT(C_1Sign)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) { return inout(e, F->C_Sign, s, in, io, il, out, oo); }
NAT(C_1SignUpdate)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il) { return inonly(e, F->C_SignUpdate, s, in, io, il); }
NAT(C_1SignFinal)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray out, jint oo) { return outonly(e, F->C_SignFinal, s, out, oo); }

NAT(C_1VerifyInit)(JNIEnv *e, jclass c, jobject s, jint f, jobject m, jint k) { return init(e, F->C_VerifyInit, s, m, k); }
NAT(C_1Verify)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il, jbyteArray sig, jint so, jint sl) {
	blk *a = NULL;
	CK_RV rv = F->C_Verify(SH(s), bin(e, &a, in, io, il), il, bin(e, &a, sig, so, sl), sl);
	freeall(a);
	return R(rv, 0);
}

/* ================= Keys ================= */
NAT(C_1WrapKey)(JNIEnv *e, jclass c, jobject s, jint f, jobject jm, jint wrapping, jint key, jbyteArray out, jint oo) {
	blk *a = NULL;
	CK_ULONG room, n;
	CK_BYTE *p = bout(e, &a, out, oo, &room);
	n = room;
	CK_RV rv = F->C_WrapKey(SH(s), mech(e, &a, jm), U(wrapping), U(key), p, &n);
	bback(e, out, oo, p, n, room, rv);
	freeall(a);
	return R(rv, n);
}

NAT(C_1UnwrapKey)(JNIEnv *e, jclass c, jobject s, jint f, jobject jm, jint unwrapping, jbyteArray in, jint io, jint il, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_OBJECT_HANDLE o = 0;
	CK_MECHANISM *m = mech(e, &a, jm);
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 1);
	CK_RV rv = F->C_UnwrapKey(SH(s), m, U(unwrapping), bin(e, &a, in, io, il), il, ct, n, &o);
	freeall(a);
	return R(rv, o);
}

NAT(C_1GenerateKey)(JNIEnv *e, jclass c, jobject s, jint f, jobject jm, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_OBJECT_HANDLE o = 0;
	CK_MECHANISM *m = mech(e, &a, jm);
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 1);
	if (m->mechanism == DYCKM_PRF_KEY_GEN) {	/* the PRF key: 32 random bytes that key HMAC-SHA256 on the token */
		static CK_ULONG len = 32;
		static CK_BBOOL yes = CK_TRUE;
		m->mechanism = CKM_GENERIC_SECRET_KEY_GEN;
		ct[n++] = (CK_ATTRIBUTE){ CKA_VALUE_LEN, &len, sizeof len };
		ct[n++] = (CK_ATTRIBUTE){ CKA_SIGN, &yes, 1 };
	}
	CK_RV rv = F->C_GenerateKey(SH(s), m, ct, n, &o);
	freeall(a);
	return R(rv, o);
}

NAT(C_1GenerateKeyPair)(JNIEnv *e, jclass c, jobject s, jint f, jobject jm, jobjectArray pub, jobjectArray prv) {
	blk *a = NULL;
	CK_SESSION_HANDLE h = SH(s);
	CK_ULONG np, nk;
	CK_OBJECT_HANDLE hp = 0, hk = 0;
	CK_MECHANISM *m = mech(e, &a, jm);
	CK_ATTRIBUTE *pt = tmpl(e, &a, pub, &np, 1), *kt = tmpl(e, &a, prv, &nk, 1);
	CK_RV rv = F->C_GenerateKeyPair(h, m, pt, np, kt, nk, &hp, &hk);
	if (rv == CKR_OK) keeppoint(h, hp, hk);
	ext = hk;
	freeall(a);
	return R(rv, hp);
}

/* DYCKM_PRF: the session key, HKDF-Expand with HMAC-SHA256 keyed by the PRF key over BE4(purpose) || tweak,
 * the rule of stubs/kmip-server's DyDerive, so that both back-ends give one key for one input */
static CK_RV prf(JNIEnv *e, blk **a, CK_SESSION_HANDLE h, jobject jm, CK_OBJECT_HANDLE base, CK_ATTRIBUTE *ct, CK_ULONG n, CK_OBJECT_HANDLE *o) {
	jobject p = go(e, jm, "pParameter", "Ljava/lang/Object;");
	CK_ULONG tl, len = U(gi(e, p, "ulSecretLen")), purpose = U(gi(e, p, "ulPurpose")), got, dl;
	CK_BYTE *tweak = fbytes(e, a, p, "pTweak", &tl), *d = al(a, 32 + 4 + tl + 1), *out = al(a, len + 32);
	CK_ATTRIBUTE *v = find(ct, n, CKA_VALUE_LEN);
	CK_RV rv = CKR_OK;
	for (got = 0; rv == CKR_OK && got < len; got += 32) {	/* T(i) = HMAC(T(i-1) || data || i) */
		dl = got ? 32 : 0;
		memcpy(d, out + got - dl, dl);
		d[dl++] = purpose >> 24; d[dl++] = purpose >> 16; d[dl++] = purpose >> 8; d[dl++] = purpose;
		if (tl) memcpy(d + dl, tweak, tl);
		dl += tl;
		d[dl++] = got / 32 + 1;
		rv = hmac(h, base, d, dl, out + got);
	}
	if (!v) v = &ct[n++];
	*v = (CK_ATTRIBUTE){ CKA_VALUE, out, len };		/* the value in place of its length */
	return rv == CKR_OK ? F->C_CreateObject(h, ct, n, o) : rv;
}

NAT(C_1DeriveKey)(JNIEnv *e, jclass c, jobject s, jint f, jobject jm, jint base, jobjectArray t) {
	blk *a = NULL;
	CK_ULONG n;
	CK_OBJECT_HANDLE o = 0;
	CK_MECHANISM *m = mech(e, &a, jm);
	CK_ATTRIBUTE *ct = tmpl(e, &a, t, &n, 1);
	CK_RV rv = m->mechanism == DYCKM_PRF ? prf(e, &a, SH(s), jm, U(base), ct, n, &o) : F->C_DeriveKey(SH(s), m, U(base), ct, n, &o);
	freeall(a);
	return R(rv, o);
}

/* ================= Random ================= */
NAT(C_1SeedRandom)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray in, jint io, jint il) { return inonly(e, F->C_SeedRandom, s, in, io, il); }

NAT(C_1GenerateRandom)(JNIEnv *e, jclass c, jobject s, jint f, jbyteArray out, jint oo, jint ol) {
	blk *a = NULL;
	CK_BYTE *p = al(&a, ol > 0 ? ol : 0);
	CK_RV rv = F->C_GenerateRandom(SH(s), p, ol);
	bback(e, out, oo, p, ol, ol, rv);
	freeall(a);
	return R(rv, 0);
}

/* ================= Self-signed X.509 certificate ================= */
static const struct { CK_ULONG mech; const char *hash, *rsa, *ec; } HASH[] = {
	{ CKM_SHA_1, "1.3.14.3.2.26", "1.2.840.113549.1.1.5", "1.2.840.10045.4.1" },
	{ CKM_SHA224, "2.16.840.1.101.3.4.2.4", "1.2.840.113549.1.1.14", "1.2.840.10045.4.3.1" },
	{ CKM_SHA256, "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2" },
	{ CKM_SHA384, "2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3" },
	{ CKM_SHA512, "2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.13", "1.2.840.10045.4.3.4" },
};
static const struct { const char *key, *oid; int tag; } DN[] = {
	{ "CN", "2.5.4.3", 12 }, { "C", "2.5.4.6", 19 }, { "L", "2.5.4.7", 12 }, { "ST", "2.5.4.8", 12 },
	{ "S", "2.5.4.8", 12 }, { "O", "2.5.4.10", 12 }, { "OU", "2.5.4.11", 12 }, { "STREET", "2.5.4.9", 12 },
	{ "T", "2.5.4.12", 12 }, { "TITLE", "2.5.4.12", 12 }, { "SERIALNUMBER", "2.5.4.5", 19 },
	{ "E", "1.2.840.113549.1.9.1", 22 }, { "EMAILADDRESS", "1.2.840.113549.1.9.1", 22 },
	{ "DC", "0.9.2342.19200300.100.1.25", 22 }, { "UID", "0.9.2342.19200300.100.1.1", 12 },
};

/* "CN=a, O=b" (RFC 2253 form, '"' quoting and '\' escapes) -> Name, RDNs in reverse order as X500Principal has them */
static int name(der *out, const char *s) {
	der rdn[64];
	int n = 0, ok = 1;
	while (*s && ok && n < 64) {
		char k[64], v[1024];
		size_t kl = 0, vl = 0;
		int q = 0, i;
		while (*s == ' ') s++;
		while (*s && *s != '=' && kl < sizeof k - 1) k[kl++] = *s++;
		while (kl && k[kl - 1] == ' ') kl--;
		k[kl] = 0;
		if (*s++ != '=') { ok = 0; break; }
		while (*s == ' ') s++;
		for (; *s && (q || (*s != ',' && *s != ';')) && vl < sizeof v; s++) {
			if (*s == '"') q = !q;
			else if (*s == '\\' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])) {
				char h[3] = { s[1], s[2], 0 };
				v[vl++] = strtol(h, NULL, 16); s += 2;
			} else if (*s == '\\' && s[1]) v[vl++] = *++s;
			else v[vl++] = *s;
		}
		while (vl && v[vl - 1] == ' ') vl--;
		if (*s) s++;
		rdn[n] = (der){ 0 };
		for (i = 0; i < (int)(sizeof DN / sizeof *DN) && strcasecmp(k, DN[i].key); i++);
		if (i < (int)(sizeof DN / sizeof *DN)) ok = oid(&rdn[n], DN[i].oid);
		else ok = oid(&rdn[n], strncasecmp(k, "OID.", 4) ? k : k + 4);
		tlv(&rdn[n], i < (int)(sizeof DN / sizeof *DN) ? DN[i].tag : 12, v, vl);
		wrap(&rdn[n], 0x30);
		wrap(&rdn[n++], 0x31);
	}
	while (n--) { if (ok) put(out, rdn[n].p, rdn[n].n); free(rdn[n].p); }
	wrap(out, 0x30);
	return ok;
}

static void when(der *d, time_t t) {
	struct tm g;
	char b[20];
	gmtime_r(&t, &g);
	if (g.tm_year >= 50 && g.tm_year < 150) { strftime(b, sizeof b, "%y%m%d%H%M%SZ", &g); tlv(d, 0x17, b, 13); }
	else { strftime(b, sizeof b, "%Y%m%d%H%M%SZ", &g); tlv(d, 0x18, b, 15); }
}

/* hash on the token, then CKM_RSA_PKCS over the DigestInfo or CKM_ECDSA over the hash (r||s -> DER) */
static CK_RV sign(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE k, int rsa, int i, der *tbs, der *sig) {
	CK_MECHANISM dm = { HASH[i].mech, NULL, 0 }, sm = { rsa ? CKM_RSA_PKCS : CKM_ECDSA, NULL, 0 };
	CK_BYTE hash[64], out[1024];
	CK_ULONG hl = sizeof hash, ol = sizeof out;
	der in = { 0 };
	CK_RV rv = F->C_DigestInit(h, &dm);
	if (rv == CKR_OK) rv = F->C_Digest(h, tbs->p, tbs->n, hash, &hl);
	if (rv != CKR_OK) return rv;
	if (rsa) {
		der alg = { 0 };
		oid(&alg, HASH[i].hash);
		tlv(&alg, 5, NULL, 0);
		cat(&in, &alg, 0x30);
		tlv(&in, 4, hash, hl);
		wrap(&in, 0x30);
	} else put(&in, hash, hl);
	rv = F->C_SignInit(h, &sm, k);
	if (rv == CKR_OK) rv = F->C_Sign(h, in.p, in.n, out, &ol);
	if (rv == CKR_OK && rsa) put(sig, out, ol);
	if (rv == CKR_OK && !rsa) { integer(sig, out, ol / 2); integer(sig, out + ol / 2, ol / 2); wrap(sig, 0x30); }
	free(in.p);
	return rv;
}

NAT(DYC_1SelfSignX509)(JNIEnv *e, jclass c, jobject s, jint flags, jint obj, jint hashMech, jcharArray subject,
		jbyteArray serial, jint days, jbyteArray cert, jint certOffs) {
	blk *a = NULL;
	CK_SESSION_HANDLE h = SH(s);
	CK_OBJECT_HANDLE k = U(obj);
	der tbs = { 0 }, alg = { 0 }, key = { 0 }, dn = { 0 }, sig = { 0 }, x = { 0 }, t = { 0 };
	CK_ULONG l, nl, el, siglen = 0, room;
	CK_BYTE *subj, sn[16];
	CK_RV rv = CKR_OK;
	int i, rsa;
	CK_ULONG *kt = getattr(h, k, CKA_KEY_TYPE, &a, &l);
	for (i = 0; i < (int)(sizeof HASH / sizeof *HASH) && HASH[i].mech != U(hashMech); i++);
	if (!kt) rv = CKR_OBJECT_HANDLE_INVALID;
	else if (i == sizeof HASH / sizeof *HASH) rv = CKR_MECHANISM_INVALID;
	else if (*kt != CKK_RSA && *kt != CKK_EC) rv = CKR_KEY_TYPE_INCONSISTENT;
	if (rv != CKR_OK) goto out;
	rsa = *kt == CKK_RSA;
	if (rsa) {		/* SubjectPublicKeyInfo from the private key's modulus and exponent */
		CK_BYTE *mod = getattr(h, k, CKA_MODULUS, &a, &nl), *exp = getattr(h, k, CKA_PUBLIC_EXPONENT, &a, &el);
		der rk = { 0 }, bits = { 0 };
		if (!mod || !exp) { rv = CKR_KEY_TYPE_INCONSISTENT; goto out; }
		oid(&alg, "1.2.840.113549.1.1.1");
		tlv(&alg, 5, NULL, 0);
		cat(&key, &alg, 0x30);
		integer(&rk, mod, nl);
		integer(&rk, exp, el);
		wrap(&rk, 0x30);
		put(&bits, "", 1);
		cat(&bits, &rk, 0);
		cat(&key, &bits, 3);
		wrap(&key, 0x30);
		siglen = nl;
	} else {		/* EC: the SubjectPublicKeyInfo kept on the key */
		CK_BYTE *pki = getattr(h, k, CKA_PUBLIC_KEY_INFO, &a, &l);
		if (!pki) { rv = CKR_KEY_TYPE_INCONSISTENT; goto out; }
		put(&key, pki, l);
		siglen = l + 9;		/* bound for DER(r, s): the point is about twice the field */
	}
	oid(&alg, rsa ? HASH[i].rsa : HASH[i].ec);
	if (rsa) tlv(&alg, 5, NULL, 0);
	wrap(&alg, 0x30);
	subj = utf8(e, &a, subject, &l);
	if (!name(&dn, subj ? (char *)subj : "")) { rv = CKR_ARGUMENTS_BAD; goto out; }	/* utf8() ends it with 0 */

	put(&tbs, "\xA0\x03\x02\x01\x02", 5);		/* version 3 */
	if (serial) { CK_BYTE *p = ball(e, &a, serial, &l); tlv(&tbs, 2, p, l); }
	else {
		memset(sn, 0, sizeof sn);
		if (cert && (rv = F->C_GenerateRandom(h, sn, sizeof sn)) != CKR_OK) goto out;
		sn[0] = (sn[0] & 0x7F) | 0x40;
		tlv(&tbs, 2, sn, sizeof sn);
	}
	put(&tbs, alg.p, alg.n);
	put(&tbs, dn.p, dn.n);			/* issuer */
	when(&t, time(NULL));
	when(&t, time(NULL) + (time_t)days * 86400);
	cat(&tbs, &t, 0x30);
	put(&tbs, dn.p, dn.n);			/* subject */
	put(&tbs, key.p, key.n);
	wrap(&tbs, 0x30);

	if (cert) rv = sign(h, k, rsa, i, &tbs, &sig);
	else { sig.p = calloc(1, siglen); sig.n = siglen; }	/* length query: room for the longest signature */
	if (rv != CKR_OK) goto out;
	put(&x, tbs.p, tbs.n);
	put(&x, alg.p, alg.n);
	put(&t, "", 1);
	cat(&t, &sig, 0);
	cat(&x, &t, 3);
	wrap(&x, 0x30);
	if (cert) {
		room = (*e)->GetArrayLength(e, cert) - certOffs;
		if (room < x.n) rv = CKR_BUFFER_TOO_SMALL;
		else (*e)->SetByteArrayRegion(e, cert, certOffs, x.n, (const jbyte *)x.p);
	}
out:
	free(tbs.p); free(alg.p); free(key.p); free(dn.p); free(sig.p); free(t.p);
	l = x.n;
	free(x.p);
	freeall(a);
	return R(rv, l);
}
