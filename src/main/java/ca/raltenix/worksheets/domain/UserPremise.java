package ca.raltenix.worksheets.domain;

public class UserPremise extends AbstractEntity {

    /**
     * The user is keyed by username, not by a numeric id.
     */
    private String username;
    private Long premiseId;

    /**
     * Use this form when the link already has an id.
     */
    public UserPremise(Long id, String username, Long premiseId) {
        super(id);
        this.username = username;
        this.premiseId = premiseId;
    }

    /**
     * This constructor does not pass an id to super, so the id is left to AbstractEntity's default
     * constructor.
     */
    public UserPremise(String username, Long premiseId) {
        this.username = username;
        this.premiseId = premiseId;
    }

    /**
     * @return the premiseId
     */
    public Long getPremiseId() {
        return premiseId;
    }

    /**
     * @param premiseId the premiseId to set
     */
    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

}
