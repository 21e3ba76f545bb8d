package ca.raltenix.worksheets.domain.xml.portal.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One form with its items, temperature ranges, actions and schedules. strict=false ignores
 * unknown content.
 */
@Root(name = "form", strict = false)
public class FormXML {

    /**
     * id and name are required; type is the name of a FormTypeEnum constant, and a missing type
     * is read as a checklist.
     */
    @Attribute
    private Long id;
    /**
     * Required, like id.
     */
    @Attribute
    private String name;
    /**
     * Null when absent; this class does not default it.
     */
    @Attribute(required = false)
    private String type;
    /**
     * Read from the version attribute, not from a versionNumber attribute.
     */
    @Attribute(name = "version", required = false)
    private Integer versionNumber;

    /**
     * Every list is optional and stays null when its element is absent.
     */
    @ElementList(name = "checklist-items", required = false)
    private List<ChecklistItemXML> checklistItems;
    @ElementList(name = "temp-ranges", required = false)
    private List<TemperatureRangeXML> temperatureRanges;
    /**
     * With no name given, Simple XML uses the field names, so the elements are actions and
     * schedules.
     */
    @ElementList(required = false)
    private List<ActionXML> actions;
    @ElementList(required = false)
    private List<ScheduleXML> schedules;

    @Override
    public String toString() {
        // Each list is printed as an array so its elements show up; a list missing from the XML
        // prints as null.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("type", type)
                .append("versionNumber", versionNumber)
                .append("checklistItems", checklistItems == null ? null : checklistItems.toArray())
                .append("temperatureRanges", temperatureRanges == null ? null : temperatureRanges.toArray())
                .append("actions", actions == null ? null : actions.toArray())
                .append("schedules", schedules == null ? null : schedules.toArray())
                .toString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    /**
     * Each list getter returns the list as parsed, or null when its element is absent, never an
     * empty list.
     */
    public List<ChecklistItemXML> getChecklistItems() {
        return checklistItems;
    }

    public List<TemperatureRangeXML> getTemperatureRanges() {
        return temperatureRanges;
    }

    public List<ActionXML> getActions() {
        return actions;
    }

    public List<ScheduleXML> getSchedules() {
        return schedules;
    }

}
