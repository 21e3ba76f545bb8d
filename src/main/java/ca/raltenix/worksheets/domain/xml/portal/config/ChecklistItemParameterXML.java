package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A parameter of a checklist item; type is the name of a ParameterTypeEnum constant. Flags use
 * int-value (1 on), value list entries a JSON string-value with their sort key in int-value.
 */
@Root(name = "checklist-item-parameter", strict = false)
public class ChecklistItemParameterXML {

    /**
     * id and type are required attributes; without them the element is rejected.
     */
    @Attribute
    private Long id;
    @Attribute
    private String type;
    /**
     * An Integer, so a missing attribute reads as null, not 0.
     */
    @Attribute(name = "int-value", required = false)
    private Integer intValue;
    @Attribute(name = "string-value", required = false)
    private String stringValue;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("type", type)
                .append("intValue", intValue)
                .append("stringValue", stringValue)
                .toString();
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the type attribute, named after the domain field it fills.
     */
    public String getChecklistItemParameterType() {
        return type;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

}
