/*
 * Stand-in for the JACARS archive server, which can't be had here: a small in-memory server for the REST paths
 * that DocumentDTORestServiceImpl calls, with HTTP Basic authentication. Not the real server.
 */
package de.ei.jacars.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTO;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;
import de.ei.jacars.rest.RestError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.Part;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

public class JacarsStubServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final TreeMap<Long, ArchiveTransfer> documents = new TreeMap<>();
    private final String authorization;

    private JacarsStubServer(String username, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Arguments: port, username, password. */
    public static void main(String[] args) {
        final DisposableServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("JACARS stand-in listening on http://127.0.0.1:" + server.port());
        server.onDispose().block();
    }

    public static DisposableServer start(int port, String username, String password) {
        final RouterFunction<ServerResponse> routes = new JacarsStubServer(username, password).routes();
        return HttpServer.create().host("127.0.0.1").port(port)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes)))
                .bindNow();
    }

    private RouterFunction<ServerResponse> routes() {
        return RouterFunctions.route()
                .OPTIONS("/rest/1/archive", request -> ServerResponse.ok().allow(HttpMethod.OPTIONS, HttpMethod.POST).build())
                .POST("/rest/1/archive", request -> request.bodyToMono(ArchiveTransfer.class).flatMap(this::store))
                .POST("/rest/1/archive/streaming", request -> request.multipartData().flatMap(this::storeStreamed))
                .GET("/rest/1/archive/{id}", request -> withDocument(request, (id, document) ->
                        ServerResponse.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).bodyValue(document.getData())))
                .GET("/rest/1/archive/{id}/zip", request -> withDocument(request, (id, document) ->
                        zipResponse(Map.of(String.valueOf(document.getFileName()), document.getData()))))
                .GET("/rest/1/documents/{id}", request -> withDocument(request, (id, document) ->
                        ServerResponse.ok().bodyValue(toDTO(id, document))))
                .POST("/rest/1/documents/search/byFilter", request -> request.bodyToMono(DocumentFilterDTO.class)
                        .flatMap(filter -> ServerResponse.ok().bodyValue(find(filter, request))))
                .POST("/rest/1/documents/search/byIds/data", request -> request.bodyToMono(Long[].class).flatMap(this::zipDocuments))
                .POST("/rest/1/documents/search/byIds/textsearch", request -> request.bodyToMono(SearchRequestDTO.class).flatMap(this::search))
                .filter((request, next) -> authorization.equals(request.headers().firstHeader(HttpHeaders.AUTHORIZATION))
                        ? next.handle(request) : ServerResponse.status(HttpStatus.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"JACARS\"").build())
                .build();
    }

    private synchronized Mono<ServerResponse> store(ArchiveTransfer transfer) {
        if (transfer.getArchive() == null || transfer.getArchive().isBlank()) {
            return badRequest("archive is missing!");
        }

        final long id = documents.isEmpty() ? 1 : documents.lastKey() + 1;
        transfer.setData(transfer.getData() != null ? transfer.getData() : new byte[0]);
        documents.put(id, transfer);
        return ServerResponse.ok().bodyValue(toDTO(id, transfer));
    }

    private Mono<ServerResponse> storeStreamed(MultiValueMap<String, Part> parts) {
        final Part filePart = parts.getFirst("file");

        return Mono.zip(read(parts.getFirst("archiveTransfer")), read(filePart)).flatMap(content -> Mono.fromCallable(() -> {
            final ArchiveTransfer transfer = MAPPER.readValue(content.getT1(), ArchiveTransfer.class);
            if (transfer.getFileName() == null) {
                transfer.setFileName(filePart.headers().getContentDisposition().getFilename());
            }
            transfer.setData(content.getT2());
            return transfer;
        })).flatMap(this::store);
    }

    private Mono<byte[]> read(Part part) {
        return DataBufferUtils.join(part.content()).map(buffer -> {
            final byte[] bytes = new byte[buffer.readableByteCount()];
            buffer.read(bytes);
            DataBufferUtils.release(buffer);
            return bytes;
        }).defaultIfEmpty(new byte[0]);
    }

    private synchronized Mono<ServerResponse> withDocument(ServerRequest request, BiFunction<Long, ArchiveTransfer, Mono<ServerResponse>> handler) {
        final long id = Long.parseLong(request.pathVariable("id"));
        final ArchiveTransfer document = documents.get(id);
        return document != null ? handler.apply(id, document) : ServerResponse.notFound().build();
    }

    private synchronized List<DocumentDTO> find(DocumentFilterDTO filter, ServerRequest request) {
        final long size = Long.parseLong(request.queryParam("size").orElse(String.valueOf(Integer.MAX_VALUE)));
        final long page = Long.parseLong(request.queryParam("page").orElse("0"));

        return documents.entrySet().stream()
                .filter(entry -> filter.getAvailableArchives() == null || filter.getAvailableArchives().contains(entry.getValue().getArchive()))
                .skip(page * size)
                .limit(size)
                .map(entry -> toDTO(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private synchronized Mono<ServerResponse> zipDocuments(Long[] ids) {
        final Map<String, byte[]> entries = new LinkedHashMap<>();

        for (Long id : ids) {
            final ArchiveTransfer document = documents.get(id);
            if (document == null) {
                return ServerResponse.notFound().build();
            }
            entries.put(id + "_" + document.getFileName(), document.getData());
        }

        return zipResponse(entries);
    }

    private synchronized Mono<ServerResponse> search(SearchRequestDTO searchRequest) {
        if (searchRequest.getSearchText() == null || searchRequest.getSearchText().isBlank()) {
            return badRequest("searchText is blank!");
        }

        final List<Long> ids = new ArrayList<>();

        for (Long id : searchRequest.getIds()) {
            final ArchiveTransfer document = documents.get(id);
            if (document != null && new String(document.getData(), StandardCharsets.UTF_8).contains(searchRequest.getSearchText())) {
                ids.add(id);
            }
        }

        final SearchResponseDTO response = new SearchResponseDTO();
        response.setIds(ids);
        return ServerResponse.ok().bodyValue(response);
    }

    private static Mono<ServerResponse> zipResponse(Map<String, byte[]> entries) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            return Mono.error(e);
        }

        return ServerResponse.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).bodyValue(bytes.toByteArray());
    }

    private static Mono<ServerResponse> badRequest(String message) {
        final RestError restError = new RestError();
        restError.setMessage(message);
        return ServerResponse.badRequest().contentType(MediaType.APPLICATION_JSON).bodyValue(restError);
    }

    private static DocumentDTO toDTO(long id, ArchiveTransfer document) {
        final DocumentDTO dto = new DocumentDTO();
        dto.setId(id);
        dto.setArchive(document.getArchive());
        dto.setFileName(document.getFileName());
        return dto;
    }
}
