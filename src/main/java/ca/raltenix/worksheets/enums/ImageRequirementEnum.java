/*
 * Defines three image requirement levels with ids 1 to 3; getById maps a stored id back to its
 * constant, for example 3 to OPTIONAL, through a map built once from every constant.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ImageRequirementEnum implements Identifiable<Integer> {
    NOT_REQUIRED(1), REQUIRED(2), OPTIONAL(3);

    private static Map<Integer, ImageRequirementEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private ImageRequirementEnum(final Integer id) {
        this.id = id;
    }

    public static ImageRequirementEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
