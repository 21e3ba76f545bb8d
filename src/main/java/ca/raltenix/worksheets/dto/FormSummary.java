/*
 * Basic identity of a form: id, version number, name and a type kept as a string. getFormTypeEnum
 * converts that string to FormTypeEnum through FormTypeEnum.fromString on each call.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.FormTypeEnum;

import java.io.Serializable;

public class FormSummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private Integer versionNumber;
    private String name;
    /**
     * Stored unparsed; only getFormTypeEnum turns it into an enum.
     */
    private String type;

    public FormSummary(Long id, Integer versionNumber, String name, String type) {

        this.id = id;
        this.versionNumber = versionNumber;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    public String getType() {
        return type;
    }

    public FormTypeEnum getFormTypeEnum() {
        return FormTypeEnum.fromString(this.type);
    }
}
