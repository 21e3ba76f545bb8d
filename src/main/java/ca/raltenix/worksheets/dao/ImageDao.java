/*
 * Declares storage for image records: lookups by id or by procedure log entry, lists of all,
 * pending or uploaded images, saving, and deleting one id or a set of ids.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.Image;

import java.util.List;
import java.util.Set;

public interface ImageDao {

    public abstract Image fetch(Long id);

    public abstract Image fetchByProcedureLogEntry(String instance_id);

    public abstract Long save(Image image);

    public abstract List<Image> fetchAll();

    public abstract int delete(Long id);

    public abstract List<Image> fetchImagesToUpload();

    public abstract List<Image> fetchUploadedImages();

    public abstract int delete(Set<Long> ids);
}
