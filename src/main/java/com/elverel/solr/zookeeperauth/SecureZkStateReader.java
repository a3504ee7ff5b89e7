/*
 * Extends Solr's ZkStateReader so that it can own its ZooKeeper client. The factory method creates
 * a reader that closes the client when the reader closes. It then registers a reconnect handler on
 * the SecureSolrZkClient, which rebuilds the reader's cluster state watchers after a reconnect.
 * The handler is attached after construction, because the client must exist before the reader that
 * it calls back into.
 */
package com.elverel.solr.zookeeperauth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.OnReconnect;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureZkStateReader extends ZkStateReader {
  final static Logger LOGGER = LoggerFactory.getLogger(SecureZkStateReader.class);

  /**
   * True only for readers made by withEmbeddedSecureSolrZkClient; the public constructor leaves
   * closing the client to the caller.
   */
  private final boolean m_closeClient;

  public SecureZkStateReader(SolrZkClient zkClient) {
    this(zkClient, false);
  }

  private SecureZkStateReader(SolrZkClient zkClient, boolean close) {
    super(zkClient);

    m_closeClient = close;
  }

  public static SecureZkStateReader withEmbeddedSecureSolrZkClient(SecureSolrZkClient solrZkClient) {
    SecureZkStateReader secureZkStateReader = new SecureZkStateReader(solrZkClient, true);

    // Attached only now, because the handler needs the reader and the reader needed the client
    // first.
    solrZkClient.setOnReconnect(new ZkStateReaderOnReconnect(secureZkStateReader));

    return secureZkStateReader;
  }

  @Override
  public void close() {
    super.close();

    if (m_closeClient) {
      // Runs after the reader's own close, so the client stays open while the superclass shuts
      // down.
      getZkClient().close();
    }
  }

  @VisibleForTesting
  static class ZkStateReaderOnReconnect implements OnReconnect {
    SecureZkStateReader m_zkStateReader;

    public ZkStateReaderOnReconnect(SecureZkStateReader zkStateReader) {
      Preconditions.checkArgument(zkStateReader != null, "ZkStateReader must be set");

      m_zkStateReader = zkStateReader;
    }

    @Override
    public void command() {
      try {
        LOGGER.debug("Delegating onReconnect to ZkStateReader " + m_zkStateReader);

        // Re-registers cluster state watchers and refreshes state after ZooKeeper has reconnected.
        m_zkStateReader.createClusterStateWatchersAndUpdate();
      } catch (KeeperException e) {
        throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "A ZK error has occurred", e);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so code higher up the thread can still see
        // the interruption.
        Thread.currentThread().interrupt();
        throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "Interrupted", e);
      }
    }
  }
}
