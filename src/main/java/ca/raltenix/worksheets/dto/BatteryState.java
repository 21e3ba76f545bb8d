/*
 * Immutable pair of a battery life text and an icon resource id, both set by the constructor.
 */
package ca.raltenix.worksheets.dto;

public class BatteryState {
	
	private String batteryLife;
	private int iconResId;
	
	public BatteryState(String batteryLife, int iconResId) {
		this.batteryLife = batteryLife;
		this.iconResId = iconResId;
	}

	public String getBatteryLife() {
		return batteryLife;
	}
	
	public int getIconResId() {
		return iconResId;
	}

}
