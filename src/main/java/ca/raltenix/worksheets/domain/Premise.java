package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.PremiseXML;
import ca.raltenix.worksheets.util.Nameable;

/**
 * Holds a premise with its display name and time zone string. It exposes its id and name through
 * Nameable and can refresh both fields from an XML record.
 */
public class Premise extends AbstractEntity implements Nameable<Long> {
    private String name;
    private String timeZone;

    public Premise(Long id, String name, String timeZone) {
        super(id);
        this.name = name;
        this.timeZone = timeZone;
    }

    /**
     * Returns the name of the premise.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Overwrites the name and time zone from the XML item and leaves the id unchanged.
     */
    public void synchronize(PremiseXML newItem) {
        name = newItem.getName();
        timeZone = newItem.getTimeZone();
    }

    /**
     * Returned as the raw stored string, with no parsing or checking.
     */
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
