/*
 * Starts the Solr hosts the tests run against, all inside this JVM: a standalone Solr that
 * requires basic auth, or a ZooKeeper server with a one-node SolrCloud on it. It also holds the
 * assertions the test classes share. The same constants are written into security.json and
 * ZooKeeper's system properties and are also given to the tests' clients, so the servers and
 * clients always agree on credentials. In startCloud the order matters: the system properties are
 * set before ZooKeeper starts, and security.json is stored before the Solr node starts, so the
 * node requires logins from its first request.
 */
package com.elverel.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.embedded.SSLConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.VMParamsAllAndReadonlyDigestZkACLProvider;
import org.apache.solr.common.cloud.VMParamsSingleSetCredentialsDigestZkCredentialsProvider;
import org.apache.solr.security.Sha256AuthenticationProvider;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/**
 * The tests' hosts: a real Solr 8.11.4 and ZooKeeper from solr-test-framework, run in this JVM.
 */
public final class SolrHosts {
  /**
   * The Solr basic-auth login; the password is stored only as a salted hash in security.json.
   */
  public static final String USER = "solr";
  public static final String PASSWORD = "solrPassword";
  /**
   * The ZooKeeper digest login, passed to Solr through system properties when the cloud is secure.
   */
  public static final String ZK_USER = "zkAdmin";
  public static final String ZK_PASSWORD = "zkPassword";
  /**
   * The name the config set is uploaded under, which createCollection refers to.
   */
  public static final String CONFIG = "minimal";

  private SolrHosts() {
  }

  /**
   * A standalone Solr that demands basic auth, with one core; it serves only https when ssl is given.
   */
  public static JettySolrRunner startSolr(Path home, String core, SSLConfig ssl) throws Exception {
    // The empty core.properties makes Solr find the directory as a core; the config is copied in
    // from the classpath.
    FileUtils.copyDirectory(configSet().toFile(), home.resolve(core).resolve("conf").toFile());
    Files.writeString(home.resolve(core).resolve("core.properties"), "");
    Files.writeString(home.resolve("solr.xml"), "<solr/>");
    // Standalone Solr reads security.json from its home directory, so it must be written before
    // start.
    Files.writeString(home.resolve("security.json"), securityJson());
    final JettyConfig.Builder config = JettyConfig.builder().setContext("/solr");
    if (ssl != null) {
      // JettySolrRunner builds its SSL connector only in test mode
      System.setProperty("jetty.testMode", "true");
      config.withSSLConfig(ssl);
    }
    final JettySolrRunner solr = new JettySolrRunner(home.toString(), new Properties(), config.build());
    solr.start();
    return solr;
  }

  /**
   * A ZooKeeper and a one-node SolrCloud on it. When secure, every node that Solr writes in ZooKeeper
   * carries a digest ACL for ZK_USER alone, and Solr demands basic auth.
   */
  public static MiniSolrCloudCluster startCloud(Path dir, boolean secure) throws Exception {
    if (secure) {
      // These are JVM-wide, and Solr and ZkTestServer read them when they build their ZooKeeper
      // clients.
      System.setProperty("zkCredentialsProvider", VMParamsSingleSetCredentialsDigestZkCredentialsProvider.class.getName());
      System.setProperty("zkACLProvider", VMParamsAllAndReadonlyDigestZkACLProvider.class.getName());
      System.setProperty("zkDigestUsername", ZK_USER);
      System.setProperty("zkDigestPassword", ZK_PASSWORD);
    }
    final ZkTestServer zk = new ZkTestServer(dir.resolve("zk"));
    zk.run();
    if (secure) {
      // Stored in ZooKeeper before the cluster starts, so the node requires basic auth from its
      // first request.
      zk.getZkClient().makePath("/security.json", securityJson().getBytes(StandardCharsets.UTF_8), true);
    }
    // One Jetty node using the default cloud solr.xml; it is handed the ZooKeeper server started
    // above instead of starting its own.
    final MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, dir, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
        JettyConfig.builder().build(), zk);
    cluster.uploadConfigSet(configSet(), CONFIG);
    return cluster;
  }

  public static void createCollection(MiniSolrCloudCluster cluster, String name) throws Exception {
    // One shard with one replica, created with the Solr login because a secure cluster refuses
    // anonymous admin requests.
    final CollectionAdminRequest.Create create = CollectionAdminRequest.createCollection(name, CONFIG, 1, 1);
    create.setBasicAuthCredentials(USER, PASSWORD);
    create.process(cluster.getSolrClient());
    // Waits until the replica is active, so callers can index right away.
    cluster.waitForActiveCollection(name, 1, 1);
  }

  public static void stop(MiniSolrCloudCluster cluster) throws Exception {
    cluster.shutdown();
    // ZooKeeper was passed in from outside, so it is shut down on its own after the Solr node.
    cluster.getZkServer().shutdown();
  }

  /**
   * Adds a document for each id, commits, and asserts that a query finds them all.
   */
  public static void assertIndexesAndFinds(SolrClient client, String collection, String... ids) throws Exception {
    for (String id : ids) {
      final SolrInputDocument document = new SolrInputDocument();
      document.addField("id", id);
      // A null collection leaves the client's own URL to choose the core.
      client.add(collection, document);
    }
    client.commit(collection);
    // For ids first and second the query is id:(first second); Solr's default OR operator matches
    // both, so 2 are expected. Ids must not contain query syntax.
    final SolrQuery query = new SolrQuery("id:(" + String.join(" ", ids) + ")");
    assertEquals(ids.length, client.query(collection, query).getResults().getNumFound());
  }

  /**
   * Asserts that a ZooKeeper client without credentials may not read the node.
   */
  public static void assertAnonymousRefused(String zkAddress, String path) throws Exception {
    // The watcher ignores every event; 15000 is the session timeout in milliseconds.
    final ZooKeeper anonymous = new ZooKeeper(zkAddress, 15000, event -> { });
    try {
      assertThrows(KeeperException.NoAuthException.class, () -> anonymous.getData(path, false, null));
    } finally {
      // Closed in finally so the session ends even when the assertion fails.
      anonymous.close();
    }
  }

  private static Path configSet() throws Exception {
    // The /conf classpath resource must be a directory on disk, because Paths.get cannot open a
    // resource inside a jar.
    return Paths.get(SolrHosts.class.getResource("/conf").toURI());
  }

  private static String securityJson() {
    // blockUnknown makes Solr refuse any request without credentials, not just wrong ones.
    return "{\"authentication\":{\"class\":\"solr.BasicAuthPlugin\",\"blockUnknown\":true,\"credentials\":{\""
        + USER + "\":\"" + Sha256AuthenticationProvider.getSaltedHashedValue(PASSWORD) + "\"}}}";
  }
}
