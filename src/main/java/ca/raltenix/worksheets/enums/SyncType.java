/*
 * Defines three sync modes with no fields or methods, told apart by constant alone.
 */
package ca.raltenix.worksheets.enums;

public enum SyncType {
    FOREGROUND, BACKGROUND, REQUIRED_FOR_UPGRADE
}
