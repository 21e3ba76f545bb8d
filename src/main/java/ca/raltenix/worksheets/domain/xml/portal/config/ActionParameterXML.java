package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Uses the root name checklist-item, the same as ChecklistItemXML. strict=false lets unknown
 * attributes through without errors.
 */
@Root(name = "checklist-item", strict = false)
public class ActionParameterXML {

    /**
     * Required by default, so an element without id fails to parse.
     */
    @Attribute
    private Long id;
    /**
     * Explicit required=true matches the default; parsing fails when key is absent.
     */
    @Attribute(required = true)
    private String key;
    /**
     * This attribute is optional and may be null when no linked action is given.
     */
    @Attribute(name = "link-action-id", required = false)
    private Long linkActionId;
    @Attribute(required = false)
    private String value;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("linkActionId", linkActionId)
                .append("key", key)
                .append("value", value)
                .toString();
    }

    /**
     * @return the linkActionId
     */
    public Long getLinkActionId() {
        return linkActionId;
    }

    /**
     * @param linkActionId the linkActionId to set
     */
    public void setLinkActionId(Long linkActionId) {
        this.linkActionId = linkActionId;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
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

}
