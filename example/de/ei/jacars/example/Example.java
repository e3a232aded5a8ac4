/*
 * Example of the JACARS client: archives a file, then reads its document and its content back.
 * Arguments: port, username, password, file; the server is on localhost, e.g. the stand-in in stubs/.
 */
package de.ei.jacars.example;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.service.DocumentDTORestServiceImpl;
import de.ei.jacars.client.service.UsernamePasswordAuthentication;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.FileSystemResource;

public class Example {

    public static void main(String[] args) throws Exception {
        // Arguments are read by position: fewer than four throw ArrayIndexOutOfBoundsException,
        // and a non-numeric port throws NumberFormatException.
        final DocumentDTORestServiceImpl service = new DocumentDTORestServiceImpl("http", "localhost", Integer.valueOf(args[0]));
        final UsernamePasswordAuthentication authentication = new UsernamePasswordAuthentication(args[1], args[2]);

        final ArchiveTransfer archiveTransfer = new ArchiveTransfer();
        // Only the archive is set here; file name and data stay null.
        archiveTransfer.setArchive("examples");
        final DocumentDTO created = service.createNewStreamedDocument(new FileSystemResource(args[3]), archiveTransfer, authentication);

        final DocumentDTO document = service.getDocumentById(created.getId(), false, authentication);
        System.out.println("Document " + document.getId() + " in archive " + document.getArchive() + ": " + document.getFileName());
        // The content is decoded as UTF-8, so a file in another encoding prints garbled.
        System.out.println(new String(service.getArchiveFile(document.getId(), authentication), StandardCharsets.UTF_8));
        service.close();
    }
}
