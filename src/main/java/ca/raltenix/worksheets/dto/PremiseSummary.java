package ca.raltenix.worksheets.dto;

import java.io.Serializable;

/**
 * A premise by id and name, with its time zone id (may be null).
 */
public class PremiseSummary implements Serializable {

    /**
     * Kept fixed so a serialized summary can still be read back.
     */
    private static final long serialVersionUID = 2214389610473520183L;

    private Long id;
    private String name;
    private String timeZone;

    /**
     * The time zone may be null, and it is kept as given.
     */
    public PremiseSummary(Long id, String name, String timeZone) {
        this.id = id;
        this.name = name;
        this.timeZone = timeZone;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
