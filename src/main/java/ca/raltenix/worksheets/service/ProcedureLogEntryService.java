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
    void saveImage(FormItemSummary formItem, byte[] image, long readingDateMillis, String username, Long premiseId);

    /**
     * Save checklist answer
     */
    void saveChecklistAnswer(FormItemSummary formItem, String value, long readingDateMillis, String username, Long premiseId);

    /**
     * Save temperature result
     */
    void saveTemperatureReading(FormItemSummary formItem, Double value, Long actionId,
                                Long actionParameterId, String skipReason, String note,
                                ChecklistEntrySourceEnum source, long readingDateMillis, String username,
                                Long premiseId);

    /**
     * Delete a checklist answer by id
     */
    void deleteChecklistAnswer(Long procedureLogId, Long checklistItemId);

    /**
     * Attach an image to an existing entry
     */
    void updateEntryWithImage(Long procedureLogId, Long checklistItemId, byte[] newImage);

    /**
     * Delete the answer to the given form item in the in-progress procedure log at the premise
     */
    void deleteChecklistAnswer(FormItemSummary formItemSummary, Long premiseId);

}
