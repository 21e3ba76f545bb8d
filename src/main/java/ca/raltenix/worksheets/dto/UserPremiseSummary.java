/*
 * Serializable link from a username to a premise, held as an id, the username and the premise id,
 * all set once in the constructor and then only read.
 */
package ca.raltenix.worksheets.dto;

import java.io.Serializable;

public class UserPremiseSummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private String username;
    private Long premiseId;

    public UserPremiseSummary(Long id, String username, Long premiseId) {
        this.id = id;
        this.username = username;
        this.premiseId = premiseId;
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public Long getPremiseId() {
        return premiseId;
    }
}
