package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.TemperatureReadValue;

import java.util.List;
import java.util.Set;

/**
 * Data access object that manages temperature read value data.
 */
public interface TemperatureReadValueDao {

    /**
     * Saves temperature read value to the database.
     * If value id is given, then updates existing value.
     *
     * @param value temperature read value.
     * @return generated or updated value identity value.
     */
    Long save(TemperatureReadValue value);

    /**
     * Deletes values by given list of identities.
     *
     * @param ids list of value identities.
     * @return count of deleted records.
     */
    int delete(Set<Long> ids);

    /**
     * Fetches temperature read values by given temperature item read identity.
     *
     * @param temperatureItemReadId identity of temperature item read.
     * @return list of found temperature read values.
     */
    List<TemperatureReadValue> fetchByTemperatureItemRead(Long temperatureItemReadId);

    /**
     * Deletes values by given temperature item read identity.
     *
     * @param temperatureItemReadId identity of temperature item read.
     * @return count of deleted records.
     */
    int deleteByTemperatureItemRead(Long temperatureItemReadId);

    /**
     * Fetches temperature read values by given identity of temperature item and procedure log.
     *
     * @param temperatureItemId identity of temperature item.
     * @param procedureLogId    identity of procedure log.
     * @return list of found temperature read values.
     */
    List<TemperatureReadValue> fetchByTemperatureItemAndProcedureLog(Long temperatureItemId,
                                                                     Long procedureLogId);
}
