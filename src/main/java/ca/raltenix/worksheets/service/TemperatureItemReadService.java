package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.TemperatureItemReadSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;

import java.util.List;

/**
 * Temperature reads for a temperature item within one procedure log.
 */
public interface TemperatureItemReadService {

    /**
     * Fetch a list of temperature item read values by temperature item id
     */
    List<TemperatureReadValueSummary> fetchReadValues(Long temperatureItemId, Long procedureLogId);

    /**
     * Fetch a summary of a temperature item read by temperatureItemId
     */
    TemperatureItemReadSummary fetchSummary(Long temperatureItemId, Long procedureLogId);

}
