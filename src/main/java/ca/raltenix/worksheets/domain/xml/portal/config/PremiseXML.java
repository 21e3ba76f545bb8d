/*
 * Maps one premise element read by Simple XML into id, name and an optional time zone, as printed
 * through toString and read through getters.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A premise; strict=false ignores other attributes.
 */
@Root(name = "premise", strict = false)
public class PremiseXML {

    /**
     * id and name are required attributes, so Simple rejects a premise without either.
     */
    @Attribute
    private Long id;
    @Attribute
    private String name;
    /**
     * A time zone id such as America/Toronto; optional.
     */
    @Attribute(name = "time-zone", required = false)
    private String timeZone;

    @Override
    public String toString() {
        // Prints all three fields, with a missing time zone shown as null.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("timeZone", timeZone)
                .toString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimeZone() {
        return timeZone;
    }

}
