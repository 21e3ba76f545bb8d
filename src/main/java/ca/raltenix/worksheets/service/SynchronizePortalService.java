package ca.raltenix.worksheets.service;

import android.app.Activity;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.enums.SyncType;

/**
 * Service for general portal synchronization
 *
 */
public interface SynchronizePortalService {

    /**
     * Start the sync process...
     */
    void beginSync(final MainActivity activity, final SyncType syncType);

    /**
     * Apply the configuration received from the sync
     */
    void syncConfigResults(FSMConfiguration configResult);

    /**
     * Start the automated results uploader
     */
    void startAutoUploader(final Activity activity);

    /**
     * Stop the automated results uploader
     */
    void stopAutoUploader();

    /**
     * Mark the results uploader as complete
     */
    void finishAutoUploader();

    /**
     * Delete all local data
     */
    void deleteEverything();

}
