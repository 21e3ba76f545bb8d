/*
 * Immutable sets of temperature-probe read parameters, with three presets. From LOW to HIGH the
 * readings size rises from 3 to 5 and both tolerances shrink, while the max capture count stays at
 * 10.
 */
package ca.raltenix.worksheets.support;

public class TemperatureProbeReadSettings {
	
	/**
	 * 1.45f is a float widened to double, so the stored total tolerance is the float's nearest
	 * value rather than exactly 1.45.
	 */
	public static final TemperatureProbeReadSettings LOW = 
			new TemperatureProbeReadSettings(3,10, 2.5, 1.45f);
	
	public static final TemperatureProbeReadSettings MEDIUM = 
			new TemperatureProbeReadSettings(4,10, 1.5, 0.75);
	
	public static final TemperatureProbeReadSettings HIGH = 
			new TemperatureProbeReadSettings(5,10, 1, 0.5);
	
	private int readingsSize;
	
	private int maxCaptureCount;
	
	private double averageTolerance;
	
	private double totalTolerance;
	
	public TemperatureProbeReadSettings(int readingsSize, int maxCaptureCount,
			double averageTolerance, double totalTolerance) {
		super();
		this.readingsSize = readingsSize;
		this.maxCaptureCount = maxCaptureCount;
		this.averageTolerance = averageTolerance;
		this.totalTolerance = totalTolerance;
	}

	public int getReadingsSize() {
		return readingsSize;
	}
	
	public int getMaxCaptureCount() {
		return maxCaptureCount;
	}
	
	public double getAverageTolerance() {
		return averageTolerance;
	}
	
	public double getTotalTolerance() {
		return totalTolerance;
	}

}
