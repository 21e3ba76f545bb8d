package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.dto.UserSummary;

/**
 * Miscellaneous application services
 *
 */
public interface ApplicationService {

    /**
     * Unique device ID
     */
    public String getDeviceId();

    /**
     * MAC address of the device
     */
    public String getMacAddress();

    /**
     * Get user details for current user
     */
    public UserSummary getCurrentUser();

    /**
     * Get username for current user
     */
    public String getCurrentUsername();

    /**
     * Register user details for current user
     */
    public void registerCurrentUser(UserSummary currentUser);

    /**
     * Premise of visit
     */
    public PremiseSummary getCurrentPremise();

    /**
     * Restart camera for next photo capture
     */
    public void startCamera();

    /**
     * Stop image capture
     */
    public void stopImageCapture();

    /**
     * Check if in the middle of taking a photo
     */
    public boolean isTakingPhoto();

    /**
     * Set current form item fragment (if known)
     */
    public void setCurrentFormItemFragment(final FormItemDetailListFragment fragment);

    /**
     * Start the background service
     */
    public void startService(final MainActivity mainActivity);

    /**
     * Stop the background service
     */
    public void stopService();

    /**
     * Start image capture for the given form item, if it needs one
     */
    public void startImageCaptureIfRequired(FormItemSummary formItem);

    /**
     * Clear context objects, prior to switching user
     */
    public void clearContext();

}
