/*
 * Wraps a group of temperature readings as a temp-read-group element, with its temp-read children
 * written inline. Both constructors leave the list unset, so readings reach the group only through
 * setTemperatureValues.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import ca.raltenix.worksheets.domain.TemperatureItemRead;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Root(name = "temp-read-group")
public class TemperatureReadGroupXML {

// ============================================================================================	
	@ElementList(inline = true)
	private List<TemperatureReadValueXML> temperatureValues;

// ============================================================================================
	public TemperatureReadGroupXML() { }
	
	/**
	 * Takes a TemperatureItemRead but copies nothing from it, so the list is still null
	 * afterwards.
	 */
	public TemperatureReadGroupXML(TemperatureItemRead temperatureItemRead) { }

// ============================================================================================
	@Override
	public String toString() {
	    // Appends no fields, so the text names only the class and the instance, not the readings.
	    return new ToStringBuilder(this).toString();
	}
	
// ============================================================================================	
    public void setTemperatureValues(List<TemperatureReadValueXML> temperatureValues) {
        this.temperatureValues = temperatureValues;
    }
	
} // End of public class TemperatureReadGroupXML
// --------------------------------------------------------------------------------------------
