/*
 * Describes one item on a form. An item has a name, an alias, a type string, a sort order and an
 * optional list of parameters. It is kept in step with its XML configuration through synchronize.
 */
package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.ChecklistItemXML;
import ca.raltenix.worksheets.util.CoreCollectionUtils;

import java.util.List;

public class ChecklistItem extends AbstractEntity {
    private Long formId;
    private String name;
    private String alias;
    private String checklistItemType;
    /**
     * Sort position, held as a primitive, so it is never null and is 0 by default.
     */
    private long order;

    /**
     * Returns the list reference held by the entity, which is null after the no-arg or
     * six-argument constructor.
     */
    public List<ChecklistItemParameter> getParameters() {
        return parameters;
    }

    private List<ChecklistItemParameter> parameters;

    /**
     * Leaves the id, formId, names, type and parameters null, and sets order to 0.
     */
    public ChecklistItem() {
        this(null, null, null, null, null, 0L, null);
    }

    public ChecklistItem(Long id, Long formId, String name, String alias, String checklistItemType, long order) {
        this(id, formId, name, alias, checklistItemType, order, null);
    }

    /**
     * The parameters list is stored as the same reference the caller passed in.
     */
    public ChecklistItem(Long id, Long formId, String name, String alias, String checklistItemType, long order, List<ChecklistItemParameter> parameters) {
        super(id);
        this.formId = formId;
        this.name = name;
        this.alias = alias;
        this.checklistItemType = checklistItemType;
        this.order = order;
        this.parameters = parameters;
    }

    /**
     * Copies only the name, id and order from the XML item. The formId, alias, type and parameters
     * keep their current values. The entity's id is replaced by the XML id, which changes which
     * row it matches on a later save.
     */
    public void synchronize(ChecklistItemXML xmlItem) {
        this.name = xmlItem.getName();
        this.setId(xmlItem.getId());
        this.order = xmlItem.getOrder();
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getChecklistItemType() {
        return checklistItemType;
    }

    public void setChecklistItemType(String checklistItemType) {
        this.checklistItemType = checklistItemType;
    }

    public void setParameters(List<ChecklistItemParameter> parameters) {
        // Goes through CoreCollectionUtils.listCopy instead of assigning directly as the
        // constructor does.
        this.parameters = CoreCollectionUtils.listCopy(parameters);
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }
}
