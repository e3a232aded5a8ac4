/*
 * Client contract for a document archive reached over REST: list document descriptions by archives
 * and filter with optional paging, read one description by id, fetch content as a byte array, a
 * stream, a zipped stream or one file for several ids, search text in given documents, and archive
 * documents from an ArchiveTransfer or as an uploaded file. All methods but setArchiveTimeout take
 * an optional UsernamePasswordAuthentication and declare JacarsRestCallException.
 */
package de.ei.jacars.client.service;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Pageable;

public interface DocumentDTORestService {

    List<DocumentDTO> getDocumentsByArchivesAndFilter(@Nonnull List<String> archives, @Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
                                                      @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    List<DocumentDTO> getDocumentsByFilter(@Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
                                           @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    /**
     * returnNullIfNotFound picks how an unknown id ends: the tests expect null when it is true and
     * a JacarsRestCallClientException with status 404 when it is false.
     */
    DocumentDTO getDocumentById(@Nonnull Long id, boolean returnNullIfNotFound, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    byte[] getArchiveFile(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    InputStream getArchiveFileAsStream(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    InputStream getArchiveFileZipAsStream(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    /**
     * Unlike the stream methods it hands back a File and may also throw IOException; the tests
     * read that file as a zip with one entry per id, in the order given.
     */
    File getMultipleArchiveFile(@Nonnull List<Long> ids, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException, IOException;

    SearchResponseDTO searchByText(@Nonnull SearchRequestDTO searchParameter, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    void setArchiveTimeout(long archiveTimeout);

    DocumentDTO createNewStreamedDocument(@Nonnull FileSystemResource file, @Nonnull ArchiveTransfer archiveTransfer,
                                          @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    /**
     * Unlike createAndGetNewDocument it returns nothing, so the caller learns no id for the new
     * document.
     */
    void createNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    DocumentDTO createAndGetNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

    void testConnection(@Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException;
}
