package app.audio.decode;

/**
 * Converts interleaved 16- or 24-bit PCM to 16-bit PCM at another rate, keeping a filtered history
 * across calls so interpolation can look past the edge of each input block.
 */
public class Resampler {

	private int inputRate, outputRate;			// Sampling rate
	private float ratio, invRatio;
	private int channels, bitDepth;

	private short[] pcmBuffer;
	private short[] leftBuffer, rightBuffer;
	private short[] leftFiltered, rightFiltered;
	private short[] leftHistory, rightHistory;
	private int historyLength, historyOffset;
	private short[] leftOutput, rightOutput;
	private short[] interleaved;
	private byte[] outputBytes;
	private int outputByteCount;
	private int outputFrames;

	private BiquadFilter leftFilter, rightFilter;
	private SincInterpolator interpolator;

	public Resampler(int inhz, int outhz, int channels, int bitDepth) {
		this.inputRate = inhz;
		this.outputRate = outhz;
		// Output frames per input frame; e.g. 44100 to 48000 gives about 1.088, and 48000 to 22050
		// gives about 0.459, which turns on the low-pass filter.
		ratio = (float)outputRate / inputRate;
		invRatio = 1f / ratio;
		this.channels = channels;
		this.bitDepth = bitDepth;

		pcmBuffer = new short[1024*64];
		leftBuffer = new short[1024*32];
		rightBuffer = new short[1024*32];
		leftFiltered = new short[1024*32];
		rightFiltered = new short[1024*32];
		leftHistory = new short[1024*32];
		rightHistory = new short[1024*32];
		historyLength = 0;
		historyOffset = 0;
		leftOutput = new short[1024*32];
		rightOutput = new short[1024*32];
		interleaved = new short[1024*64];
		outputBytes = new byte[1024*128];
		outputByteCount = 0;
		outputFrames = 0;

		// Low-pass filter only when downsampling (ratio below 1)
		if (ratio < 1f) {
			// The cutoff sits at the output Nyquist frequency, e.g. 11025 Hz for a 22050 Hz
			// target, so content that would alias is attenuated before decimation.
			float freq = this.outputRate / 2f;
			// A Q of 1/sqrt(2), about 0.707, gives a Butterworth response with no resonant peak.
			float qvalue = 1f / (float) Math.sqrt(2.0);
			leftFilter = new BiquadFilter(inputRate, freq, qvalue);
			rightFilter = new BiquadFilter(inputRate, freq, qvalue);
		}

		interpolator = new SincInterpolator(8, 100);
	}

	/**
	 * Windowed sinc interpolation
	 */
	private short interpolate(float pos, short[] buffer, int bufferLength)	{
		float a;
		float sum;

		// Shifts the position by four so the nine taps from ix-4 to ix+4 all land at index 0 or
		// above; pos must stay at least 4 below the end of buffer.
		pos += 4f;
		int ix = (int)pos;
		sum = 0f;
		a = pos - (ix-4);
		sum += buffer[ix-4] * interpolator.weight(a);
		a = pos-(ix-3);
		sum += buffer[ix-3] * interpolator.weight(a);
		a = pos-(ix-2);
		sum += buffer[ix-2] * interpolator.weight(a);
		a = pos-(ix-1);
		sum += buffer[ix-1] * interpolator.weight(a);
		a = pos-ix;
		sum += buffer[ix] * interpolator.weight(a);
		a = pos-(ix+1);
		sum += buffer[ix+1] * interpolator.weight(a);
		a = pos-(ix+2);
		sum += buffer[ix+2] * interpolator.weight(a);
		a = pos-(ix+3);
		sum += buffer[ix+3] * interpolator.weight(a);
		a = pos-(ix+4);
		sum += buffer[ix+4] * interpolator.weight(a);
		// Overshoot beyond the short range clips rather than wrapping.
		return PcmUtils.toShortClamped(sum);
	}

	/**
	 * Pushes 1024 frames of silence through so the output frames still held back by the lookahead
	 * are emitted.
	 */
	public void flush() {
		byte[] buffer = new byte[1024 * channels * bitDepth / 8];
		process(buffer, buffer.length);
	}

	public void process(byte[] buffer, int bufferSize)	{

		int samples;

		// Number of input samples
		samples = (bitDepth == 24) ? (bufferSize / 3) : (bufferSize / 2);

		// Make sure buffers are large enough
		if (pcmBuffer.length < samples) {
			pcmBuffer = new short[samples]; leftBuffer = new short[samples]; rightBuffer = new short[samples];
			leftFiltered = new short[samples]; rightFiltered = new short[samples];
		}

		// Convert byte buffer to short buffer
		if (bitDepth == 24) {
			PcmUtils.unpack24BitSamples(pcmBuffer, buffer, samples);
		} else {
			PcmUtils.bytesToShorts(pcmBuffer, buffer, samples);
		}

		// Split left and right channels
		if (channels == 2) {
			// From here on, samples counts frames per channel.
			samples /= 2;
			PcmUtils.deinterleave(leftBuffer, rightBuffer, pcmBuffer, samples);
		} else {
			System.arraycopy(pcmBuffer, 0, leftBuffer, 0, samples);
		}

		// Filter
		if (leftFilter != null) {
			// Scales the input to 0.8 before filtering, leaving headroom for filter overshoot in
			// 16-bit arithmetic.
			float scale = 0.8f;
			for (int i=0; i<samples; i++) {
				leftBuffer[i] *= scale;
				// rightBuffer is also scaled and filtered for mono input; its contents are then
				// not used in the output.
				rightBuffer[i] *= scale;
			}
			leftFilter.process(leftFiltered, leftBuffer, samples);
			rightFilter.process(rightFiltered, rightBuffer, samples);
		} else {
			System.arraycopy(leftBuffer, 0, leftFiltered, 0, samples);
			System.arraycopy(rightBuffer, 0, rightFiltered, 0, samples);
		}

		// Make sure history arrays are large enough
		if (leftHistory.length - historyLength < samples) {
			short[] leftTemp = new short[leftHistory.length+samples];
			short[] rightTemp = new short[rightHistory.length+samples];
			System.arraycopy(leftHistory, 0, leftTemp, 0, leftHistory.length);
			System.arraycopy(rightHistory, 0, rightTemp, 0, rightHistory.length);
			leftHistory = leftTemp;
			rightHistory = rightTemp;
		}

		// Append buffer to history
		System.arraycopy(leftFiltered, 0, leftHistory, historyLength, samples);
		System.arraycopy(rightFiltered, 0, rightHistory, historyLength, samples);
		historyLength += samples;

		// Compute number of output samples (without interpolation lookahead)
		// Rounded down, so history still shorter than the 1024-frame lookahead gives none.
		int n = (int)Math.floor((historyOffset + historyLength - 1024) * ratio - outputFrames) + 1;
		// Too little history for any new output; the caller sees an output size of zero.
		if (n <= 0) {
			outputByteCount = 0;
			return;
		}

		// Make sure buffers are large enough
		if (leftOutput.length < n) {
			leftOutput = new short[n]; rightOutput = new short[n];
		}
		if (interleaved.length < n*2) {
			interleaved = new short[n*2];
			outputBytes = new byte[n*4];
		}

		// Interpolate
		float ix = (float) ((double) outputFrames * invRatio - historyOffset);
		for (int i=0; i<n; i++) {
			float pos = i * invRatio + ix;
			leftOutput[i] = interpolate(pos, leftHistory, historyLength);
			rightOutput[i] = interpolate(pos, rightHistory, historyLength);
		}

		// outputFrames must be advanced before n is doubled for stereo, since it counts frames,
		// not samples.
		outputFrames += n;

		if (channels == 2)	{		// Interleave left and right channels
			PcmUtils.interleaveCount(interleaved, leftOutput, rightOutput, n*2);
			n *= 2;
		} else {
			System.arraycopy(leftOutput, 0, interleaved, 0, n);
		}

		// Two bytes per 16-bit sample, regardless of the input bit depth.
		outputByteCount = n * 2;

		// Convert short output to byte
		PcmUtils.shortsToBytes(outputBytes, interleaved, outputByteCount);

		// Shift history left
		System.arraycopy(leftHistory, historyLength-1024, leftHistory, 0, 1024);
		System.arraycopy(rightHistory, historyLength-1024, rightHistory, 0, 1024);
		historyOffset += (historyLength - 1024);
		historyLength = 1024;
	}

	public byte[] getOutput() {
		return outputBytes;
	}

	/**
	 * Returns the number of resampled bytes in the output buffer.
	 */
	public int getOutputSize() {
		return outputByteCount;
	}

}
