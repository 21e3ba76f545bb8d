/*
 * Defines four message levels numbered 1 to 4, looked up by number in a SparseArray filled at
 * class load.
 */
package ca.raltenix.worksheets.enums;

import android.util.SparseArray;

public enum MessageLevelEnum {

    ERROR(1), WARNING(2), INFO(3), SUCCESS(4);

    private static SparseArray<MessageLevelEnum> lookup = new SparseArray<MessageLevelEnum>();
    static {
        for (final MessageLevelEnum messageLevel : values()) {
            lookup.put(messageLevel.getId(), messageLevel);
        }
    }

    private final int id;

    private MessageLevelEnum(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * There is no toString override, so this returns the constant name, for example "WARNING".
     */
    public String getDescription() {
        return toString();
    }

    /**
     * Returns null for a number with no level, such as 0 or 5.
     */
    public static MessageLevelEnum getById(final int id) {
        return lookup.get(id);
    }
}
