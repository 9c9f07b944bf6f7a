// stubs/kmip-server: a small working replacement for the key-management server, for tests and trying the library.
package com.quanetix.kmipserver;

import com.quanetix.common.crypto.PEM;
import com.quanetix.common.crypto.PKCS10;
import com.quanetix.common.crypto.X509;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attribute;
import com.quanetix.kmip.attribute.Authentication;
import com.quanetix.kmip.attribute.BytesAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.KeyWrappingData;
import com.quanetix.kmip.attribute.KeyWrappingInfo;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.Certificate;
import com.quanetix.kmip.object.KeyBlock;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.object.PrivateKey;
import com.quanetix.kmip.object.PublicKey;
import com.quanetix.kmip.object.SymmetricKey;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.CreateRequest;
import com.quanetix.kmip.request.DecryptRequest;
import com.quanetix.kmip.request.DestroyRequest;
import com.quanetix.kmip.request.EncryptRequest;
import com.quanetix.kmip.request.GetAttributesRequest;
import com.quanetix.kmip.request.GetRequest;
import com.quanetix.kmip.request.LocateRequest;
import com.quanetix.kmip.request.MACRequest;
import com.quanetix.kmip.request.ModifyAttributeRequest;
import com.quanetix.kmip.request.RNGRetrieveRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.request.RequestItem;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.request.RevokeRequest;
import com.quanetix.kmip.request.SignRequest;
import com.quanetix.kmip.request.dy.DyDeriveRequest;
import com.quanetix.kmip.request.dy.DyLocateRequest;
import com.quanetix.kmip.request.dy.DyRegisterClientRequest;
import com.quanetix.kmip.response.ActivateResponse;
import com.quanetix.kmip.response.CreateKeyPairResponse;
import com.quanetix.kmip.response.CreateResponse;
import com.quanetix.kmip.response.DecryptResponse;
import com.quanetix.kmip.response.DestroyResponse;
import com.quanetix.kmip.response.EncryptResponse;
import com.quanetix.kmip.response.FailureResponse;
import com.quanetix.kmip.response.GetAttributesResponse;
import com.quanetix.kmip.response.GetResponse;
import com.quanetix.kmip.response.LocateResponse;
import com.quanetix.kmip.response.MACResponse;
import com.quanetix.kmip.response.ModifyAttributeResponse;
import com.quanetix.kmip.response.RNGRetrieveResponse;
import com.quanetix.kmip.response.RegisterResponse;
import com.quanetix.kmip.response.ResponseItem;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.kmip.response.RevokeResponse;
import com.quanetix.kmip.response.SignResponse;
import com.quanetix.kmip.response.dy.DyDeriveResponse;
import com.quanetix.kmip.response.dy.DyLocateResponse;
import com.quanetix.kmip.response.dy.DyLoginResponse;
import com.quanetix.kmip.response.dy.DyRegisterClientResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * A small working replacement for the key-management server, for tests and trying the library
 * (stubs/kmip-server). HTTPS (TLS 1.2) on localhost, POST /kmip with a TTLV RequestMessage,
 * HTTP 200 with a TTLV ResponseMessage, both through the project's com.quanetix.kmip classes.
 * Objects live in memory per partition (the EKM-Partition-Name header); the crypto is real
 * (KmipCrypto).
 *
 * Start: {@link #start(Path, int, String, String)} in-process, or main() by hand. Both write into
 * the folder server.pem (CA and server certificate, for UKC_CA), client.p12 (a client certificate
 * with OU=partition, password {@link #PFX_PASSWORD}), client.ini (UKC_SERVERS, UKC_CA, UKC_PFX,
 * UKC_PFX_PASS) and activation.txt (partition=activation code, issued at each start, for
 * UKC_ACTIVATION_CODE: DyRegisterClient refuses a request without the partition's code).
 *
 * Login: partition requests carry user "user" with an empty password, the server's password, or
 * a JWT from DyLogin; DyLogin itself takes only the server's password (or a valid JWT), so a
 * missing or wrong password is refused.
 */
public final class KmipServer {
    public static final String PFX_PASSWORD = "kmip-client";
    public static final String DEFAULT_PASSWORD = "Password1";

    private final String password;
    private final byte[] jwtKey = KmipCrypto.random(32);
    private final java.security.PrivateKey caKey;
    private final X509Certificate caCert;
    private final HttpsServer http;
    private final Path configFile;
    private final Map<String, String> activationCodes = new HashMap<String, String>();
    private final Map<String, Map<String, KmipObject>> partitions = new LinkedHashMap<String, Map<String, KmipObject>>();
    private final Map<ByteBuffer, KmipCrypto.Stream> streams = new HashMap<ByteBuffer, KmipCrypto.Stream>();

    // state of the request being processed (requests are processed one at a time)
    private Map<String, KmipObject> objects;
    private String lastUid;
    private byte[] partCorr;

    private static final class Failure extends Exception {
        final int reason;

        Failure(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    private KmipServer(Path dir, int port, String password, String partition) throws Exception {
        this.password = password;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair ca = gen.generateKeyPair();
        caKey = ca.getPrivate();
        caCert = X509.getSelfSignCertificate(caKey, ca.getPublic(), new X500Principal("CN=localhost"), 3650);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", caKey, PFX_PASSWORD.toCharArray(), new X509Certificate[] { caCert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PFX_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/kmip", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kmip-server");
            t.setDaemon(true);
            return t;
        }));
        partitions.put(partition, new LinkedHashMap<String, KmipObject>());

        Files.createDirectories(dir);
        Path pem = dir.resolve("server.pem").toAbsolutePath();
        Files.write(pem, PEM.create(PEM.CERTIFICATE, caCert.getEncoded()));
        KeyPair client = gen.generateKeyPair();
        PKCS10 csr = new PKCS10(client.getPublic());
        csr.setSubjectName("CN", "client");
        csr.setSubjectName("OU", partition);
        csr.sign(client.getPrivate(), "SHA256");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("client", client.getPrivate(), PFX_PASSWORD.toCharArray(),
            new X509Certificate[] { X509.signCertificate(caKey, caCert, new PKCS10(csr.exportDer()), 3650), caCert });
        Path pfx = dir.resolve("client.p12").toAbsolutePath();
        try (OutputStream out = Files.newOutputStream(pfx)) {
            p12.store(out, PFX_PASSWORD.toCharArray());
        }
        configFile = dir.resolve("client.ini").toAbsolutePath();
        Files.write(configFile, Arrays.asList("UKC_SERVERS=localhost:" + http.getAddress().getPort(), "UKC_CA=" + pem,
            "UKC_PFX=" + pfx, "UKC_PFX_PASS=" + PFX_PASSWORD));
        activationCodes.put(partition, String.format("%06d", new SecureRandom().nextInt(1000000)));
        Files.write(dir.resolve("activation.txt"), Arrays.asList(partition + "=" + activationCodes.get(partition)));
    }

    /**
     * Starts a server on localhost (port 0 takes a free port) with the given login password and
     * first partition, writing the client files into dir.
     */
    public static KmipServer start(Path dir, int port, String password, String partition) throws Exception {
        KmipServer server = new KmipServer(dir, port, password, partition);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The client configuration file (UKC_SERVERS, UKC_CA, UKC_PFX, UKC_PFX_PASS). */
    public Path getConfigFile() {
        return configFile;
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: folder [port, default 8443] [password, default Password1] [partition, default test]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: KmipServer <folder> [port] [password] [partition]");
            System.exit(2);
        }
        String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        KmipServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443, password,
            args.length > 3 ? args[3] : "test");
        System.out.println("KMIP server on https://localhost:" + server.getPort() + "/kmip; client configuration "
            + server.getConfigFile() + "; key store password " + password + "; activation codes (activation.txt) " + server.activationCodes);
    }

    // TRANSPORT =================================================================

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            synchronized (this) {
                out = process(body, ex.getRequestHeaders().getFirst("EKM-Partition-Name"));
            }
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
        finally {
            ex.close();
        }
    }

    /** Answers every batch item in order; a failed item carries status, reason and message only. */
    private byte[] process(byte[] body, String partition) throws Exception {
        ResponseMessage resp = new ResponseMessage();
        RequestMessage req;
        try {
            req = KMIPConverter.convertRequestMessage(body);
        }
        catch (Exception e) {
            resp.batch.add(failure(0, KMIP.ResultReason.InvalidMessage, "Invalid message: " + e.getMessage()));
            return KMIPConverter.convert(resp);
        }
        objects = partition == null ? null : partitions.computeIfAbsent(partition, k -> new LinkedHashMap<String, KmipObject>());
        lastUid = null;
        for (RequestItem item : req.batch) {
            ResponseItem r;
            try {
                r = execute(item, req.header.auth, partition);
            }
            catch (Failure e) {
                r = failure(item.operation, e.reason, e.getMessage());
            }
            catch (GeneralSecurityException e) {
                r = failure(item.operation, KMIP.ResultReason.CryptographicFailure, e.toString());
            }
            catch (Exception e) {
                r = failure(item.operation, KMIP.ResultReason.GeneralFailure, e.toString());
            }
            r.responseUID = item.requestUID;
            resp.batch.add(r);
        }
        return KMIPConverter.convert(resp);
    }

    private static ResponseItem failure(int operation, int reason, String message) {
        ResponseItem r = new FailureResponse();
        r.operation = operation;
        r.resultStatus = KMIP.ResultStatus.OperationFailed;
        r.reason = reason;
        r.resultMsg = message;
        return r;
    }

    private ResponseItem execute(RequestItem item, Authentication auth, String partition) throws Exception {
        switch (item.operation) {
        case 0x80000007:
            return registerClient((DyRegisterClientRequest) item);
        case 0x80000003:
            return locatePartitions((DyLocateRequest) item);
        }
        if (objects == null) {
            throw new Failure(KMIP.ResultReason.PermissionDenied, "No partition");
        }
        if (!authenticated(auth, partition, item.operation == 0x80000015)) {
            throw new Failure(KMIP.ResultReason.AuthenticationNotSuccessful, "Authentication failed");
        }
        switch (item.operation) {
        case 1:
            return create((CreateRequest) item);
        case 2:
            return createKeyPair((CreateKeyPairRequest) item);
        case 3:
            return register((RegisterRequest) item);
        case 8:
            return locate((LocateRequest) item);
        case 10:
            return get((GetRequest) item);
        case 11:
            return getAttributes((GetAttributesRequest) item);
        case 14:
            return modifyAttribute((ModifyAttributeRequest) item);
        case 18:
            return activate((ActivateRequest) item);
        case 19:
            return revoke((RevokeRequest) item);
        case 20:
            return destroy((DestroyRequest) item);
        case 31:
        case 32:
            return crypt((EncryptRequest) item);
        case 33:
            return sign((SignRequest) item);
        case 35:
            return mac((MACRequest) item);
        case 37:
            RNGRetrieveResponse rng = new RNGRetrieveResponse();
            rng.data = KmipCrypto.random(((RNGRetrieveRequest) item).length);
            return rng;
        case 0x80000009:
            return derive((DyDeriveRequest) item);
        case 0x80000015:
            DyLoginResponse login = new DyLoginResponse();
            login.jwt = jwt(partition);
            return login;
        }
        throw new Failure(KMIP.ResultReason.OperationNotSupported, "Operation not supported " + item.operation);
    }

    // LOGIN =====================================================================

    /** User "user" with the server's password, or (except DyLogin) an empty one; or our JWT. */
    private boolean authenticated(Authentication auth, String partition, boolean login) throws GeneralSecurityException {
        if (auth == null) {
            return false;
        }
        if (auth.credType == KMIP.CredentialType.Attestation) {
            return auth.attestationAssertion != null && jwtValid(new String(auth.attestationAssertion, StandardCharsets.UTF_8), partition);
        }
        String pass = auth.password == null ? "" : auth.password;
        return "user".equals(auth.username) && (pass.equals(password) || (!login && pass.isEmpty()));
    }

    private String jwtSign(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** HS256 JWT for the partition, valid one hour. */
    private byte[] jwt(String partition) throws GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String data = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(("{\"sub\":\"user\",\"prt\":\"" + partition + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}")
                .getBytes(StandardCharsets.UTF_8));
        return (data + "." + jwtSign(data)).getBytes(StandardCharsets.UTF_8);
    }

    private boolean jwtValid(String jwt, String partition) throws GeneralSecurityException {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.UTF_8),
            jwtSign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        Matcher m = Pattern.compile("\"prt\":\"(.*)\",\"iat\":\\d+,\"exp\":(\\d+)")
            .matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return m.find() && m.group(1).equals(partition) && Long.parseLong(m.group(2)) > System.currentTimeMillis() / 1000;
    }

    // OBJECTS ===================================================================

    private static String randomUid() {
        return KmipObject.uid(KmipCrypto.random(16));
    }

    /** The object of the UID, or of the previous item when the UID is absent (ID placeholder). */
    private KmipObject object(String uid) throws Failure {
        String id = uid != null ? uid : lastUid;
        KmipObject o = id == null ? null : objects.get(id);
        if (o == null) {
            throw new Failure(KMIP.ResultReason.ItemNotFound, "Object not found " + id);
        }
        lastUid = id;
        return o;
    }

    /** An object that still has its key material. */
    private KmipObject key(String uid) throws Failure {
        KmipObject o = object(uid);
        if (o.get(KMIP.Tag.State, 0) == KMIP.State.Destroyed) {
            throw new Failure(KMIP.ResultReason.ItemNotFound, "Object destroyed " + o.uid);
        }
        return o;
    }

    /** The key named in a wrapping specification; the ID placeholder stays as it is. */
    private KmipObject wrappingKey(KeyWrappingInfo info) throws Failure {
        String keep = lastUid;
        KmipObject o = key(info.uid);
        lastUid = keep;
        return o;
    }

    private void store(KmipObject o) throws Failure {
        KmipObject old = objects.get(o.uid);
        if (old != null && old.get(KMIP.Tag.State, 0) != KMIP.State.Destroyed) {
            throw new Failure(KMIP.ResultReason.IllegalOperation, "Object exists " + o.uid);
        }
        objects.put(o.uid, o);
        lastUid = o.uid;
    }

    /** RecommendedCurve and, for RSA, CryptographicLength, when the template has none. */
    private static void keyAttributes(KmipObject o) {
        int curve = KmipCrypto.curveCode(o.pub);
        if (curve >= 0) {
            o.putIfAbsent(new EnumAttribute(KMIP.Tag.RecommendedCurve, curve));
        }
        if (o.pub instanceof RSAPublicKey) {
            o.putIfAbsent(new IntAttribute(KMIP.Tag.CryptographicLength, ((RSAPublicKey) o.pub).getModulus().bitLength()));
        }
    }

    private static ManagedObject keyObject(int objectType, KeyBlock keyBlock) {
        if (objectType == KMIP.ObjectType.PrivateKey) {
            PrivateKey mo = new PrivateKey();
            mo.keyBlock = keyBlock;
            return mo;
        }
        if (objectType == KMIP.ObjectType.PublicKey) {
            PublicKey mo = new PublicKey();
            mo.keyBlock = keyBlock;
            return mo;
        }
        SymmetricKey mo = new SymmetricKey();
        mo.keyBlock = keyBlock;
        return mo;
    }

    // OPERATIONS ================================================================

    private ResponseItem create(CreateRequest r) throws Exception {
        KmipObject o = new KmipObject(KMIP.ObjectType.SymmetricKey, r.template);
        int bits = o.get(KMIP.Tag.CryptographicLength, 0);
        if (bits <= 0 || bits % 8 != 0) {
            throw new Failure(KMIP.ResultReason.InvalidField, "Invalid Cryptographic Length " + bits);
        }
        o.secret = KmipCrypto.random(bits / 8);
        o.setUid(randomUid());
        store(o);
        CreateResponse resp = new CreateResponse();
        resp.objectType = o.objectType;
        resp.uid = o.uid;
        return resp;
    }

    /** The private key gets the UID the client derives; the public key stays Pre-Active. */
    private ResponseItem createKeyPair(CreateKeyPairRequest r) throws Exception {
        TemplateAttribute t = new TemplateAttribute();
        for (TemplateAttribute part : new TemplateAttribute[] { r.common, r.prv }) {
            for (int i = 0; part != null && i < part.attrs.size(); i++) {
                t.attrs.add(part.attrs.get(i));
            }
        }
        KmipObject prv = new KmipObject(KMIP.ObjectType.PrivateKey, t);
        KeyPair kp = KmipCrypto.generate(prv.get(KMIP.Tag.CryptographicAlgorithm, -1), prv.get(KMIP.Tag.RecommendedCurve, -1),
            prv.get(KMIP.Tag.CryptographicLength, 0), (prv.get(KMIP.Tag.CryptographicUsageMask, 0) & 1) != 0);
        KmipObject pub = new KmipObject(KMIP.ObjectType.PublicKey, t);
        pub.pub = prv.pub = kp.getPublic();
        prv.prv = kp.getPrivate();
        keyAttributes(prv);
        keyAttributes(pub);
        prv.setUid(KmipObject.keyUid(prv.pub));
        pub.setUid(randomUid());
        store(pub);
        store(prv);
        CreateKeyPairResponse resp = new CreateKeyPairResponse();
        resp.prvUID = prv.uid;
        resp.pubUID = pub.uid;
        return resp;
    }

    /**
     * Certificates (UID from the DER), private keys (PKCS#8, UID from the key), public keys (SPKI)
     * and secret keys (raw); a wrapped key block is unwrapped first with the key it names.
     */
    private ResponseItem register(RegisterRequest r) throws Exception {
        KmipObject o = new KmipObject(r.objectType, r.template);
        if (r.object instanceof Certificate) {
            o.cert = ((Certificate) r.object).value;
            X509Certificate x509 = X509.get(o.cert);
            o.pub = x509.getPublicKey();
            o.put(new BytesAttribute(KMIP.Tag.CKA_SUBJECT, x509.getSubjectX500Principal().getEncoded()));
            o.put(new BytesAttribute(KMIP.Tag.CKA_VALUE, o.cert));
            o.setUid(KmipObject.uid(o.cert));
        }
        else {
            KeyBlock kb = r.object instanceof PrivateKey ? ((PrivateKey) r.object).keyBlock
                : r.object instanceof PublicKey ? ((PublicKey) r.object).keyBlock : ((SymmetricKey) r.object).keyBlock;
            byte[] value = kb.buf;
            if (kb.keyWrap != null) {
                KmipObject wk = wrappingKey(kb.keyWrap.encKey);
                value = KmipCrypto.cipher(wk, false, kb.keyWrap.encKey.params, r.ext, kb.keyWrap.iv).doFinal(kb.buf);
            }
            if (kb.algorithm != null) {
                o.putIfAbsent(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, kb.algorithm));
            }
            if (r.object instanceof PrivateKey) {
                o.prv = KmipCrypto.privateKey(value);
                o.pub = KmipCrypto.publicOf(o.prv);
                keyAttributes(o);
                o.setUid(KmipObject.keyUid(o.pub));
            }
            else if (r.object instanceof PublicKey) {
                o.pub = KmipCrypto.publicKey(value);
                keyAttributes(o);
                o.setUid(randomUid());
            }
            else {
                o.secret = value;
                o.putIfAbsent(new IntAttribute(KMIP.Tag.CryptographicLength, value.length * 8));
                o.setUid(randomUid());
            }
        }
        store(o);
        RegisterResponse resp = new RegisterResponse();
        resp.uid = o.uid;
        return resp;
    }

    private ResponseItem locate(LocateRequest r) {
        LocateResponse resp = new LocateResponse();
        for (KmipObject o : objects.values()) {
            boolean match = r.maxItems == null || resp.list.size() < r.maxItems;
            for (int i = 0; match && i < r.attrs.size(); i++) {
                match = o.matches(r.attrs.get(i), objects);
            }
            if (match) {
                resp.list.add(o.uid);
            }
        }
        return resp;
    }

    /**
     * Plain Get: a certificate's DER, or a key's public SubjectPublicKeyInfo (format 5), private
     * keys included. With a wrapping specification: the secret key's bytes or the private key's
     * PKCS#8, encrypted with the wrapping key as Encrypt would.
     */
    private ResponseItem get(GetRequest r) throws Exception {
        KmipObject o = key(r.uid);
        GetResponse resp = new GetResponse();
        resp.objectType = o.objectType;
        resp.uid = o.uid;
        if (r.keyWrap != null) {
            byte[] plain = o.secret != null ? o.secret : o.prv != null ? o.prv.getEncoded() : null;
            if (plain == null) {
                throw new Failure(KMIP.ResultReason.KeyValueNotPresent, "No key value to wrap");
            }
            KmipObject wk = wrappingKey(r.keyWrap.encKey);
            KeyBlock kb = new KeyBlock();
            kb.formatType = o.prv != null ? KMIP.KeyFormatType.PKCS_8 : KMIP.KeyFormatType.Raw;
            kb.buf = KmipCrypto.cipher(wk, true, r.keyWrap.encKey.params, r.ext, null).doFinal(plain);
            kb.keyWrap = new KeyWrappingData();
            kb.keyWrap.encKey = new KeyWrappingInfo();
            kb.keyWrap.encKey.uid = wk.uid;
            resp.object = keyObject(o.objectType, kb);
        }
        else if (o.cert != null) {
            Certificate cert = new Certificate();
            cert.type = KMIP.CertificateType.X_509;
            cert.value = o.cert;
            resp.object = cert;
        }
        else if (o.pub != null) {
            KeyBlock kb = new KeyBlock();
            kb.formatType = KMIP.KeyFormatType.X_509;
            kb.buf = o.pub.getEncoded();
            kb.algorithm = o.get(KMIP.Tag.CryptographicAlgorithm, -1);
            resp.object = keyObject(o.objectType, kb);
        }
        else {
            throw new Failure(KMIP.ResultReason.KeyFormatTypeNotSupported, "Secret key value not exportable");
        }
        return resp;
    }

    private ResponseItem getAttributes(GetAttributesRequest r) throws Failure {
        KmipObject o = object(r.uid);
        GetAttributesResponse resp = new GetAttributesResponse();
        resp.uid = o.uid;
        for (Attribute a : o.attrs) {
            if (r.names.isEmpty() || r.names.contains(a.getName())) {
                resp.attrs.add(a);
            }
        }
        return resp;
    }

    private ResponseItem modifyAttribute(ModifyAttributeRequest r) throws Failure {
        KmipObject o = object(r.uid);
        // Any attribute is replaced or added with no check, State and Unique Identifier included;
        // the latter leaves the uid field and the objects map key unchanged. The KMIP standard
        // does not let a client modify such server-set attributes.
        o.put(r.attribute);
        ModifyAttributeResponse resp = new ModifyAttributeResponse();
        resp.uid = o.uid;
        resp.attribute = r.attribute;
        return resp;
    }

    private ResponseItem activate(ActivateRequest r) throws Failure {
        // Activate here accepts an object in any state except Destroyed, so a Deactivated or
        // Compromised key becomes Active again. The KMIP standard is stricter: Activate is allowed
        // only on a Pre-Active object and fails otherwise.
        KmipObject o = key(r.uid);
        o.put(new EnumAttribute(KMIP.Tag.State, KMIP.State.Active));
        ActivateResponse resp = new ActivateResponse();
        resp.uid = o.uid;
        return resp;
    }

    private ResponseItem revoke(RevokeRequest r) throws Failure {
        KmipObject o = key(r.uid);
        boolean compromised = r.reason == KMIP.RevocationReasonCode.KeyCompromise || r.reason == KMIP.RevocationReasonCode.CACompromise;
        o.put(new EnumAttribute(KMIP.Tag.State, compromised ? KMIP.State.Compromised : KMIP.State.Deactivated));
        RevokeResponse resp = new RevokeResponse();
        resp.uid = o.uid;
        return resp;
    }

    /** Destroyed objects keep their attributes (State 5) until a Destroy with the wipe flag. */
    private ResponseItem destroy(DestroyRequest r) throws Failure {
        KmipObject o = object(r.uid);
        if (Boolean.TRUE.equals(r.wipe)) {
            objects.remove(o.uid);
        }
        o.put(new EnumAttribute(KMIP.Tag.State, KMIP.State.Destroyed));
        o.secret = null;
        o.prv = null;
        DestroyResponse resp = new DestroyResponse();
        resp.uid = o.uid;
        return resp;
    }

    /**
     * One part of a one-shot or multi-part operation: a part without correlation value starts
     * one; a part without FinalIndicator=true leaves it open under partCorr.
     */
    private byte[] part(Callable<KmipCrypto.Stream> start, byte[] corr, Boolean finalInd, byte[] data) throws Exception {
        KmipCrypto.Stream s = corr == null ? start.call() : streams.remove(ByteBuffer.wrap(corr));
        if (s == null) {
            throw new Failure(KMIP.ResultReason.InvalidField, "Unknown correlation value");
        }
        if (finalInd == null || finalInd) {
            partCorr = null;
            return s.doFinal(data);
        }
        partCorr = corr != null ? corr : KmipCrypto.random(8);
        streams.put(ByteBuffer.wrap(partCorr), s);
        return s.update(data);
    }

    /** Encrypt, or Decrypt (a DecryptRequest, answered by a DecryptResponse). */
    private ResponseItem crypt(EncryptRequest r) throws Exception {
        KmipObject o = key(r.uid);
        boolean enc = !(r instanceof DecryptRequest);
        EncryptResponse resp = enc ? new EncryptResponse() : new DecryptResponse();
        resp.data = part(() -> KmipCrypto.cipher(o, enc, r.params, r.ext, r.iv), r.corr, r.finalInd, r.data);
        resp.corr = partCorr;
        resp.uid = o.uid;
        return resp;
    }

    private ResponseItem mac(MACRequest r) throws Exception {
        KmipObject o = key(r.uid);
        MACResponse resp = new MACResponse();
        resp.data = part(() -> KmipCrypto.mac(o, r.params, r.ext), r.corr, r.finalInd, r.data);
        resp.corr = partCorr;
        resp.uid = o.uid;
        return resp;
    }

    private ResponseItem sign(SignRequest r) throws Exception {
        KmipObject o = key(r.uid);
        SignResponse resp = new SignResponse();
        resp.data = KmipCrypto.sign(o, r.params, r.ext, r.data);
        resp.uid = o.uid;
        return resp;
    }

    private ResponseItem derive(DyDeriveRequest r) throws Exception {
        KmipObject o = key(r.uid);
        DyDeriveResponse resp = new DyDeriveResponse();
        resp.data = KmipCrypto.derive(o, r.params, r.data, r.secretSize);
        return resp;
    }

    // PARTITION-LESS ============================================================

    private ResponseItem locatePartitions(DyLocateRequest r) {
        DyLocateResponse resp = new DyLocateResponse();
        resp.name = r.name;
        resp.objectType = r.objectType;
        resp.list.addAll(partitions.keySet());
        return resp;
    }

    /**
     * Signs the client's PKCS#10 request with the server's CA key when its challenge password is
     * the partition's activation code.
     */
    private ResponseItem registerClient(DyRegisterClientRequest r) throws Exception {
        String code = null;
        for (ASN1Encodable a : CertificationRequest.getInstance(r.csr).getCertificationRequestInfo().getAttributes()) {
            org.bouncycastle.asn1.pkcs.Attribute attr = org.bouncycastle.asn1.pkcs.Attribute.getInstance(a);
            if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
                code = ((ASN1String) attr.getAttrValues().getObjectAt(0)).getString();
            }
        }
        if (code == null || !code.equals(activationCodes.get(r.partitionName))) {
            throw new Failure(KMIP.ResultReason.AuthenticationNotSuccessful, "Invalid activation code");
        }
        X509Certificate cert = X509.signCertificate(caKey, caCert, new PKCS10(r.csr), 3650);
        DyRegisterClientResponse resp = new DyRegisterClientResponse();
        resp.clientCertificate = cert.getEncoded();
        resp.rootCaCertificate = caCert.getEncoded();
        return resp;
    }
}
