/*
 * Mutable bean holding the ids of the documents a text search matched.
 */
package de.ei.jacars.client.entity;

import java.util.List;

public class SearchResponseDTO {
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
