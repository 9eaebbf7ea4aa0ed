/*
 * Fills a caller's array by reading a short source at positions phase + step × i with linear
 * interpolation, where step sweeps linearly from startStep to endStep. For steps above 2, each
 * output averages an odd number of neighbouring interpolated samples; reads outside the source
 * give 0.
 */
package jp.co.talvatix.picopiconv.audio;

class WaveResampler {

    private static short sampleAt(float step, int start, short [] source, float phase) {
        float offset = phase + step * start;
        int index = (int)offset;
        float frac = offset - index;
        return lerpSample(index, frac, source);
    }

    private static short lerpSample(int index, float frac, short [] source) {
        // Positions before the source read as 0, the last sample is returned without blending, and
        // positions past the end read as 0.
        if (index + 1 < 0 || index < 0) return 0;
        else if (index + 1 < source.length) {
            short p = source[index];
            short c = source[index + 1];

            // p 100, c 200 and frac 0.25 give 125.
            return (short)(p + frac * (c - p));
        }
        else if (index < source.length) {
            return source[index];
        }

        return 0;
    }

    /**
     * Writes resultSize values into results, which must hold that many, and returns the same
     * array.
     */
    public static short [] resample(short [] results,
                                    int resultSize, short [] source, float phase, float startStep, float endStep) {
        if (startStep != endStep) {
            // Step is swept linearly from startStep at i = 0 to endStep at i = resultSize - 1;
            // resultSize must be at least 2 here or this divides by zero.
            float stepStep = 1.0f / (resultSize - 1);

            for (int i = 0; i < resultSize; i++) {
                float step = stepStep * i;
                // Example: startStep 1, endStep 3, resultSize 5 gives steps 1, 1.5, 2, 2.5, 3.
                step = step * (endStep - startStep) + startStep;
                results[i] = filteredSample(step, i, source, phase);
            }
        }
        else {
            for (int i = 0; i < resultSize; i++) {
                results[i] = filteredSample(endStep, i, source, phase);
            }
        }

        return results;
    }

    private static short filteredSample(float step, int start, short [] source, float phase) {
        float stepAbs = (step < 0) ? -step : step;
        if (stepAbs <= 2) return sampleAt(step, start, source, phase);

        float offset = phase + step * start;
        // Window width is the odd number 2 × floor(|step| / 2) + 1, so step 2.5 averages 3 samples
        // and step 5.5 averages 5.
        int fs = (int)stepAbs / 2 * 2 + 1;
        int fs2 = fs / 2;

        int index = (int)offset;
        float frac = offset - index;

        int result = 0;

        for (int o = -fs2; o <= fs2; o++) {
            // Every tap uses the centre's fraction, so the window moves by whole samples.
            result += lerpSample(index + o, frac, source);
        }

        return (short)(result / fs);
    }
}
