package ca.raltenix.worksheets.util;

import ca.raltenix.worksheets.dto.RecordedItemValue;

/**
 * Implemented by views that display realtime updates.
 */
public interface UpdateableAdapter {

    /**
     * Updates the view with the most recent value.
     */
    void refreshDataset(RecordedItemValue mostRecent);
    
}
