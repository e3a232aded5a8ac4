/*
 * Client for a document archive REST service: it reads documents by id or filter, downloads
 * archive files as bytes, as a stream or into a temp file, runs text searches and creates
 * documents. Simple request/response calls use the RestTemplate from the base class. Document
 * creation uses a WebClient built per call and blocked for archiveTimeout. Stream downloads use
 * the pooled Apache httpClient owned by this instance, which close shuts down. Remote-call
 * failures become JacarsRestCallException via createJacarsRestCallException, while Assert checks
 * and temp file creation can fail before any call is made.
 */
package de.ei.jacars.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ExchangeFilterFunctions;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class DocumentDTORestServiceImpl extends AbstractRestService implements DocumentDTORestService {

    /**
     * Default wait for document creation in milliseconds (10000 ms = 10 s), used as the block
     * timeout in handleCreateNewDocument.
     */
    private static final long DEFAULT_ARCHIVE_TIMEOUT = 10000;

    /**
     * Pooled client used only by getFileAsStream; a connection stays leased while a returned
     * stream is open, so the limit of 100 caps open downloads at once.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Read afresh by each create call, so a change through setArchiveTimeout applies to the next
     * request.
     */
    private long archiveTimeout = DEFAULT_ARCHIVE_TIMEOUT;

    public DocumentDTORestServiceImpl(@Nonnull String scheme, @Nonnull String host, @Nullable Integer port) {
        super(scheme, host, port);
        // Compression handling is disabled so archive bytes reach the caller as sent, without
        // transparent decompression; both limits are 100, so one host may use the whole pool.
        httpClient = HttpClients.custom()
                .disableContentCompression()
                .setMaxConnTotal(100)
                .setMaxConnPerRoute(100)
                .build();
    }

    /**
     * Called by the container when the bean is destroyed; stream downloads no longer work after
     * the client is closed.
     */
    @PreDestroy
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Restricts the search to the given archive names, replacing any archives set through the
     * builder.
     */
    @Override
    public List<DocumentDTO> getDocumentsByArchivesAndFilter(@Nonnull List<String> archives, @Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
                                                             @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        return getDocuments(archives, builder, pageable, authentication);
    }

    /**
     * Passes null archives, so any archive restriction set through the builder is cleared before
     * sending.
     */
    @Override
    public List<DocumentDTO> getDocumentsByFilter(@Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
                                                  @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        return getDocuments(null, builder, pageable, authentication);
    }

    /**
     * With returnNullIfNotFound a 404 becomes null; any other HTTP error, or a 404 without the
     * flag, is wrapped in JacarsRestCallException.
     */
    @Override
    public DocumentDTO getDocumentById(@Nonnull Long id, boolean returnNullIfNotFound, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(id, "Id is null.");

        final HashMap<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("id", id);
        final URI uri = getURI("rest/1/documents/{id}", null, uriVariables);
        final HttpMethod httpMethod = HttpMethod.GET;

        try {
            final ResponseEntity<DocumentDTO> entity = getRestTemplate(authentication).getForEntity(uri, DocumentDTO.class);
            logRestCall(uri, httpMethod, entity);
            return entity.getBody();
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            // Server errors are 5xx and never equal NOT_FOUND, so they always reach the throw.
            if (returnNullIfNotFound && HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
                return null;
            } else {
                throw createJacarsRestCallException(uri, httpMethod, e);
            }
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }
    }

    @Override
    public byte[] getArchiveFile(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(id, "id is null!");

        final HashMap<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("id", id);
        final URI uri = getURI("/rest/1/archive/{id}", null, uriVariables);
        final HttpMethod httpMethod = HttpMethod.GET;

        final ResponseEntity<byte[]> responseEntity;

        try {
            responseEntity = getRestTemplate(authentication).getForEntity(uri, byte[].class);
            logRestCall(uri, httpMethod, responseEntity);

            // Guards against a non-2xx status that came back without an exception being thrown.
            if (!responseEntity.getStatusCode().is2xxSuccessful()) {
                throw createJacarsRestCallException(uri, httpMethod);
            }
        } catch (JacarsRestCallException e) {
            throw e;
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }

        // A response without a body, e.g. 204, yields an empty array rather than null.
        if (responseEntity.getBody() == null) {
            return new byte[0];
        }

        return responseEntity.getBody();
    }

    /**
     * Returns the open body stream from getFileAsStream; the caller must close it.
     */
    @Override
    public InputStream getArchiveFileAsStream(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(id, "id is null!");

        final HashMap<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("id", id);
        final URI uri = getURI("/rest/1/archive/{id}", null, uriVariables);
        return getFileAsStream(uri, authentication);
    }

    /**
     * Same flow as getArchiveFileAsStream, but against the zip path of the archive.
     */
    @Override
    public InputStream getArchiveFileZipAsStream(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(id, "id is null!");

        final HashMap<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("id", id);
        final URI uri = getURI("/rest/1/archive/{id}/zip", null, uriVariables);
        return getFileAsStream(uri, authentication);
    }

    /**
     * Posts the id list as JSON and writes the binary reply into a temp file that the caller then
     * owns; deleteOnExit removes it when the JVM exits unless it was moved.
     */
    @Override
    public File getMultipleArchiveFile(@Nonnull List<Long> ids, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException, IOException {
        Assert.notNull(ids, "ids are null!");

        // Created before the try, so a failure here surfaces as a plain IOException, not as
        // JacarsRestCallException.
        final File tempFile = File.createTempFile("eAppArchiveApiDownload", null);

        final URI uri = getURI("rest/1/documents/search/byIds/data", null, null);
        final HttpMethod httpMethod = HttpMethod.POST;
        try {
            tempFile.deleteOnExit();

            // The ids are serialised straight into the request stream by a new ObjectMapper, so
            // the body is a JSON array such as [1,2,3].
            final RequestCallback requestCallback = request -> {
                request.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
                request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(request.getBody(), ids);
            };

            // Copies the body to disk while the response is still open; execute closes the
            // response after the extractor returns, so the streaming has to happen here.
            final ResponseExtractor<Void> responseExtractor = response -> {
                logRestCall(uri, httpMethod, response);
                try (FileOutputStream out = new FileOutputStream(tempFile)) {
                    IOUtils.copy(response.getBody(), out);
                }
                return null;
            };

            getRestTemplate(authentication).execute(uri, httpMethod, requestCallback, responseExtractor);
            return tempFile;
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }
    }

    /**
     * Requires non-empty ids and non-null searchText; Assert throws IllegalArgumentException
     * before any request is sent.
     */
    @Override
    public SearchResponseDTO searchByText(@Nonnull SearchRequestDTO searchParameter, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(searchParameter, "searchParameter are null!");
        Assert.notNull(searchParameter.getIds(), "searchParameter.ids are null!");
        Assert.isTrue(!searchParameter.getIds().isEmpty(), "searchParameter.ids is empty!");
        Assert.notNull(searchParameter.getSearchText(), "searchParameter.searchText is null!");

        final URI uri = getURI("rest/1/documents/search/byIds/textsearch", null, null);
        final HttpMethod httpMethod = HttpMethod.POST;
        try {
            final ResponseEntity<SearchResponseDTO> responseEntity = getRestTemplate(authentication).postForEntity(uri, searchParameter, SearchResponseDTO.class);
            logRestCall(uri, httpMethod, responseEntity);
            return responseEntity.getBody();
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }
    }

    /**
     * Value in milliseconds, applied to the block timeout of later create calls.
     */
    @Override
    public void setArchiveTimeout(long archiveTimeout) {
        this.archiveTimeout = archiveTimeout;
    }

    /**
     * A non-null file selects the multipart streaming upload in handleCreateNewDocument.
     */
    @Override
    public DocumentDTO createNewStreamedDocument(@Nonnull FileSystemResource file, @Nonnull ArchiveTransfer archiveTransfer,
                                                 @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(file, "file is null!");
        return handleCreateNewDocument(file, archiveTransfer, authentication);
    }

    /**
     * Uses the JSON path and discards the created document that comes back.
     */
    @Override
    public void createNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        handleCreateNewDocument(null, archiveTransfer, authentication);
    }

    @Override
    public DocumentDTO createAndGetNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        return handleCreateNewDocument(null, archiveTransfer, authentication);
    }

    /**
     * Sends an OPTIONS request to the archive path; any error, including a rejected login, becomes
     * JacarsRestCallException.
     */
    @Override
    public void testConnection(@Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        final URI uri = getURI("/rest/1/archive");

        try {
            final RestTemplate restTemplate = getRestTemplate(authentication);
            restTemplate.optionsForAllow(uri);
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, HttpMethod.OPTIONS, e);
        }
    }

    /**
     * file decides both the endpoint and the body format: with a file, a multipart form with parts
     * archiveTransfer and file goes to the streaming path; without one, archiveTransfer is posted
     * as JSON.
     */
    private DocumentDTO handleCreateNewDocument(FileSystemResource file, ArchiveTransfer archiveTransfer,
                                                UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        Assert.notNull(archiveTransfer, "archiveTransfer is null!");

        // This URI serves logging and exceptions only; the WebClient request resolves its own
        // relative path against the base URL.
        final URI uri = getURI(file != null);
        final HttpMethod httpMethod = HttpMethod.POST;

        try {
            final WebClient webClient = getWebClient(authentication);

            final Mono<ResponseEntity<DocumentDTO>> response;
            if (file != null) {
                final MultipartBodyBuilder builder = new MultipartBodyBuilder();
                builder.part("archiveTransfer", archiveTransfer);
                builder.part("file", file);

                response = webClient.post()
                        .uri("/rest/1/archive/streaming")
                        .contentType(MediaType.MULTIPART_FORM_DATA)
                        .body(BodyInserters.fromMultipartData(builder.build()))
                        .exchangeToMono(clientResponse -> clientResponse.toEntity(DocumentDTO.class));
            } else {
                response = webClient.post()
                        .uri("/rest/1/archive")
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(archiveTransfer)
                        .exchangeToMono(clientResponse -> clientResponse.toEntity(DocumentDTO.class));
            }

            // Waits at most archiveTimeout ms; on timeout Reactor throws IllegalStateException,
            // which the generic catch wraps, so with the default a slow upload fails after 10 s.
            final ResponseEntity<DocumentDTO> responseEntity = response.block(Duration.ofMillis(archiveTimeout));

            // block returns null when the Mono completes without a value.
            if (responseEntity == null) {
                throw createJacarsRestCallException(uri, httpMethod);
            }

            logRestCall(uri, httpMethod, responseEntity);

            // exchangeToMono with toEntity turns error statuses into an entity instead of
            // throwing, so the status has to be checked here.
            if (!responseEntity.getStatusCode().is2xxSuccessful()) {
                throw createJacarsRestCallException(uri, httpMethod, responseEntity.getStatusCode());
            }

            return responseEntity.getBody();
        } catch (JacarsRestCallException e) {
            throw e;
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }
    }

    /**
     * Builds a new WebClient on every call; basic auth is attached only when both username and
     * password are present, otherwise the request goes out without credentials.
     */
    private WebClient getWebClient(UsernamePasswordAuthentication authentication) {
        final WebClient.Builder webClientBuilder = WebClient.builder().baseUrl(getBaseUrl());

        if (authentication != null && authentication.getUsername() != null && authentication.getPassword() != null) {
            webClientBuilder.filter(ExchangeFilterFunctions.basicAuthentication(authentication.getUsername(), authentication.getPassword()));
        }

        return webClientBuilder.build();
    }

    /**
     * Picks the path that matches the endpoint used in handleCreateNewDocument.
     */
    private URI getURI(boolean stream) {
        if (stream) {
            return getURI("/rest/1/archive/streaming");
        }

        return getURI("/rest/1/archive");

    }

    /**
     * A null builder gives an empty DocumentFilterDTO; the archives are then set on it in every
     * case.
     */
    private List<DocumentDTO> getDocuments(@Nullable List<String> archives, @Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
                                           @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        DocumentFilterDTO documentFilterDTO = new DocumentFilterDTO();
        if (builder != null) {
            documentFilterDTO = builder.build();
        }

        documentFilterDTO.setAvailableArchives(archives);

        // Paging travels as query parameters and the filter as the JSON body.
        final MultiValueMap<String, String> uriParams = getPageableParams(pageable);
        final URI uri = getURI("rest/1/documents/search/byFilter", uriParams, null);
        final HttpMethod httpMethod = HttpMethod.POST;

        try {
            final ResponseEntity<DocumentDTO[]> responseEntity = getRestTemplate(authentication).postForEntity(uri, documentFilterDTO, DocumentDTO[].class);
            logRestCall(uri, httpMethod, responseEntity);
            // A null body makes Arrays.asList throw, and the catch wraps that; the returned list
            // has a fixed size and is backed by the array.
            return Arrays.asList(responseEntity.getBody());
        } catch (Exception e) {
            throw createJacarsRestCallException(uri, httpMethod, e);
        }
    }

    /**
     * Returns the live body of an open response, and the caller must close it so the connection
     * goes back to the pool; on any failure success stays false and finally closes the response.
     */
    @Nonnull
    private InputStream getFileAsStream(@Nonnull URI uri, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {

        HttpClientContext context = HttpClientContext.create();
        if (authentication != null && authentication.getUsername() != null && authentication.getPassword() != null) {

            final HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            CredentialsProvider provider = new BasicCredentialsProvider();
            // Credentials are scoped to the host and port of the base class, while the cache key
            // below comes from the URI itself.
            provider.setCredentials(new AuthScope(getHost(), getPort()), new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword()));

            AuthCache authCache = new BasicAuthCache();
            // A BasicScheme cached for the target host makes the client send credentials on the
            // first request instead of waiting for a 401 challenge.
            authCache.put(targetHost, new BasicScheme());

            context.setCredentialsProvider(provider);
            context.setAuthCache(authCache);
        }

        HttpGet request = new HttpGet(uri);
        CloseableHttpResponse response = null;
        boolean success = false;

        try {
            response = httpClient.execute(request, context);
            LOGGER.info("Calling JACARS REST: {} {} -> {} {}", HttpMethod.GET, uri, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());

            final int status = response.getStatusLine().getStatusCode();

            // Accepts 200 to 299 only; 304 or 404, for example, go to the exception together with
            // their numeric status.
            if (status >= HttpStatus.OK.value() && status < HttpStatus.MULTIPLE_CHOICES.value()) {
                InputStream content = response.getEntity().getContent();
                success = true;
                return content;
            } else {
                throw createJacarsRestCallException(uri, HttpMethod.GET, status, null);
            }
        } catch (IOException e) {
            throw createJacarsRestCallException(uri, HttpMethod.GET, e);
        } finally {
            // Closed only on failure, because closing it on success would cut off the stream
            // handed to the caller.
            if (!success && response != null) {
                try {
                    // Close errors are ignored so they don't hide the original exception.
                    response.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
