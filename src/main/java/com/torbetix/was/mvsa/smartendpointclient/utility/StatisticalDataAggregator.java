package com.torbetix.was.mvsa.smartendpointclient.utility;

/**
 * Running count, average and standard deviation of samples in one unit.
 */
public class StatisticalDataAggregator {

	private final String unit;
	private long count;
	private double mean;
	private double sumOfSquares;

	public StatisticalDataAggregator(String unit) {
		this.unit = unit;
	}

	public synchronized void addSample(double sample) {
		count++;
		// Welford's update, e.g. samples 2 and 4 give mean 3 and sumOfSquares 2, so the std dev is
		// 1.
		double delta = sample - mean;
		mean += delta / count;
		sumOfSquares += delta * (sample - mean);
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized double getAvg() {
		return mean;
	}

	/** Population standard deviation; 0 with fewer than two samples. */
	public synchronized double getStdDev() {
		return count < 2 ? 0 : Math.sqrt(sumOfSquares / count);
	}

	@Override
	public synchronized String toString() {
		return String.format("count:%d avg:%.2f %s std dev:%.2f %s", count, mean, unit, getStdDev(), unit);
	}
}
