/*
 * Shared base of REST clients for one server, given by scheme, host and optional port. It builds
 * request URIs under that base, makes a fresh RestTemplate with optional Basic authentication for
 * each call, turns a Pageable into page, size and sort query parameters, and logs calls. The
 * createJacarsRestCallException overloads sort failures into validation, unauthorized, client,
 * timeout and server exceptions, and each message starts with the method and URI.
 */
package de.ei.jacars.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.jacars.rest.RestError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractRestService {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractRestService.class);

    private final String scheme;
    private final String host;
    private final Integer port;

    protected AbstractRestService(@Nonnull String scheme, @Nonnull String host, @Nullable Integer port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port != null ? port : -1;
    }

    public String getBaseUrl() {
        return scheme + "://" + host + (port != null ? ":" + port : "");
    }

    protected URI getURI(@Nonnull String path) {
        return getURI(path, null, null);
    }

    protected URI getURI(@Nonnull String path, @Nullable MultiValueMap<String, String> queryParams, @Nullable Map<String, ?> uriVariables) {
        // A missing leading slash is added, so rest/1/documents and /rest/1/documents give the
        // same URI; expansion gets an empty map when uriVariables is null, and encode() runs after
        // expansion so the filled-in values are percent-encoded too.
        return UriComponentsBuilder.fromUriString(getBaseUrl())
                .path(path.startsWith("/") ? path : "/" + path)
                .queryParams(queryParams)
                .buildAndExpand(uriVariables != null ? uriVariables : Collections.emptyMap())
                .encode()
                .toUri();
    }

    protected RestTemplate getRestTemplate(@Nullable UsernamePasswordAuthentication authentication) {
        // A new template for each call means the Basic interceptor added below belongs only to
        // this call's credentials.
        final RestTemplate restTemplate = new RestTemplate();

        // Basic authentication is added only when the object and both its fields are non-null;
        // otherwise this template adds no Authorization header.
        if (authentication != null && authentication.getUsername() != null && authentication.getPassword() != null) {
            restTemplate.getInterceptors().add(new BasicAuthenticationInterceptor(authentication.getUsername(), authentication.getPassword()));
        }

        return restTemplate;
    }

    protected MultiValueMap<String, String> getPageableParams(@Nullable Pageable pageable) {
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<>();

        // Null or unpaged input gives an empty map. For example PageRequest.of(1, 2,
        // Sort.by("id")) gives page=1, size=2 and sort=id,ASC, with one sort value per order.
        if (pageable != null && pageable.isPaged()) {
            params.add("page", String.valueOf(pageable.getPageNumber()));
            params.add("size", String.valueOf(pageable.getPageSize()));
            pageable.getSort().forEach(order -> params.add("sort", order.getProperty() + "," + order.getDirection()));
        }

        return params;
    }

    protected void logRestCall(@Nonnull URI uri, @Nonnull HttpMethod method, @Nonnull ResponseEntity<?> entity) {
        LOGGER.info("Calling JACARS REST: {} {} -> {} {}", method, uri, entity.getStatusCodeValue(), entity.getStatusCode().getReasonPhrase());
    }

    protected void logRestCall(@Nonnull URI uri, @Nonnull HttpMethod method, @Nonnull ClientHttpResponse response) throws IOException {
        LOGGER.info("Calling JACARS REST: {} {} -> {} {}", method, uri, response.getRawStatusCode(), response.getStatusText());
    }

    protected JacarsRestCallException createJacarsRestCallException(@Nonnull URI uri, @Nonnull HttpMethod method, @Nonnull Exception e) {
        // Only a 400 whose body parses as RestError yields a validation exception; other statuses,
        // or a 400 body that does not parse, go to the status overload with e as the cause.
        if (e instanceof HttpStatusCodeException) {
            final HttpStatusCodeException statusException = (HttpStatusCodeException) e;
            final RestError restError = statusException.getRawStatusCode() == HttpStatus.BAD_REQUEST.value() ? readRestError(statusException) : null;
            return restError != null ? new JacarsRestValidationClientException(restError)
                    : createJacarsRestCallException(uri, method, statusException.getRawStatusCode(), e);
        }

        // Mono.block(Duration) of reactor-core 3.4 throws an IllegalStateException without cause when it times out
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            // The whole cause chain is checked, so a SocketTimeoutException wrapped inside e still
            // counts; String.valueOf turns a null message into "null", so startsWith cannot throw.
            if (cause instanceof SocketTimeoutException || cause instanceof TimeoutException
                    || cause instanceof IllegalStateException && String.valueOf(cause.getMessage()).startsWith("Timeout on blocking read")) {
                return new JacarsRestCallTimeoutException(getMessage(uri, method) + " Timed out.", e);
            }
        }

        // Any other error, such as a refused connection, becomes a server exception with e's
        // message appended.
        return new JacarsRestCallServerException(getMessage(uri, method) + " " + e.getMessage(), e);
    }

    protected JacarsRestCallException createJacarsRestCallException(@Nonnull URI uri, @Nonnull HttpMethod method, @Nonnull HttpStatus status) {
        return createJacarsRestCallException(uri, method, status.value(), null);
    }

    protected JacarsRestCallException createJacarsRestCallException(@Nonnull URI uri, @Nonnull HttpMethod method) {
        return new JacarsRestCallServerException(getMessage(uri, method), null);
    }

    protected JacarsRestCallException createJacarsRestCallException(@Nonnull URI uri, @Nonnull HttpMethod method, int status, @Nullable Exception cause) {
        // For example 401 gives an unauthorized exception, 404 a client exception with status 404
        // and the given cause, and 500 or any status below 400 a server exception without the
        // cause; 401 is tested first because it also lies in the 4xx range.
        final String message = getMessage(uri, method) + " Status: " + status + ".";

        if (status == HttpStatus.UNAUTHORIZED.value()) {
            return new JacarsRestCallUnauthorizedException(message);
        } else if (status >= HttpStatus.BAD_REQUEST.value() && status < HttpStatus.INTERNAL_SERVER_ERROR.value()) {
            return new JacarsRestCallClientException(status, message, cause);
        }

        return new JacarsRestCallServerException(status, message);
    }

    private String getMessage(URI uri, HttpMethod method) {
        return "JACARS REST call failed: " + method + " " + uri + ".";
    }

    @Nullable
    private RestError readRestError(HttpStatusCodeException e) {
        try {
            // A new ObjectMapper with Jackson's defaults: an empty body, invalid JSON or any
            // property besides message throws IOException, and the null returned makes the caller
            // fall back to a status-based exception.
            return new ObjectMapper().readValue(e.getResponseBodyAsByteArray(), RestError.class);
        } catch (IOException ignored) {
            return null;
        }
    }
}
