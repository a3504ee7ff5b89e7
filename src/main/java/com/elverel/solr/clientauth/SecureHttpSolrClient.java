package com.elverel.solr.clientauth;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HttpSolrClient wrapper offers configuration capabilities for creating an instance of HttpSolrClient.
 */
public final class SecureHttpSolrClient extends HttpSolrClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(SecureHttpSolrClient.class);

  private SecureHttpSolrClient(final HttpSolrClient.Builder builder) {
    super(builder);
    LOGGER.trace("connecting to {}", getBaseURL());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    super.close();
    LOGGER.trace("closing http client");
    HttpClientUtil.close(getHttpClient());
  }

  /**
   * Builder for secure http client communication
   */
  public static final class Builder {
    private final ModifiableSolrParams m_params = new ModifiableSolrParams();
    private final HttpSolrClient.Builder m_builder = new HttpSolrClient.Builder();
    private String m_host;
    private int m_port;
    private String m_core;
    private boolean m_useSSL = false;
    private String m_baseSolrUrl;

    /**
     * @return an instance of {@link SecureHttpSolrClient} with preconfigured HTTP Client.
     */
    public SecureHttpSolrClient build() {
      if (null == m_host && 0 >= m_port) {
        if (StringUtils.isNotBlank(m_baseSolrUrl)) {
          m_builder.withBaseSolrUrl(m_baseSolrUrl);
        } else {
          LOGGER.warn("Url configuration not provided - client will need to be configured with it.");
          m_builder.withBaseSolrUrl(StringUtils.EMPTY);
        }
      } else {
        if (m_useSSL) {
          SolrClientSslUtil.validateSSLSchema();
        }

        if (StringUtils.isNotBlank(m_core)) {
          m_builder.withBaseSolrUrl(SolrClientSslUtil.getSolrUrl(m_host, m_port, m_core, m_useSSL));
        } else {
          m_builder.withBaseSolrUrl(SolrClientSslUtil.getSolrUrl(m_host, m_port, m_useSSL));
        }
      }
      m_builder.withHttpClient(SecureSolrClientUtil.createHttpClient(m_params));
      return new SecureHttpSolrClient(m_builder);
    }

    /**
     * Configures the user HTTP communication with SOLR Server
     * @param username - http basic auth username
     */
    public Builder withUsername(final String username) {
      m_params.set(HttpClientUtil.PROP_BASIC_AUTH_USER, username);
      return this;
    }

    /**
     * Configures the password HTTP communication with SOLR Server
     * @param password - http basic auth password
     */
    public Builder withPassword(final String password) {
      m_params.set(HttpClientUtil.PROP_BASIC_AUTH_PASS, password);
      return this;
    }


    /**
     * @param params - any additional configuration needed by http client
     */
    public Builder withParams(final SolrParams params) {
      m_params.add(params);
      return this;
    }

    /**
     * @param useHttps - allows HttpSolrClient to use HTTPS
     */
    public Builder withSSL(boolean useHttps) {
      m_useSSL = useHttps;
      return this;
    }

    /**
     * @param host Note: the host string should be without the protocol
     */
    public Builder withHost(String host) {
      m_host = host;
      return this;
    }

    /**
     * @param port A port of a one of Solr servers
     */
    public Builder withPort(int port) {
      m_port = port;
      return this;
    }

    /**
     * Allows construction of the complete URL so that every request does not need full path
     * i.e.  User can just give "patient"
     *
     * @param core core name appended to the base URL
     */
    public Builder withCore(String core) {
      m_core = core;
      return this;
    }

    /**
     * @param url - Base Solr URL
     */
    public Builder withBaseSolrUrl(String url) {
      m_baseSolrUrl = url;
      return this;
    }
  }
}
