package com.ixvatro.common.util;

/**
 * Mean of the last n values added.
 */
public class RunningAverage {
	private final float[] values;
	private int count = 0;
	private int next = 0;

	public RunningAverage(int size) {
		values = new float[Math.max(1, size)];
	}

	public void addValue(float value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length)
			count++;
	}

	/**
	 * 0 while no value has been added.
	 */
	public float get() {
		if (count == 0)
			return 0;
		float sum = 0;
		for (int i = 0; i < count; i++)
			sum += values[i];
		return sum / count;
	}

	public void reset() {
		count = 0;
		next = 0;
	}
}
