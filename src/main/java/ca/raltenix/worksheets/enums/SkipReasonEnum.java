/*
 * Defines skip reasons, each with an id and a string resource for its label; the only one is
 * UNAVAILABLE with id 0. getById and fromString turn a stored id or name back into it.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum SkipReasonEnum implements Identifiable<Integer> {
    UNAVAILABLE(0, R.string.skipReasonUnavailable);

    private static Map<Integer, SkipReasonEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;
    private int descriptionStringResource;

    private SkipReasonEnum(final Integer id, final int descriptionStringResource) {
        this.id = id;
        this.descriptionStringResource = descriptionStringResource;
    }

    public static SkipReasonEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public int getDescriptionStringResource() {
        return descriptionStringResource;
    }

    /**
     * Unlike the lenient parsers in the other enums, an unmatched name is not caught here, so
     * valueOf throws IllegalArgumentException. Only null maps to null.
     */
    public static SkipReasonEnum fromString(final String skipReason) {
        return skipReason == null ? null : SkipReasonEnum.valueOf(skipReason);
    }

}
