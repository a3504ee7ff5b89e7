/*
 * Generates a self-signed RSA key for localhost with the JDK's keytool, and copies its certificate
 * into a separate JKS trust store. It then starts a standalone Solr that serves only https with
 * that key. Each test installs trust with one of SolrClientSslUtil's setup calls, either the
 * trust-store file or the Base64 certificate. It then checks that the basic-auth client can index
 * and query over https, and the first test also checks that a host name the certificate does not
 * name is refused.
 */
package com.elverel.solr.clientauth;

import static com.elverel.solr.SolrHosts.PASSWORD;
import static com.elverel.solr.SolrHosts.USER;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elverel.solr.Core;
import com.elverel.solr.SolrHosts;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.embedded.SSLConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureHttpsSolrClientTest {
  private static final String STORE_PASSWORD = "storePassword";
  @ClassRule
  public static final TemporaryFolder DIR = new TemporaryFolder();
  private static JettySolrRunner s_solr;
  private static Certificate s_certificate;
  private static Path s_trustStore;

  @BeforeClass
  public static void startHttpsSolr() throws Exception {
    final Path keyStore = DIR.getRoot().toPath().resolve("key.p12");
    // Runs the keytool from the JDK running the tests; the key is valid for two days and names
    // localhost, the only host name the clients can verify.
    final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "solr", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
    // Stops the setup at once if keytool exits non-zero, because no key store exists in that case.
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
      keys.load(in, STORE_PASSWORD.toCharArray());
    }
    // Only the certificate is copied into the trust store, not the private key.
    s_certificate = keys.getCertificate("solr");
    final KeyStore trust = KeyStore.getInstance("JKS");
    // Loading with nulls starts an empty key store, which must be done before entries can be set.
    trust.load(null, null);
    trust.setCertificateEntry("solr", s_certificate);
    s_trustStore = DIR.getRoot().toPath().resolve("trust.jks");
    try (FileOutputStream out = new FileOutputStream(s_trustStore.toFile())) {
      trust.store(out, STORE_PASSWORD.toCharArray());
    }
    // Solr's home is a fresh subfolder so it stays apart from the two store files. The SSLConfig
    // turns SSL on, requires no client certificate and gives Solr no trust store.
    s_solr = SolrHosts.startSolr(DIR.newFolder().toPath(), Core.FAVORITE.toString(),
        new SSLConfig(true, false, keyStore.toString(), STORE_PASSWORD, null, null));
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    s_solr.stop();
  }

  @Test
  public void reachesHttpsSolrTrustingAStoreFile() throws Exception {
    SolrClientSslUtil.setupClientForSSL(s_trustStore.toString(), STORE_PASSWORD);
    assertHttpsClientIndexesAndFinds("from-trust-store");
    // the certificate names localhost alone
    try (SecureHttpSolrClient client = httpsClient("127.0.0.1")) {
      final SolrServerException refused = assertThrows(SolrServerException.class, () -> client.query(new SolrQuery("*:*")));
      // The cause is SSLPeerUnverifiedException, meaning the peer's name check failed, not that
      // the certificate went untrusted.
      assertTrue(refused.getCause() instanceof SSLPeerUnverifiedException);
    }
  }

  @Test
  public void reachesHttpsSolrTrustingABase64Certificate() throws Exception {
    // The certificate's DER encoding, Base64-encoded as text.
    SolrClientSslUtil.setupClientWithCertificate(Base64.getEncoder().encodeToString(s_certificate.getEncoded()));
    assertHttpsClientIndexesAndFinds("from-certificate");
  }

  private static void assertHttpsClientIndexesAndFinds(String id) throws Exception {
    try (SecureHttpSolrClient client = httpsClient("localhost")) {
      SolrHosts.assertIndexesAndFinds(client, null, id);
    }
  }

  private static SecureHttpSolrClient httpsClient(String host) {
    // withSSL(true) makes the URL built from the host, port and core use https.
    return new SecureHttpSolrClient.Builder().withSSL(true)
        .withHost(host).withPort(s_solr.getLocalPort()).withCore(Core.FAVORITE.toString())
        .withUsername(USER).withPassword(PASSWORD).build();
  }
}
