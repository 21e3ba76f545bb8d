/*
 * Defines two procedure states, STARTED with id 1 and FINISHED with id 2; getById maps a stored id
 * back to its constant through a map built once at class load.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ProcedureStateEnum implements Identifiable<Integer> {
    STARTED(1), FINISHED(2);

    private static Map<Integer, ProcedureStateEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private ProcedureStateEnum(final Integer id) {
        this.id = id;
    }

    public static ProcedureStateEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
