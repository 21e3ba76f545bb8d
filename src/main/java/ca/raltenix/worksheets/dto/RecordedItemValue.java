/*
 * Holds the entry being recorded for one form item, and, for probe temperature reads, keeps two
 * ring buffers of readings. capturedTemps fills only while capture mode is on and the entry is not
 * finalized; receivedTemps fills on every reading. Callers build or reset the entry with
 * initializeReading, call enableCaptureMode, feed readings through captureTemperatureValue, and
 * poll isReadingStable or hasExceededMaxCaptures. finalizeReading then stamps the entry time and
 * stops capture. Without probe settings the entry runs in instant mode with one-slot buffers, and
 * it counts as stable as soon as capture mode is on.
 */
package ca.raltenix.worksheets.dto;

import android.util.Log;

import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.ParameterTypeEnum;
import ca.raltenix.worksheets.support.TemperatureProbeReadSettings;

public class RecordedItemValue {
    private static final String LOG = "RecordedItemValue";

    private FormItemSummary formItem;

    private ChecklistEntrySourceEnum source;

    // initialized values
    private int readingsSize;
    private double averageTolerance;
    private double totalTolerance;
    private int maxCaptureCount;

    // reading objects
    private boolean finalized = false;
    private boolean captureMode = false;
    private boolean instantMode = false;
    private Long entryDateMillis;
    private String value;
    /**
     * Ring buffer of the newest readingsSize captured readings; isReadingStable reads it.
     */
    private Double[] capturedTemps;
    /**
     * Ring buffer of the newest readingsSize readings, whether captured or not; getLastDelta reads
     * it.
     */
    private Double[] receivedTemps;

    private int captureIndex = 0;
    private int receivedIndex = 0;
    /**
     * Counts every capture since the last reset and keeps growing after the buffer wraps, so
     * hasExceededMaxCaptures can compare it with maxCaptureCount.
     */
    private int captureCount = 0;

    public RecordedItemValue(FormItemSummary formItem) {
        this.formItem = formItem;
        this.source = ChecklistEntrySourceEnum.DEFAULT;
        initializeReading(null);
    }

    public RecordedItemValue(FormItemSummary formItem, TemperatureProbeReadSettings settings) {
        this.formItem = formItem;
        this.source = ChecklistEntrySourceEnum.DEFAULT;
        initializeReading(settings);
    }

    /**
     * Clears the value, the entry time and the finalized flag, and rebuilds both buffers at the
     * new size. receivedIndex is not reset here, which is why captureTemperatureValue checks it
     * against the array length.
     */
    public void initializeReading(TemperatureProbeReadSettings settings) {
        entryDateMillis = null;
        value = null;
        finalized = false;
        if (settings != null) {
            instantMode = false;
            this.readingsSize = settings.getReadingsSize();
            this.maxCaptureCount = settings.getMaxCaptureCount();
            this.averageTolerance = settings.getAverageTolerance();
            this.totalTolerance = settings.getTotalTolerance();
        } else {
            readingsSize = 1;
            instantMode = true;
        }
        capturedTemps = new Double[readingsSize];
        receivedTemps = new Double[readingsSize];
        for (int i = 0; i < readingsSize; i++) {
            capturedTemps[i] = null;
            receivedTemps[i] = null;
        }
        captureIndex = 0;
        captureCount = 0;
        captureMode = false;
    }

    /**
     * Only the first call stamps the time, so later calls keep the original entry time.
     */
    public synchronized void finalizeReading() {
        if (!finalized) {
            entryDateMillis = System.currentTimeMillis();
            finalized = true;
            captureMode = false;
        }
    }

    public Long getEntryDateMillis() {
        return entryDateMillis;
    }

    public void setEntryDateMillis(Long entryDateMillis) {
        this.entryDateMillis = entryDateMillis;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void captureTemperatureValue(Double value, ChecklistEntrySourceEnum source) {
        // The source is recorded even when the reading is not captured.
        this.source = source;
        if (!finalized && captureMode) {
            this.capturedTemps[captureIndex] = value;
            // Wraps the write position so the buffer always holds the newest readingsSize values;
            // for example, with size 3 the fourth capture overwrites slot 0.
            captureIndex = (captureIndex + 1) % readingsSize;
            captureCount++;
        }
        // A later initializeReading call with a smaller readingsSize can leave receivedIndex past
        // the new array's end, so it restarts at 0 instead of overflowing.
        if (receivedIndex >= receivedTemps.length) {
            receivedIndex = 0;
        }
        receivedTemps[receivedIndex] = value;
        receivedIndex = (receivedIndex + 1) % readingsSize;
    }

    /**
     * Stable when the newest step between captures is below totalTolerance and the summed absolute
     * pairwise difference, divided by readingsSize, is below averageTolerance.
     */
    public boolean isReadingStable() {
        if (!finalized && captureMode) {
            if (instantMode) {
                return true;
            }
            boolean hasNull = false;
            // only evaluate once enough reads have been captured
            if (captureCount >= readingsSize) {
                // check for any null values if we are in capture mode
                for (int i = 0; i < readingsSize; i++) {
                    // A captured value can itself be null, so every slot is checked even after
                    // enough captures.
                    if (capturedTemps[i] == null) {
                        hasNull = true;
                        break;
                    }
                }
                if (hasNull) {
                    return false;
                }
                // calculate the delta of all groups
                double totalDelta = 0d;
                for (int i = 0; i < readingsSize; i++) {
                    for (int j = i + 1; j < readingsSize; j++) {
                        totalDelta += Math.abs(capturedTemps[i] - capturedTemps[j]);
                    }
                }
                totalDelta = Math.abs(totalDelta);

                // Steps back one slot, wrapping, to find the newest capture. Example with size 3:
                // captures 4.0, 4.2, 4.1 fill slots 0 to 2 and captureIndex wraps to 0. That gives
                // curIndex 2 and lastIndex 1, so lastDelta is 0.1. The pairwise sum is
                // 0.2+0.1+0.1=0.4 and the average is 0.133. The reading is stable when 0.1 <
                // totalTolerance and 0.133 < averageTolerance.
                int curIndex = (captureIndex - 1);
                if (curIndex < 0) {
                    curIndex = readingsSize - 1;
                }
                int lastIndex = curIndex - 1;
                if (lastIndex < 0) {
                    lastIndex = readingsSize - 1;
                }
                double lastDelta = Math.abs(capturedTemps[curIndex] - capturedTemps[lastIndex]);

                Log.d(LOG, "Last Delta [" + lastDelta + "], Average [" + (totalDelta / readingsSize) + "] + Stable = " + (lastDelta < totalTolerance && ((totalDelta / readingsSize) < averageTolerance)));

                return lastDelta < totalTolerance && ((totalDelta / readingsSize) < averageTolerance);
            }
        }
        return false;
    }

    /**
     * Works from receivedTemps, so it gives a delta even when capture mode is off. It returns null
     * until two non-null readings exist, which means it always returns null in instant mode, where
     * the buffer holds only one slot.
     */
    public Double getLastDelta() {
        int counter = 0;

        for (int i = 0; i < readingsSize; i++) {
            if (receivedTemps[i] != null) {
                counter++;
            }
        }

        if (counter < 2) {
            return null;
        } else {
            int curIndex = (receivedIndex - 1);
            if (curIndex < 0) {
                curIndex = readingsSize - 1;
            }
            int lastIndex = curIndex - 1;
            if (lastIndex < 0) {
                lastIndex = readingsSize - 1;
            }
            return Math.abs(receivedTemps[curIndex] - receivedTemps[lastIndex]);
        }
    }

    public Long getFormItemId() {
        return formItem.getId();
    }

    public FormItemSummary getFormItem() {
        return formItem;
    }

    public boolean isFinalized() {
        return finalized;
    }

    /**
     * True only when the count is strictly greater; with a maximum of 20, the 21st capture is the
     * first to exceed it.
     */
    public boolean hasExceededMaxCaptures() {
        return captureCount > maxCaptureCount;
    }

    public void enableCaptureMode() {
        Log.d(LOG, "Starting temp capture");
        this.captureMode = true;
    }

    /**
     * Only the two temperature item types can use a probe. They may by default, and the first
     * ALLOW_PROBE parameter found decides otherwise.
     */
    public boolean isAllowProbe() {
        if (formItem.getItemType() == FormItemTypeEnum.TEMPERATURE || formItem.getItemType() == FormItemTypeEnum.TEMPERATURE_POWER) {
            boolean allow = true;
            for (ChecklistItemParameterSummary param : formItem.getChecklistItem().getParameters()) {
                if (param.getChecklistItemParameterTypeEnum() == ParameterTypeEnum.ALLOW_PROBE) {
                    allow = param.getIntValueAsBoolean();
                    break;
                }
            }
            return allow;
        }
        return false;
    }

    public ChecklistEntrySourceEnum getSource() {
        return source;
    }

    public void setSource(ChecklistEntrySourceEnum source) {
        this.source = source;
    }

    public boolean isInstantMode() {
        return instantMode;
    }

}
