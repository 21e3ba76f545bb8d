package ca.raltenix.worksheets.dto;

/**
 * A named temperature range of a form, without its parts; see TemperatureRangeSummaryFull.
 */
public class TemperatureRangeSummary {

    private Long id;
    private Long formId;
    private String name;

    /**
     * Only the range's own fields; its parts are not loaded here.
     */
    public TemperatureRangeSummary(Long id, Long formId, String name) {
        this.id = id;
        this.formId = formId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }
}
