/*
 * Holds a named temperature range that belongs to a form, together with the parts that divide it.
 * Every way of giving it parts, constructor or setter, goes through setRangeParts and so through
 * CoreCollectionUtils.listCopy. Through synchronize, a parsed TemperatureRangeXML refreshes the
 * name alone.
 */
package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.TemperatureRangeXML;
import ca.raltenix.worksheets.util.CoreCollectionUtils;
import ca.raltenix.worksheets.util.Nameable;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TemperatureRange extends AbstractEntity implements Nameable<Long> {

    private List<TemperatureRangePart> rangeParts;
    private String name;
    private Long formId;

    public TemperatureRange() {
        this(null, null, null, null);
    }

    public TemperatureRange(Long id, Long formId, String name) {
        // Passes null parts on to setRangeParts, so what listCopy makes of null decides what
        // getRangeParts then returns.
        this(id, formId, name, null);
    }

    public TemperatureRange(Long id, Long formId, String name, List<TemperatureRangePart> rangeParts) {
        super(id);
        this.name = name;
        this.formId = formId;
        // Calls the setter instead of assigning the field, so the constructor stores the same
        // listCopy result the setter would.
        setRangeParts(rangeParts);
    }

    /**
     * @return the name
     */
    @Override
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
     * @return the rangeParts
     */
    public List<TemperatureRangePart> getRangeParts() {
        return rangeParts;
    }

    /**
     * @param rangeParts the rangeParts to set
     */
    public void setRangeParts(List<TemperatureRangePart> rangeParts) {
        this.rangeParts = CoreCollectionUtils.listCopy(rangeParts);
    }

    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("id", getId());
        builder.append("name", name);
        builder.append("rangeParts", rangeParts);

        return builder.toString();
    }

    /**
     * Only the name is taken from the XML. The formId, rangeParts and id keep their values.
     */
    public void synchronize(TemperatureRangeXML xmlItem) {
        this.name = xmlItem.getName();
    }

    /**
     * @return the formId
     */
    public Long getFormId() {
        return formId;
    }

    /**
     * @param formId the formId to set
     */
    public void setFormId(Long formId) {
        this.formId = formId;
    }

}
