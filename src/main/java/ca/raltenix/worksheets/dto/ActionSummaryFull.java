/*
 * Adds an action's parameters to an ActionSummary and indexes them by key when it is built, so a
 * lookup by key does not scan the list.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.ActionTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionSummaryFull extends ActionSummary {
	
	// Parameters grouped by key
	private Map<String, List<ActionParameterSummary>> parameterCache = new HashMap<String, List<ActionParameterSummary>>();
	
	private List<ActionParameterSummary> parameters;
	
	public ActionSummaryFull(Long id, Long formId, String name, ActionTypeEnum actionType, List<ActionParameterSummary> parameters) {
		super(id, formId, name, actionType);
		if (parameters != null) {
			this.parameters = parameters;
			for (ActionParameterSummary param : parameters) {
				// Builds the index in input order: keys a, b, a map a to the first and third
				// parameters, and b to the second.
				if (parameterCache.get(param.getKey()) == null) {
					parameterCache.put(param.getKey(), new ArrayList<ActionParameterSummary>());
				}
				parameterCache.get(param.getKey()).add(param);
			}
		}
	}
	
	public ActionSummaryFull(ActionSummary action, List<ActionParameterSummary> parameters) {
		// Copies the four base fields from an existing summary and indexes the given parameters in
		// the same way.
		this(action.getId(), action.getFormId(), action.getName(), action.getActionType(), parameters);
	}
	
	public ActionParameterSummary getParameterValue(String key) {
		List<ActionParameterSummary> values = parameterCache.get(key);
		// Returns the first parameter added under the key, so in the example above a gives the
		// first parameter; returns null when the key is absent.
		return (values == null) ? null : values.get(0);
	}
	
	public List<ActionParameterSummary> getParameterValues(String key) {
		List<ActionParameterSummary> values = parameterCache.get(key);
		// An absent key gives a fresh empty list, but a present key returns the indexed list
		// itself, so changes to it alter later lookups.
		return (values == null) ? new ArrayList<ActionParameterSummary>() : values;
	}
	
	public List<ActionParameterSummary> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

}
