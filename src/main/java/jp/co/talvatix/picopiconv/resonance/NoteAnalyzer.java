/*
 * Finds notes in a PCM file in two passes on a worker thread. Each pass reads 4096-frame blocks,
 * averages stereo to mono, and decimates by four through a five-tap filter into 1024 values. The
 * first pass also records the largest absolute sample and runs resonators at 430–450 Hz; the one
 * with the largest summed level sets the base pitch. The second pass scales by 32768 / peak and
 * runs one resonator per key 21–84, tuned to that base. updateNotes then opens and closes notes
 * from the resonator levels, and the closed notes are sorted by start in detectedNotes. Call
 * start, wait for isFinished, then use getBasePitch or renderInto.
 */
package jp.co.talvatix.picopiconv.resonance;

import app.audio.decode.PcmUtils;
import app.audio.decode.WaveFile;
import app.util.DebugLog;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class NoteAnalyzer implements Analyzer {

    /**
     * An open or finished note: its key number, start and length in seconds, and the highest level
     * seen while it was open.
     */
    class Note {

        int pitch;
        float start;
        float length;

        float peak;
    }

    /**
     * Open notes indexed by key number; a slot stays non-null from the block its key turns active
     * until closeNote.
     */
    private Note [] candidates;

    private short [] pcmBuffer;
    private short [] midBuffer;
    private short [] sideBuffer;
    private byte [] rawBuffer;
    /**
     * One decimated block of 1024 values, fed to every resonator.
     */
    private float [] output;

    /**
     * Index bf - 430 holds the resonator and summed level for bf Hz.
     */
    private Resonator [] baseDetectors;
    private float [] baseEnergies;
    /**
     * Only keys 21–84 are filled, and only after the base pitch is known.
     */
    private Resonator [] pitchDetectors;

    private WaveFile waveFile;
    private float sampleRate;

    private Thread worker;
    private float progress = 0;

    /**
     * Largest absolute sample seen in the first pass; normScale stays 1 during that pass and then
     * becomes 32768 / peak.
     */
    private int peak;
    private float normScale;

    private float basePitch;

    /**
     * Smoothed band levels carried between blocks; the bass band is key 21 only, mid is 22–42 and
     * high is 43–84.
     */
    private float highEnergy;
    private float midEnergy;
    private float bassEnergy;

    /**
     * Highest level of any active key; renderInto uses it to scale volumes.
     */
    private float maxPeak;

    public NoteAnalyzer(WaveFile file) {
        waveFile = file;

        // Sized for 4096 stereo frames: 16384 bytes at 16-bit, 24576 at 24-bit.
        if (waveFile.getBitsPerSample() == 24)
            rawBuffer = new byte[16384 * 3 / 2];
        else
            rawBuffer = new byte[16384];

        pcmBuffer = new short[16384];
        midBuffer = new short[4096];
        sideBuffer = new short[4096];

        output = new float[1024];
        sampleRate = waveFile.getSampleRate();

        candidates = new Note[128];
        detectedNotes = new LinkedList<>();

        pitchDetectors = new Resonator[85];
        baseDetectors = new Resonator[9 + 11 + 1];
        baseEnergies = new float[9 + 11 + 1];

        for (int bf = 430; bf <= 450; bf ++) {
            int bfi = bf - 430;

            // Resonators run at a quarter of the file rate, matching the decimated output.
            baseDetectors[bfi] = new Resonator(bf, (int)(sampleRate / 4));
            baseEnergies[bfi] = 0;
        }

        maxPeak = 0;

        highEnergy = 0;
        midEnergy = 0;
        bassEnergy = 0;
    }

    /**
     * Mean level over keys start..end inclusive, blended 40 % new and 60 % previous; a mean of 1.0
     * after a previous 0.5 gives 0.7.
     */
    private float averageEnergy(int start, int end, float lastResults) {

        float result = 0;
        int count = 0;

        for (int i = start; i <= end; i++) {
            result += pitchDetectors[i].getLevel();
            count ++;
        }

        return result / count * 0.4f + lastResults * 0.6f;
    }

    /**
     * Runs once per block, at pos seconds, in this order. It updates the band averages, then opens
     * or closes each key against 3.5 × its band average, trims crowded octave groups, thins runs
     * of three or more open keys to their local peaks, and finally settles pairs of open
     * neighbours.
     */
    private void updateNotes(float pos) {

        bassEnergy = averageEnergy(21, 21, bassEnergy);
        midEnergy  = averageEnergy(22, 42, midEnergy);
        highEnergy = averageEnergy(43, 84, highEnergy);

        float bassMinEnergy = bassEnergy * 3.5f;
        float midMinEnergy = midEnergy * 3.5f;
        float highMinEnergy = highEnergy * 3.5f;

        for (int i = 21; i <= 84; i++) {
            float e = pitchDetectors[i].getLevel();
            boolean active = false;

            // Below 0.001 a key is never active, whatever its band average.
            if (e >= 0.001f) {
                if (i <= 21) {
                    active = e >= bassMinEnergy;
                } else if (i <= 42) {
                    active = e >= midMinEnergy;
                } else {
                    active = e >= highMinEnergy;
                }
            }

            if (active) {
                if (e > maxPeak)
                    maxPeak = e;

                // A newly active key starts a note at this block; an already open note only raises
                // its peak.
                if (candidates[i] == null) {
                    Note n = new Note();
                    n.start = pos;
                    n.pitch = i;
                    n.peak = e;
                    candidates[i] = n;
                }
                else if (candidates[i].peak < e)
                    candidates[i].peak = e;
            }

            if (!active && candidates[i] != null) {
                closeNote(i, pos);
            }
        }

        // 6 以上はカットオフ
        float [] pv = new float[6];

        // Groups of 12 keys start at 21, 33, 45, 57, 69 and 81; the last group holds only 81–84.
        for (int octave = 21; octave <= 84; octave += 12) {
            for (int i = 0; i < pv.length; i++) pv[i] = 0;
            int pi = 0;

            for (int i = octave; i <= 84 && i < octave + 12; i ++) {
                if (candidates[i] == null) continue;
                Note n = candidates[i];

                // The first four open notes fill slots 0–3, and each later one replaces the first
                // slot lower than its peak. Peaks are at least 0.001, so all six slots become
                // non-zero, and the group gets trimmed, only when it has six or more open notes.
                if (pi < 4) {
                    pv[pi++] = n.peak;
                    continue;
                }

                for (int np = 0; np < pv.length; np ++) {
                    if (pv[np] < n.peak) {
                        pv[np] = n.peak;
                        break;
                    }
                }
            }

            // The threshold is the smallest slot, and open notes strictly below it are closed; any
            // zero slot makes the threshold 0, so nothing closes.
            float peak = 10000;

            for (int i = 0; i < pv.length; i ++) {
                if (pv[i] < peak) {
                    peak = pv[i];
                }
            }

            for (int i = octave; i <= 84 && i < octave + 12; i ++) {
                if (candidates[i] == null) continue;
                Note n = candidates[i];

                if (n.peak < peak) {
                    closeNote(i, pos);
                }
            }
        }

        // 鍵盤ブロック単位のピークカット
        int startKey = -1; int keys = 0;

        // Runs of three or more adjacent active keys are thinned to local peaks. Key 85 is never a
        // candidate, so a run up to the top key 84 ends there.
        for (int i = 21; i <= 85; i ++) {
            if (candidates[i] != null) {
                if (startKey < 0) startKey = i;
                keys ++;
            }
            else {
                if (startKey >= 0 && keys >= 3) {
                    pruneNotes(startKey, i - 1, pos);
                }

                startKey = -1;
                keys = 0;
            }
        }

        // 連続音のピークチェック
        startKey = -1; keys = 0;

        for (int i = 21; i <= 85; i ++) {
            if (candidates[i] != null) {
                if (startKey < 0) startKey = i;
                keys ++;
            }
            else {
                // Of exactly two adjacent open keys, the weaker is closed when it is below 70 % of
                // the other; peaks 1.0 and 0.6 close the second, while 1.0 and 0.8 keep both.
                if (startKey >= 0 && keys == 2) {
                    int p0 = startKey;
                    int p1 = i - 1;

                    float p0v = candidates[p0].peak;
                    float p1v = candidates[p1].peak;

                    if (p0v * 0.7f > p1v)
                        closeNote(p1, pos);
                    else if (p1v * 0.7f > p0v)
                        closeNote(p0, pos);
                }

                startKey = -1;
                keys = 0;
            }
        }
    }

    LinkedList<Note> detectedNotes;

    /**
     * Notes shorter than 10 ms are discarded, but the slot is freed either way.
     */
    private void closeNote(int pitch, float time) {

        Note n = candidates[pitch];
        float length = time - n.start;

        if (length >= 0.01f) {
            n.length = length;
            detectedNotes.add(n);
        }

        candidates[pitch] = null;
    }

    /**
     * Orders by ascending start; Collections.sort is stable, so notes with equal starts keep their
     * closing order.
     */
    class StartTimeComparator implements Comparator<Note> {

        @Override
        public int compare(Note a, Note b) {

            if (a.start > b.start) return 1;
            if (a.start == b.start) return 0;
            return -1;
        }
    }

    /**
     * Averages stereo to mono, tracks peak during the first pass, and decimates into output. A
     * block whose end reaches or passes samples returns true without being read, so the caller
     * stops before it.
     */
    private boolean readBlock(int bi, int bit, long samples, int channel,
                              float [] weights, boolean calcEnergy) {

        if (bit == 24) waveFile.seek(bi * 4096 * channel * 3);
        else waveFile.seek(bi * 4096 * channel * 2);

        if (bi * 4096 + 4096 >= samples) {
            return true;
        }

        waveFile.read(rawBuffer, pcmBuffer, channel * 4096, null);

        if (channel >= 2) {
            PcmUtils.deinterleave(midBuffer, sideBuffer, pcmBuffer, 4096);
            PcmUtils.average(pcmBuffer, midBuffer, sideBuffer, 4096);
        }

        if (calcEnergy) {
            for (int i = 0; i < 4096; i ++) {
                int pv = Math.abs(pcmBuffer[i]);
                if (pv > peak) peak = pv;
            }
        }

        // output[i] weights pcmBuffer[4i] through pcmBuffer[4i+4]; for i = 1 that means samples
        // 4–8.
        for (int i = 0; i < 1023; i ++) {
            output[i] =
                    (weights[0] * pcmBuffer[i * 4 + 0] +
                            weights[1] * pcmBuffer[i * 4 + 1] +
                            weights[2] * pcmBuffer[i * 4 + 2] +
                            weights[3] * pcmBuffer[i * 4 + 3] +
                            weights[4] * pcmBuffer[i * 4 + 4]) * normScale;
        }

        // The last value drops the fifth tap, which would read sample 4096, beyond the block.
        output[1023] =
                (weights[0] * pcmBuffer[1023 * 4 + 0] +
                        weights[1] * pcmBuffer[1023 * 4 + 1] +
                        weights[2] * pcmBuffer[1023 * 4 + 2] +
                        weights[3] * pcmBuffer[1023 * 4 + 3]) * normScale;

        return false;
    }

    /**
     * Within a run of open keys, keeps each local peak and closes the strictly rising keys before
     * it and the strictly falling keys after it. Example: peaks 1, 3, 2 on keys 40–42 keep only
     * key 41, and a run 1, 2, 3 that ends still climbing keeps only key 42.
     */
    private void pruneNotes(int start, int end, float time) {

        int findIndex = -1;
        float findPeak = 0;

        int findStart = start;

        boolean pruned = false;

        for (int i = start; i <= end; i ++) {
            if (candidates[i].peak > findPeak) {
                findPeak = candidates[i].peak;
                findIndex = i;
                pruned = false;
                continue;
            }

            pruned = true;

            for (int cp = findStart; cp < findIndex; cp++)
                closeNote(cp, time);
            ++findIndex;

            while (findIndex <= end && candidates[findIndex].peak < findPeak) {
                findPeak = candidates[findIndex].peak;
                closeNote(findIndex, time);
                findIndex ++;
            }

            findStart = findIndex;
            findPeak = (candidates[findIndex] != null) ? candidates[findIndex].peak : 0;
            // The scan goes on after the key just taken as the new peak.
            i = findIndex;
        }

        // A run that ends on a climb never reaches the closing branch above, so its rising keys
        // are closed here.
        if (!pruned) {
            for (int cp = findStart; cp < findIndex; cp ++)
                closeNote(cp, time);
        }
    }

    /**
     * Each of the two passes accounts for half of progress.
     */
    private void runAnalysis() {

        progress = 0;

        int channel = waveFile.getChannels();
        int bit = waveFile.getBitsPerSample();
        int blockSize = 4 * 1024;
        int rate = waveFile.getSampleRate();
        long samples = waveFile.getSampleCount();

        // Whole blocks only; trailing samples are never analysed.
        int totalBlocks = (int)(samples / blockSize);

        // Passes rate / 8 to the kernel, which is half the rate / 4 that the resonators run at.
        float freq = rate / 4.0f;
        float [] weights = PcmUtils.sincKernel(freq / 2.0f, rate, 2);

        peak = 0;
        normScale = 1;

        for (int bi = 0; bi < totalBlocks; bi ++) {

            progress = bi / (float)(totalBlocks - 1) * 0.5f;

            if (readBlock(bi, bit, samples, channel, weights, true)) {
                break;
            }

            for (int fi = 0; fi < baseDetectors.length; fi++) {
                Resonator r = baseDetectors[fi];
                r.processBlock(output);

                baseEnergies[fi] += r.getLevel();
            }
        }

        int basePitchIndex = -1;
        float baseEnergy = 0;

        // The loudest of the 21 base detectors wins; with no energy at all the index stays -1 and
        // basePitch becomes 429.
        for (int bi = 0; bi < baseEnergies.length; bi++) {
            if (baseEnergies[bi] > baseEnergy) {
                baseEnergy = baseEnergies[bi];
                basePitchIndex = bi;
            }
        }

        DebugLog.logFormatted("NoteAnalyzer4", "**** BASE PITCH : %d ****", basePitchIndex + 430);
        basePitch = basePitchIndex + 430;

        for (int ni = 21; ni <= 84; ni ++) {
            // Equal temperament with key 69 at basePitch: at 440 Hz, key 57 gets 220 Hz and key 81
            // gets 880 Hz.
            freq = basePitch * (float)Math.pow(2.0, (ni - 69) / 12.0f);

            pitchDetectors[ni] = new Resonator(freq, (int)(sampleRate / 4));
        }

        // Scales the loudest sample to 32768; a peak of 8192 gives 4.0.
        normScale = Math.abs(Short.MIN_VALUE) / (float)peak;
        DebugLog.logFormatted("NoteAnalyzer4", "NormalizeScale : %f", normScale);

        for (int bi = 0; bi < totalBlocks; bi ++) {
            progress = bi / (float)(totalBlocks - 1) * 0.5f + 0.5f;

            // Block start in seconds; block 10 at 44100 Hz starts at 40960 / 44100 ≈ 0.929 s.
            float pos = bi * 4 * 1024 / (float)rate;

            if (readBlock(bi, bit, samples, channel, weights, false)) {
                break;
            }

            for (int ni = 21; ni <= 84; ni ++) {
                pitchDetectors[ni].processBlock(output);
            }

            updateNotes(pos);
        }

        // Notes still sounding at the end of the file end there.
        for (int ni = 21; ni <= 84; ni ++) {
            if (candidates[ni] != null) closeNote(ni, samples / (float)rate);
        }

        Collections.sort(detectedNotes, new StartTimeComparator());
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public void renderInto(Synthesizer synth) {

        for (Note n : detectedNotes) {

            // Maps peak from the 0.001 threshold up to maxPeak onto 0.3–1.0 through a square root;
            // a peak a quarter of the way up gives 0.3 + 0.5 × 0.7 = 0.65.
            float volume = (float)Math.sqrt((n.peak - 0.001f) / (maxPeak - 0.001f)) * 0.7f + 0.3f;
            synth.addNote(0, n.pitch, n.start, n.length, volume, 1.0f);
        }
    }

    @Override
    public float getBasePitch() {
        return basePitch;
    }

    /**
     * True before start, because no worker exists yet.
     */
    @Override
    public boolean isFinished() {
        return (worker == null) ? true : worker.getState() == Thread.State.TERMINATED;
    }

    /**
     * Runs runAnalysis on a new worker thread and returns at once.
     */
    @Override
    public void start() {

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runAnalysis();
            }
        });
        worker.start();
    }
}
