package ca.raltenix.worksheets.domain;

/**
 * Implemented by objects that have an id.
 */
public interface Identifiable<T> {
    /**
     * The type of the id is up to the implementer.
     */
    T getId();
}
