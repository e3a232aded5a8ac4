/*
 * Integration tests running DocumentDTORestServiceImpl against a JacarsStubServer started on a
 * free port before each test and disposed after it, so every test begins with an empty store whose
 * ids count up from 1. Most documents are archived through createAndGetNewDocument by the helpers,
 * zip downloads are unpacked into their entry texts, and each test checks one area: listing and
 * paging, lookup by id, downloads, text search, both archiving methods, credentials, and failures
 * to connect.
 */
package de.ei.jacars.client.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.stub.JacarsStubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.PageRequest;

import reactor.netty.DisposableServer;

class DocumentDTORestServiceImplTest {

    /**
     * Must match the credentials given to JacarsStubServer.start below; WRONG_PASSWORD differs
     * only in the password, so the server's Authorization check fails with 401.
     */
    private static final UsernamePasswordAuthentication AUTHENTICATION = new UsernamePasswordAuthentication("user", "secret");
    private static final UsernamePasswordAuthentication WRONG_PASSWORD = new UsernamePasswordAuthentication("user", "wrong");

    private DisposableServer server;
    private DocumentDTORestServiceImpl service;

    @BeforeEach
    void start() {
        // Port 0 lets the system choose a free port, which server.port() then reports to the
        // client.
        server = JacarsStubServer.start(0, "user", "secret");
        service = new DocumentDTORestServiceImpl("http", "127.0.0.1", server.port());
    }

    @AfterEach
    void stop() throws Exception {
        service.close();
        server.disposeNow();
    }

    private DocumentDTO archive(String archive, String content) throws JacarsRestCallException {
        return service.createAndGetNewDocument(transfer(archive, content), AUTHENTICATION);
    }

    private static ArchiveTransfer transfer(String archive, String content) {
        final ArchiveTransfer archiveTransfer = new ArchiveTransfer();
        archiveTransfer.setArchive(archive);
        // For example transfer("a", "one") gives the file name one.txt with the content bytes of
        // "one".
        archiveTransfer.setFileName(content + ".txt");
        archiveTransfer.setData(content.getBytes(UTF_8));
        return archiveTransfer;
    }

    private static List<String> zipContents(InputStream in) throws Exception {
        final List<String> contents = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are read in the order they are stored, each decoded whole as UTF-8.
            while (zip.getNextEntry() != null) {
                contents.add(new String(zip.readAllBytes(), UTF_8));
            }
        }
        return contents;
    }

    @Test
    void findsDocumentsByArchivesAndPage() throws Exception {
        archive("a", "one");
        archive("b", "two");
        archive("a", "three");

        // Documents 1 and 3 are in archive a and come back in id order, so index 1 is three.txt.
        assertEquals("three.txt", service.getDocumentsByArchivesAndFilter(List.of("a"), new DocumentFilterDTOBuilder(), null, AUTHENTICATION).get(1).getFileName());
        assertEquals(3, service.getDocumentsByFilter(null, null, AUTHENTICATION).size());
        // The server skips page times size, 1 * 2 = 2, documents, so page 1 starts with id 3.
        assertEquals(3L, service.getDocumentsByFilter(null, PageRequest.of(1, 2), AUTHENTICATION).get(0).getId());
    }

    @Test
    void readsDocumentByIdOrReportsItsAbsence() throws Exception {
        final DocumentDTO created = archive("a", "one");

        assertEquals("one.txt", service.getDocumentById(created.getId(), false, AUTHENTICATION).getFileName());
        // Id 99 was never created, since only id 1 exists here.
        assertNull(service.getDocumentById(99L, true, AUTHENTICATION));
        assertEquals(404, assertThrows(JacarsRestCallClientException.class, () -> service.getDocumentById(99L, false, AUTHENTICATION)).getStatus());
    }

    @Test
    void downloadsContentAsBytesStreamAndZip() throws Exception {
        final Long id = archive("a", "content").getId();

        assertArrayEquals("content".getBytes(UTF_8), service.getArchiveFile(id, AUTHENTICATION));
        try (InputStream in = service.getArchiveFileAsStream(id, AUTHENTICATION)) {
            assertArrayEquals("content".getBytes(UTF_8), in.readAllBytes());
        }
        assertEquals(List.of("content"), zipContents(service.getArchiveFileZipAsStream(id, AUTHENTICATION)));
        assertEquals(404, assertThrows(JacarsRestCallClientException.class, () -> service.getArchiveFileAsStream(99L, AUTHENTICATION)).getStatus());
    }

    @Test
    void downloadsSeveralDocumentsIntoOneFile() throws Exception {
        // The ids 1 and 2 are passed in that order, and the zip entries are expected in the same
        // order.
        final File file = service.getMultipleArchiveFile(List.of(archive("a", "one").getId(), archive("b", "two").getId()), AUTHENTICATION);

        assertEquals(List.of("one", "two"), zipContents(new FileInputStream(file)));
    }

    @Test
    void searchesTextAndReportsTheServersValidationError() throws Exception {
        final SearchRequestDTO request = new SearchRequestDTO();
        request.setIds(List.of(archive("a", "alpha beta").getId(), archive("a", "gamma").getId()));
        request.setSearchText("beta");

        // Document 1 holds "alpha beta" and document 2 holds "gamma", so only id 1 contains
        // "beta".
        assertEquals(List.of(1L), service.searchByText(request, AUTHENTICATION).getIds());

        // A blank text makes the server answer 400 with a RestError body, which the client turns
        // into a validation exception.
        request.setSearchText(" ");
        assertEquals("searchText is blank!",
                assertThrows(JacarsRestValidationClientException.class, () -> service.searchByText(request, AUTHENTICATION)).getRestError().getMessage());
    }

    @Test
    void archivesJsonAndStreamedDocuments(@TempDir Path directory) throws Exception {
        // First document in the empty store, so it gets id 1, which is read back below.
        service.createNewDocument(transfer("a", "json"), AUTHENTICATION);
        final Path path = Files.writeString(directory.resolve("streamed.txt"), "streamed");
        final ArchiveTransfer archiveTransfer = new ArchiveTransfer();
        // No file name is set, so the expected streamed.txt must come from the uploaded file.
        archiveTransfer.setArchive("b");

        final DocumentDTO streamed = service.createNewStreamedDocument(new FileSystemResource(path), archiveTransfer, AUTHENTICATION);

        assertEquals("streamed.txt", streamed.getFileName());
        assertArrayEquals("json".getBytes(UTF_8), service.getArchiveFile(1L, AUTHENTICATION));
        assertArrayEquals("streamed".getBytes(UTF_8), service.getArchiveFile(streamed.getId(), AUTHENTICATION));
    }

    @Test
    void testsConnectionAndReportsWrongCredentials() throws Exception {
        service.testConnection(AUTHENTICATION);

        assertThrows(JacarsRestCallUnauthorizedException.class, () -> service.testConnection(WRONG_PASSWORD));
        // The server rejects wrong credentials before looking up id 1, so that id need not exist.
        assertThrows(JacarsRestCallUnauthorizedException.class, () -> service.getMultipleArchiveFile(List.of(1L), WRONG_PASSWORD));
        assertThrows(JacarsRestCallUnauthorizedException.class, () -> service.getArchiveFileAsStream(1L, WRONG_PASSWORD));
        assertThrows(JacarsRestCallUnauthorizedException.class, () -> service.createNewDocument(transfer("a", "x"), WRONG_PASSWORD));
    }

    @Test
    void reportsTimeoutAndUnreachableServer() throws Exception {
        // With the server gone the connection is refused, which maps to a server exception rather
        // than a timeout.
        server.disposeNow();
        assertThrows(JacarsRestCallServerException.class, () -> service.testConnection(AUTHENTICATION));

        // This socket never accepts or answers, so the request gets no response and the call can
        // only end by the timeout set below.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The old client is closed before being replaced; stop() closes the new one.
            service.close();
            service = new DocumentDTORestServiceImpl("http", "127.0.0.1", silent.getLocalPort());
            service.setArchiveTimeout(300);
            assertThrows(JacarsRestCallTimeoutException.class, () -> service.createNewDocument(transfer("a", "x"), AUTHENTICATION));
        }
    }
}
