package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.FormXML;

/**
 * A form (procedure) from the portal; the type is the name of a FormTypeEnum constant.
 */
public class Form extends AbstractEntity {
    /**
     * Null when the XML has no version attribute.
     */
    private Integer versionNumber;
    private String name;
    private String type;

    public Form(Long id, Integer versionNumber, String name, String type) {
        super(id);
        this.versionNumber = versionNumber;
        this.name = name;
        this.type = type;
    }

    /**
     * Copies version, name and type from the XML and leaves the id unchanged.
     */
    public void synchronize(FormXML xmlItem) {
        // A version or type missing from the XML becomes null here and overwrites the stored
        // value.
        versionNumber = xmlItem.getVersionNumber();
        name = xmlItem.getName();
        type = xmlItem.getType();
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

}
