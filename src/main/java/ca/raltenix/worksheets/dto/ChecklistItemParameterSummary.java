/*
 * Read-only record of one checklist item parameter. It holds an integer value, a string value and
 * its type as a string, and the type can be read raw or through ParameterTypeEnum.fromString.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.ParameterTypeEnum;

public class ChecklistItemParameterSummary {
	
	private Long id;
	private Long checklistItemId;
	private Integer intValue;
	private String stringValue;
	private String checklistItemParameterType;
	
	public ChecklistItemParameterSummary(Long id, Long checklistItemId, Integer intValue, String stringValue, String checklistItemParameterType) {
		this.id = id;
		this.checklistItemId = checklistItemId;
		this.intValue = intValue;
		this.stringValue = stringValue;
		this.checklistItemParameterType = checklistItemParameterType;
	}
	
	public Long getId() {
		return id;
	}

	public Long getChecklistItemId() {
		return checklistItemId;
	}

	public Integer getIntValue() {
		return intValue;
	}

	public String getStringValue() {
		return stringValue;
	}
	
	public String getChecklistItemParameterType() {
		return checklistItemParameterType;
	}
	
	public boolean getIntValueAsBoolean() {
		// Only a positive value counts as true: null, 0 and -1 give false, while 1 and 2 give
		// true.
		return (intValue != null) && (intValue > 0);
	}
	
	public ParameterTypeEnum getChecklistItemParameterTypeEnum() {
		return ParameterTypeEnum.fromString(checklistItemParameterType);
	}
	
}
