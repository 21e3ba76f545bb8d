package ca.raltenix.worksheets.util;

/**
 * Use to define a method to execute within a transaction boundary
 */
public interface TransactionCallback<T> {

    /**
     * Performs the operations that belong to the transaction.
     */
    T doInTransaction();
    
}
