/*
 * Maps one form-premise element that pairs a form id with a premise id, parsed by Simple XML.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * With strict = false, extra attributes on the element pass without error.
 */
@Root(strict = false)
public class FormPremiseXML {

    /**
     * Attribute is required by default, so an element lacking form-id or premise-id fails to parse
     * rather than leaving null.
     */
    @Attribute(name = "form-id")
    private Long formId;
    @Attribute(name = "premise-id")
    private Long premiseId;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("formId", formId)
                .append("premiseId", premiseId)
                .toString();
    }

    /**
     * @return the formId
     */
    public Long getFormId() {
        return formId;
    }

    /**
     * @param formId the formId to set
     */
    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /**
     * @return the premiseId
     */
    public Long getPremiseId() {
        return premiseId;
    }

    /**
     * @param premiseId the premiseId to set
     */
    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }

}
