package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.TemperatureItemReadSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;

import java.util.List;

/**
 * Temperature reads for a form item within one procedure log.
 */
public interface TemperatureItemReadService {

    /**
     * Fetch a list of temperature item read values by temp item read id
     */
    List<TemperatureReadValueSummary> fetchReadValues(Long temperatureItemReadId, Long procedureLogId);

    /**
     * Fetch a summary of a temperature item read by formItemId
     */
    TemperatureItemReadSummary fetchSummary(Long formItemId, Long procedureLogId);

}
