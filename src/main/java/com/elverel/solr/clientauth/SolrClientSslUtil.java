/*
 * Installs a process-wide HttpClientUtil socket factory registry so that HTTP clients created
 * afterwards trust a given truststore file or a single base64 X.509 certificate. HTTPS connections
 * are limited to TLSv1.2 and two ECDHE-RSA GCM cipher suites, with default hostname verification.
 * One of the two setup methods must run before validateSSLSchema passes; SecureHttpSolrClient
 * calls that check when SSL is requested. The remaining helpers build Solr base URLs and check
 * their host and port arguments.
 */
package com.elverel.solr.clientauth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for structured configuration injection in the abstract Solr client builders
 */
public final class SolrClientSslUtil {
  /**
   * Both setup paths create keystores of this type, so a truststore file must be in JKS format.
   */
  protected static final String KEYSTORE_TYPE = "jks";
  public static final String SOLR_CERT_ALIAS = "solr-ssl";
  public static final String SSL_PROTOCOL = "TLSv1.2";
  /**
   * Only TLSv1.2 is offered during the handshake.
   */
  public static final String[] SUPPORTED_PROTOCOLS = new String[]{SSL_PROTOCOL};
  /**
   * Handshakes use only these suites, so a server without either of them cannot connect over
   * HTTPS.
   */
  public static final String[] BASE_CIPHER_SUITES =
      new String[]{
          "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
          "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
      };
  private static Logger s_logger = LoggerFactory.getLogger(SolrClientSslUtil.class);

  private SolrClientSslUtil() {
  }

  /**
   * Accesses the truststore and uses it to construct
   * a https schema for use of the internal http client.
   */

  public static void setupClientForSSL(String trustStorePath, String searchServerTrustStorePassword) {
    // A null path and a missing file both fail with IllegalStateException before any stream is
    // opened.
    if (Objects.isNull(trustStorePath)) {
      throw new IllegalStateException("Trust store path is not defined.");
    }
    if (!Files.exists(Paths.get(trustStorePath))) {
      throw new IllegalStateException("Trust store path: " + trustStorePath + " does not exist.");
    }
    try (final FileInputStream fis = new FileInputStream(trustStorePath)) {
      s_logger.debug("Loading search server truststore: " + trustStorePath);
      final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      keyStore.load(fis, searchServerTrustStorePassword.toCharArray());
      // Replaces the global provider, so this affects every HttpClientUtil client created
      // afterwards.
      HttpClientUtil.setSocketFactoryRegistryProvider(new SearchServerSchemaRegistryProvider(keyStore));
    } catch (Exception exc) {
      // Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones in
      // RuntimeException.
      Throwables.propagate(exc);
    }
  }


  public static void setupClientWithCertificate(final String serverCertificate) {
    if (Objects.isNull(serverCertificate)) {
      throw new IllegalArgumentException("Server certificate is not defined.");
    }
    // Decoding happens outside the try, so bad base64 surfaces as the decoder's
    // IllegalArgumentException, not wrapped.
    final byte[] certificateBytes = Base64.getDecoder().decode(serverCertificate);

    try (final InputStream inputStream = new ByteArrayInputStream(certificateBytes)) {
      final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      final X509Certificate certificateInConfiguration = (X509Certificate) certificateFactory.generateCertificate(inputStream);
      //Construct a truststore
      final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
      // Loading with null input and null password creates an empty keystore, ready to hold the
      // single trusted entry.
      keyStore.load(null, null);
      // The configured certificate becomes the only trust anchor, stored under the fixed alias.
      keyStore.setCertificateEntry(SOLR_CERT_ALIAS, certificateInConfiguration);
      HttpClientUtil.setSocketFactoryRegistryProvider(new SearchServerSchemaRegistryProvider(keyStore));
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }


  @VisibleForTesting
  public static final class SearchServerSchemaRegistryProvider extends HttpClientUtil.SocketFactoryRegistryProvider {
    private final Registry<ConnectionSocketFactory> m_socketFactoryRegistry;

    SearchServerSchemaRegistryProvider(final KeyStore keyStore) {
      final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
      // Plain HTTP is always registered, so http URLs keep working after SSL setup.
      registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
      try {
        final SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Null key managers mean no client certificate is presented; the trust managers come only
        // from the given keystore.
        sslContext.init(null, tmf.getTrustManagers(), null);
        final SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, SUPPORTED_PROTOCOLS, BASE_CIPHER_SUITES, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        registryBuilder.register("https", sslConnectionFactory);
      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        // Propagate throws here, so the registry is only built when HTTPS registration succeeded.
        Throwables.propagate(e);
      }
      m_socketFactoryRegistry = registryBuilder.build();
    }

    @Override
    public Registry<ConnectionSocketFactory> getSocketFactoryRegistry() {
      return m_socketFactoryRegistry;
    }

  }

  /////////////////////////////
  //Functional Inspired Helpers
  /////////////////////////////

  public static String getSolrUrl(final String host, final int port, final boolean isHttps) {
    validateArgs(host, port);
    return String.format("%s://%s:%d/solr", getProtocol(isHttps), host, port);
  }

  public static String getSolrUrl(final String host, final int port, final String coreName, final boolean isHttps) {
    validateArgs(host, port);

    if (Objects.isNull(coreName) || coreName.isEmpty()) {
      throw new IllegalArgumentException("Core name is required");
    }

    return String.format("%s://%s:%d/solr/%s", getProtocol(isHttps), host, port, coreName);
  }

  public static String getProtocol(final boolean isHttps) {
    if (isHttps) {
      return "https";
    } else {
      return "http";
    }
  }

  public static boolean isHttps(final boolean isSolrUpgrade, final boolean isSolrSSL) {
    // HTTPS is chosen only when both flags are true; either flag false yields false.
    return isSolrUpgrade && isSolrSSL;
  }

  public static void validateSSLSchema() {
    final HttpClientUtil.SocketFactoryRegistryProvider provider = HttpClientUtil.getSocketFactoryRegistryProvider();

    // This fails unless setupClientForSSL or setupClientWithCertificate has installed this
    // provider type.
    if (!(provider instanceof SearchServerSchemaRegistryProvider)) {
      throw new IllegalStateException("Wrong type for the schema registry provider.");
    }

    if (Objects.isNull(provider.getSocketFactoryRegistry().lookup("https"))) {
      throw new IllegalStateException("Https schema is undefined.");
    }
  }

  /**
   * Rejects a null or empty host and any port of zero or below; the port has no upper bound check.
   */
  private static void validateArgs(final String host, final int port) {
    if (host == null || host.isEmpty()) {
      throw new IllegalArgumentException("Host argument is required.");
    }

    if (port <= 0) {
      throw new IllegalArgumentException("Port argument must be a positive value.");
    }
  }
}
