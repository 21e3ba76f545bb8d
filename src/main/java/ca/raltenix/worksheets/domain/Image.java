package ca.raltenix.worksheets.domain;

/**
 * Describes an image file by name. It is tied to a procedure log and an entry through their
 * instance id strings rather than numeric ids. The uploaded flag records whether the image has
 * been sent.
 */
public class Image extends AbstractEntity {
    private String imageName;
    private String procedureLogInstanceId;
    private String procedureLogEntryInstanceId;
    /**
     * A primitive boolean, so it is always either true or false and never unset.
     */
    private boolean uploaded;
    
    /**
     * Has no id parameter, so the id is left to AbstractEntity's no-arg constructor, as for a new
     * image not yet stored.
     */
    public Image(String imageName, String procedureLogInstanceId, String procedureLogEntryInstanceId, boolean uploaded) {
        init(imageName, procedureLogInstanceId, procedureLogEntryInstanceId, uploaded);
    }
    
    public Image(Long id, String imageName, String procedureLogInstanceId, String procedureLogEntryInstanceId, boolean uploaded) {
        super(id);
        init(imageName, procedureLogInstanceId, procedureLogEntryInstanceId, uploaded);
    }

    /**
     * Shared by both constructors so the four fields are assigned in one place, whatever the id.
     */
    private void init(String imageName, String procedureLogInstanceId, String procedureLogEntryInstanceId, boolean uploaded) {
        this.imageName = imageName;
        this.procedureLogInstanceId = procedureLogInstanceId;
        this.procedureLogEntryInstanceId = procedureLogEntryInstanceId;
        this.uploaded = uploaded;
    }
    
    public String getImageName() {
        return imageName;
    }
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    public String getProcedureLogInstanceId() {
        return procedureLogInstanceId;
    }
    public void setProcedureLogInstanceId(String procedureLogInstanceId) {
        this.procedureLogInstanceId = procedureLogInstanceId;
    }
    public String getProcedureLogEntryInstanceId() {
        return procedureLogEntryInstanceId;
    }
    public void setProcedureLogEntryInstanceId(String procedureLogEntryInstanceId) {
        this.procedureLogEntryInstanceId = procedureLogEntryInstanceId;
    }
    public boolean isUploaded() {
        return uploaded;
    }
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
