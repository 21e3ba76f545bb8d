/*
 * Carries every field of one local user into UserService.saveUser. LoginActivity fills it after a
 * successful login, reusing an existing user's id when one is found.
 */
package ca.raltenix.worksheets.dto;

/**
 * What UserService.saveUser stores for a user: a null id adds a new user, otherwise that user is
 * changed.
 */
public class UserSaveCommand {

    /**
     * Null asks saveUser to add a new user, while an existing id changes that user.
     */
    private Long id;
    private String username;
    /**
     * Kept exactly as set; LoginActivity stores the typed password here.
     */
    private String password;
    private String firstName;
    private String lastName;
    /**
     * False unless set; LoginActivity sets it to true.
     */
    private boolean enabled;
    private String measurementSystem;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The name of a MeasurementSystem constant.
     */
    public String getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(String measurementSystem) {
        this.measurementSystem = measurementSystem;
    }
}
