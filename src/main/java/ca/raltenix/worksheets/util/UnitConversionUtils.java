/*
 * Converts temperatures between Celsius and Fahrenheit, either choosing the direction from a
 * measurement system or rounding the result to the nearest half degree.
 */
package ca.raltenix.worksheets.util;

import ca.raltenix.worksheets.enums.MeasurementSystem;

import java.math.BigDecimal;

public class UnitConversionUtils {

    public static float convertDegreesCelsius(final MeasurementSystem measurementSystem,
            final float degreesC) {
        // Every system other than METRIC, null included, gets Fahrenheit; for example, 100 gives
        // 212.
        return measurementSystem != MeasurementSystem.METRIC ? degreesCelsiusToFahrenheit(degreesC) : degreesC;
    }

    public static float degreesCelsiusToFahrenheit(final float degreesC) {
        return ((9 * degreesC) / 5) + 32;
    }
    
    public static float degreesFahrenheitToCelsius(final float degreesF) {
        return ((degreesF - 32) * 5) / 9;
    }
    
    /**
     * Converts Fahrenheit to Celsius, rounded to the nearest half degree.
     */
    public static float convertFahrenheitToCelsiusAndRound(final float degreesF) {
        double unrounded = ((((double) degreesF) - 32) * 5) / 9;
        // Doubling before rounding gives half-degree steps: 100°F is 37.78°C, doubled 75.56,
        // rounded 76, halved 38.0, while 99.5°F gives exactly 37.5.
        long rounded = Math.round((2 * unrounded));
        BigDecimal retVal = new BigDecimal(rounded).divide(new BigDecimal(2));
        return retVal.floatValue();
    }
    
}
