/*
 * Failed REST call on the client side, carrying an HTTP status that may be null because it is a
 * boxed Integer.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallClientException extends JacarsRestCallException {
    private final Integer status;

    public JacarsRestCallClientException(Integer status, String message) {
        super(message, null);
        this.status = status;
    }

    public JacarsRestCallClientException(Integer status, String message, Exception cause) {
        super(message, cause);
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
