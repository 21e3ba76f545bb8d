/*
 * Contract for fetching a temperature range's full summary by its id.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.TemperatureRangeSummaryFull;

public interface TemperatureRangeService {

    TemperatureRangeSummaryFull fetchSummary(Long id);

}
