/*
 * Maps an orientation angle to one of four directions. Each direction owns a half-open [min, max)
 * range of 90 and a cardinal angle, and UNKNOWN covers a reading of -1.
 */
package ca.raltenix.worksheets.enums;

public enum OrientationDirectionEnum {
    PORTRAIT(0, 315, 45),
    LANDSCAPE_LEFT(270, 225, 315),
    LANDSCAPE_RIGHT(90, 45, 135),
    PORTAIT_UPSIDE_DOWN(180, 135, 225),
    UNKNOWN(-1, -1, -1);

    int cardinalDirection;
    int minOrientation;
    int maxOrientation;
    private OrientationDirectionEnum(final int cardinalDirection, final int minOrientation, final int maxOrientation) {
        this.cardinalDirection = cardinalDirection;
        this.minOrientation = minOrientation;
        this.maxOrientation= maxOrientation;
    }

    public int getCardinalDirection() {
        return cardinalDirection;
    }

    /**
     * -1 is checked first and gives UNKNOWN. Only values in [45, 315) are searched; every other
     * value, such as 10, 350 or 400, yields PORTRAIT.
     */
    public static OrientationDirectionEnum getByOrientation(final int orientation) {
        OrientationDirectionEnum retValue;
        if (orientation == -1) {
            retValue = UNKNOWN;
        } else if (orientation < PORTRAIT.minOrientation && orientation >= PORTRAIT.maxOrientation) {
            retValue = null;
            // Constants are tried in declaration order and the first range containing the value
            // wins. For 100, LANDSCAPE_RIGHT [45, 135) matches. A boundary value such as 135
            // belongs to the range that starts there.
            for (final OrientationDirectionEnum value : OrientationDirectionEnum.values()) {
                if ((orientation >= value.minOrientation) && (orientation < value.maxOrientation)) {
                    retValue = value;
                    break;
                }
            }
            if (retValue == null) {
                retValue = UNKNOWN;
            }
        } else {
            // Portrait wraps around 0, so it's whatever falls outside [max, min)
            retValue = PORTRAIT;
        }
        return retValue;
    }

    public int getMinOrientation() {
        return minOrientation;
    }

    public int getMaxOrientation() {
        return maxOrientation;
    }
}
