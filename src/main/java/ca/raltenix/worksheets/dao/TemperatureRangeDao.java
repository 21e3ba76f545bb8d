package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.TemperatureRange;
import ca.raltenix.worksheets.dto.TemperatureRangeSummary;

import java.util.List;

/**
 * Data access object for temperature ranges. Deleting a range through it also deletes that range's
 * parts, so callers need not clear parts first.
 */
public interface TemperatureRangeDao {

    /**
     * Saves temperature range to the database.
     *
     * @param temperatureRange temperature range.
     * @return generated identity value.
     */
    Long save(TemperatureRange temperatureRange);

    /**
     * Fetches all temperature range summaries.
     *
     * @return list of temperature range summaries.
     */
    List<TemperatureRangeSummary> fetchAllSummaries();

    /**
     * Fetches all temperature range.
     *
     * @return list of temperature range.
     */
    List<TemperatureRange> fetchAll();

    /**
     * Fetches temperature range with their associated parts by given temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return found temperature range or null if not found.
     */
    TemperatureRange fetchWithRangeParts(Long temperatureRangeId);

    /**
     * Finds temperature ranges by given action identity.
     *
     * @param actionId action identity.
     * @return list of temperature ranges.
     */
    List<TemperatureRange> findByAction(Long actionId);

    /**
     * Finds temperature range by temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return found temperature range or null if not found.
     */
    TemperatureRange find(Long temperatureRangeId);

    /**
     * Finds temperature range by given name.
     *
     * @param name temperature range name.
     * @return list of found temperature range.
     */
    List<TemperatureRange> findByName(String name);

    /**
     * Finds temperature range summary by temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return found temperature range summary or null if not found.
     */
    TemperatureRangeSummary findSummary(Long temperatureRangeId);

    /**
     * Deletes temperature range by given identity.
     *
     * @param id temperature range identity.
     * @return count of deleted records.
     */
    int delete(Long id);

    /**
     * Deletes all temperature ranges.
     *
     * @return count of deleted records.
     */
    int deleteAll();

    /**
     * Fetches temperature ranges by identity of the form.
     *
     * @param formId identity of the form.
     * @return list of found temperature ranges.
     */
    List<TemperatureRange> fetchByForm(Long formId);

}
