package ca.raltenix.worksheets.domain.xml.portal.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict=false lets parsing skip unknown attributes and elements.
 */
@Root(name = "checklist-item", strict = false)
public class ChecklistItemXML {

    /**
     * id, alias, name and checklistItemType are required by default, so parsing fails if any of
     * them is missing.
     */
    @Attribute
    private Long id;
    @Attribute
    private String alias;
    @Attribute
    private String name;
    /**
     * No name is given, so the XML attribute must be spelled checklistItemType exactly.
     */
    @Attribute
    private String checklistItemType;
    /**
     * Both lists are optional and stay null when their element is absent, so callers must check
     * for null.
     */
    @ElementList(name = "checklist-item-parameters", required = false)
    private List<ChecklistItemParameterXML> checklistItemParameters;
    @ElementList(name = "temp-items", required = false)
    private List<TemperatureItemXML> temperatureItems;
    /**
     * Optional and null when absent. It is not included in toString.
     */
    @Attribute(required = false)
    private Long order;

    @Override
    public String toString() {
        // Null lists are shown as empty arrays, so the output does not tell an absent list apart
        // from an empty one.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("alias", alias)
                .append("name", name)
                .append("checklistItemType", checklistItemType)
                .append("checklistItemParameters", checklistItemParameters == null ? new Object[0] : checklistItemParameters.toArray())
                .append("temperatureItems", temperatureItems == null ? new Object[0] : temperatureItems.toArray())
                .toString();
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the checklistItemType
     */
    public String getChecklistItemType() {
        return checklistItemType;
    }

    /**
     * @param checklistItemType the checklistItemType to set
     */
    public void setChecklistItemType(String checklistItemType) {
        this.checklistItemType = checklistItemType;
    }

    /**
     * @return the checklistItemParameters
     */
    public List<ChecklistItemParameterXML> getChecklistItemParameters() {
        return checklistItemParameters;
    }

    /**
     * @param checklistItemParameters the checklistItemParameters to set
     */
    public void setChecklistItemParameters(List<ChecklistItemParameterXML> checklistItemParameters) {
        this.checklistItemParameters = checklistItemParameters;
    }

    /**
     * @return the temperatureItems
     */
    public List<TemperatureItemXML> getTemperatureItems() {
        return temperatureItems;
    }

    /**
     * @param temperatureItems the temperatureItems to set
     */
    public void setTemperatureItems(List<TemperatureItemXML> temperatureItems) {
        this.temperatureItems = temperatureItems;
    }

    /**
     * @return the order
     */
    public Long getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(Long order) {
        this.order = order;
    }

}
