package ca.raltenix.worksheets.domain.xml.portal.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A named temperature range of a form, made of its parts.
 */
@Root(name = "temp-range", strict = false)
public class TemperatureRangeXML {

    /**
     * id and name are required attributes.
     */
    @Attribute
    private Long id;
    @Attribute
    private String name;
    /**
     * The sync iterates this list, so a range needs its temp-range-parts element.
     */
    @ElementList(name = "temp-range-parts", required = false)
    private List<TemperatureRangePartXML> temperatureRangeParts;

    @Override
    public String toString() {
        // The parts list is printed as an array; when the element is absent it prints as null.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("temperatureRangeParts", temperatureRangeParts == null ? null : temperatureRangeParts.toArray())
                .toString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list as parsed, or null when the element is absent.
     */
    public List<TemperatureRangePartXML> getTemperatureRangeParts() {
        return temperatureRangeParts;
    }

}
