/*
 * Builds the Apache HttpClient behind Spring's HttpComponentsClientHttpRequestFactory once, in the
 * constructor, using the timeouts each subclass supplies and the proxy returned by the given
 * configuration. When loadProxyConfiguration returns null the client connects directly. Otherwise
 * every request goes through the proxy host, port and protocol, and username and password
 * credentials are registered only when the configuration has them.
 */
package cloud.belvitro.agent.common.httpproxy.service;

import cloud.belvitro.agent.common.httpproxy.config.HttpProxyConfigurationBase;
import cloud.belvitro.agent.common.httpproxy.config.ProxyConfiguration;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public abstract class ProxyHttpRequestFactoryBase extends HttpComponentsClientHttpRequestFactory {

    private static final Logger log = LoggerFactory.getLogger(ProxyHttpRequestFactoryBase.class);

    private final HttpProxyConfigurationBase httpProxyConfigurationBase;

    protected ProxyHttpRequestFactoryBase(HttpProxyConfigurationBase httpProxyConfigurationBase) {
        this.httpProxyConfigurationBase = httpProxyConfigurationBase;
        // This runs inside the base constructor, so subclass getConnectionTimeout and
        // getReadTimeout implementations are invoked before the subclass constructor body and
        // cannot rely on instance fields set there. Loading the proxy here also means a missing or
        // unreadable config file stops construction.
        this.setHttpClientWithProxy();
    }

    private void setHttpClientWithProxy() {
        final HttpClientBuilder clientBuilder = HttpClientBuilder
                .create();
        RequestConfig requestConfig =
                RequestConfig.custom()
                        .setConnectTimeout(getConnectionTimeout())
                        .setSocketTimeout(getReadTimeout())
                        .build();
        // Cookies are not kept between requests made by this client.
        clientBuilder.disableCookieManagement().setDefaultRequestConfig(requestConfig);

        ProxyConfiguration proxyConfiguration = httpProxyConfigurationBase.loadProxyConfiguration();
        if (proxyConfiguration == null) {
            log.info("Proxy not configured, requests will not go through the proxy.");
            setHttpClient(clientBuilder.build());
            return;
        }
        HttpHost proxy = new HttpHost(proxyConfiguration.getHost(),
                proxyConfiguration.getPort(),
                proxyConfiguration.getProtocol());
        clientBuilder.setProxy(proxy);

        if (proxyConfiguration.hasCredentials()) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // The credentials are bound to the proxy's host and port, so the client presents them
            // for that endpoint only.
            credentialsProvider.setCredentials(
                    new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort()),
                    new UsernamePasswordCredentials(proxyConfiguration.getUser(), proxyConfiguration.getPassword()));

            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        setHttpClient(clientBuilder.build());
    }

    /**
     * @return connection timeout value in milliseconds.
     */
    public abstract int getConnectionTimeout();

    /**
     * @return read timeout value in milliseconds.
     */
    public abstract int getReadTimeout();
}
