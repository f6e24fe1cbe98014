/*
 * Unchecked error for an unreadable proxy config file, naming the path in its message.
 */
package cloud.belvitro.agent.common.httpproxy.exception;

public class InvalidProxyConfigFileException extends RuntimeException {

    public InvalidProxyConfigFileException(String path, Throwable cause) {
        super(String.format("Error reading proxy config %s ", path), cause);
    }
}
