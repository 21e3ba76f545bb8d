/*
 * Groups the temperature readings taken for one temperature item within one procedure log entry,
 * holding the two ids and a list of TemperatureReadValue objects. The constructors chain down to
 * the four-argument form. The list passed in or set is stored by reference, so changes made
 * through the getter or by the caller show in this object.
 */
package ca.raltenix.worksheets.domain;

import java.util.ArrayList;
import java.util.List;

public class TemperatureItemRead extends AbstractEntity {

    private Long procedureLogEntryId;
    private Long temperatureItemId;
    private List<TemperatureReadValue> temperatureReadValues;

    /**
     * Passes a null list, so unlike the three-argument form, getTemperatureReadValues returns null
     * until a list is set.
     */
    public TemperatureItemRead() {
        this(null, null, null, null);
    }

    public TemperatureItemRead(Long id, Long procedureLogEntryId, Long temperatureItemId) {
        // Supplies a new empty ArrayList so readings can be added straight away.
        this(id, procedureLogEntryId, temperatureItemId, new ArrayList<TemperatureReadValue>());
    }

    public TemperatureItemRead(Long id,
            Long procedureLogEntryId,
            Long temperatureItemId,
            List<TemperatureReadValue> temperatureReadValues) {
        super(id);
        this.procedureLogEntryId = procedureLogEntryId;
        this.temperatureItemId = temperatureItemId;
        this.temperatureReadValues = temperatureReadValues;
    }

    /**
     *
     * @return the procedureLogEntryId
     */
    public Long getProcedureLogEntryId() {
        return procedureLogEntryId;
    }

    /**
     *
     * @param procedureLogEntryId the procedureLogEntryId to set
     */
    public void setProcedureLogEntryId(Long procedureLogEntryId) {
        this.procedureLogEntryId = procedureLogEntryId;
    }

    /**
     *
     * @return the temperatureItemId
     */
    public Long getTemperatureItemId() {
        return temperatureItemId;
    }

    /**
     *
     * @param temperatureItemId the temperatureItemId to set
     */
    public void setTemperatureItemId(Long temperatureItemId) {
        this.temperatureItemId = temperatureItemId;
    }

    /**
     *
     * @return the temperatureReadValues
     */
    public List<TemperatureReadValue> getTemperatureReadValues() {
        return temperatureReadValues;
    }

    /**
     *
     * @param temperatureReadValues the temperatureReadValues to set
     */
    public void setTemperatureReadValues(List<TemperatureReadValue> temperatureReadValues) {
        // Replaces the list wholesale, and null is accepted and stored.
        this.temperatureReadValues = temperatureReadValues;
    }
}
