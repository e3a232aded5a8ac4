/*
 * Validation failure reported by the service: the non-null RestError supplies the message and
 * stays available through getRestError.
 */
package de.ei.jacars.client.service;

import de.ei.jacars.rest.RestError;

import javax.annotation.Nonnull;

public class JacarsRestValidationClientException extends JacarsRestCallException {
    private final RestError restError;

    public JacarsRestValidationClientException(@Nonnull RestError restError) {
        super(restError.getMessage(), null);
        this.restError = restError;
    }

    @Nonnull
    public RestError getRestError() {
        return restError;
    }
}
