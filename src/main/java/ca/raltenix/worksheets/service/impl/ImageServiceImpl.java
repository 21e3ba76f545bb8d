/*
 * Stores images tied to procedure log entries, each as a database row plus a private app file
 * named by the image name. saveImage runs inside a database transaction: it reuses the row and
 * file name already linked to the entry or creates a UUID name, then writes the bytes.
 * fetchImagesToUpload and markUploaded support the upload cycle, and cleanupUploaded removes
 * uploaded images whose log entry no longer exists.
 */
package ca.raltenix.worksheets.service.impl;

import android.content.Context;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.ImageDao;
import ca.raltenix.worksheets.dao.ImageDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDao;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDaoImpl;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.exception.FileRuntimeException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.ImageService;
import ca.raltenix.worksheets.util.TransactionCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public enum ImageServiceImpl implements ImageService {
	INSTANCE;
	
	private static final String LOG = "ImageService";
	
	private ImageDao imageDao = ImageDaoImpl.INSTANCE;
	private ProcedureLogEntryDao procedureLogEntryDao = ProcedureLogEntryDaoImpl.INSTANCE;
	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    /**
     * The row is deleted before the file; a null image is ignored, and a file that cannot be
     * deleted is not reported.
     */
    public void deleteImage(Image image) {
    	if(image != null) {
	    	imageDao.delete(image.getId());
	    	File file = new File(MainActivity.getContext().getFilesDir(), image.getImageName());
	        file.delete();
    	}
    }

    /**
     * One image per log entry: saving again overwrites the same file and resets uploaded to false,
     * so the image is sent again.
     */
    public Image saveImage(final String procedureLogInstanceId, final String procedureLogEntryInstanceId, final byte[] imageData) {
        return databaseService.doInTransaction(new TransactionCallback<Image>() {

            @Override
            public Image doInTransaction() {
                Image image;
                String uuidFileName;
                try {
                	image = imageDao.fetchByProcedureLogEntry(procedureLogEntryInstanceId);
                	if(image == null) {
                		uuidFileName = UUID.randomUUID().toString();
                		image = new Image(uuidFileName, procedureLogInstanceId, procedureLogEntryInstanceId, false);
                	} else {
                		uuidFileName = image.getImageName();
                		image.setUploaded(false);
                	}
                	
                	// save returns the row id, which is stored back on the image so the returned
                	// object carries it.
                	image.setId(imageDao.save(image));

                	// openFileOutput with MODE_PRIVATE replaces any existing file of that name;
                	// the stream is closed in finally even if the write fails.
                	FileOutputStream fos = MainActivity.getContext().openFileOutput(uuidFileName, Context.MODE_PRIVATE);
                	try {
                		fos.write(imageData);
                	} finally {
                		fos.close();
                	}

                    return image;
                } catch (FileNotFoundException e) {
                    Log.d(LOG, "File not found: " + e.getMessage());
                    throw new FileRuntimeException(e);
                } catch (IOException e) {
                    Log.d(LOG, "Error accessing file: " + e.getMessage());
                    throw new FileRuntimeException(e);
                }
            }
        });
    }

    public List<Image> fetchImagesToUpload() {
        return imageDao.fetchImagesToUpload();
    }

    public void markUploaded(Image image) {
    	if(image != null) {
	        image.setUploaded(true);
	        imageDao.save(image);
    	}
    }
    
    public void cleanupUploaded() {
    	// Only uploaded images are checked, and an image is deleted only when its log entry is
    	// gone, so images still referenced stay on disk.
    	List<Image> uploadedImages = imageDao.fetchUploadedImages();
    	ProcedureLogEntry procedureLogEntry;
    	for(Image image: uploadedImages) {
    		procedureLogEntry = procedureLogEntryDao.fetchByInstanceId(image.getProcedureLogEntryInstanceId());
    		if(procedureLogEntry == null) {
    			deleteImage(image);
    		}
    	}
    }

}
