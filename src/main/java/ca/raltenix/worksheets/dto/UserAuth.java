package ca.raltenix.worksheets.dto;

/**
 * The portal credentials of a user, sent as HTTP Basic authentication.
 */
public class UserAuth {

    private String username;
    private String password;

    /**
     * The values are kept as given; empty or null values are not checked here.
     */
    public UserAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
