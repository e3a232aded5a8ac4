/*
 * Failed REST call caused by a timeout, keeping the underlying cause.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallTimeoutException extends JacarsRestCallException {
    public JacarsRestCallTimeoutException(String message, Exception cause) {
        super(message, cause);
    }
}
