/*
 * Mutable bean for an error message that AbstractRestService parses from a 400 response body.
 */
package de.ei.jacars.rest;

public class RestError {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
