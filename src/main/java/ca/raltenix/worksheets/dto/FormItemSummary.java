/*
 * Holds one item on a form as it is filled in: the recorded value and when it was recorded, any
 * corrective action with its chosen parameter, a skip reason, a note and an image name. Callers
 * change it through the update methods, and the query methods derive state from those fields.
 * readingDateMillis is set by updateReading and updateSkipReason and read by isCompleted,
 * isBeingChilledOrHeated and the chill/heat countdown. chillHeatTimeMillis is computed lazily by
 * getChillHeatMillisRemaining and reset by updateAction. The temperature methods delegate range
 * checks to temperatureRange, and fudgeDisplayValueIfNecessary nudges a rounded Fahrenheit display
 * so it does not match a good-range bound the Celsius reading has crossed.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.ImageRequirementEnum;
import ca.raltenix.worksheets.enums.SkipReasonEnum;
import ca.raltenix.worksheets.util.UnitConversionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

public class FormItemSummary implements Serializable {

    private static final String LOG = FormItemSummary.class.getSimpleName();

    private static final long serialVersionUID = 8645964589443328088L;

    /**
     * Orders items by form id, then by position within the form, then by name; CompareToBuilder
     * stops at the first pair that differs and sorts null before non-null.
     */
    public static final Comparator<FormItemSummary> ORDER_COMPARATOR = new Comparator<FormItemSummary>() {
        public int compare(FormItemSummary lhs, FormItemSummary rhs) {
            return new CompareToBuilder()
                    .append(lhs.formId, rhs.formId)
                    .append(lhs.order, rhs.order)
                    .append(lhs.name, rhs.name)
                    .build();
        }
    };

    /**
     * The constructor always overwrites this default with its required argument.
     */
    private boolean required = true;
    /**
     * Selection flag that only setSelected changes; the constructor leaves it false.
     */
    private boolean selected = false;
    /**
     * Cached length of the quick chill/heat period in milliseconds; 0 means it has not been
     * computed for the current action.
     */
    private long chillHeatTimeMillis = 0L;
    /**
     * The constructor does not set this, so it starts as NOT_REQUIRED.
     */
    private ImageRequirementEnum imageRequirement = ImageRequirementEnum.NOT_REQUIRED;

    private Long id;
    private String name;
    private Long formId;
    private Long procedureLogId;
    private Long checklistItemId;
    private Long temperatureItemId;
    private TemperatureRangeSummaryFull temperatureRange;
    private ChecklistItemSummary checklistItem;
    /**
     * Raw reading text; getTemperatureState parses it as a BigDecimal, so it must hold numeric
     * text before that call.
     */
    private String value;
    /**
     * Null until a reading is taken or a skip reason is set; while it is null, isCompleted and
     * isBeingChilledOrHeated return false.
     */
    private Long readingDateMillis;
    private ActionSummaryFull action;
    private ActionParameterSummary selectedParameter;
    private SkipReasonEnum skipReason;
    private String note;
    private String imageName;
    private long order;

    /**
     * actionParameterSummary is stored as selectedParameter; chillHeatTimeMillis stays 0, so the
     * first countdown call reads the action's minutes.
     */
    public FormItemSummary(Long id, String name, Long formId, Long procedureLogId, Long checklistItemId, Long temperatureItemId, TemperatureRangeSummaryFull temperatureRange, ChecklistItemSummary checklistItem, String value, ActionSummaryFull action, ActionParameterSummary actionParameterSummary, SkipReasonEnum skipReason, String note, String imageName, Long readingDateMillis, long order, boolean required) {
        this.id = id;
        this.name = name;
        this.formId = formId;
        this.procedureLogId = procedureLogId;
        this.checklistItemId = checklistItemId;
        this.temperatureItemId = temperatureItemId;
        this.temperatureRange = temperatureRange;
        this.checklistItem = checklistItem;
        this.value = value;
        this.readingDateMillis = readingDateMillis;
        this.action = action;
        this.selectedParameter = actionParameterSummary;
        this.skipReason = skipReason;
        this.required = required;
        this.note = note;
        this.imageName = imageName;
        this.order = order;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The reading is applied only when its form item id equals this item's id, and is ignored
     * otherwise; getFormItemId() is dereferenced, so it must not be null.
     */
    public void updateReading(RecordedItemValue reading) {
        if (reading.getFormItemId().equals(this.id)) {
            this.value = reading.getValue();
            this.readingDateMillis = reading.getEntryDateMillis();
        }
    }

    public void updateAction(ActionSummaryFull action, ActionParameterSummary selectedParameter) {
        this.action = action;
        this.selectedParameter = selectedParameter;
        // Clearing the cache makes the next getChillHeatMillisRemaining read the minutes parameter
        // of the new action.
        chillHeatTimeMillis = 0L;
    }

    public void updateNote(String note) {
        this.note = note;
    }

    public void updateSkipReason(SkipReasonEnum skipReason) {
        this.skipReason = skipReason;
        // Stamping the current time makes a skipped item count as read, so isCompleted can return
        // true without a value.
        this.readingDateMillis = System.currentTimeMillis();
    }

    public String getReading() {
        return value;
    }

    public Long getReadingDateMillis() {
        return readingDateMillis;
    }

    /**
     * Complete needs a reading time, then a non-empty value, a skip reason or an IMAGE item type,
     * and finally an action that is absent or of a completed type. For example, value "4.5" with a
     * reading time and no action gives true, but the same item with an action of an uncompleted
     * type gives false. getChecklistItem() is only reached when the value is empty and there is no
     * skip reason.
     */
    public boolean isCompleted() {
        return this.readingDateMillis != null &&
                (!StringUtils.isEmpty(value) || this.skipReason != null || (getChecklistItem().getFormItemType() == FormItemTypeEnum.IMAGE)) &&
                isActionCompleted();
    }

    public boolean isBeingChilledOrHeated() {
        return this.readingDateMillis != null &&
                !StringUtils.isEmpty(value) &&
                action != null &&
                (action.getActionType() == ActionTypeEnum.QUICK_CHILL || action.getActionType() == ActionTypeEnum.QUICK_HEAT);
    }

    private boolean isActionCompleted() {
        // An item with no action counts as having its action completed.
        return action == null ? true : action.getActionType().isCompleted();
    }

    /**
     * Only TEMPERATURE and TEMPERATURE_POWER items whose action type is not completed need a new
     * measurement; every other item type returns false.
     */
    public boolean needsToBeRemeasured() {
        boolean needsToBeRemeasured;

        FormItemTypeEnum itemType = getChecklistItem().getFormItemType();
        switch (itemType) {
            case TEMPERATURE:
            case TEMPERATURE_POWER:
                if (action != null && !action.getActionType().isCompleted()) {
                    needsToBeRemeasured = true;
                } else {
                    needsToBeRemeasured = false;
                }
                break;
            default:
                needsToBeRemeasured = false;
                break;
        }
        return needsToBeRemeasured;
    }

    /**
     * For QUICK_CHILL or QUICK_HEAT actions, returns reading time plus the chill/heat period minus
     * now, clamped at 0. With minutes "30", the period is 1,800,000 ms, and 600,000 ms after the
     * reading, 1,200,000 remains. Any other action, or no action, gives 0. readingDateMillis is
     * unboxed here, so a reading must already be recorded.
     */
    public long getChillHeatMillisRemaining() {
        long remainingMillis;

        long now = System.currentTimeMillis();

        if (action != null && action.getActionType() != null && (action.getActionType() == ActionTypeEnum.QUICK_CHILL || action.getActionType() == ActionTypeEnum.QUICK_HEAT)) {
            if (chillHeatTimeMillis == 0L) {
                ActionParameterSummary minutes = action.getParameterValue("minutes");
                // The "minutes" parameter text is parsed with Long.valueOf and converted to
                // milliseconds; non-numeric text throws NumberFormatException.
                this.chillHeatTimeMillis = Long.valueOf(minutes.getValue()) * 60l * 1000l;
            }

            remainingMillis = this.readingDateMillis + this.chillHeatTimeMillis - now;

            if (remainingMillis < 0) {
                remainingMillis = 0;
            }
        } else {
            remainingMillis = 0;
        }

        return remainingMillis;
    }

    public TemperatureState getTemperatureState() {
        return temperatureRange.getTemperatureState(new BigDecimal(value));
    }

    /**
     * A null reading is passed to the range as a null BigDecimal. BigDecimal.valueOf uses the
     * double's shortest string form, so 4.1 stays 4.1.
     */
    public TemperatureState checkTemperatureState(Double reading) {
        BigDecimal decimal = reading == null ? null : BigDecimal.valueOf(reading);
        return temperatureRange.getTemperatureState(decimal);
    }

    public FormItemTypeEnum getItemType() {
        return checklistItem.getFormItemType();
    }

    public ChecklistItemSummary getChecklistItem() {
        return checklistItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getChecklistItemId() {
        return this.checklistItemId;
    }

    public Long getTemperatureItemId() {
        return this.temperatureItemId;
    }

    public ActionSummaryFull getAction() {
        return action;
    }

    public Long getProcedureLogId() {
        return procedureLogId;
    }

    public SkipReasonEnum getSkipReason() {
        return skipReason;
    }

    public boolean isOutstanding() {
        // An optional item still counts as outstanding while its temperature action is unfinished.
        return required || needsToBeRemeasured();
    }

    public boolean isRequired() {
        return required;
    }

    public String getNote() {
        return note;
    }

    public ActionParameterSummary getSelectedParameter() {
        return selectedParameter;
    }

    public long getOrder() {
        return order;
    }

    public ImageRequirementEnum getImageRequirement() {
        return imageRequirement;
    }

    public String getImageName() {
        return imageName;
    }

    public void updateImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * displayValue is compared with the good-range bounds converted to Fahrenheit, and reading
     * with the Celsius bounds. If the reading is above the end bound but the rounded display
     * equals the rounded converted bound, 1 is added; below the start bound, 1 is subtracted. For
     * example, an end bound converting to 41.0 and a display of 41.04 for a reading just above it
     * gives 42 instead of 41.
     */
    public int fudgeDisplayValueIfNecessary(float displayValue, Double reading) {
        // Rounded once before any adjustment, so both bound checks compare the original display.
        int roundValue = Math.round(displayValue);

        Float endTempC, startTempC;

        if (temperatureRange.getGoodRange() != null && temperatureRange.getGoodRange().getEndTemperature() != null) {
            endTempC = temperatureRange.getGoodRange().getEndTemperature().floatValue();
        } else {
            endTempC = null;
        }

        if (temperatureRange.getGoodRange() != null && temperatureRange.getGoodRange().getStartTemperature() != null) {
            startTempC = temperatureRange.getGoodRange().getStartTemperature().floatValue();
        } else {
            startTempC = null;
        }


        if (endTempC != null){
            Float endTempF = UnitConversionUtils.degreesCelsiusToFahrenheit(endTempC);

            // reading is unboxed here and in the start check.
            if (reading > endTempC) {
                if(roundValue == Math.round(endTempF)) {
                    displayValue += 1;
                }
            }
        }

        if (startTempC != null) {
            Float startTempF = UnitConversionUtils.degreesCelsiusToFahrenheit(startTempC);

            if (reading < startTempC) {
                if(roundValue == Math.round(startTempF)){
                    displayValue -= 1;
                }
            }
        }


        return Math.round(displayValue);
    }

    public void setProcedureLogId(Long procedureLogId) {
        this.procedureLogId = procedureLogId;
    }

}
