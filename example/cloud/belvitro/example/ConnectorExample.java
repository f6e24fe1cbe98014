package cloud.belvitro.example;

import cloud.belvitro.agent.common.config.AutomationAgentCommonConfiguration;
import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.agent.common.connector.exception.ConnectorClientException;
import cloud.belvitro.agent.common.httpproxy.service.InternalProxyHttpRequestFactory;
import cloud.belvitro.agent.common.loader.AgentLoaderProperties;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotBlank;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Uses the library as an agent does: one context on {@link AutomationAgentCommonConfiguration}, with method
 * validation and a connector that GETs each URL given as an argument.
 */
public class ConnectorExample {

    /**
     * The context an agent builds: the common configuration, method validation and its connector.
     */
    public static AnnotationConfigApplicationContext createContext() {
        return new AnnotationConfigApplicationContext(
                AutomationAgentCommonConfiguration.class, MethodValidationPostProcessor.class, UrlConnector.class);
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = createContext()) {
            AgentLoaderProperties loader = context.getBean(AgentLoaderProperties.class);
            System.out.printf("jco: %s, connectors: %s, libraries: %s%n",
                    loader.getJCoPath(), loader.getConnectorsPath(), loader.getLibrariesPath());
            UrlConnector connector = context.getBean(UrlConnector.class);
            for (String url : args) {
                try {
                    System.out.printf("%s -> %s%n", url, connector.apply(new UrlRequest(url)));
                } catch (ConnectorClientException e) {
                    System.out.printf("%s -> client error: %s%n", url, e.getBody());
                } catch (ConstraintViolationException e) {
                    System.out.printf("'%s' -> rejected: %s%n", url, e.getMessage());
                }
            }
        }
    }

    /**
     * The request of {@link UrlConnector}: the URL to GET.
     */
    public static class UrlRequest {

        @NotBlank
        private final String url;

        public UrlRequest(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * GETs the request's URL through the internal proxy request factory and returns the body.
     */
    public static class UrlConnector extends ConnectorBase<UrlRequest> {

        private final RestTemplate restTemplate;

        public UrlConnector(InternalProxyHttpRequestFactory internalProxyHttpRequestFactory) {
            this.restTemplate = new RestTemplate(internalProxyHttpRequestFactory);
        }

        @Override
        protected Object execute(UrlRequest request) {
            try {
                return restTemplate.getForObject(request.getUrl(), String.class);
            } catch (HttpStatusCodeException e) {
                throw new ConnectorClientException(e.getMessage(), e, e.getResponseBodyAsString());
            }
        }
    }
}
