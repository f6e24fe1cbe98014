// Stand-in for the Vault settings of the separate commons library, which no registry serves.
package cloud.belvitro.commons.vault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Whether the Vault is enabled, and the key it decrypts with.
 */
@Component
public class VaultConfiguration {

    @Value("${vault.enabled:false}")
    private boolean enabled;

    @Value("${vault.key:}")
    private String key;

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }
}
