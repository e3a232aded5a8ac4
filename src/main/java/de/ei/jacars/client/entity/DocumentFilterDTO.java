/*
 * Mutable bean listing the archive names a document query is limited to; the list is null until
 * set.
 */
package de.ei.jacars.client.entity;

import java.util.List;

public class DocumentFilterDTO {
    private List<String> availableArchives;

    public List<String> getAvailableArchives() {
        return availableArchives;
    }

    public void setAvailableArchives(List<String> availableArchives) {
        this.availableArchives = availableArchives;
    }
}
