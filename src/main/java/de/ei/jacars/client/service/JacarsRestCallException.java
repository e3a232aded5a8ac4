/*
 * Checked base type for failed archive REST calls, extended by the specific variants.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallException extends Exception {

    public JacarsRestCallException(String message, Exception cause) {
        super(message, cause);
    }
}
