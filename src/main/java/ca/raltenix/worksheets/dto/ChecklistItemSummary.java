/*
 * Read-only description of one checklist item on a form, together with its parameters. Besides the
 * getters, it converts the stored type string to FormItemTypeEnum and works out once whether the
 * item is required.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.ParameterTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class ChecklistItemSummary {
	
	/**
	 * Null means the value is not yet computed; isRequired fills it on the first call and reuses
	 * it after that.
	 */
	private Boolean required = null;
	
	private Long id;
	private Long formId;
	private String name;
	private String alias;
	private String checklistItemType;
	private long order;
	private List<ChecklistItemParameterSummary> parameters;
	
	public ChecklistItemSummary(Long id, Long formId, String name, String alias, String checklistItemType, long order, List<ChecklistItemParameterSummary> parameters) {
		this.id = id;
		this.formId = formId;
		this.name = name;
		this.alias = alias;
		this.checklistItemType = checklistItemType;
		this.order = order;
		// A null list becomes an empty one, so isRequired can loop over the parameters without a
		// null check.
		this.parameters = (parameters == null) ? new ArrayList<ChecklistItemParameterSummary>() : parameters;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getAlias() {
		return alias;
	}

	public String getChecklistItemType() {
		return checklistItemType;
	}
	
	public Long getFormId() {
		return formId;
	}

	public FormItemTypeEnum getFormItemType() {
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other
		// string. isRequired calls this method on every call, whether or not its result is cached.
		return FormItemTypeEnum.valueOf(checklistItemType);
	}

	public List<ChecklistItemParameterSummary> getParameters() {
		return parameters;
	}
	
	/**
	 * Checkboxes are always required; other items are required when their
	 * first REQUIRED parameter has the value 1. The result is cached.
	 */
	public boolean isRequired() {
		FormItemTypeEnum itemType = getFormItemType();
		if (required == null) {
			if (itemType == FormItemTypeEnum.CHECKBOX) {
				required = Boolean.TRUE;
			} else {
				// Example: parameters of type REQUIRED with 0 and then REQUIRED with 1 give false,
				// because the loop stops at the first REQUIRED parameter.
				for (ChecklistItemParameterSummary parameter : parameters) {
					if (parameter.getChecklistItemParameterTypeEnum() == ParameterTypeEnum.REQUIRED) {
						required = parameter.getIntValue() == 1;
						break;
					}
				}
			}
			// With no REQUIRED parameter at all, the item counts as not required.
			if (required == null) required = false;
		}
		return required;
	}
	
	public long getOrder() {
		return order;
	}
	
} // End of public class ChecklistItemSummary
// -----------------------------------------------------------------------------
