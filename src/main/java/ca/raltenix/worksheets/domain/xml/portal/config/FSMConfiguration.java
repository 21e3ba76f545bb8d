/*
 * Top-level object that Simple XML fills from an fsm-configuration document, gathering forms,
 * premises and three link lists that tie premises to forms, users and schedules. Each list is
 * optional, so a missing element leaves its field null rather than empty, and callers reading the
 * getters must allow for that. Setting strict = false makes the parser skip elements and
 * attributes this class does not map.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "fsm-configuration", strict = false)
public class FSMConfiguration {

    /**
     * With no name given, Simple XML takes the element name from the field, here forms, and
     * likewise premises below.
     */
    @ElementList(required = false)
    private List<FormXML> forms;
    @ElementList(required = false)
    private List<PremiseXML> premises;
    /**
     * The linking lists use explicit hyphenated names that must match the XML exactly.
     */
    @ElementList(name = "form-premises", required = false)
    private List<FormPremiseXML> formPremises;
    @ElementList(name = "user-premises", required = false)
    private List<UserPremiseXML> userPremises;
    @ElementList(name = "schedule-premises", required = false)
    private List<SchedulePremiseXML> schedulePremises;

    /**
     * Null lists print as null and present ones as arrays, so the builder shows their contents.
     * The schedulePremises test is written the other way round but has the same effect.
     */
    public String toString() {
        return new ToStringBuilder(this)
                .append("forms", forms == null ? null : forms.toArray())
                .append("premises", premises == null ? null : premises.toArray())
                .append("formPremises", formPremises == null ? null : formPremises.toArray())
                .append("userPremises", userPremises == null ? null : userPremises.toArray())
                .append("schedulePremises", schedulePremises != null ? schedulePremises.toArray() : null)
                .toString();
    }

    /**
     * @return the forms
     */
    public List<FormXML> getForms() {
        return forms;
    }

    /**
     * @param forms the forms to set
     */
    public void setForms(List<FormXML> forms) {
        this.forms = forms;
    }

    /**
     * @return the premises
     */
    public List<PremiseXML> getPremises() {
        return premises;
    }

    /**
     * @param premises the premises to set
     */
    public void setPremises(List<PremiseXML> premises) {
        this.premises = premises;
    }

    /**
     * @return the formPremises
     */
    public List<FormPremiseXML> getFormPremises() {
        return formPremises;
    }

    /**
     * @param formPremises the formPremises to set
     */
    public void setFormPremises(List<FormPremiseXML> formPremises) {
        this.formPremises = formPremises;
    }

    /**
     * @return the userPremises
     */
    public List<UserPremiseXML> getUserPremises() {
        return userPremises;
    }

    /**
     * @param userPremises the userPremises to set
     */
    public void setUserPremises(List<UserPremiseXML> userPremises) {
        this.userPremises = userPremises;
    }

    /**
     * @return the schedulePremises
     */
    public List<SchedulePremiseXML> getSchedulePremises() {
        return schedulePremises;
    }

    /**
     * @param schedulePremises the schedulePremises to set
     */
    public void setSchedulePremises(List<SchedulePremiseXML> schedulePremises) {
        this.schedulePremises = schedulePremises;
    }

}
