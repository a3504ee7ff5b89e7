package com.elverel.solr.clientauth;

import static com.elverel.solr.SolrHosts.PASSWORD;
import static com.elverel.solr.SolrHosts.USER;
import static com.elverel.solr.SolrHosts.ZK_PASSWORD;
import static com.elverel.solr.SolrHosts.ZK_USER;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elverel.solr.Core;
import com.elverel.solr.SolrHosts;
import com.elverel.solr.zookeeperauth.SecureSolrZkClient;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureCloudSolrClientTest {
  private static final String COLLECTION = Core.PROJECT.toString();
  @ClassRule
  public static final TemporaryFolder DIR = new TemporaryFolder();
  private static MiniSolrCloudCluster s_cluster;

  @BeforeClass
  public static void startCloud() throws Exception {
    s_cluster = SolrHosts.startCloud(DIR.getRoot().toPath(), true);
    SolrHosts.createCollection(s_cluster, COLLECTION);
  }

  @AfterClass
  public static void stopCloud() throws Exception {
    SolrHosts.stop(s_cluster);
  }

  private static SecureCloudSolrClient.Builder builder() {
    return new SecureCloudSolrClient.Builder().withZkHost(s_cluster.getZkServer().getZkAddress())
        .withZNodeUsername(ZK_USER).withUsername(USER).withPassword(PASSWORD)
        .withZkConnectTimeout(15000).withZkClientTimeout(15000);
  }

  @Test
  public void indexesAndQueriesThroughZooKeeperNodesOnlyItsUserMayRead() throws Exception {
    final SolrZkClient zkClient;
    try (SecureCloudSolrClient client = builder().withCurrentZNodePassword(ZK_PASSWORD).build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "first", "second");
      zkClient = client.getZkStateReader().getZkClient();
    }
    assertTrue(zkClient.isClosed());

    SolrHosts.assertAnonymousRefused(s_cluster.getZkServer().getZkAddress(), "/collections/" + COLLECTION + "/state.json");
  }

  @Test
  public void connectsWhileTheZNodePasswordRotates() throws Exception {
    try (SecureCloudSolrClient client = builder().withPreviousZNodePassword(ZK_PASSWORD).withCurrentZNodePassword("new").build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "previous");
    }
    try (SecureCloudSolrClient client = builder().withCurrentZNodePassword("old").withPendingZNodePassword(ZK_PASSWORD).build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "pending");
    }
  }

  @Test
  public void usesTheCallersZooKeeperClientAndLeavesItOpen() throws Exception {
    try (SecureSolrZkClient zkClient = new SecureSolrZkClient.Builder().withZkServerAddress(s_cluster.getZkServer().getZkAddress())
        .withClientTimeout(15000).withDigestCredentials(ZK_USER, null, ZK_PASSWORD, null).build()) {
      try (SecureCloudSolrClient client = new SecureCloudSolrClient.Builder().withSolrZkClient(zkClient)
          .withUsername(USER).withPassword(PASSWORD).build()) {
        SolrHosts.assertIndexesAndFinds(client, COLLECTION, "callers");
      }
      assertFalse(zkClient.isClosed());
    }
  }

  @Test
  public void refusesMissingZooKeeperSettingsAndAWrongPassword() throws Exception {
    assertThrows(IllegalStateException.class, () -> new SecureCloudSolrClient.Builder().build());
    assertThrows(IllegalStateException.class, () -> new SecureCloudSolrClient.Builder().withZkACLFeatureFlag(false).build());
    assertThrows(IllegalStateException.class, () -> builder().build());
    assertThrows(IllegalStateException.class,
        () -> builder().withZNodeUsername(null).withCurrentZNodePassword(ZK_PASSWORD).build());
    try (SecureCloudSolrClient client = builder().withCurrentZNodePassword("wrong").build()) {
      final ZooKeeperException refused = assertThrows(ZooKeeperException.class, () -> client.query(COLLECTION, new SolrQuery("*:*")));
      assertTrue(refused.getCause() instanceof KeeperException.NoAuthException);
    }
  }
}
