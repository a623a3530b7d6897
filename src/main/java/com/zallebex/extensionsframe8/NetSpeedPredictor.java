package com.zallebex.extensionsframe8;

import java.util.Arrays;

/**
 * <h1>NetSpeedPredictor</h1>
 * The net speed predictor implementation uses the principles of Exponential Moving Average over a set of registered samples to provide for a value estimation.<br>
 * New sampled true values have a factor of FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE(=0.8) (so the previous value has 1-0.8=0.2) as part of the average. If this calculated value is smaller than the duration stored for a lower number of bytes, then it will be raised to match that lower value instead.<br>
 * <br>
 * Consider Integer.MAX_VALUE=2147483647 - a sample is not accepted when its elapsed time value is above that.<br>
 * When registerSample() is called the elapsed time is calculated in milliseconds and validated to be below Integer.MAX_VALUE. On the getEstimatedDownloadTimeMS() method, the input numBytes is not validated to fit into an integer but if it goes above that, a value out of the already registered values will be extrapolated.<br>
 * <br>
 * Consider MAX_SAMPLES=Integer.MAX_VALUE/DISTANCE_BETWEEN_SAMPLES_BYTES - the durations array never grows beyond that many slots.
 */
public class NetSpeedPredictor
{
	/**
	 * size of the byte range covered by each slot of the durations array
	 */
	public static final int DISTANCE_BETWEEN_SAMPLES_BYTES = 100 * 1024;

	/**
	 * 2147483647 / 102400 gives 20971 slots, so a slot's upper byte bound stays within an int.
	 */
	private static final int MAX_SAMPLES = (int) (Integer.MAX_VALUE / (float) DISTANCE_BETWEEN_SAMPLES_BYTES);
	private static final float FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE = 0.8f;
	/**
	 * for getEstimatedDownloadTimeMS() (full integer limit)
	 */
	private static final int MAX_BYTES_TO_SAMPLE = Integer.MAX_VALUE;

	/**
	 * Current array length; it doubles on demand up to MAX_SAMPLES.
	 */
	private int size = 1024; //starting
	/**
	 * (in millisecond)
	 */
	public int[] durations = new int[size];

	/**
	 * The clock value zero marks that sampling is idle.
	 */
	private long currentSamplingStartTime; //0 when no sampling is active

	/**
	 * The primary use mode.
	 */
	public void startSampling()
	{
		if (currentSamplingStartTime != 0)
			throw new IllegalStateException("another measurement is active");
		currentSamplingStartTime = System.currentTimeMillis();
	}

	/**
	 * The primary use mode. <br>
	 * <br>
	 * Use this method to register a measured loading performance.
	 *
	 * @param totalBytesDownloadedInCurrentSampling This value must reset and collect from scratch after starting to sample. If it's 0, it will be rejected.
	 */
	public void registerSample(int totalBytesDownloadedInCurrentSampling)
	{
		// If startSampling was not called, the start time is 0 and elapsed is the whole epoch
		// time, which fails the limit check.
		long elapsed = System.currentTimeMillis() - currentSamplingStartTime;
		if (elapsed > MAX_BYTES_TO_SAMPLE) //integer limit check
			throw new IllegalStateException("elapsed=" + elapsed + "(>Integer.MAX_VALUE)");
		registerDataSampleManually(totalBytesDownloadedInCurrentSampling, (int) elapsed);
	}

	/**
	 * The primary use mode.
	 */
	public void stopSampling()
	{
		if (currentSamplingStartTime == 0) //reset check
			throw new IllegalStateException("no measurement is active");
		currentSamplingStartTime = 0;
	}

	/**
	 * Use this method only if an alternative net speed sampler is implemented.
	 *
	 * @param numBytes      must not be 0
	 * @param elapsedTimeMS must not be 0
	 */
	public void registerDataSampleManually(int numBytes, int elapsedTimeMS)
	{
		if (numBytes <= 0)
			throw new IllegalArgumentException("numBytes=" + numBytes);
		if (elapsedTimeMS <= 0)
			throw new IllegalArgumentException("elapsedTimeMS=" + elapsedTimeMS);

		int key = numBytesToKey(numBytes);
		//array resize if required
		while (key >= size)
		{
			// The long multiplication prevents the doubling from overflowing before the cap is
			// applied.
			size = (int) Math.min(MAX_SAMPLES, size * 2l);
			// The array grows with size before any return, so size never exceeds its length.
			durations = Arrays.copyOf(durations, size);
			if (size == MAX_SAMPLES)
			{
				// Samples beyond the last slot are dropped silently.
				if (key >= size)
					return;
			}
		}

		int estimate;
		int previousValue = durations[key];
		// New value weighs 0.8 and the old 0.2, e.g. 1000 then 2000 ms gives 1800 ms.
		if (previousValue > 0)
			estimate = (int) (previousValue * (1 - FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE) + elapsedTimeMS * FACTOR_FOR_NEW_VALUES_FOR_EXP_MOVING_AVERAGE);
		else
			estimate = elapsedTimeMS;

		// Only the nearest filled lower slot is checked, keeping durations non-decreasing with
		// byte count.
		for (int i = key; --i >= 0; ) //lower values check
		{
			int lowerValue = durations[i];
			if (lowerValue <= 0)
				continue;
			if (estimate < lowerValue)
				estimate = lowerValue;

			break;
		}

		durations[key] = estimate;
		// Raises higher filled slots until one already at or above the estimate is found,
		// preserving the ordering.
		for (int i = key; ++i < size; ) //higher values need fix
		{
			int higherValue = durations[i];
			if (higherValue <= 0)
				continue;
			if (higherValue < estimate)
				durations[i] = estimate;
			else
				break;
		}
	}

	/**
	 * Returns prediction of how long it would take to download numBytes or -1 if this was called before any of the registerSample methods were called first.
	 *
	 * @param numBytes must not be 0
	 * @return -1 when no data (no estimation can be performed). Otherwise the predicted milliseconds for downloading numBytes bytes.
	 */
	public int getEstimatedDownloadTimeMS(long numBytes)
	{
		//out-of-sampled (extrapolate from the highest known value)
		if (numBytes > MAX_BYTES_TO_SAMPLE)
		{
			// Starts at the highest slot and scans down for the last filled value.
			int i = size, duration;
			do
			{
				duration = durations[--i];
			}
			while (duration == 0 && i > 0);
			if (duration == 0)
				return -1;
			int keyNumBytes = keyToNumBytes(i);

			// Scales that duration linearly by the byte ratio, never below it.
			double relation = ((double) numBytes / keyNumBytes); //handling numBytes over Integer.MAX_VALUE
			relation = Math.max(1, relation);

			return (int) (duration * relation);
		}

		//--- real (sample) calculation

		int numBytesInt = (int) numBytes;
		//(can be a value not sampled yet)
		int numBytesKey = numBytesToKey(numBytesInt);
		// Byte counts past the array use the last slot as their search start.
		int numBytesKeyOrLastKey = numBytesKey < size ? numBytesKey : size - 1; //still not out-of-sampled

		int lowBoundKey = numBytesKeyOrLastKey + 1, duration;
		do
		{
			duration = durations[--lowBoundKey];
		}
		while (duration == 0 && lowBoundKey > 0);

		// The upper bound is searched strictly above the low slot; reaching size means no upper
		// data.
		int hiBoundKey = numBytesKeyOrLastKey, hiBoundValue = 0;
		while (hiBoundValue == 0)
		{
			++hiBoundKey;
			if (hiBoundKey >= size)
				break;
			hiBoundValue = durations[hiBoundKey];
		}

		int lowBoundValue = duration;
		int lowBytes = keyToNumBytes(lowBoundKey);
		int hiBytes = keyToNumBytes(hiBoundKey);
		if (lowBoundValue == 0) //all zero check
		{
			if (hiBoundValue == 0)
				return -1;

			// Below all samples, the first sample is scaled down proportionally.
			double relation = ((double) numBytes / hiBytes);
			relation = Math.min(1, Math.max(0, relation));

			return (int) (hiBoundValue * relation);
		}
		if (hiBoundValue == 0) //out-of-data check
		{
			double relation = ((double) numBytes / lowBytes);
			relation = Math.max(1, relation);

			return (int) (lowBoundValue * relation);
		}

		int value0to1Diff = hiBoundValue - lowBoundValue;
		if (value0to1Diff < 0) //strict value check
			value0to1Diff = -value0to1Diff;

		//in-area calculation
		int bytesArea = hiBytes - lowBytes;

		// Linear interpolation between slot upper bounds, e.g. low 102400 B at 100 ms and high
		// 307200 B at 300 ms gives 200 ms for 204800 B.
		double bytesDiffToLow = (numBytes - lowBytes);
		double relation = bytesDiffToLow / bytesArea;
		relation = Math.min(1, Math.max(0, relation));

		return (int) (lowBoundValue + (value0to1Diff * relation));
	}

	/**
	 * avg speed in bytes/sec
	 *
	 * @return avg speed in bytes/sec
	 */
	public double getAvgBytesPerSecond()
	{
		return getAvgBytesPerMillisecond() * 1000;
	}

	/**
	 * avg speed in bytes/ms (1 byte/millisecond = 1 kb/s)
	 *
	 * @return avg speed in bytes/ms
	 */
	public double getAvgBytesPerMillisecond()
	{
		// Each filled slot counts equally, regardless of how many samples it merged.
		int i, cellsFilled = 0;
		for (i = 0; i < size; i++)
			if (durations[i] > 0)
				cellsFilled++;

		double avgSpeed = 0;
		for (i = 0; i < size; i++)
			if (durations[i] > 0)
				avgSpeed += ((double) keyToNumBytes(i) / durations[i]) / cellsFilled;
		return avgSpeed;
	}

	private int numBytesToKey(int numBytes)
	{
		/*
	   0-DISTANCE_BETWEEN_SAMPLES_BYTES=0
	   DISTANCE_BETWEEN_SAMPLES_BYTES*1-DISTANCE_BETWEEN_SAMPLES_BYTES*2=1
	   DISTANCE_BETWEEN_SAMPLES_BYTES*2-DISTANCE_BETWEEN_SAMPLES_BYTES*3=2
	   ...
		 */
		return numBytes / DISTANCE_BETWEEN_SAMPLES_BYTES; //the integer division provides the slot index
	}

	private int keyToNumBytes(int key)
	{
		// Slot 0 maps to 102400 bytes, slot 1 to 204800.
		return (key + 1) * DISTANCE_BETWEEN_SAMPLES_BYTES; //upper byte bound of the slot
	}
}
