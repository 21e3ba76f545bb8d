/*
 * Holds one probe reading: the time it was received, the temperature, the battery percentage, the
 * serial number, the probe type and the calibration date. Its fields are exposed only through
 * getters.
 */
package ca.raltenix.worksheets.dto;

import java.util.Date;

public class BluethermReading {
	
	private Date calibratedDate;
	private String probeType;
	private String serialNumber;
	private Date receivedTime;
	private double tempReading;
	private int batteryPercent;

	public BluethermReading() {
	}
	
	/**
	 * Sets only the time, temperature and battery; the serial number, probe type and calibration
	 * date stay null.
	 */
	public BluethermReading(Date receivedTime, double tempReading, int batteryPercent) {
		this.receivedTime = receivedTime;
		this.tempReading = tempReading;
		this.batteryPercent = batteryPercent;
	}
	
	/**
	 * Unlike the constructors, fills every object field, so no getter on the returned reading
	 * returns null. Both dates are set to the current time.
	 */
	public static BluethermReading getEmptyReading() {
		BluethermReading reading = new BluethermReading();
		reading.receivedTime = new Date();
		reading.tempReading = -300;
		reading.serialNumber = "";
		reading.batteryPercent = 0;
		reading.probeType = "None";
		reading.calibratedDate = new Date();
		return reading;
	}

	public Date getReceivedTime() {
		return receivedTime;
	}

	public double getTempReading() {
		return tempReading;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}
	
	public String getProbeType() {
		return probeType;
	}
	
	public Date getCalibratedDate() {
		return calibratedDate;
	}

}
