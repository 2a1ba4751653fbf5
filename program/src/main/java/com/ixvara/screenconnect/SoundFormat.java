/*
 * Describes an audio sample layout by sample size, channel count, rate and signedness, and
 * converts between bytes, frames and milliseconds; every conversion derives from bytes per frame,
 * which is bytes per sample times channel count.
 */
package com.ixvara.screenconnect;

public class SoundFormat
{
	public static final SoundFormat DEFAULT_RENDER_FORMAT = new SoundFormat(Constants.AudioBitsPerSample, Constants.AudioChannels, Constants.AudioSampleRate, false);
	/**
	 * Differs from the render format only in being signed.
	 */
	public static final SoundFormat DEFAULT_CAPTURE_FORMAT = new SoundFormat(Constants.AudioBitsPerSample, Constants.AudioChannels, Constants.AudioSampleRate, true);

	private int bitsPerSample;
	private int numChannels;
	private int samplesPerSecond;
	private boolean signed;

	public SoundFormat(int bitsPerSample, int numChannels, int samplesPerSecond, boolean signed)
	{
		this.bitsPerSample = bitsPerSample;
		this.numChannels = numChannels;
		this.samplesPerSecond = samplesPerSecond;
		this.signed = signed;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public int getBytesPerSample()
	{
		return Extensions.ceilingDivide(getBitsPerSample(), Constants.ByteSizeBits);
	}

	public int getSamplesPerSecond()
	{
		return samplesPerSecond;
	}

	public int getNumChannels()
	{
		return numChannels;
	}

	public int getBytesPerFrame()
	{
		return getBytesPerSample() * getNumChannels();
	}

	public int getBytesPerSecond()
	{
		return getBytesPerFrame() * getSamplesPerSecond();
	}

	public int getNumFrames(int numBytes)
	{
		// Integer division drops any trailing partial frame, so 2 bytes per frame and 7 bytes
		// gives 3 frames.
		return numBytes / getBytesPerFrame();
	}

	public int getNumBytes(int numFrames)
	{
		return numFrames * getBytesPerFrame();
	}

	public int getNumBytesForMilliseconds(int milliseconds)
	{
		// Multiplying before dividing truncates only once, but a large millisecond count can
		// overflow int.
		return milliseconds * getBytesPerSecond() / Constants.MillisecondsPerSecond;
	}

	public int getNumMillisecondsForBytes(int bytes)
	{
		// The result truncates toward zero, so a partial millisecond is dropped.
		return bytes * Constants.MillisecondsPerSecond / getBytesPerSecond();
	}
}
