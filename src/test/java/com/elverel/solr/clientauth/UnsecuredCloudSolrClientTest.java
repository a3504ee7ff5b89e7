/*
 * Checks that the cloud client also works with a SolrCloud that has no ZooKeeper ACLs and no basic
 * auth. Turning the ACL flag off lets build go ahead with only a ZooKeeper host, with no ZNode
 * user, no ZNode password and no Solr login.
 */
package com.elverel.solr.clientauth;

import com.elverel.solr.Core;
import com.elverel.solr.SolrHosts;

import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnsecuredCloudSolrClientTest {
  private static final String COLLECTION = Core.VIEW.toString();
  @ClassRule
  public static final TemporaryFolder DIR = new TemporaryFolder();
  private static MiniSolrCloudCluster s_cluster;

  @BeforeClass
  public static void startCloud() throws Exception {
    // Passing false sets no digest properties and stores no security.json.
    s_cluster = SolrHosts.startCloud(DIR.getRoot().toPath(), false);
    SolrHosts.createCollection(s_cluster, COLLECTION);
  }

  @AfterClass
  public static void stopCloud() throws Exception {
    SolrHosts.stop(s_cluster);
  }

  @Test
  public void indexesAndQueriesThroughAZooKeeperWithoutAcls() throws Exception {
    try (SecureCloudSolrClient client = new SecureCloudSolrClient.Builder().withZkACLFeatureFlag(false)
        .withZkHost(s_cluster.getZkServer().getZkAddress()).build()) {
      SolrHosts.assertIndexesAndFinds(client, COLLECTION, "plain");
    }
  }
}
