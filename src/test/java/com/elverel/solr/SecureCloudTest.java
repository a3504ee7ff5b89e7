/*
 * Runs the secured cloud client, the ZooKeeper client and the state reader against one SolrCloud,
 * which is started once for the whole class, and one collection created before any test runs. All
 * tests index into that same collection through the same cluster. The three builder helpers layer
 * their settings: zkBuilder gives only an address and a timeout, digestBuilder adds the ZooKeeper
 * digest login, and cloudBuilder adds the Solr basic-auth login. Each test then adds the piece it
 * is checking, such as which password slot holds the right ZNode password, or whether the
 * ZooKeeper client belongs to the caller.
 */
package com.elverel.solr;

import static com.elverel.solr.SolrHosts.PASSWORD;
import static com.elverel.solr.SolrHosts.USER;
import static com.elverel.solr.SolrHosts.ZK_PASSWORD;
import static com.elverel.solr.SolrHosts.ZK_USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elverel.solr.clientauth.SecureCloudSolrClient;
import com.elverel.solr.zookeeperauth.SecureSolrZkClient;
import com.elverel.solr.zookeeperauth.SecureZkStateReader;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.solr.common.util.TimeSource;
import org.apache.solr.util.TimeOut;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cloud client, the ZooKeeper client and the state reader on one SolrCloud whose ZooKeeper nodes carry digest ACLs and whose Solr demands basic auth.
 */
public class SecureCloudTest {
  private static final String COLLECTION = Core.PROJECT.toString();
  /**
   * Written into the nodes the ZooKeeper client creates and compared byte for byte when they are
   * read back.
   */
  private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);
  /**
   * Holds ZooKeeper's data and the Solr node's directories; JUnit deletes it after the class.
   */
  @ClassRule
  public static final TemporaryFolder DIR = new TemporaryFolder();
  /**
   * Null until startCloud runs, and shared by every test in the class.
   */
  private static MiniSolrCloudCluster s_cluster;

  @BeforeClass
  public static void startCloud() throws Exception {
    // Passing true sets JVM-wide system properties that select the digest credentials and ACL
    // providers before ZooKeeper starts.
    s_cluster = SolrHosts.startCloud(DIR.getRoot().toPath(), true);
    SolrHosts.createCollection(s_cluster, COLLECTION);
  }

  @AfterClass
  public static void stopCloud() throws Exception {
    SolrHosts.stop(s_cluster);
  }

  private static SecureCloudSolrClient.Builder cloudBuilder() {
    return new SecureCloudSolrClient.Builder().withZkHost(s_cluster.getZkServer().getZkAddress())
        .withZNodeUsername(ZK_USER).withUsername(USER).withPassword(PASSWORD)
        .withZkConnectTimeout(15000).withZkClientTimeout(15000);
  }

  private static SecureSolrZkClient.Builder zkBuilder(String zkAddress) {
    return new SecureSolrZkClient.Builder().withZkServerAddress(zkAddress).withClientTimeout(15000);
  }

  /**
   * Logs in as the same digest user that Solr writes its nodes with, so these clients can read the
   * cluster's state.
   */
  private static SecureSolrZkClient.Builder digestBuilder() {
    return zkBuilder(s_cluster.getZkServer().getZkAddress()).withDigestCredentials(ZK_USER, null, ZK_PASSWORD, null);
  }

  @Test
  public void indexesAndQueriesThroughZooKeeperNodesOnlyItsUserMayRead() throws Exception {
    final SolrZkClient zkClient;
    try (SecureCloudSolrClient client = cloudBuilder().withCurrentZNodePassword(ZK_PASSWORD).build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "first", "second");
      zkClient = client.getZkStateReader().getZkClient();
    }
    assertTrue(zkClient.isClosed());

    // Solr wrote this collection's state.json under the digest ACL, so a client without
    // credentials is refused.
    SolrHosts.assertAnonymousRefused(s_cluster.getZkServer().getZkAddress(), "/collections/" + COLLECTION + "/state.json");
  }

  /**
   * In each client the current slot holds a wrong password and the right one sits in the previous
   * or the pending slot; both still index and query. This shows that either fallback slot is
   * enough while the password rotates.
   */
  @Test
  public void connectsWhileTheZNodePasswordRotates() throws Exception {
    try (SecureCloudSolrClient client = cloudBuilder().withPreviousZNodePassword(ZK_PASSWORD).withCurrentZNodePassword("new").build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "previous");
    }
    try (SecureCloudSolrClient client = cloudBuilder().withCurrentZNodePassword("old").withPendingZNodePassword(ZK_PASSWORD).build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "pending");
    }
  }

  @Test
  public void usesTheCallersZooKeeperClientAndLeavesItOpen() throws Exception {
    try (SecureSolrZkClient zkClient = digestBuilder().build()) {
      // Only the Solr login is given here, because the ZooKeeper address and digest login come
      // from the caller's client.
      try (SecureCloudSolrClient client = new SecureCloudSolrClient.Builder().withSolrZkClient(zkClient)
          .withUsername(USER).withPassword(PASSWORD).build()) {
        SolrHosts.assertIndexesAndFinds(client, COLLECTION, "callers");
      }
      // The cloud client did not create this ZooKeeper client, so closing the cloud client must
      // leave it open.
      assertFalse(zkClient.isClosed());
    }
  }

  @Test
  public void refusesMissingZooKeeperSettingsAndAWrongPassword() throws Exception {
    // Covers the four ways build fails: no ZooKeeper settings at all; ACLs switched off but no
    // host; a host but no ZNode password; and a password with a null ZNode user.
    assertThrows(IllegalStateException.class, () -> new SecureCloudSolrClient.Builder().build());
    assertThrows(IllegalStateException.class, () -> new SecureCloudSolrClient.Builder().withZkACLFeatureFlag(false).build());
    assertThrows(IllegalStateException.class, () -> cloudBuilder().build());
    assertThrows(IllegalStateException.class,
        () -> cloudBuilder().withZNodeUsername(null).withCurrentZNodePassword(ZK_PASSWORD).build());
    // A wrong password is accepted at build time. The refusal only surfaces on the first request,
    // as a ZooKeeperException whose cause is ZooKeeper's NoAuthException.
    try (SecureCloudSolrClient client = cloudBuilder().withCurrentZNodePassword("wrong").build()) {
      final ZooKeeperException refused = assertThrows(ZooKeeperException.class, () -> client.query(COLLECTION, new SolrQuery("*:*")));
      assertTrue(refused.getCause() instanceof KeeperException.NoAuthException);
    }
  }

  @Test
  public void createsNodesOnlyTheirCreatorMayRead() throws Exception {
    final String zkHost = s_cluster.getZkServer().getZkHost();
    final CountDownLatch connected = new CountDownLatch(1);
    try (SecureSolrZkClient client = zkBuilder(zkHost).withDigestCredentials(ZK_USER, null, ZK_PASSWORD, null)
        .withConnectedListener(connected::countDown).build()) {
      // Waits for the connected listener before creating the node, and fails if it does not fire
      // within 15 seconds.
      assertTrue(connected.await(15, TimeUnit.SECONDS));
      client.create("/creatorOnly", DATA, CreateMode.PERSISTENT, true);
      assertArrayEquals(DATA, client.getData("/creatorOnly", null, null, true));
      final List<ACL> acls = client.getACL("/creatorOnly", null, true);
      assertEquals(1, acls.size());
      assertEquals(ZooDefs.Perms.ALL, acls.get(0).getPerms());
      assertEquals("digest", acls.get(0).getId().getScheme());
      // A digest id is the user name, a colon and the hashed password, so only the user prefix is
      // compared.
      assertTrue(acls.get(0).getId().getId().startsWith(ZK_USER + ":"));
    }
    SolrHosts.assertAnonymousRefused(zkHost, "/creatorOnly");

    try (SecureSolrZkClient client = zkBuilder(zkHost).build()) {
      client.create("/open", DATA, CreateMode.PERSISTENT, true);
      // A client without digest credentials gives the nodes it creates the world-open ACL list.
      assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, client.getACL("/open", null, true));
    }
  }

  /**
   * Expires the reader's ZooKeeper session, waits for a new one, and then creates a collection.
   * The reader can see that collection only through watchers that were set up again on the new
   * session. The test also checks that the disconnect and before-reconnect listeners fired, and
   * which kind of reader closes its client.
   */
  @Test
  public void embeddedReaderSeesNewCollectionsAfterTheSessionExpires() throws Exception {
    final AtomicBoolean disconnected = new AtomicBoolean();
    final AtomicBoolean beforeReconnect = new AtomicBoolean();
    final SecureSolrZkClient client = digestBuilder().withDisconnectedListener(() -> disconnected.set(true))
        .withBeforeReconnect(() -> beforeReconnect.set(true)).build();
    final SecureZkStateReader reader = SecureZkStateReader.withEmbeddedSecureSolrZkClient(client);
    // Loads the cluster state and sets the watchers that later report the new collection.
    reader.createClusterStateWatchersAndUpdate();
    final long session = client.getSolrZooKeeper().getSessionId();

    s_cluster.getZkServer().expire(session);
    // The deadline is fixed here, so the two waits below share 30 seconds in total.
    final TimeOut timeOut = new TimeOut(30, TimeUnit.SECONDS, TimeSource.NANO_TIME);
    timeOut.waitFor("no reconnect", () -> client.isConnected() && client.getSolrZooKeeper().getSessionId() != session);
    // Created only after the reconnect, so the collection can reach the reader only through the
    // new session.
    SolrHosts.createCollection(s_cluster, "madeAfterReconnect");
    timeOut.waitFor("new collection not seen", () -> reader.getClusterState().hasCollection("madeAfterReconnect"));
    assertTrue(disconnected.get());
    assertTrue(beforeReconnect.get());

    // A reader made with withEmbeddedSecureSolrZkClient owns its client, so closing the reader
    // closes the client too.
    reader.close();
    assertTrue(client.isClosed());
    try (SecureSolrZkClient callers = digestBuilder().build()) {
      // A reader made with the constructor uses the caller's client and leaves it open when it
      // closes.
      new SecureZkStateReader(callers).close();
      assertFalse(callers.isClosed());
    }
  }

  @Test
  public void builderRefusesMissingAddressTimeoutAndCredentials() {
    // A missing address or a missing timeout fails at build() with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new SecureSolrZkClient.Builder().withClientTimeout(15000).build());
    assertThrows(IllegalArgumentException.class, () -> new SecureSolrZkClient.Builder().withZkServerAddress("localhost:2181").build());
    // A blank user or password fails inside withDigestCredentials itself, before build(), with
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new SecureSolrZkClient.Builder().withDigestCredentials(" ", null, "secret", null));
    assertThrows(IllegalStateException.class, () -> new SecureSolrZkClient.Builder().withDigestCredentials("user", null, " ", null));
  }
}
