/*
 * Maps one action element, read by Simple XML, into its id, name, type and optional parameter
 * list. Action.synchronize then copies the name and type into the stored entity.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An action of a form; type is the name of an ActionTypeEnum constant.
 */
@Root(name = "action", strict = false)
public class ActionXML {

    /**
     * id, name and type are required attributes, so Simple fails the read when any is missing.
     */
    @Attribute
    private Long id;
    @Attribute
    private String name;
    @Attribute
    private String type;
    /**
     * Optional and null when absent.
     */
    @ElementList(name = "action-parameters", required = false)
    private List<ActionParameterXML> actionParameters;

    @Override
    public String toString() {
        // Lists are printed as arrays so each element appears; an absent list prints as null.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("type", type)
                .append("actionParameters", actionParameters == null ? null : actionParameters.toArray())
                .toString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<ActionParameterXML> getActionParameters() {
        return actionParameters;
    }

}
