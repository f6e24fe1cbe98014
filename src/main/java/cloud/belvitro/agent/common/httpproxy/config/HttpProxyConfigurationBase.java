/*
 * Loads proxy settings from a YAML file whose path each subclass supplies, and returns a
 * ProxyConfiguration, or null when no proxy applies. A blank path or a disabled proxy yields null,
 * a missing file ends the process, and a read or parse failure is rethrown as
 * InvalidProxyConfigFileException. When the configuration has credentials and the vault is
 * enabled, the stored password is replaced by its Vault decryption with the vault key before the
 * object is returned.
 */
package cloud.belvitro.agent.common.httpproxy.config;

import cloud.belvitro.agent.common.httpproxy.exception.InvalidProxyConfigFileException;
import cloud.belvitro.commons.vault.Vault;
import cloud.belvitro.commons.vault.VaultConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpProxyConfigurationBase {

    private static final Logger log = LoggerFactory.getLogger(HttpProxyConfigurationBase.class);

    private final VaultConfiguration vaultConfiguration;

    public HttpProxyConfigurationBase(VaultConfiguration vaultConfiguration) {
        this.vaultConfiguration = vaultConfiguration;
    }

    /**
     * @return the location of the proxy-config file.
     */
    protected abstract String getProxyConfigPath();

    /**
     * Reading  and loading the proxy configuration file.
     *
     * @return ProxyConfiguration containing the proxy configuration.
     * @throws InvalidProxyConfigFileException in case of an error loading the proxy configuration file.
     */
    public ProxyConfiguration loadProxyConfiguration() {
        // A null, empty or whitespace-only path means no proxy file was configured, so callers get
        // null rather than an error.
        if (StringUtils.isBlank(getProxyConfigPath())) {
            return null;
        }

        File proxyConfigFile = new File(getProxyConfigPath());
        if (!proxyConfigFile.exists()) {
            log.error("Proxy config not found: {}", getProxyConfigPath());
            // A path that is configured but points to no file is treated as fatal: the process
            // exits with status 1 instead of running without the proxy.
            System.exit(1);
        }
        try {
            ProxyConfiguration proxyConfiguration =
                    new ObjectMapper(new YAMLFactory())
                            .readValue(proxyConfigFile, ProxyConfiguration.class);
            if (!proxyConfiguration.isEnabled()) {
                log.warn("Proxy is not enabled, requests will not go through the proxy.");
                return null;
            } else {
                if (proxyConfiguration.hasCredentials() && vaultConfiguration.isEnabled()) {
                    proxyConfiguration.setPassword(Vault.decrypt(proxyConfiguration.getPassword(), vaultConfiguration.getKey()));
                }
                return proxyConfiguration;
            }
        } catch (IOException e) {
            throw new InvalidProxyConfigFileException(getProxyConfigPath(), e);
        }
    }
}
