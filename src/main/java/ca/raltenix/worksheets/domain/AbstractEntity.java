package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.util.Identifiable;

/**
 * Base of the stored entities: holds the row id, which stays null until the row is saved or the
 * portal gives one.
 */
public abstract class AbstractEntity implements Identifiable<Long> {
    /**
     * Null until the row is saved or the portal supplies an id.
     */
    private Long id;

    public AbstractEntity() {
        this(null);
    }

    /**
     * Used when the entity comes from storage or the portal and already has an id.
     */
    public AbstractEntity(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
