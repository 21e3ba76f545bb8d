package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.ProcedureLogEntrySummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;

import java.util.List;

/**
 * Reads and writes the entries recorded against a procedure log.
 */
public interface ProcedureLogEntryService {

    /**
     * Fetch the entries for a given procedure log
     */
    List<ProcedureLogEntrySummary> fetchProcedureLogEntries(Long procedureLogId);

    /**
     * Save image results
     */
    void saveImage(FormItemSummary formItem, byte[] imageArray, long timestamp, String deviceId, Long premiseId);

    /**
     * Save checklist answer
     */
    void saveChecklistAnswer(FormItemSummary formItem, String answerValue, long timestamp, String macAddress, Long temperatureItemReadId);

    /**
     * Save temperature result
     */
    void saveTemperatureReading(FormItemSummary formItem, Double temperature, Long ptcTypeMeasurementMethodId,
                                Long offRangeErrorResultId, String thermometerId, String deviceId,
                                ChecklistEntrySourceEnum source, long timestamp, String macAddress,
                                Long temperatureItemReadId);

    /**
     * Delete a checklist answer by id
     */
    void deleteChecklistAnswer(Long procedureLogId, Long formItemId);

    /**
     * Attach an image to an existing entry
     */
    void updateEntryWithImage(Long procedureLogEntryId, Long procedureLogId, byte[] imageArray);

    /**
     * Overload that takes the form item summary instead of its id; argument order differs from the
     * other overload.
     */
    void deleteChecklistAnswer(FormItemSummary formItemSummary, Long procedureLogId);

}
