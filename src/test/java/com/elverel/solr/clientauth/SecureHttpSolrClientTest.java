/*
 * Runs the basic-auth client against one plain-http standalone Solr core started once for the
 * class. It covers the two ways of locating the core, a host, port and core, or a base URL with
 * the core given per request. It also covers the two ways of giving the login, builder fields or
 * SolrJ basic-auth params. A wrong login or no login is refused with 401, and a client can be
 * built without a base URL and pointed at Solr afterwards.
 */
package com.elverel.solr.clientauth;

import static com.elverel.solr.SolrHosts.PASSWORD;
import static com.elverel.solr.SolrHosts.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elverel.solr.Core;
import com.elverel.solr.SolrHosts;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureHttpSolrClientTest {
  @ClassRule
  public static final TemporaryFolder DIR = new TemporaryFolder();
  private static JettySolrRunner s_solr;

  @BeforeClass
  public static void startSolr() throws Exception {
    // A null SSLConfig makes the Solr serve plain http.
    s_solr = SolrHosts.startSolr(DIR.getRoot().toPath(), Core.FAVORITE.toString(), null);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    s_solr.stop();
  }

  @Test
  public void indexesAndFindsDocumentsWithBasicAuth() throws Exception {
    try (SecureHttpSolrClient client = new SecureHttpSolrClient.Builder()
        .withHost("localhost").withPort(s_solr.getLocalPort()).withCore(Core.FAVORITE.toString())
        .withUsername(USER).withPassword(PASSWORD).build()) {
      // The core is already part of the URL, so no collection is passed.
      SolrHosts.assertIndexesAndFinds(client, null, "first", "second");
    }
    try (SecureHttpSolrClient client = new SecureHttpSolrClient.Builder()
        .withBaseSolrUrl(s_solr.getBaseUrl().toString())
        .withParams(new ModifiableSolrParams().set(HttpClientUtil.PROP_BASIC_AUTH_USER, USER).set(HttpClientUtil.PROP_BASIC_AUTH_PASS, PASSWORD))
        .build()) {
      SolrHosts.assertIndexesAndFinds(client, Core.FAVORITE.toString(), "third");
    }
  }

  @Test
  public void refusesAWrongPasswordAndNoCredentials() throws Exception {
    try (SecureHttpSolrClient client = new SecureHttpSolrClient.Builder()
        .withBaseSolrUrl(s_solr.getBaseUrl().toString()).withUsername(USER).withPassword("wrong").build()) {
      assertRefused(client);
    }
    // Building with credentials but no URL succeeds on its own; the client is only built and
    // closed.
    new SecureHttpSolrClient.Builder().withUsername(USER).withPassword(PASSWORD).build().close();
    // With no credentials at all, blockUnknown makes Solr answer 401, just as it does for the
    // wrong password.
    try (SecureHttpSolrClient client = new SecureHttpSolrClient.Builder().withBaseSolrUrl(s_solr.getBaseUrl().toString()).build()) {
      assertRefused(client);
    }
  }

  private static void assertRefused(SecureHttpSolrClient client) {
    final BaseHttpSolrClient.RemoteSolrException refused = assertThrows(BaseHttpSolrClient.RemoteSolrException.class,
        () -> client.query(Core.FAVORITE.toString(), new SolrQuery("*:*")));
    assertEquals(401, refused.code());
  }

  @Test
  public void buildsAClientWithoutBaseUrlWhenNoneIsGiven() throws Exception {
    try (SecureHttpSolrClient client = new SecureHttpSolrClient.Builder().withUsername(USER).withPassword(PASSWORD).build()) {
      // The URL is set only after build, before the first request.
      client.setBaseURL(s_solr.getBaseUrl().toString());
      SolrHosts.assertIndexesAndFinds(client, Core.FAVORITE.toString(), "fourth");
    }
  }
}
