/*
 * REST call rejected as unauthorized; it carries a message but no cause.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallUnauthorizedException extends JacarsRestCallException {
    public JacarsRestCallUnauthorizedException(String message) {
        super(message, null);
    }
}
