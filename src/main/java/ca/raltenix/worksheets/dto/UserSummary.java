package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.MeasurementSystem;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A local user as the user list shows it (no password). Users sort by full name ignoring case,
 * then by username.
 */
public class UserSummary implements Serializable, Comparable<UserSummary> {

    /**
     * Kept fixed so a serialized summary can still be read back.
     */
    private static final long serialVersionUID = -4437180925390172647L;

    private Long id;
    private String username;
    private String firstName;
    private String lastName;
    private String measurementSystem;
    private boolean enabled;

    public UserSummary(Long id, String username, String firstName, String lastName, String measurementSystem, boolean enabled) {
        this.id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.measurementSystem = measurementSystem;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when a first or a last name is given.
     */
    public boolean hasName() {
        // A name of only whitespace counts as no name.
        return StringUtils.isNotBlank(firstName) || StringUtils.isNotBlank(lastName);
    }

    /**
     * First and last name joined by a space, or the username when the user has no name; never
     * null.
     */
    public String getFullName() {
        if (hasName()) {
            // Null parts are joined as empty, then trimmed. For example, first " Ann " and no last
            // name become "Ann" + " " + "", which trims to "Ann".
            return StringUtils.join(new String[]{StringUtils.trimToNull(firstName), StringUtils.trimToNull(lastName)}, ' ').trim();
        }
        // A null username gives an empty string.
        return StringUtils.defaultString(username);
    }

    /**
     * The stored name as a MeasurementSystem, or null when none is stored.
     */
    public MeasurementSystem getMeasurementSystem() {
        // valueOf throws IllegalArgumentException for a stored name that is not a constant.
        return measurementSystem == null ? null : MeasurementSystem.valueOf(measurementSystem);
    }

    @Override
    public int compareTo(UserSummary another) {
        // Compares full names ignoring case.
        int result = getFullName().compareToIgnoreCase(another.getFullName());
        // Equal full names are ordered by username, and a null username sorts as "".
        return result != 0 ? result : StringUtils.defaultString(username).compareToIgnoreCase(StringUtils.defaultString(another.username));
    }
}
