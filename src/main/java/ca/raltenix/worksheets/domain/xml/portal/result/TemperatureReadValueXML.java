/*
 * Maps one temperature reading to a temp-read element. The constructor copies each field from a
 * domain TemperatureReadValue, rounding the temperature to two decimals and formatting the reading
 * time through DateUtils. The date, in-range and entry-source attributes are required, while the
 * temperature, action, skip reason, note and action parameter attributes are optional.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.util.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Root(name = "temp-read")
public class TemperatureReadValueXML {
    
// ============================================================================================
    @Attribute(name = "temp", required = false)
    private BigDecimal temperature;
    
    @Attribute(name = "date")
    private String readingDate;
    
    /**
     * A primitive, so it always has a value to write, either true or false.
     */
    @Attribute(name = "in-range")
    private boolean inRange;
    
    @Attribute(name = "action-id", required = false)
    private Long actionId;
    
    @Attribute(name = "skip-reason", required = false)
    private String skipReason;
    
    @Attribute(name = "note", required = false)
    private String note;
    
    @Attribute(name = "action-parameter-id", required = false)
    private Long actionParameterId ;

    /**
     * Declared required, unlike the optional attributes above, so each reading is expected to
     * carry a source string.
     */
    @Attribute(name = "entry-source", required = true)
    private String source ;
    
// ============================================================================================
	public TemperatureReadValueXML() {}
	
	public TemperatureReadValueXML(TemperatureReadValue temperatureValue) {
	    // Rounds HALF_UP to two places, so 21.345 becomes 21.35, 21.344 becomes 21.34 and 5
	    // becomes 5.00. A missing temperature stays null and is not rounded.
	    this.temperature = temperatureValue.getTemperature() == null ? null : temperatureValue.getTemperature().setScale(2, RoundingMode.HALF_UP);
	    this.readingDate = DateUtils.formatDateAsISO(temperatureValue.getReadingDateMillis());
	    this.inRange = temperatureValue.isInRange();
	    this.actionId = temperatureValue.getActionId();
	    this.skipReason = temperatureValue.getSkipReason();
	    this.note = temperatureValue.getNote();
	    this.actionParameterId = temperatureValue.getActionParameterId();
	    this.source = temperatureValue.getSource();
	}

// ============================================================================================
	@Override
	public String toString() {
	    // Labels the source field with its XML name, entry-source, rather than with its field
	    // name.
	    return new ToStringBuilder(this)
	        .append("temperature", temperature)
	        .append("readingDate", readingDate)
	        .append("inRange", inRange)
	        .append("actionId", actionId)
	        .append("actionParameterId", actionParameterId)
	        .append("skipReason", skipReason)
	        .append("note", note)
	        .append("entry-source", source)
	        .toString();
	}
	
} // End of public class TemperatureReadValueXML
// --------------------------------------------------------------------------------------------
