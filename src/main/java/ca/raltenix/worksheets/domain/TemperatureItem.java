/*
 * Ties a checklist item id to a temperature range id as an entity. Through synchronize, a parsed
 * TemperatureItemXML refreshes the range reference in place.
 */
package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.TemperatureItemXML;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TemperatureItem extends AbstractEntity {

    private Long checklistItemId;
    private Long temperatureRangeId;

    /**
     * Passes null for the id and for both references.
     */
    public TemperatureItem() {
        this(null, null, null);
    }

    public TemperatureItem(Long id, Long checklistItemId, Long temperatureRangeId) {
        super(id);
        this.checklistItemId = checklistItemId;
        this.temperatureRangeId = temperatureRangeId;
    }

    /**
     * Copies only the range id from the XML item. The entity id and checklistItemId keep their
     * values, and a null xmlItem throws NullPointerException.
     */
    public void synchronize(TemperatureItemXML xmlItem) {
        this.temperatureRangeId = xmlItem.getTempRangeId();
    }

    /**
     * Lists id and temperatureRangeId but leaves out checklistItemId.
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("id", getId());
        builder.append("temperatureRangeId", temperatureRangeId);

        return builder.toString();
    }

    /**
     * @return the checklistItemId
     */
    public Long getChecklistItemId() {
        return checklistItemId;
    }

    /**
     * @param checklistItemId the checklistItemId to set
     */
    public void setChecklistItemId(Long checklistItemId) {
        this.checklistItemId = checklistItemId;
    }

    /**
     * @return the temperatureRangeId
     */
    public Long getTemperatureRangeId() {
        return temperatureRangeId;
    }

    /**
     * @param temperatureRangeId the temperatureRangeId to set
     */
    public void setTemperatureRangeId(Long temperatureRangeId) {
        this.temperatureRangeId = temperatureRangeId;
    }

}
