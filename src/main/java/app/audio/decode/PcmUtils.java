package app.audio.decode;

public class PcmUtils {

	/**
	 * Compute gain based on volume fade.
	 */
	public static float fadeGain(float amount) {
		if (amount > 0) {
			// Maps amount 0 to 1 onto -30 dB to 0 dB; e.g. 0.5 gives 10^(-0.75), about 0.178. Zero
			// or negative amounts give silence.
			return (float) Math.pow(10, (1f - amount) * -30f / 20f);
		}
		return 0;
	}
	
	/**
	 * Add sample with an amount, clip if needed.
	 */
	public static short clampAdd(short sample, float amount) {
		float result = sample + amount;
		if (result > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		if (result < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		return (short) result;
	}
	
	/**
	 * Calculate biquad lowpass filter coefficients for a given normalized frequency 
	 * and resonance. Outputs feedback coefficients into A and feedforward coefficients into B.
	 * @param normalizedFrequency Cutoff frequency divided by the sample rate
	 * @param qvalue
	 * @param a
	 * @param b
	 */
	public static void designLowPass(float normalizedFrequency, float qvalue, float[] a, float[] b) {
		// Filter cutoff point, dimensionless frequency
		double f = (float) (Math.tan(Math.PI * normalizedFrequency) / (2 * Math.PI));
		
		// Resonance term
		double r = 2 * Math.PI * f / qvalue;
		// The constant equals 4 * PI squared, so p = (2 * PI * f)^2.
		double p = 39.47841760435743 * f * f;
		// Twice p, which gives the middle feedforward coefficient.
		double q = 78.95683520871486 * f * f;
		double norm = (float) (r + 1 + p);
		
		// Initialize feedback coefficients
		a[0] = 1f;
		a[1] = (float) ((q - 2) / norm);
		a[2] = (float) ((1 - r + p) / norm);
		
		// Initialize feedforward coefficients
		b[0] = (float) (p / norm);
		b[1] = (float) (q / norm);
		// A low-pass biquad is symmetric, so b[2] equals b[0].
		b[2] = b[0];
	}
	
	/**
	 * Converts short array of pcm samples into a byte array.
	 * Output byte array will be have byteCount number of bytes.
	 * @param buffer Out byte buffer
	 * @param samples Array of samples
	 * @param byteCount Number of bytes to write
	 */
	public static void shortsToBytes(byte[] buffer, short[] samples, int byteCount) {
		for (int i = 0; i < byteCount / 2; i++) {
			buffer[2 * i + 0] = (byte) ((samples[i] >> 0) & 0xff);
			buffer[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xff);
		}
	}
	
	/**
	 * Converts byte buffer to short array
	 * @param out Output short array to write to
	 * @param buffer Buffer of bytes
	 * @param size Number of shorts to write into the output.
	 */
	public static void bytesToShorts(short[] out, byte[] buffer, int size) {
		for (int i = 0; i < size; i++) {
			// Little-endian 16-bit; the low byte is masked so its sign does not spill into the
			// high bits.
			out[i] = (short) ((buffer[2 * i + 1] << 8) | ((buffer[2 * i]) & 0xff));
		}
	}
	
	/**
	 * Interleave the two audio channels into one array
	 * @param out Output interleaved short array
	 * @param left Left channel short array to copy data from
	 * @param right Right channel short array to copy data from
	 */
	public static void interleave(short[] out, short[] left, short[] right) {
		// Uses left.length, so out must hold twice that many entries.
		for (int i = 0; i < left.length; i++) {
			out[(2 * i) + 0] = left[i];
			out[(2 * i) + 1] = right[i];
		}
	}
	
	/**
	 * Interleave the two audio channels into one array
	 * @param out Output interleaved short array
	 * @param left Left channel short array to copy data from
	 * @param right Right channel short array to copy data from
	 * @param n Total number of interleaved samples to write
	 */
	public static void interleaveCount(short[] out, short[] left, short[] right, int n) {
		// n counts interleaved samples, so n / 2 frames are written.
		for (int i = 0; i < n / 2; i++) {
			out[(2 * i) + 0] = left[i];
			out[(2 * i) + 1] = right[i];
		}
	}
	
	public static float[] sincKernel(float cutoff, int ratio, int scale) {
		float[] kernel = new float[scale * 2 + 1];
		float c = cutoff / ratio;
		int size = scale * 2 + 1;
		for (int i = -scale; i <= scale; i++) {
			// Raised-cosine (Hann) window over 2 * scale + 1 taps.
			float window = 0.5f + 0.5f * (float) Math.cos(2f * Math.PI * i / size);
			float sinc = 2f * c * sinc((float) (c * 2 * Math.PI * i));
			kernel[scale + i] = window * sinc;
		}
		
		// Normalize kernel
		float scalar = 0;
		for (int i = 0; i < kernel.length; i++) {
			scalar += kernel[i];
		}
		
		// Normalises the taps to unit sum, so the DC gain is 1.
		scalar = 1f / scalar;
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] *= scalar;
		}
		
		return kernel;
	}
	
	/**
	 * Unnormalized sinc function, sin(x) / x.
	 */
	public static float sinc(float x) {
		if (x == 0F) {
			return 1F;
		}
		return (float) (Math.sin(x) / x);
	}
	
	/**
	 * Converts a float sample to short with clamping.
	 * @param val Float sample
	 * @return Clipped short sample
	 */
	static public short toShortClamped(float val) {
		if (val > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		if (val < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		return (short) val;
	}
	
	/**
	 * Mixes two arrays together into another.
	 */
	static public void average(short[] out, short[] left, short[] right, int count) {
		for (int i=0; i<count; i++) {
			// Summed as int before halving, so it cannot overflow.
			out[i] = (short) ((left[i] + right[i]) / 2);
		}
		
	}
	
	static public void unpack24BitSamples(short[] out, byte[] in, int count) {
		for (int i=0; i<count; i++) {
			// Keeps only the upper two bytes of each little-endian 24-bit sample, dropping the low
			// 8 bits.
			byte sample16L = in[(i*3)+1];
			byte sample16H = in[(i*3)+2];
			out[i] = (short) ((sample16H << 8) | (sample16L & 0xFF));
		}
	}


	/**
	 * interleaved must hold 2 * frames samples.
	 */
	static public void deinterleave(short[] left, short[] right, short[] interleaved, int frames) {
	    for (int i=0; i<frames; i++) {
	        left[i] = interleaved[2*i + 0];
	        right[i] = interleaved[2*i + 1];
	    }
	}
}
