package com.elverel.solr.clientauth;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.PreemptiveBasicAuthClientBuilderFactory;
import org.apache.solr.client.solrj.impl.SolrHttpClientBuilder;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util Class for creating secure Solr Clients
 */
final class SecureSolrClientUtil {
  private final static Logger LOGGER = LoggerFactory.getLogger(SecureSolrClientUtil.class);

  private SecureSolrClientUtil() {
  }

  /**
   * Creates a pre-configured http client
   *
   * @param params http client configuration data - httpAuth username/password or any other additional data
   * @return a closeable http client for QueryResponse
   */
  static CloseableHttpClient createHttpClient(SolrParams params) {
    final SolrHttpClientBuilder previousBuilder = HttpClientUtil.getHttpClientBuilder();
    if (StringUtils.isNotBlank(params.get(HttpClientUtil.PROP_BASIC_AUTH_USER)) &&
        StringUtils.isNotBlank(params.get(HttpClientUtil.PROP_BASIC_AUTH_PASS))) {
      //Fix for httpClient preemptive authentication
      PreemptiveBasicAuthClientBuilderFactory.setDefaultSolrParams(params);
      final PreemptiveBasicAuthClientBuilderFactory factory = new PreemptiveBasicAuthClientBuilderFactory();
      final SolrHttpClientBuilder builder = factory.getHttpClientBuilder(Optional.<SolrHttpClientBuilder>empty());
      HttpClientUtil.setHttpClientBuilder(builder);
      LOGGER.trace("basic username/password client auth is enabled");
    }

    try {
      return HttpClientUtil.createClient(params);
    } finally {
      //the builder is process-wide: later clients must not inherit these credentials
      HttpClientUtil.setHttpClientBuilder(previousBuilder);
    }
  }
}
