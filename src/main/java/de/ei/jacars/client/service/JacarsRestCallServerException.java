/*
 * Failed REST call on the server side; status is set only by the status constructor and stays null
 * with the message-and-cause one.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallServerException extends JacarsRestCallException {
    private Integer status;

    public JacarsRestCallServerException(Integer status, String message) {
        super(message, null);
        this.status = status;
    }

    public JacarsRestCallServerException(String message, Exception cause) {
        super(message, cause);
    }

    public Integer getStatus() {
        return status;
    }
}
