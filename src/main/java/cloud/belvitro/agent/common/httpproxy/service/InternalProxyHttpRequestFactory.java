package cloud.belvitro.agent.common.httpproxy.service;

import cloud.belvitro.agent.common.httpproxy.config.InternalHttpProxyConfiguration;

import org.springframework.stereotype.Component;

/**
 * This class encapsulates the Internal proxy configuration and timeouts to be used by the {@link org.springframework.web.client.RestTemplate}
 * when making requests to internal agent endpoints.
 */
@Component
public class InternalProxyHttpRequestFactory extends ProxyHttpRequestFactoryBase {

    /**
     * Connection and read timeout of 60 seconds.
     */
    private static final int TIMEOUT = 60 * 1000;

    public InternalProxyHttpRequestFactory(InternalHttpProxyConfiguration httpProxyConfiguration) {
        super(httpProxyConfiguration);
    }

    /**
     * The base constructor reads both timeouts before this subclass is initialised, so they must
     * not depend on instance fields.
     */
    @Override
    public int getConnectionTimeout() {
        return TIMEOUT;
    }

    @Override
    public int getReadTimeout() {
        return TIMEOUT;
    }
}
