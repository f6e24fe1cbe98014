/*
 * Unchecked connector client failure that keeps an arbitrary body object next to the usual message
 * and cause.
 */
package cloud.belvitro.agent.common.connector.exception;

public class ConnectorClientException extends RuntimeException {

    private Object body;

    public ConnectorClientException(String message, Throwable cause, Object body) {
        super(message, cause);
        this.body = body;
    }

    public Object getBody() {
        return body;
    }
}
