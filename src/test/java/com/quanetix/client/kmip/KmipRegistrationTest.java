/*
 * Registers a client for the "test" partition from an activation code and then checks the result.
 * It writes a config holding the server, CA, partition, client name and activation code, and
 * builds the provider from it. A registration with a wrong code must fail with the server's error,
 * while the valid registration must allow a keystore load and AES key generation. The client
 * certificate must carry the names written in the config and chain to the CA. The partition list
 * must include "test", and a raw request the server refuses must report a nonzero status.
 */
package com.quanetix.client.kmip;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.client.Client;
import com.quanetix.common.crypto.X509;
import com.quanetix.kmip.request.GetRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.provider.KmipTestSupport;
import com.quanetix.provider.UBCryptoProvider;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import javax.crypto.KeyGenerator;
import javax.net.ssl.X509KeyManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Auto-registration without a PFX (P2) and the partition list (P3). The client keeps the first
 * configuration of the process, so this class runs in a JVM of its own, registering first.
 */
class KmipRegistrationTest {

  @Test
  void registersWithoutPfxAndListsPartitions(@TempDir Path dir) throws Exception {
    Properties server = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(KmipTestSupport.configFile()))) {
      server.load(in);
    }
    Properties codes = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(KmipTestSupport.configFile()).resolveSibling("activation.txt"))) {
      codes.load(in);
    }
    // UKC_SERVERS and UKC_CA are copied from the shared test config, and the activation code is
    // the "test" entry of activation.txt beside it.
    Path config = Files.write(dir.resolve("register.ini"), List.of("UKC_SERVERS=" + server.getProperty("UKC_SERVERS"),
        "UKC_CA=" + server.getProperty("UKC_CA"), "UKC_PARTITION_NAME=test", "UKC_CLIENT_NAME=host1", "UKC_ACTIVATION_CODE=" + codes.getProperty("test")));
    UBCryptoProvider provider = new UBCryptoProvider(config.toString());
    // A second registration for host2 with a bad code must fail with a ProviderException carrying
    // the server's KMIP error text.
    ProviderException wrong = assertThrows(ProviderException.class, () -> KMIPClient.registerPartition(null, "test", "host2", null, "wrong"));
    assertTrue(wrong.getMessage().contains("KMIP error 3 Invalid activation code"), wrong.getMessage());
    KeyStore.getInstance("PKCS11", provider).load(null, KmipTestSupport.PASSWORD.toCharArray());
    KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
    keyGen.init(128);
    // Loading the keystore and generating a key show that the registered client can work in the
    // partition.
    assertNotNull(keyGen.generateKey());

    X509Certificate ca;
    try (InputStream in = Files.newInputStream(Paths.get(server.getProperty("UKC_CA")))) {
      ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    X509KeyManager km = (X509KeyManager) KMIPPartition.get("test").getKeyManagers()[0];
    // The first EC client alias gives the chain that registration stored.
    X509Certificate[] chain = km.getCertificateChain(km.getClientAliases("EC", null)[0]);
    assertEquals("host1", X509.getName(chain[0].getSubjectX500Principal(), "CN"));
    // CN and OU must match UKC_CLIENT_NAME and UKC_PARTITION_NAME from register.ini.
    assertEquals("test", X509.getName(chain[0].getSubjectX500Principal(), "OU"));
    // verify throws unless the client certificate is signed by the CA key.
    chain[0].verify(ca.getPublicKey());
    // The second chain element must be the CA certificate itself.
    assertEquals(ca, chain[1]);

    List<String> partitions = ((KMIPClient) Client.getInstance()).enumeratePartitionsOnServer();
    assertTrue(partitions.contains("test"), partitions.toString());

    // without checkError an item the server refuses comes back to the caller
    GetRequest get = new GetRequest();
    get.uid = KMIPObject.uidToStr(12345);
    RequestMessage msg = new RequestMessage();
    msg.batch.add(get);
    // The request goes through a new KMIPSession for the partition, and the first batch item's
    // resultStatus must be nonzero.
    assertNotEquals(0, new KMIPSession(KMIPPartition.get("test")).transmit(msg, false).batch.get(0).resultStatus);
  }
}
