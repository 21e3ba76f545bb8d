/*
 * Read-only summary of an action, holding its id, owning form id, name and type. The constructor
 * sets all four, and there are no setters. ActionSummaryFull extends it to attach parameters, and
 * its copy constructor reads these four getters.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.ActionTypeEnum;

// -----------------------------------------------------------------------------
public class ActionSummary {
	
	private Long id;
	private Long formId;
	private String name;
	private ActionTypeEnum actionType;
	
	public ActionSummary(Long id, Long formId, String name, ActionTypeEnum actionType) {
		this.id = id;
		this.formId = formId;
		this.name = name;
		this.actionType = actionType;
	}
	
	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public ActionTypeEnum getActionType() {
		return actionType;
	}

	public Long getFormId() {
		return formId;
	}
	
} // End of public class ActionSummary
// -----------------------------------------------------------------------------
