/*
 * Carries one local user's columns as plain get and set pairs, with the row id held by
 * AbstractEntity.
 */
package ca.raltenix.worksheets.domain;

/**
 * A local user of the device. The measurement system is stored as the name of a
 * MeasurementSystem constant.
 */
public class User extends AbstractEntity {
    private String username;
    private String firstName;
    private String lastName;
    /**
     * Kept exactly as set; this class does not transform it.
     */
    private String password;
    /**
     * Stays a string here, so a bad name only fails where it is turned into a MeasurementSystem.
     */
    private String measurementSystem;
    /**
     * A disabled user is the default from the no-argument constructor.
     */
    private boolean enabled;

    public User() {
        // Every field starts as null and the user is not enabled.
        this(null, null, null, null, null, null, false);
    }

    /**
     * A null id marks a user not yet saved; the values are stored without checks, so any of them
     * may be null.
     */
    public User(Long id, String username, String firstName, String lastName, String password, String measurementSystem, boolean enabled) {
        super(id);
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.measurementSystem = measurementSystem;
        this.enabled = enabled;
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

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(String measurementSystem) {
        this.measurementSystem = measurementSystem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
