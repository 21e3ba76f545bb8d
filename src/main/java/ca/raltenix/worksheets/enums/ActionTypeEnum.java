/*
 * Lists the actions that can be taken, each with a numeric id, a string resource for its label and
 * two flags read through the getters. getById turns a stored id back into a constant through a map
 * built from all constants.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ActionTypeEnum implements Identifiable<Integer> {
    /**
     * Only DISCARD and CHOICE set completed, and only DISCARD, QUICK_CHILL and QUICK_HEAT set
     * proceedToNext, so FLIP, for example, leaves both false.
     */
    DISCARD(1, R.string.actionDiscard, true, true),
    QUICK_CHILL(2, R.string.actionChill, false, true),
    QUICK_HEAT(3, R.string.actionHeat, false, true),
    FLIP(4, R.string.actionFlip, false, false),
    CORRECTIVE_ACTION_LIST(5, R.string.actionList, false, false),
    CHOICE(6, R.string.actionChoice, true, false),
    STIR(7, R.string.actionStir, false, false),
    REMEASURE(8, R.string.actionRemeasure, false, false);

    /**
     * Built once at class load from every constant.
     */
    private static Map<Integer, ActionTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;
    private int descriptionStringResource;
    private boolean completed;
    private boolean proceedToNext;

    private ActionTypeEnum(final Integer id, final int descriptionStringResource, final boolean completed, final boolean proceedToNext) {
        this.id = id;
        this.descriptionStringResource = descriptionStringResource;
        this.completed = completed;
        this.proceedToNext = proceedToNext;
    }

    /**
     * Enum constants are constructed before static fields are initialised, so values() is complete
     * when typesById is built; id 5 gives CORRECTIVE_ACTION_LIST.
     */
    public static ActionTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public int getDescriptionStringResource() {
        return descriptionStringResource;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isProceedToNext() {
        return proceedToNext;
    }

}
