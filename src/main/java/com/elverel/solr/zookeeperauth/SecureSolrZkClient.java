/*
 * Builds Solr ZooKeeper clients that can log in with digest credentials and give zNodes they
 * create an ACL granting all rights to the creator only. A Builder collects the settings. On each
 * build it makes a new connection strategy carrying the credentials provider and listeners, and
 * picks an ACL provider based on whether credentials were supplied. The reconnect callback is
 * wrapped in a DelegatingOnReconnect, so the real handler can be attached after the client exists.
 * A static check rejects a username without a password, and a password without a username.
 */
package com.elverel.solr.zookeeperauth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.cloud.BeforeReconnect;
import org.apache.solr.common.cloud.ConnectionManager;
import org.apache.solr.common.cloud.DefaultConnectionStrategy;
import org.apache.solr.common.cloud.DefaultZkACLProvider;
import org.apache.solr.common.cloud.DefaultZkCredentialsProvider;
import org.apache.solr.common.cloud.OnReconnect;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkACLProvider;
import org.apache.solr.common.cloud.ZkClientConnectionStrategy;
import org.apache.solr.common.cloud.ZkCredentialsProvider;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solr ZooKeeper client with optional authenticated access.
 */
public class SecureSolrZkClient extends SolrZkClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(SecureSolrZkClient.class);
  private static final ConnectionManager.IsClosed NO_REF_FOR_HIGHER_LEVEL_IS_CLOSED = null; // param is reference to SolrZkClient.this

  /**
   * Holds the wrapper given to the superclass as its OnReconnect, so setOnReconnect changes what
   * runs on reconnect without rebuilding the client.
   */
  DelegatingOnReconnect m_delegatingOnReconnect;

  @VisibleForTesting
  SecureSolrZkClient(String zkServerAddress, int zkClientTimeout, int clientConnectTimeout,
                     ZkClientConnectionStrategy connectionStrategy,
                     DelegatingOnReconnect onReconnect,
                     BeforeReconnect beforeReconnect,
                     ZkACLProvider zkACLProvider) {

    super(zkServerAddress,
            zkClientTimeout,
            clientConnectTimeout,
            connectionStrategy,
            onReconnect,
            beforeReconnect,
            zkACLProvider,
            NO_REF_FOR_HIGHER_LEVEL_IS_CLOSED);

    // When null was passed to super, a fresh wrapper is kept here instead; the superclass does not
    // hold it, so a delegate set on it is reached only through triggerOnReconnect.
    m_delegatingOnReconnect = onReconnect == null ? new DelegatingOnReconnect() : onReconnect;
  }

  @VisibleForTesting
  void triggerOnReconnect() throws KeeperException.SessionExpiredException {
    // Runs the wrapper's delegate directly, as a reconnect would; with no delegate set this does
    // nothing.
    m_delegatingOnReconnect.command();
  }

  public void setOnReconnect(OnReconnect onReconnect) {
    // Replaces the current delegate; later reconnects call the new handler, and passing null makes
    // them do nothing.
    m_delegatingOnReconnect.setDelegate(onReconnect);
  }

  /**
   * Verify that the credentials are specified by either neither parameter specified or both parameters specified.
   *
   * If user name is specified but password is not, then {@link IllegalStateException} will be thrown.
   *
   * If password is specified but user name is not, then {@link IllegalStateException} will be thrown.
   *
   * @param zNodeUsername user name
   * @param zNodePassword password
   * @return true if the check passes.
   */
  public static boolean verifyNeitherOrBothCredentialsPresent(String zNodeUsername, String zNodePassword) {
    // isBlank treats null, empty and whitespace-only alike, so username "bob" with password "  "
    // throws here; both blank passes, and the method never returns false.
    if (StringUtils.isNotBlank(zNodeUsername) && StringUtils.isBlank(zNodePassword)) {
      throw new IllegalStateException(String.format("Solr zNode username set to '%s', but password is missing", zNodeUsername));
    } else if (StringUtils.isNotBlank(zNodePassword) && StringUtils.isBlank(zNodeUsername)) {
      throw new IllegalStateException("Solr zNode password has been set, but username was not specified");
    }
    return true;
  }

  /**
   * Only the server address and client timeout are required; every other setting has a default,
   * and the same builder can be built more than once.
   */
  public static final class Builder {
    /**
     * Used by getClientConnectTimeout whenever no connect timeout of zero or more was given.
     */
    public static final int DEFAULT_CLIENT_CONNECT_TIMEOUT = 30000;

    private String m_zkServerAddress;
    /**
     * -1 marks the value as unset and makes build fail; 0 counts as set.
     */
    private int m_zkClientTimeout = -1;
    /**
     * -1 means the default connect timeout is used.
     */
    private int m_zkClientConnectTimeout = -1;
    private OnReconnect m_onReconnect; // Optional
    private BeforeReconnect m_beforeReconnect; // Optional
    /**
     * Listeners accumulate across calls and are kept between builds; each new strategy gets all of
     * them.
     */
    private List<ZkClientConnectionStrategy.DisconnectedListener> m_disconnectedListeners = new ArrayList<ZkClientConnectionStrategy.DisconnectedListener>();
    private List<ZkClientConnectionStrategy.ConnectedListener> m_connectedListeners = new ArrayList<ZkClientConnectionStrategy.ConnectedListener>();
    /**
     * Chooses the ACL provider in getZkACLProvider; set to true by withCredentialsProvider, which
     * withDigestCredentials also goes through.
     */
    private boolean m_credentialsProvided = false;
    private ZkCredentialsProvider m_zkCredentialsProvider = new DefaultZkCredentialsProvider(); // default provider that provides nothing


    public SecureSolrZkClient build() {
      Preconditions.checkArgument(m_zkServerAddress != null, "Server Address must be set");
      // Preconditions.checkArgument throws IllegalArgumentException with the given message when
      // the condition is false.
      Preconditions.checkArgument(m_zkClientTimeout > -1, "Client timeout must be set");

      // a new connection strategy is created for every client built
      ZkClientConnectionStrategy connectionStrategy = createConnectionStrategy();

      ZkACLProvider zkACLProvider = getZkACLProvider();

      // Wraps even a null m_onReconnect, so the superclass always holds this client's wrapper and
      // setOnReconnect can attach a handler later.
      DelegatingOnReconnect delegatingOnReconnect = new DelegatingOnReconnect(m_onReconnect);

      return new SecureSolrZkClient(m_zkServerAddress, m_zkClientTimeout, getClientConnectTimeout(), connectionStrategy, delegatingOnReconnect, m_beforeReconnect, zkACLProvider);
    }

    /**
     * Current password goes first, then previous, then pending, each as "username:password". For
     * example, user "app", current "b", previous "a" and no pending password gives "app:b" then
     * "app:a". A blank username or current password throws IllegalStateException. Previous and
     * pending passwords are skipped only when null or empty, so a whitespace-only one is still
     * added.
     */
    public Builder withDigestCredentials(final String username, final String previousPassword, final String currentPassword, final String pendingPassword) {
      LOGGER.trace("using digest credentials with username {}", username);

      if (StringUtils.isBlank(username)) {
        throw new IllegalStateException("DIGEST scheme specified, but no username provided!");
      }
      if (StringUtils.isBlank(currentPassword)) {
        throw new IllegalStateException("DIGEST scheme specified, but no password specified! (Username: " + username + " )");
      } else {

        final List<ZkCredentialsProvider.ZkCredentials> zkCredentials = new ArrayList<>();
        final String idPassword = username + ":" + currentPassword;
        // getBytes() without a charset encodes with the platform default charset.
        zkCredentials.add(new ZkCredentialsProvider.ZkCredentials("digest", idPassword.getBytes()));

        if (StringUtils.isNotEmpty(previousPassword)) {
          final String previousIdPassword = username + ":" + previousPassword;
          zkCredentials.add(new ZkCredentialsProvider.ZkCredentials("digest", previousIdPassword.getBytes()));
        }

        if (StringUtils.isNotEmpty(pendingPassword)) {
          final String pendingIdPassword = username + ":" + pendingPassword;
          zkCredentials.add(new ZkCredentialsProvider.ZkCredentials("digest", pendingIdPassword.getBytes()));
        }

        final ZkCredentialsProvider credentialsProvider = new SimpleDefaultZkCredentialsProvider(zkCredentials);

        return withCredentialsProvider(credentialsProvider);
      }
    }

    /**
     * Replaces any earlier provider, including one set up by withDigestCredentials, and switches
     * built clients to creator-only ACLs.
     */
    public Builder withCredentialsProvider(ZkCredentialsProvider credentialsProvider) {
      m_zkCredentialsProvider = credentialsProvider;
      m_credentialsProvided = true;

      return this;
    }

    public Builder withZkServerAddress(String zkServerAddress) {
      m_zkServerAddress = zkServerAddress;

      return this;
    }

    public Builder withClientTimeout(int zkClientTimeout) {
      m_zkClientTimeout = zkClientTimeout;

      return this;
    }

    // optional
    public Builder withClientConnectTimeout(int zkClientConnectTimeout) {
      // Negative values leave the default of 30000 in force.
      m_zkClientConnectTimeout = zkClientConnectTimeout;

      return this;
    }

    // optional
    public Builder withOnReconnect(OnReconnect onReconnect) {
      // May stay null; the client's wrapper then ignores reconnects until setOnReconnect is
      // called.
      m_onReconnect = onReconnect;

      return this;
    }

    // optional
    public Builder withBeforeReconnect(BeforeReconnect beforeReconnect) {
      m_beforeReconnect = beforeReconnect;

      return this;
    }

    // optional
    public Builder withConnectedListener(ZkClientConnectionStrategy.ConnectedListener connectedListener) {
      // Listeners are added in call order; duplicates are not filtered.
      m_connectedListeners.add(connectedListener);

      return this;
    }

    // optional
    public Builder withDisconnectedListener(ZkClientConnectionStrategy.DisconnectedListener disconnectedListener) {
      m_disconnectedListeners.add(disconnectedListener);

      return this;
    }

    private int getClientConnectTimeout() {
      // Example: unset (-1) gives 30000, while 0 is returned as 0.
      return m_zkClientConnectTimeout > -1 ? m_zkClientConnectTimeout : DEFAULT_CLIENT_CONNECT_TIMEOUT;
    }

    ZkClientConnectionStrategy createConnectionStrategy() {
      DefaultConnectionStrategy strategy = new DefaultConnectionStrategy();

      // The strategy is given the provider so that its credentials are added to the ZooKeeper
      // connections it makes.
      strategy.setZkCredentialsToAddAutomatically(m_zkCredentialsProvider);

      m_connectedListeners.forEach(strategy::addConnectedListener);

      m_disconnectedListeners.forEach(strategy::addDisconnectedListener);

      return strategy;
    }

    public ZkACLProvider getZkACLProvider() {
      // With credentials, every path gets CREATOR_ALL_ACL, which grants all permissions to the
      // authenticated creator only; without them, Solr's default ACL provider is used.
      return m_credentialsProvided ? (zNodePath -> ZooDefs.Ids.CREATOR_ALL_ACL) : new DefaultZkACLProvider();
    }
  }

  /**
   * Allows use of {@link OnReconnect} instance that is not available when constructing {@link SolrZkClient} instance.
   */
  static class DelegatingOnReconnect implements OnReconnect {
    /**
     * Stays null until set; command then does nothing.
     */
    OnReconnect m_delegate;

    public DelegatingOnReconnect() {
    }

    public DelegatingOnReconnect(OnReconnect onReconnect) {
      m_delegate = onReconnect;
    }

    public void setDelegate(OnReconnect onReconnect) {
      m_delegate = onReconnect;
    }

    public OnReconnect getDelegate() {
      return m_delegate;
    }

    @Override
    public void command() throws KeeperException.SessionExpiredException {
      if (m_delegate != null) {
        m_delegate.command();
      }
    }
  }

  /**
   * Feeds a fixed list of credentials to DefaultZkCredentialsProvider by overriding
   * createCredentials.
   */
  static class SimpleDefaultZkCredentialsProvider extends DefaultZkCredentialsProvider {
    List<ZkCredentialsProvider.ZkCredentials> m_zkCredentials;

    public SimpleDefaultZkCredentialsProvider(List<ZkCredentialsProvider.ZkCredentials> credentials) {
      // Copies into an immutable list, so later changes to the caller's list are not seen;
      // ImmutableList.copyOf throws on null elements.
      m_zkCredentials = ImmutableList.copyOf(credentials);
    }

    protected Collection<ZkCredentialsProvider.ZkCredentials> createCredentials() {
      return m_zkCredentials;
    }
  }

}
