/*
 * Contract for uploading images and outstanding results and registering for push, with each call
 * authenticated by the given UserAuth.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.PushRegistrationDetails;
import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.dto.UserAuth;

public interface ResultsUploadService {

    public void uploadImages(final UserAuth userAuth);

    /**
     * Reports the outcome as an UploadStatus, while uploadImages returns nothing.
     */
    public UploadStatus uploadOutstanding(final UserAuth userAuth);

    void registerForPush(final UserAuth userAuth, PushRegistrationDetails details);

}
