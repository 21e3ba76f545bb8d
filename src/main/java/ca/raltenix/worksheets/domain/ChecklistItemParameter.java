package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.ChecklistItemParameterXML;

/**
 * A parameter of a checklist item; the type is the name of a ParameterTypeEnum constant, and the
 * int and string values mean what that type says.
 */
public class ChecklistItemParameter extends AbstractEntity {
    private Long checklistItemId;
    /**
     * Either value may be null. Flags use intValue with 1 for on; value list entries keep a JSON
     * stringValue with their sort key in intValue.
     */
    private Integer intValue;
    private String stringValue;
    private String checklistItemParameterType;

    /**
     * The type arrives as a string and is never checked against ParameterTypeEnum here.
     */
    public ChecklistItemParameter(Long id, Long checklistItemId, Integer intValue, String stringValue, String checklistItemParameterType) {
        super(id);
        this.checklistItemId = checklistItemId;
        this.intValue = intValue;
        this.stringValue = stringValue;
        this.checklistItemParameterType = checklistItemParameterType;
    }

    /**
     * Copies the values and type from the XML and keeps id and checklistItemId.
     */
    public void synchronize(ChecklistItemParameterXML xmlItem) {
        // An attribute missing from the XML becomes null here and replaces any earlier value.
        intValue = xmlItem.getIntValue();
        stringValue = xmlItem.getStringValue();
        checklistItemParameterType = xmlItem.getChecklistItemParameterType();
    }

    public Long getChecklistItemId() {
        return checklistItemId;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getChecklistItemParameterType() {
        return checklistItemParameterType;
    }

}
