/*
 * Declares storage for temperature item reads: save, fetches that can attach their read values,
 * lookups by procedure log entry, and deletes.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.TemperatureItemRead;

import java.util.List;

public interface TemperatureItemReadDao {
    Long save(TemperatureItemRead read);

    int delete(Long id);

    List<TemperatureItemRead> fetchAll();

    TemperatureItemRead fetchWithTemperatureValues(Long id);

    TemperatureItemRead fetchWithTemperatureValuesByTemperatureItemAndProcedureLog(Long temperatureItemId, Long procedureLogId);

    List<TemperatureItemRead> findByProcedureLogEntry(Long id);

    List<TemperatureItemRead> findWithValuesByProcedureLogEntry(Long id);

    int deleteByProcedureLogEntry(Long id);
}
