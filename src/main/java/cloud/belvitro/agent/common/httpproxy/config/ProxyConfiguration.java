/*
 * Mutable bean of proxy settings, filled through its setters and read through its getters.
 * hasCredentials is the one member with logic: it tells whether both user and password carry
 * non-whitespace text.
 */
package cloud.belvitro.agent.common.httpproxy.config;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxy settings as read from the proxy-config YAML file.
 */
public class ProxyConfiguration {

    private boolean enabled;
    private String host;
    /**
     * Primitive fields, so an unset port stays 0 and an unset enabled flag stays false.
     */
    private int port;
    private String protocol;
    private String user;
    /**
     * The tests show this comes back still encrypted unless the vault is enabled, and decrypted
     * when it is.
     */
    private String password;

    /**
     * @return true when both user and password are not blank.
     */
    public boolean hasCredentials() {
        return StringUtils.isNoneBlank(user, password);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
