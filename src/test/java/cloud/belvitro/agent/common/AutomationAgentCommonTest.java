/*
 * Builds the context the example agent builds, with each setting given as a JVM system property,
 * and checks loader paths, proxy file loading, password decryption and HTTP behaviour through it.
 * Local JDK HTTP servers on free ports act as target and proxy. Helpers record every property,
 * server and context they create, and cleanUp undoes them after each test, or mid-test when a
 * second context must start from fresh settings.
 */
package cloud.belvitro.agent.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.agent.common.connector.exception.ConnectorClientException;
import cloud.belvitro.agent.common.httpproxy.config.InternalHttpProxyConfiguration;
import cloud.belvitro.agent.common.httpproxy.config.ProxyConfiguration;
import cloud.belvitro.agent.common.httpproxy.exception.InvalidProxyConfigFileException;
import cloud.belvitro.agent.common.httpproxy.service.InternalProxyHttpRequestFactory;
import cloud.belvitro.agent.common.loader.AgentLoaderProperties;
import cloud.belvitro.commons.vault.VaultConfiguration;
import cloud.belvitro.example.ConnectorExample;
import cloud.belvitro.example.ConnectorExample.UrlConnector;
import cloud.belvitro.example.ConnectorExample.UrlRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Each job through a context built as an agent builds it, with the settings as system properties.
 */
class AutomationAgentCommonTest {

    /** "s3cret pass" as `openssl enc -aes-256-cbc -pbkdf2 -base64 -A -pass pass:mykey` writes it. */
    private static final String ENCRYPTED = "U2FsdGVkX18+LoNePx9ItX9wEkVajR7kzdcpxBng4R8=";

    /**
     * System properties are shared by the whole JVM, so cleanUp clears every key set here to keep
     * settings from leaking into the next context.
     */
    private final List<String> properties = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();

    @TempDir
    Path dir;

    /**
     * Also called inside tests between two loads; the two lists are emptied so a later call does
     * not stop or close the same server or context twice.
     */
    @AfterEach
    void cleanUp() throws IOException {
        properties.forEach(System::clearProperty);
        servers.forEach(server -> server.stop(0));
        contexts.forEach(AnnotationConfigApplicationContext::close);
        servers.clear();
        contexts.clear();
        // Removes the loader.properties that LoaderPaths writes into the working directory, which
        // would otherwise override the classpath file in later tests.
        Files.deleteIfExists(Paths.get("loader.properties"));
    }

    private AnnotationConfigApplicationContext context(String... keysAndValues) {
        // Arguments are key, value pairs, e.g. ("vault.key", "k") sets vault.key=k; an odd count
        // throws on the last key. They are set before createContext because the beans read them
        // while the context starts.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            System.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            properties.add(keysAndValues[i]);
        }
        AnnotationConfigApplicationContext context = ConnectorExample.createContext();
        contexts.add(context);
        return context;
    }

    private String yaml(String text) throws IOException {
        // Every call writes the same proxy.yml in the temporary directory, replacing earlier text,
        // and returns its path for use as a property value.
        return Files.writeString(dir.resolve("proxy.yml"), text).toString();
    }

    private ProxyConfiguration load(String... keysAndValues) {
        // The tests expect null here when no path is set or the file is disabled.
        return context(keysAndValues).getBean(InternalHttpProxyConfiguration.class).loadProxyConfiguration();
    }

    private String serve(Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            handler.handle(exchange);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpExchange a length of -1 means no body, while 0 would mean a chunked body of any
        // length, so empty bodies map to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Answers with the cookie it was sent, sets one, and gives 404 with a body under /missing. */
    private String target() throws IOException {
        // The Set-Cookie on every response shows whether the client sends the cookie back; with no
        // Cookie header getFirst gives null and the body reads "cookie null".
        return serve(exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            answer(exchange, missing ? 404 : 200, (missing ? "no such page" : "cookie "
                    + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8));
        });
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    @Test
    void contextHoldsTheCommonComponentsWithSettingsFromSystemProperties() {
        AnnotationConfigApplicationContext context = context("vault.enabled", "true", "vault.key", "k");
        context.getBean(AgentLoaderProperties.class);
        context.getBean(InternalProxyHttpRequestFactory.class);
        assertEquals("k", context.getBean(VaultConfiguration.class).getKey());
        assertTrue(context.getBean(VaultConfiguration.class).isEnabled());
    }

    @Nested
    class LoaderPaths {

        private AgentLoaderProperties loader(String loaderPath) throws IOException {
            // With null no file is written, so only the loader.properties on the test classpath
            // applies.
            if (loaderPath != null) {
                Files.writeString(Paths.get("loader.properties"), "loader.path=" + loaderPath);
            }
            return context().getBean(AgentLoaderProperties.class);
        }

        private void assertPaths(AgentLoaderProperties loader, String jco, String connectors, String libraries) {
            assertArrayEquals(new String[] {jco, connectors, libraries},
                    new String[] {loader.getJCoPath(), loader.getConnectorsPath(), loader.getLibrariesPath()});
        }

        @Test
        void classpathFileWithJcoAndLibraries() throws IOException {
            assertPaths(loader(null), "jco", null, "libs");
        }

        @Test
        void workingDirectoryFileTakesPrecedenceWithDeprecatedConnectors() throws IOException {
            // The comma-separated entries map, in order, to the jco, connectors and libraries
            // paths.
            assertPaths(loader("jco,connectors,libs"), "jco", "connectors", "libs");
        }

        @Test
        void connectorsWithoutLibrariesLeavesLibrariesNull() throws IOException {
            assertPaths(loader("jco,connectors"), "jco", "connectors", null);
        }
    }

    @Nested
    class ProxySettings {

        @Test
        void noPathOrDisabledFileGivesNull() throws IOException {
            assertNull(load());
            cleanUp();
            assertNull(load("belvitro.proxy-config-path", yaml("enabled: false\nhost: h\nport: 1\n")));
        }

        @Test
        void makePathIsReadWhenBelvitroPathIsEmpty() throws IOException {
            // An empty belvitro.proxy-config-path counts as unset and make.proxy-config-path is
            // used; the file has no user or password, so hasCredentials is false.
            ProxyConfiguration configuration = load("belvitro.proxy-config-path", "",
                    "make.proxy-config-path", yaml("enabled: true\nhost: h\nport: 3128\nprotocol: http\n"));
            assertEquals("h:3128:http", configuration.getHost() + ":" + configuration.getPort()
                    + ":" + configuration.getProtocol());
            assertFalse(configuration.hasCredentials());
        }

        @Test
        void invalidFileGivesExceptionNamingThePath() throws IOException {
            String path = yaml("enabled: true\nport: [not a port\n");
            // the request factory loads the file while the context starts, so it is the cause of that failure
            Exception e = assertThrows(Exception.class, () -> load("belvitro.proxy-config-path", path));
            // throwableOfType searches the whole cause chain and returns null when no such
            // exception is in it, which would make this line fail with a NullPointerException.
            assertTrue(ExceptionUtils.throwableOfType(e, InvalidProxyConfigFileException.class).getMessage().contains(path));
        }

        @Test
        void passwordIsDecryptedOnlyWithTheVaultEnabled() throws IOException {
            String path = yaml("enabled: true\nhost: h\nport: 1\nuser: agent\npassword: " + ENCRYPTED + "\n");
            // Without the vault enabled the password comes back exactly as written in the file.
            assertEquals(ENCRYPTED, load("belvitro.proxy-config-path", path).getPassword());
            cleanUp();
            // Same file, now with the vault enabled and the key it was encrypted with, so the
            // password comes back decrypted.
            assertEquals("s3cret pass", load("belvitro.proxy-config-path", path,
                    "vault.enabled", "true", "vault.key", "mykey").getPassword());
        }
    }

    @Nested
    class HttpAndConnectors {

        @Test
        void directRequestsKeepNoCookiesAndClientErrorsCarryTheBody() throws IOException {
            String target = "http://" + target();
            UrlConnector connector = context().getBean(UrlConnector.class);
            // Both identical requests see no cookie: the Set-Cookie from the first answer is not
            // sent with the second.
            assertEquals("cookie null", connector.apply(new UrlRequest(target + "/a")));
            assertEquals("cookie null", connector.apply(new UrlRequest(target + "/a")));
            // The 404 reaches the caller as a ConnectorClientException carrying the response body.
            assertEquals("no such page", assertThrows(ConnectorClientException.class,
                    () -> connector.apply(new UrlRequest(target + "/missing"))).getBody());
        }

        @Test
        void requestsGoThroughTheProxyWithTheDecryptedPassword() throws IOException {
            String target = "http://" + target() + "/a";
            String expected = "Basic " + Base64.getEncoder().encodeToString("agent:s3cret pass".getBytes());
            List<String> seen = new ArrayList<>();
            String[] proxy = serve(exchange -> {
                String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
                seen.add(exchange.getRequestURI() + " " + authorization);
                // Without the expected credentials the proxy answers 407 with a Basic challenge,
                // which makes the client retry with Proxy-Authorization.
                if (!expected.equals(authorization)) {
                    exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    answer(exchange, 407, new byte[0]);
                    return;
                }
                // A proxied request carries the absolute target URL, so the handler can open it
                // directly; NO_PROXY keeps that forward from going through a proxy again.
                try (InputStream in = exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY).getInputStream()) {
                    answer(exchange, 200, in.readAllBytes());
                }
            }).split(":");
            String path = yaml(String.format("enabled: true\nhost: %s\nport: %s\nprotocol: http\nuser: agent\n"
                    + "password: %s\n", proxy[0], proxy[1], ENCRYPTED));

            UrlConnector connector = context("belvitro.proxy-config-path", path,
                    "vault.enabled", "true", "vault.key", "mykey").getBean(UrlConnector.class);

            assertEquals("cookie null", connector.apply(new UrlRequest(target)));
            // Exactly two proxy hits: the first without credentials, answered 407, then the retry
            // carrying them.
            assertEquals(List.of(target + " null", target + " " + expected), seen);
        }

        @Test
        void applyRejectsNullAndRequestsThatBreakTheirConstraints() {
            UrlConnector connector = context().getBean(UrlConnector.class);
            // Null is expected to be refused with IllegalArgumentException, and a blank URL, which
            // breaks @NotBlank, with the ConstraintViolationException of the method validation the
            // context includes.
            assertThrows(IllegalArgumentException.class, () -> connector.apply(null));
            assertThrows(ConstraintViolationException.class, () -> connector.apply(new UrlRequest(" ")));
        }
    }
}
