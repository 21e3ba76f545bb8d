package ca.raltenix.worksheets.dto;

/**
 * The outcome of one results upload: whether it succeeded, a message for the user (may be null)
 * and the error that stopped it (null when none).
 */
public class UploadStatus {

    /**
     * False until setSuccess(true) is called, so a new status counts as failed.
     */
    private boolean success;
    private String message;
    /**
     * Null unless an exception stopped the upload.
     */
    private Exception error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
