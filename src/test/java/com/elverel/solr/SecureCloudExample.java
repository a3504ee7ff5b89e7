package com.elverel.solr;

import com.elverel.solr.clientauth.SecureCloudSolrClient;

import java.nio.file.Files;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

/**
 * The README's example: on the tests' hosts, a SolrCloud whose ZooKeeper nodes carry digest ACLs and whose
 * Solr demands basic auth, it indexes the words given on the command line and queries them back.
 */
public final class SecureCloudExample {
  public static void main(String[] words) throws Exception {
    final MiniSolrCloudCluster cluster = SolrHosts.startCloud(Files.createTempDirectory("example"), true);
    try {
      final String collection = Core.FAVORITE.toString();
      SolrHosts.createCollection(cluster, collection);
      try (SecureCloudSolrClient client = new SecureCloudSolrClient.Builder()
          .withZkHost(cluster.getZkServer().getZkAddress())
          .withZNodeUsername(SolrHosts.ZK_USER).withCurrentZNodePassword(SolrHosts.ZK_PASSWORD)
          .withUsername(SolrHosts.USER).withPassword(SolrHosts.PASSWORD)
          .build()) {
        for (String word : words) {
          client.add(collection, new SolrInputDocument("id", word));
        }
        client.commit(collection);
        for (SolrDocument found : client.query(collection, new SolrQuery("*:*").setRows(words.length)).getResults()) {
          System.out.println("found: " + found.getFieldValue("id"));
        }
      }
    } finally {
      SolrHosts.stop(cluster);
    }
  }
}
