package ca.raltenix.worksheets.dto;

/**
 * The outcome of a portal login. Gson fills it from the portal's login JSON, whose keys are these
 * field names: loggedIn, resultCode, username, firstName, lastName, measurementSystem.
 */
public class LoginStatus {

    /**
     * When the JSON has no loggedIn key, Gson leaves this false, so the login counts as failed.
     */
    private boolean loggedIn;
    /**
     * 0 when the JSON has no resultCode key.
     */
    private int resultCode;
    private String username;
    private String firstName;
    private String lastName;
    /**
     * The name of a MeasurementSystem constant.
     */
    private String measurementSystem;

    /**
     * Gson creates the object through this constructor, so the field defaults apply.
     */
    public LoginStatus() {
    }

    /**
     * For results built locally: the names and measurement system stay null.
     */
    public LoginStatus(String username, int resultCode, boolean loggedIn) {
        this.username = username;
        this.resultCode = resultCode;
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(String measurementSystem) {
        this.measurementSystem = measurementSystem;
    }
}
