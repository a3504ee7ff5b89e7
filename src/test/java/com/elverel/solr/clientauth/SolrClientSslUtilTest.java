/*
 * Covers the URL and scheme helpers in SolrClientSslUtil and the ways its SSL setup refuses bad
 * input. A URL is built from a host, a port, an optional core and an https flag. isHttps is false
 * when its first argument is false, even when the second is true.
 */
package com.elverel.solr.clientauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SolrClientSslUtilTest {
  @Test
  public void buildsSolrUrls() {
    assertEquals("http://host:8983/solr", SolrClientSslUtil.getSolrUrl("host", 8983, false));
    assertEquals("https://host:8983/solr/core", SolrClientSslUtil.getSolrUrl("host", 8983, "core", true));
    assertTrue(SolrClientSslUtil.isHttps(true, true));
    assertFalse(SolrClientSslUtil.isHttps(false, true));
  }

  @Test
  public void rejectsMissingUrlParts() {
    // An empty host, a zero port and an empty core name are each rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> SolrClientSslUtil.getSolrUrl("", 8983, false));
    assertThrows(IllegalArgumentException.class, () -> SolrClientSslUtil.getSolrUrl("host", 0, false));
    assertThrows(IllegalArgumentException.class, () -> SolrClientSslUtil.getSolrUrl("host", 8983, "", false));
  }

  @Test
  public void rejectsMissingTrustMaterialAndHttpsBeforeAnySetup() {
    assertThrows(IllegalStateException.class, () -> SolrClientSslUtil.setupClientForSSL(null, "secret"));
    // A trust-store path that does not exist fails like a null path, with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> SolrClientSslUtil.setupClientForSSL("missing.jks", "secret"));
    assertThrows(IllegalArgumentException.class, () -> SolrClientSslUtil.setupClientWithCertificate(null));
    assertThrows(IllegalStateException.class,
        () -> new SecureHttpSolrClient.Builder().withHost("localhost").withPort(8983).withSSL(true).build());
  }
}
