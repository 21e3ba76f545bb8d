/*
 * Pairs a push registration id string with the premise id it is registered for; both are fixed at
 * construction.
 */
package ca.raltenix.worksheets.dto;

public class PushRegistrationDetails {

    private String registrationId;
    private Long premiseId;

    public PushRegistrationDetails(String registrationId, Long premiseId) {
        super();
        this.registrationId = registrationId;
        this.premiseId = premiseId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public Long getPremiseId() {
        return premiseId;
    }

}
