/*
 * Reads a temp-item element into its id and temperature range id. TemperatureItem.synchronize
 * takes only the range id from it.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "temp-item", strict = false)
public class TemperatureItemXML {

    /**
     * Neither attribute sets required = false, so both id and temp-range-id must appear or parsing
     * fails.
     */
    @Attribute(name = "id")
    private Long id;

    /**
     * The field is a boxed Long, yet it is never null after a successful parse because the
     * attribute is required.
     */
    @Attribute(name = "temp-range-id")
    private Long tempRangeId;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("tempRangeId", tempRangeId)
                .toString();
    }

    /**
     * @return the tempRangeId
     */
    public Long getTempRangeId() {
        return tempRangeId;
    }

    /**
     * @param tempRangeId the tempRangeId to set
     */
    public void setTempRangeId(Long tempRangeId) {
        this.tempRangeId = tempRangeId;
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
