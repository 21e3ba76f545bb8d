/*
 * Holds one key/value parameter that belongs to an action, by actionId, and can point to another
 * action through linkActionId. The id comes from AbstractEntity.
 */
package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.ActionParameterXML;

public class ActionParameter extends AbstractEntity {
    private Long actionId;
    private String key;
    private String value;
    private Long linkActionId;

    /**
     * Every field, including the id, starts as null.
     */
    public ActionParameter() {
        this(null, null, null, null, null);
    }

    public ActionParameter(Long id, Long actionId, String key, String value, Long linkActionId) {
        super(id);
        this.actionId = actionId;
        this.key = key;
        this.value = value;
        this.linkActionId = linkActionId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getLinkActionId() {
        return linkActionId;
    }

    public void setLinkActionId(Long linkActionId) {
        this.linkActionId = linkActionId;
    }    
    
    public void synchronize(ActionParameterXML newItem) {
        
    }
}
