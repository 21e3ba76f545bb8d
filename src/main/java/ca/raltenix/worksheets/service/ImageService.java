/*
 * Contract for storing image bytes against procedure log and entry instance ids, then listing,
 * marking, deleting and cleaning them up around upload.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.domain.Image;

import java.util.List;

public interface ImageService {

    Image saveImage(final String procedureLogInstanceId, final String procedureLogEntryInstanceId, final byte[] imageData);

    List<Image> fetchImagesToUpload();

    void deleteImage(final Image image);

    void markUploaded(final Image image);

    void cleanupUploaded();

}
