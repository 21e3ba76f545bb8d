package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.TemperatureRangePart;
import ca.raltenix.worksheets.dto.TemperatureRangePartSummary;

import java.util.List;
import java.util.Set;

/**
 * Data access object for the parts of a temperature range, each holding a temperature span, an
 * in-range flag and an optional action.
 */
public interface TemperatureRangePartDao {

    /**
     * Saves temperature range part to the database.
     * If part id is given, then updates existing part.
     *
     * @param part temperature range part.
     * @return generated or updated part identity value.
     */
    Long save(TemperatureRangePart part);

    /**
     * Deletes parts by temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return count of deleted records.
     */
    int deleteByTemperatureRange(Long temperatureRangeId);

    /**
     * Fetches temperature range parts by given temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return list of found temperature range parts.
     */
    List<TemperatureRangePart> fetchByTemperatureRange(Long temperatureRangeId);

    /**
     * Fetches temperature range part summaries by given temperature range identity.
     *
     * @param temperatureRangeId temperature range identity.
     * @return list of found temperature range part summaries.
     */
    List<TemperatureRangePartSummary> fetchSummaryByTemperatureRange(Long temperatureRangeId);

    /**
     * Deletes parts by given list of identities.
     *
     * @param ids list of part identities.
     * @return count of deleted records.
     */
    int delete(Set<Long> ids);

    /**
     * Deletes all temperature range parts.
     *
     * @return count of deleted records.
     */
    int deleteAll();

}
