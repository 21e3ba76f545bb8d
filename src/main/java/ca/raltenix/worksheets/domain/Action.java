package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.ActionXML;

import java.util.List;

/**
 * An action of a form that a temperature range part can call for; the type is the name of an
 * ActionTypeEnum constant.
 */
public class Action extends AbstractEntity {
    private Long formId;
    private String name;
    private String actionType;
    /**
     * Neither the constructor nor synchronize sets this; it stays null until setActionParameters
     * is called.
     */
    private List<ActionParameter> actionParameters;

    public Action(Long id, Long formId, String name, String actionType) {
        super(id);
        this.formId = formId;
        this.name = name;
        this.actionType = actionType;
    }

    /**
     * Copies name and type from the XML and keeps id and formId.
     */
    public void synchronize(ActionXML xmlItem) {
        // The id, formId and parameters stay as they were, so the parameters are not synchronized
        // here.
        name = xmlItem.getName();
        actionType = xmlItem.getType();
    }

    public Long getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionParameters(List<ActionParameter> actionParameters) {
        this.actionParameters = actionParameters;
    }
}
