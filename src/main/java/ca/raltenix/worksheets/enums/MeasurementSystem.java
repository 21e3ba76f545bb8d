/*
 * Defines two measurement systems with one-letter labels: METRIC gives "C" and IMPERIAL gives "F".
 */
package ca.raltenix.worksheets.enums;

public enum MeasurementSystem {
    METRIC("C"),
    IMPERIAL("F");

    String label;
    private MeasurementSystem(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
