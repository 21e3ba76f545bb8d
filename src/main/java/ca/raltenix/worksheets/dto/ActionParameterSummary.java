/*
 * Read-only record of one action parameter, holding its id, owning action id, key, value and a
 * linked action id, all fixed by the constructor. ActionSummaryFull groups these records by key.
 */
package ca.raltenix.worksheets.dto;

public class ActionParameterSummary {
	
	private Long id;
	private Long actionId;
	private String key;
	private String value;
	private Long linkActionId;
	
	public ActionParameterSummary(Long id, Long actionId, String key, String value, Long linkActionId) {
		this.id = id;
		this.actionId = actionId;
		this.key = key;
		this.value = value;
		this.linkActionId = linkActionId;
	}
	
	public Long getId() {
		return id;
	}
	
	public Long getActionId() {
		return actionId;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public Long getLinkActionId() {
		return linkActionId;
	}
	
}
