package cloud.belvitro.agent.common.connector;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

/**
 * This abstract class is used to have a uniformed handle for each execution made to a connector.
 */
@Validated
public abstract class ConnectorBase<K> {


    /**
     * This method serves as a single point of entrypoint to execute a given request inside the connector.
     *
     * @param request single request, containing all the required information to execute the event call.
     * @return the response of the connector.
     */
    public Object apply(@Valid K request) {
        // Rejected here so each connector's execute can rely on a non-null request; @Valid
        // constraints apply only when the call goes through a Spring proxy.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        return execute(request);
    }

    /**
     * Request to be overridden by each of the connectors. This will define their behaviour.
     * @param request single request, containing all the required information to execute the event call.
     */
    protected abstract Object execute(K request);
}
