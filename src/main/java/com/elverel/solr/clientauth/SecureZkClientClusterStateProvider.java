/*
 * Supplies Solr cluster state from an injected ZkStateReader. The first successful connect()
 * starts the reader's cluster-state watchers, and later calls skip that step. If watcher setup
 * fails, the reader is closed before the error escapes, and close() also closes the reader.
 */
package com.elverel.solr.clientauth;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster state provider working on an injected ZkStateReader, such as
 * {@link com.elverel.solr.zookeeperauth.SecureZkStateReader}.
 * The close() method closes the internal ZkStateReader.
 * This class is used by {@link com.elverel.solr.clientauth.SecureCloudSolrClient}.
 */
public class SecureZkClientClusterStateProvider extends ZkClientClusterStateProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(SecureZkClientClusterStateProvider.class);

  /**
   * Set only after watchers start successfully, so a failed attempt leaves it false.
   */
  private boolean isConnected;

  public SecureZkClientClusterStateProvider(ZkStateReader zkStateReader) {
    super(zkStateReader);
  }

  @Override
  public void connect() {
    ZkStateReader zkStateReader = getZkStateReader();
    Preconditions.checkState(zkStateReader != null);
    // Checked outside and again inside the lock so concurrent first callers start the watchers
    // only once.
    if (isConnected == false) {
      synchronized (this) {
        if (isConnected == false) {
          try {
            zkStateReader.createClusterStateWatchersAndUpdate();
            isConnected = true;
          } catch (KeeperException e) {
            // The reader is closed before rethrowing; the checked error is wrapped as a
            // ZooKeeperException with SERVER_ERROR.
            zkStateReader.close();
            throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "", e);
          } catch (InterruptedException e) {
            zkStateReader.close();
            // Restores the interrupt flag cleared by catching InterruptedException, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "", e);
          } catch (Exception e) {
            // Unchecked failures close the reader too and are rethrown unchanged.
            getZkStateReader().close();
            throw e;
          }
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Cleared first so the flag reads false even while the reader is being closed.
    isConnected = false;

    ZkStateReader zkStateReader = getZkStateReader();
    if (zkStateReader != null) {
      synchronized (this) {
        if (zkStateReader != null) {
          zkStateReader.close();
        }
      }
    }
  }
}
