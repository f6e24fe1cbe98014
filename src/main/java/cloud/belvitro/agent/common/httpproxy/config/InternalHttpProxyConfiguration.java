package cloud.belvitro.agent.common.httpproxy.config;

import cloud.belvitro.commons.vault.VaultConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * This class encapsulates the configuration to be used with proxy when doing HTTP requests in the internal agent
 * backend.
 */
@Component
public class InternalHttpProxyConfiguration extends HttpProxyConfigurationBase {

    private static final Logger log = LoggerFactory.getLogger(InternalHttpProxyConfiguration.class);

    /**
     * Both paths default to an empty string when the property is absent.
     */
    @Value("${make.proxy-config-path:}")
    private String proxyConfigPathForMake;

    @Value("${belvitro.proxy-config-path:}")
    private String proxyConfigPath;

    public InternalHttpProxyConfiguration(VaultConfiguration vaultConfiguration) {
        super(vaultConfiguration);
    }

    /**
     * The belvitro path takes precedence; the make path is used only when the belvitro path is empty.
     *
     * @return The path of the proxy configuration on disk
     */
    @Override
    public String getProxyConfigPath() {
        // Only null or empty falls through to the make path; a whitespace-only belvitro path is
        // still returned, and the base class then treats it as blank.
        if (StringUtils.isEmpty(proxyConfigPath)) {
            return proxyConfigPathForMake;
        }
        return proxyConfigPath;
    }
}
