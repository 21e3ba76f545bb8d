/*
 * Defines four temperature states, COLD, GOOD, HOT and UNKNOWN, carrying no data.
 */
package ca.raltenix.worksheets.enums;

public enum TemperatureStateEnum {
    COLD, GOOD, HOT, UNKNOWN
}
