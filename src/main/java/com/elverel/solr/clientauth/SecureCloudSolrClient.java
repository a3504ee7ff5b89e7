/*
 * Builds a CloudSolrClient whose HTTP calls go through a load-balancing client with binary request
 * and response formats, and whose cluster state comes from ZooKeeper. The Builder gathers HTTP
 * basic-auth params, the ZooKeeper host, timeouts and znode digest credentials. build() then picks
 * one of three state sources: a secure ZooKeeper client it creates itself, a caller-supplied
 * SolrZkClient, or, when the ACL flag is off, a plain host-string provider. close() shuts down the
 * parent client, then the load balancer, then the HTTP client that build() created.
 */
package com.elverel.solr.clientauth;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.solr.zookeeperauth.SecureSolrZkClient;
import com.elverel.solr.zookeeperauth.SecureZkStateReader;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CloudSolrClient wrapper offers configuration capabilities for creating an instance of CloudSolrClient.
 */
public final class SecureCloudSolrClient extends CloudSolrClient {
  private final static Logger LOGGER = LoggerFactory.getLogger(SecureCloudSolrClient.class);

  /**
   * Private so instances only come from Builder.build(), which always installs the load balancer
   * and cluster state provider first.
   */
  private SecureCloudSolrClient(CloudSolrClient.Builder builder) {
    super(builder);
    LOGGER.trace("connecting to SOLR cloud: {}", getZkHost());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    super.close();
    //the parent leaves a supplied load balancer open; this one is built by the Builder
    getLbClient().close();
    LOGGER.trace("closing http client");
    // The HTTP client was created inside build() by SecureSolrClientUtil, so this client owns it
    // and must close it here.
    HttpClientUtil.close(getHttpClient());
  }

  public static final class Builder {
    /**
     * Collects basic-auth user, password and any extra params; withUsername/withPassword overwrite
     * a key while withParams appends values.
     */
    private final ModifiableSolrParams m_params = new ModifiableSolrParams();
    /**
     * Solr's own builder, fed by withZkHost and completed in build() with the load balancer and
     * state provider.
     */
    private final CloudSolrClient.Builder m_builder = new CloudSolrClient.Builder();
    private String m_zkHost;
    /**
     * Connect and session timeouts (default 10000 each) reach ZooKeeper only when build() creates
     * its own secure client.
     */
    private int m_zkConnectTimeout = 10000;
    private int m_zkClientTimeout = 10000;
    /**
     * Znode credentials are used only by createSolrZkClient; they are ignored when a SolrZkClient
     * is supplied or the ACL flag is false.
     */
    private String m_zNodeUsername;
    private String m_previousZNodePassword;
    private String m_currentZNodePassword;
    private String m_pendingZNodePassword;
    private SolrZkClient m_solrZkClient;
    /**
     * Defaults to the secure ZooKeeper path; only withZkACLFeatureFlag(false) switches to the
     * plain host-string provider.
     */
    private boolean m_zkACLFlag = true;

    /**
     * @return an instance of {@link SecureCloudSolrClient} with preconfigured HTTP Client.
     */
    public SecureCloudSolrClient build() {
      // Basic auth is applied only when both the user and the password params are non-blank;
      // otherwise a plain client is built.
      final CloseableHttpClient httpClient = SecureSolrClientUtil.createHttpClient(m_params);
      final LBHttpSolrClient lbHttpClient = new LBHttpSolrClient.Builder()
          .withHttpClient(httpClient)
          .withResponseParser(new BinaryResponseParser())
          .build();
      lbHttpClient.setRequestWriter(new BinaryRequestWriter());
      // The load balancer reuses the single HTTP client, so closing both in close() releases
      // everything this builder opened.
      m_builder.withLBHttpSolrClient(lbHttpClient);

      if (m_zkACLFlag) {
        final ZkStateReader zkStateReader;
        // Without a supplied client the ZooKeeper host is mandatory, because createSolrZkClient
        // throws IllegalStateException when it is blank.
        if (m_solrZkClient == null) {
          LOGGER.trace("No SolrZkClient provided; creating one");
          final SecureSolrZkClient secureSolrZkClient = createSolrZkClient();
          zkStateReader = SecureZkStateReader.withEmbeddedSecureSolrZkClient(secureSolrZkClient);
        } else {
          LOGGER.trace("Using provided SolrZkClient; assuming caller will close it");
          // The supplied client is only wrapped, and its lifecycle stays with the caller.
          zkStateReader = new ZkStateReader(m_solrZkClient);
        }

        // This provider starts the reader's watchers lazily on connect() and closes the reader on
        // close().
        final ZkClientClusterStateProvider stateProvider = new SecureZkClientClusterStateProvider(zkStateReader);
        m_builder.withClusterStateProvider(stateProvider);
      } else {
        // On the non-ACL path the host string is the only source of cluster state, so a blank host
        // fails at build time.
        if (StringUtils.isBlank(m_zkHost)) {
          throw new IllegalStateException("Zk host string is required.");
        }

        // A one-element host list and a null second argument give an unauthenticated provider.
        m_builder.withClusterStateProvider(new ZkClientClusterStateProvider(Arrays.asList(m_zkHost), null));
      }

      return new SecureCloudSolrClient(m_builder);
    }

    @VisibleForTesting
    SecureSolrZkClient createSolrZkClient() {
      if (StringUtils.isBlank(m_zkHost)) {
        throw new IllegalStateException("Zk host string is required if no SolrZkClient is provided.");
      }

      // Credentials are checked before any connection is attempted, so a mismatched username and
      // password fail fast.
      SecureSolrZkClient.verifyNeitherOrBothCredentialsPresent(m_zNodeUsername, m_currentZNodePassword);

      final SecureSolrZkClient.Builder builder = new SecureSolrZkClient.Builder()
          .withZkServerAddress(m_zkHost);

      // Previous and pending passwords are forwarded only alongside a non-blank username, so they
      // are dropped on their own.
      if (StringUtils.isNotBlank(m_zNodeUsername)) {
        builder.withDigestCredentials(m_zNodeUsername, m_previousZNodePassword, m_currentZNodePassword, m_pendingZNodePassword);
      }

      builder
          .withClientConnectTimeout(m_zkConnectTimeout)
          .withClientTimeout(m_zkClientTimeout);

      return builder.build();
    }

    public Builder withUsername(final String username) {
      m_params.set(HttpClientUtil.PROP_BASIC_AUTH_USER, username);
      return this;
    }

    public Builder withPassword(final String password) {
      m_params.set(HttpClientUtil.PROP_BASIC_AUTH_PASS, password);
      return this;
    }

    /**
     * Use an authenticated ZooKeeper client with digest credentials
     * @param username - cluster admin username on SOLR ZK server
     */
    public Builder withZNodeUsername(final String username) {
      m_zNodeUsername = username;
      return this;
    }

    public Builder withPreviousZNodePassword(final String previousPassword) {
      m_previousZNodePassword = previousPassword;
      return this;
    }

    public Builder withCurrentZNodePassword(final String password) {
      m_currentZNodePassword = password;
      return this;
    }

    public Builder withPendingZNodePassword(final String pendingPassword) {
      m_pendingZNodePassword = pendingPassword;
      return this;
    }

    public Builder withZkConnectTimeout(final int timeout) {
      m_zkConnectTimeout = timeout;
      return this;
    }

    public Builder withZkClientTimeout(final int timeout) {
      m_zkClientTimeout = timeout;
      return this;
    }


    /**
     * Entire SolrZkClient will be delegated to
     * {@link org.apache.solr.common.cloud.ZkStateReader}
     * @param solrZkClient - configured as you need
     */
    public Builder withSolrZkClient(SolrZkClient solrZkClient) {
      m_solrZkClient = solrZkClient;
      return this;
    }

    public Builder withParams(final SolrParams params) {
      m_params.add(params);
      return this;
    }

    /**
     * A zk server string
     * @param zkHost - in the format of {@code localhost:9000}
     */
    public Builder withZkHost(String zkHost) {
      m_zkHost = zkHost;
      // Stored locally for the ZooKeeper paths and also forwarded to Solr's builder.
      m_builder.withZkHost(zkHost);
      return this;
    }

    /**
     * @param value - if set to {@code false}, it disables zk secure client and in turn disables acls on zk paths
     */
    public Builder withZkACLFeatureFlag(boolean value) {
      m_zkACLFlag = value;
      return this;
    }
  }
}
