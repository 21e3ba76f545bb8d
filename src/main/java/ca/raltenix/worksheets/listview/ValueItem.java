/*
 * Pairs a stored value string with an optional display name and an integer used for ordering.
 * getName falls back to the value when no name was given, and compareTo sorts by the integer.
 */
package ca.raltenix.worksheets.listview;

public class ValueItem implements Comparable<ValueItem> {
	private String name;
	private String value;
	private Integer intValue;
	
	public ValueItem(String value, String name, Integer intValue) {
		this.name = name;
		this.value = value;
		this.intValue = intValue;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name != null ? name : value;
	}

	public Integer getIntValue() {
		return intValue;
	}
	
	public void setIntValue(Integer intValue) {
		this.intValue = intValue;
	}

	public int compareTo(ValueItem another) {
		return intValue.compareTo(another.intValue);
	}

}
