package jp.co.talvatix.picopiconv;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

/**
 * The history of opened files and the chosen instrument, kept in SharedPreferences across starts.
 * The history holds HISTORY_SIZE rows of {uri, detail}, newest first; unused rows have an empty
 * uri.
 */
public class SoundSettings {
    private static final String PREFS_NAME = "sound_settings";
    private static final String KEY_URI = "history_uri_";
    private static final String KEY_DETAIL = "history_detail_";
    private static final String KEY_INSTRUMENT = "instrument";
    private static final int HISTORY_SIZE = 10;

    private final SharedPreferences preferences;

    public SoundSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Puts the file at the top. An earlier row of the same uri is dropped, and the oldest row
     * falls off when all rows are used.
     */
    public void addSound(Context context, String uri, String detail) {
        // The old rows are read before any change, so they can be copied one row down while row 0
        // takes the new file.
        String[][] rows = getSoundList(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_URI + 0, uri);
        editor.putString(KEY_DETAIL + 0, detail);
        int next = 1;
        for (String[] row : rows) {
            // At most HISTORY_SIZE - 1 old rows fit below the new one, so the oldest used row is
            // dropped.
            if (next == HISTORY_SIZE) {
                break;
            }
            // Skipping the same uri moves a reopened file to the top instead of listing it twice,
            // e.g. a, b, c plus b gives b, a, c.
            if (!row[0].equals("") && !row[0].equals(uri)) {
                editor.putString(KEY_URI + next, row[0]);
                editor.putString(KEY_DETAIL + next, row[1]);
                next++;
            }
        }
        // Rows below the last one written are left empty.
        for (; next < HISTORY_SIZE; next++) {
            editor.remove(KEY_URI + next);
            editor.remove(KEY_DETAIL + next);
        }
        editor.apply();
    }

    public boolean hasSounds(Context context) {
        // addSound always fills from the top, so row 0 is empty only when the whole history is.
        return !preferences.getString(KEY_URI + 0, "").equals("");
    }

    /**
     * Always HISTORY_SIZE rows of {uri, detail}, newest first; unused rows are {"", ""}.
     */
    public String[][] getSoundList(Context context) {
        String[][] rows = new String[HISTORY_SIZE][];
        for (int i = 0; i < HISTORY_SIZE; i++) {
            rows[i] = new String[]{
                    preferences.getString(KEY_URI + i, ""),
                    preferences.getString(KEY_DETAIL + i, "")};
        }
        return rows;
    }

    public void clearSoundList() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < HISTORY_SIZE; i++) {
            editor.remove(KEY_URI + i);
            editor.remove(KEY_DETAIL + i);
        }
        editor.apply();
    }

    /**
     * The instrument last chosen, or the sine before any choice.
     */
    public Synthesizer.Waveform getInstrument() {
        String name = preferences.getString(KEY_INSTRUMENT, Synthesizer.Waveform.SINE.name());
        return Synthesizer.Waveform.valueOf(name);
    }

    public void setInstrument(Synthesizer.Waveform wave) {
        preferences.edit().putString(KEY_INSTRUMENT, wave.name()).apply();
    }
}
