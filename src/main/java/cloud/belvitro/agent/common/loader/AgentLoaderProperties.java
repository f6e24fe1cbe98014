/*
 * Reads the comma-separated loader.path property when the bean is initialised and splits it into a
 * JCo path, an optional libraries path and a deprecated connectors path, which the getters expose.
 * A loader.properties file in the working directory is used when present; otherwise the same name
 * is loaded from the classpath. The getters return null for any path not set, and for all paths
 * before init has run.
 */
package cloud.belvitro.agent.common.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class AgentLoaderProperties {

    private static final Logger log = LoggerFactory.getLogger(AgentLoaderProperties.class);
    private String jCoPath;
    private String librariesPath;

    @Deprecated  // please use getLibrariesPath instead of it
    private String connectorsPath;

    @PostConstruct
    public void init() throws IOException {
        Properties properties;
        File file = new File("loader.properties");

        if (file.exists()) {
            properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        else {
            properties = PropertiesLoaderUtils.loadAllProperties("loader.properties");
        }

        // The first entry is always the JCo path; for example 'jco,libs' sets jCoPath to 'jco' and
        // librariesPath to 'libs'.
        String[] paths = properties.getProperty("loader.path").split(",");
        this.jCoPath = paths[0];

        log.info("'jCoLoaderPath' is set to '{}'", jCoPath);

        // A second entry of "connectors" is the deprecated location; a third entry then names the libraries directory
        if (paths.length > 1 && "connectors".equals(paths[1])) {
            this.connectorsPath = paths[1]; // backwards compatibility

            log.warn("Deprecated 'connectorsLoaderPath' is set to location '{}'. Please move the files from this directory to the " +
                    "new 'libraries' directory, in order to ensure future updates do not break anything", this.connectorsPath);
            // With only the two entries, the libraries path stays null.
            if (paths.length < 3) {
                this.connectorsPath = paths[1]; // backwards compatibility
                log.warn("No path for 'librariesLoaderPath' has been provided");
            }
            else if (paths.length == 3) {
                // With exactly three entries, such as 'jco,connectors,libs', the third becomes the
                // libraries path while the connectors path stays 'connectors'.
                this.librariesPath = paths[2];
                log.info("'librariesLoaderPath' is set to '{}'", librariesPath);
            }
        }
        else if (paths.length > 1) {
            // Any other second entry is taken as the libraries path.
            this.librariesPath = paths[1];
            log.info("'librariesLoaderPath' is set to '{}'", librariesPath);
        }
    }

    public String getJCoPath() {
        return jCoPath;
    }

    @Deprecated
    public String getConnectorsPath() {
        return connectorsPath;
    }

    public String getLibrariesPath() {
        return librariesPath;
    }
}
