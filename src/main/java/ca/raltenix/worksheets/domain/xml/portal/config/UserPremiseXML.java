/*
 * Maps one user-premise element that pairs a username with a premise id, for Simple XML.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Other attributes on the element are skipped because strict is false.
 */
@Root(strict = false)
public class UserPremiseXML {

    /**
     * Both attributes are required by default, so an element missing premise-id or username fails
     * to parse.
     */
    @Attribute(name = "premise-id")
    private Long premiseId;
    /**
     * The username is read as raw text, with no trimming or checks here.
     */
    @Attribute(name = "username")
    private String username;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("username", username)
                .append("premiseId", premiseId)
                .toString();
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
