/*
 * Each build() returns a new filter whose archive list is still null.
 */
package de.ei.jacars.client.entity;

public class DocumentFilterDTOBuilder {

    public DocumentFilterDTO build() {
        return new DocumentFilterDTO();
    }
}
