package cloud.belvitro.agent.common.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans every package under cloud.belvitro, so components found there are registered as beans.
 */
@Configuration
@ComponentScan(value = "cloud.belvitro")
public class AutomationAgentCommonConfiguration {
}
