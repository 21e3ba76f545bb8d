/*
 * Gives the two checklist answers, each with a stored id, a display description and an Android
 * resource id. Two static lookups turn either a stored id or a resource id back into an answer.
 */
package ca.raltenix.worksheets.enums;

import android.util.SparseArray;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ChecklistAnswerEnum implements Identifiable<Integer> {
    NO(0, "No", R.id.no),
    YES(1, "Yes", R.id.yes);

    private static Map<Integer, ChecklistAnswerEnum> typesById = IdentifiableUtils.mapById(values());
    /**
     * Sized to the number of constants. Static initialisers run in source order, so this array
     * exists before the block below fills it.
     */
    private static SparseArray<ChecklistAnswerEnum> typesByAndroidId = new SparseArray<ChecklistAnswerEnum>(values().length);
    static {
        for (ChecklistAnswerEnum answer : values()) {
            typesByAndroidId.put(answer.getAndroidId(), answer);
        }
    }
    private Integer id;
    private String description;
    private int androidId;

    private ChecklistAnswerEnum(final Integer id, final String description, final int androidId) {
        this.id = id;
        this.description = description;
        this.androidId = androidId;
    }

    public static ChecklistAnswerEnum getById(final Integer id) {
        return typesById.get(id);
    }

    /**
     * A resource id that is neither R.id.no nor R.id.yes gives null, since SparseArray.get returns
     * null for a missing key.
     */
    public static ChecklistAnswerEnum getByAndroidId(final int androidId) {
        return typesByAndroidId.get(androidId);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Integer getAndroidId() {
        return androidId;
    }

    /**
     * Returns the typesById field itself, keyed by 0 for NO and 1 for YES.
     */
    public static Map<Integer, ChecklistAnswerEnum> getTypesById() {
        return typesById;
    }
}
