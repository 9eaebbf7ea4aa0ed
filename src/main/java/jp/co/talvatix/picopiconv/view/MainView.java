/*
 * Drives the app's single OpenGL screen: it lays out sprite buttons, labels and sliders in a
 * Scene, and runs a per-frame state machine that loads a file, plays it, records from the
 * microphone, analyses notes, sets up a synthesizer waveform, and exports or shares rendered
 * audio. Touches reach onClick and the onEnter/onExit hold callbacks, which mostly pause the
 * player or pick the next PlayState. The real work happens in updateFrame, called from update on
 * each frame while holding the view's monitor. Dialogs, toasts, pickers and intents go to the UI
 * thread through activity.runOnUi. The player, loaded file and analysis are shared by all states
 * and released together.
 */
package jp.co.talvatix.picopiconv.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.audio.decode.WavWriter;
import app.audio.decode.WaveFile;
import app.opengl.BaseGLView;
import graphics.sprite.ButtonSprite;
import graphics.sprite.FrameSprite;
import graphics.sprite.Scene;
import graphics.sprite.SpriteGroup;
import graphics.sprite.TextSprite;
import app.util.DebugLog;
import app.util.ValueHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import jp.co.talvatix.picopiconv.ConfirmDialog;
import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.MediaUtils;
import jp.co.talvatix.picopiconv.PermissionChecker;
import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.audio.AudioPlayer;
import jp.co.talvatix.picopiconv.audio.Synthesizer;
import jp.co.talvatix.picopiconv.resonance.Analyzer;
import jp.co.talvatix.picopiconv.resonance.NoteAnalyzer;
import jp.co.talvatix.picopiconv.resonance.Tracker;

/**
 * Receives clicks from plain buttons and press/release events from the rewind and fast-forward
 * buttons, which act only while held.
 */
public class MainView extends BaseGLView implements ButtonSprite.ClickListener, ButtonSprite.StateListener {
    /**
     * Current PlayState, plus an integer sub-step read through getIndex and setIndex by
     * updateRecord and updateExport.
     */
    private ValueHolder<PlayState> stateHolder;
    /**
     * File started by loadWaveFile and polled in PRE_LOAD. On success it becomes cachedWaveFile;
     * on failure it is released. Either way it is set back to null.
     */
    private WaveFile pendingWaveFile;
    /**
     * Loaded file that the player plays. It is released together with the player in
     * releasePlayback and clearPlayback.
     */
    private WaveFile cachedWaveFile;
    /**
     * Created once and kept across files. It holds the analysed notes, and export renders through
     * it.
     */
    private Synthesizer synthesizer;
    /**
     * Tracker that ANALYZE replays into the synthesizer through runTracker when it is non-null.
     * Convert, releasePlayback and clearPlayback clear it.
     */
    private Tracker cachedAnalysis;
    /**
     * When non-null, it supplies the base pitch that the base pitch label shows and that the PLAY
     * state needs to set up a new waveform.
     */
    private Analyzer pitchAnalysis;
    /**
     * Null while no file is loaded. Most controls and several states check it before acting.
     */
    private AudioPlayer player;
    /**
     * Drawn after the scene and given each touch after the scene, so its views sit on top of the
     * sprites.
     */
    private RecordPanel recorder;
    private Scene scene;
    /**
     * Created only when the real height differs from the padded layout height returned by
     * getHeightDP.
     */
    private ScrollIndicator overlay;
    private FrameSprite logoImage;
    private TextSprite titleLabel;
    private ButtonSprite settingsButton;
    private ButtonSprite openButton;
    private ButtonSprite historyButton;
    private ButtonSprite micButton;

    private ButtonSprite convertButton;

    private ButtonSprite controlTab;
    private ButtonSprite pianoRollTabButton;

    private TabLines tabLines;
    private PianoRoll analyzerView;

    private LabeledSeekBar seekBar;
    private ButtonSprite rewindButton;
    private ButtonSprite playButton;
    private ButtonSprite fastForwardButton;
    private ButtonSprite backButton;

    private TextSprite waveLabel;
    private ButtonSprite waveButton;

    private TextSprite volumeLabel;
    private PlainSeekBar volumeSlider;

    private TextSprite reverbLabel;
    private PlainSeekBar reverbSlider;

    private TextSprite basePitchLabel;
    private TextSprite basePitchValueLabel;

    private ButtonSprite exportButton;
    private ButtonSprite exportWavButton;
    private ButtonSprite shareButton;

    private ConfirmDialog exportDialog;

    /**
     * Vertical bounds of the tab content area, set in layoutMainControls before either panel is
     * built.
     */
    private float contentTop;
    private float contentBottom;
    /**
     * Top note of the piano roll, kept across tab switches. The value -1 means none has been saved
     * yet.
     */
    private float savedTopNote;

    /**
     * Waveform the user picked, stored in history. PLAY compares it with the synthesizer's current
     * wave to detect a change.
     */
    private Synthesizer.Waveform instrument;

    /**
     * The four export fields are set when rendering starts and read later by EXPORT and SEND to
     * build the toast, the media scan and the share intent.
     */
    private ExportFormat exportFormat;
    private String exportFileName;
    private File exportDir;
    private String exportMimeType;

    private MainActivity activity;
    private ViewMode viewMode;
    /**
     * Kept so that a history button rebuilt on relayout gets the last value passed to
     * setHistoryEnable.
     */
    private boolean historyEnabled = true;
    /**
     * Start position in seconds passed to the next AudioPlayer created in PRE_LOAD.
     */
    private float startSeconds;

    /**
     * Selects which panel fills the area between contentTop and contentBottom.
     */
    enum ViewMode {
        CONTROL, PIANO_ROLL
    }

    /**
     * AAC_FOR_SEND writes an AAC file like AAC, then moves to SEND instead of PLAY.
     */
    enum ExportFormat {
        AAC, WAV, AAC_FOR_SEND
    }

    /**
     * States polled by updateFrame. The two CHECK states run sub-steps, and most paths end in
     * PLAY, or in NONE when no player exists.
     */
    enum PlayState {
        NONE,
        CHECK_RECORD_PERMISSION, RECORD,
        PRE_LOAD,
        ANALYZE,
        PLAY,
        CHECK_EX_WRITE_PERMISSION, EXPORT, SEND,
        SETUP_INST
    }

    /**
     * Both constructors share initialize, so a view inflated from XML and one built in code start
     * out the same.
     */
    public MainView(final Context context) {
        super(context);
        initialize();
    }

    public MainView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        initialize();
    }

    /**
     * Passes the playback position, the playable length and the file length, all in seconds, to
     * the seek bar.
     */
    private void updateSeekBar(final float position, final float duration,
                                     final float fileSeconds) {
        this.seekBar.setValues(position, duration, fileSeconds);
    }

    /**
     * Sets up state that must outlive relayouts. Sprites are built later, when the surface size is
     * known.
     */
    private void initialize() {
        if (!this.isInEditMode()) {
            this.activity = (MainActivity) this.getContext();
        }
        scene = new Scene(this);
        this.instrument = this.activity.getHistory().getInstrument();
        this.stateHolder = new ValueHolder<PlayState>(PlayState.NONE);
        this.recorder = new RecordPanel(this.activity, this);
        this.synthesizer = new Synthesizer();
        this.viewMode = ViewMode.CONTROL;
        // -1 makes layoutPianoRollPanel keep the piano roll's own top note until the user has
        // scrolled it once.
        this.savedTopNote = -1f;
    }

    /**
     * Builds the control tab top-down from contentTop: a 60dp wave row, a 36dp reverb row, then
     * volume. Base pitch labels and export buttons are anchored upward from contentBottom. On a
     * 360dp-wide view, columnWidth is 328, so each slider starts at x 180 and is 164 wide.
     */
    private void layoutControlPanel() {
        final float columnWidth = this.getWidthDP() - 32.0f;

        final SpriteGroup group = this.scene.getGroup();
        float yCursor = this.contentTop;

        this.waveButton = new ButtonSprite(group, R.drawable.wave_button);
        this.waveButton.setPressedTexture(R.drawable.wave_button_p);
        this.waveButton.setBounds(16.0f, yCursor, 48.0f, 48.0f);
        this.waveButton.setClickListener(this);

        this.waveLabel = new TextSprite(group, 15.0f, 30.0f);
        // Puts the label baseline 5dp above the bottom of the 48dp wave button, beside it at x 76.
        this.waveLabel.setPositionAdjusted(76.0f, yCursor + 48.0f - 5.0f);
        this.waveLabel.setColor(0xff000000);
        updateInstrumentLabel();

        yCursor += 60.0f;

        this.reverbLabel = new TextSprite(group, 15.0f, 30.0f);
        this.reverbLabel.setPositionAdjusted(16.0f, yCursor + 24.0f - 7.0f);
        this.reverbLabel.setColor(0xff000000);
        this.reverbLabel.setTextResource(R.string.reverb_label);

        this.reverbSlider = new PlainSeekBar(group, this.getContext());
        this.reverbSlider.setBounds(16.0f + columnWidth / 2.0f, yCursor,
                columnWidth / 2.0f, 24.0f);
        // Restores the player's mixer level so that rebuilding the panel on a tab switch keeps the
        // reverb setting. Without a player the slider starts at half.
        if (this.player != null) {
            this.reverbSlider.setFraction(this.player.getMixerLevel());
        } else {
            this.reverbSlider.setFraction(0.5f);
        }

        yCursor += 36.0f;

        this.volumeLabel = new TextSprite(group, 15.0f, 30.0f);
        this.volumeLabel.setPositionAdjusted(16.0f, yCursor + 24.0f - 7.0f);
        this.volumeLabel.setColor(0xff000000);
        this.volumeLabel.setTextResource(R.string.volume_label);

        this.volumeSlider = new PlainSeekBar(group, this.getContext());
        this.volumeSlider.setBounds(16.0f + columnWidth / 2.0f, yCursor,
                columnWidth / 2.0f, 24.0f);
        // Start at 0, which matches the gain 1 / note level 0 setup applied when a file loads.
        this.volumeSlider.setFraction(0.0f);
        // With a player loaded, the slider shows its current note level, so the mix survives a tab
        // switch.
        if (this.player != null) {
            this.volumeSlider.setFraction(this.player.getNoteLevel());
        }

        yCursor = this.contentBottom - 15.0f;
        yCursor -= 16.0f;
        yCursor -= 8.0f;

        this.basePitchLabel = new TextSprite(group, 15.0f, 30.0f);
        this.basePitchLabel.setPositionAdjusted(16.0f, yCursor);
        this.basePitchLabel.setColor(0xff000000);
        this.basePitchLabel.setTextResource(R.string.base_pitch_label);

        this.basePitchValueLabel = new TextSprite(group, 15.0f, 30.0f);
        this.basePitchValueLabel.setPositionAdjusted(16.0f, yCursor + 23.0f);
        this.basePitchValueLabel.setColor(0xff000000);
        updateBasePitchLabel();

        // Export row at contentBottom - 64, right-aligned with 12dp gaps: share at W-64, WAV at
        // W-124, export at W-184, which is 176, 236 and 296 when W is 360.
        yCursor = this.contentBottom - 48.0f - 16.0f;

        this.exportButton = new ButtonSprite(group, R.drawable.export_button);
        this.exportButton.setPressedTexture(R.drawable.export_button_p);
        this.exportButton.setDisabledTexture(R.drawable.export_button_d);
        this.exportButton.setBounds(this.getWidthDP() - 16.0f - 144.0f - 24.0f,
                yCursor, 48.0f, 48.0f);
        this.exportButton.setClickListener(this);
        this.exportWavButton = new ButtonSprite(group, R.drawable.export_wav_button);
        this.exportWavButton.setPressedTexture(R.drawable.export_wav_button_p);
        this.exportWavButton.setDisabledTexture(R.drawable.export_wav_button_d);
        this.exportWavButton.setBounds(this.getWidthDP() - 16.0f - 96.0f - 12.0f,
                yCursor, 48.0f, 48.0f);
        this.exportWavButton.setClickListener(this);
        this.shareButton = new ButtonSprite(group, R.drawable.share_button);
        this.shareButton.setPressedTexture(R.drawable.share_button_p);
        this.shareButton.setDisabledTexture(R.drawable.share_button_d);
        this.shareButton.setBounds(this.getWidthDP() - 16.0f - 48.0f,
                yCursor, 48.0f, 48.0f);
        this.shareButton.setClickListener(this);

        // The new buttons need the current player and note state, not a default enabled look.
        updateExportButtons();
    }

    /**
     * Rebuilds the whole screen: header buttons, title, tabs and logo, the content bounds, the
     * active panel, then transport and seek bar. It runs on every surface size change.
     */
    private void layoutMainControls() {
        final float columnWidth = this.getWidthDP() - 32.0f;
        final float centerX = this.getWidthDP() / 2.0f;

        // Clearing first keeps a second layout from stacking duplicate sprites over the old ones.
        this.scene.getGroup().clear();

        SpriteGroup group = this.scene.getGroup();
        float yCursor = 16.0f;

        this.openButton = new ButtonSprite(group, R.drawable.open_button);
        this.openButton.setPressedTexture(R.drawable.open_button_p);
        this.openButton.setBounds(16.0f, yCursor, 48.0f, 48.0f);
        this.openButton.setClickListener(this);
        this.micButton = new ButtonSprite(group, R.drawable.mic_button);
        this.micButton.setPressedTexture(R.drawable.mic_button_p);
        this.micButton.setBounds(16.0f + 48.0f + 12.0f, yCursor, 48.0f, 48.0f);
        this.micButton.setClickListener(this);
        this.historyButton = new ButtonSprite(group, R.drawable.history_button);
        this.historyButton.setPressedTexture(R.drawable.history_button_p);
        this.historyButton.setDisabledTexture(R.drawable.history_button_d);
        this.historyButton.setEnabled(this.historyEnabled);
        // Third header slot at x 136, after two 48dp buttons with 12dp gaps from the 16dp margin.
        this.historyButton.setBounds(16.0f + 48.0f + 12.0f + 48.0f + 12.0f, yCursor, 48.0f, 48.0f);
        this.historyButton.setClickListener(this);
        float settingsX = this.getWidthDP() - 48.0f - 16.0f;
        this.settingsButton = new ButtonSprite(group, R.drawable.setting_button);
        this.settingsButton.setPressedTexture(R.drawable.setting_button_p);
        this.settingsButton.setBounds(settingsX,
                16.0f, 48.0f, 48.0f);
        this.settingsButton.setClickListener(this);

        float historyX = 16.0f + 48.0f + 12.0f + 48.0f + 12.0f;
        this.convertButton = new ButtonSprite(group, R.drawable.convert_button);
        this.convertButton.setPressedTexture(R.drawable.convert_button_p);
        this.convertButton.setDisabledTexture(R.drawable.convert_button_d);
        // Centres the convert button between the history and settings left edges. At 360dp wide,
        // settingsX is 296, so x is (136 + 296) / 2 = 216.
        this.convertButton.setBounds((historyX + settingsX) / 2, yCursor, 48.0f, 48.0f);
        this.convertButton.setClickListener(this);

        // The title goes at y 86, then the tabs at 86 + 42 = 128.
        yCursor += 48.0f + 22.0f;
        this.titleLabel = new TextSprite(group, 20.0f, 60.0f);
        this.titleLabel.setPosition(16.0f, yCursor);
        this.titleLabel.setColor(0xff424242);
        updateTitleText();
        // Scrolls a title longer than the 328dp column on a 360dp view instead of clipping it.
        this.titleLabel.setScrolling(true, columnWidth);

        yCursor += 20.0f + 22.0f;
        this.controlTab = new ButtonSprite(group, R.drawable.tab_control);
        this.controlTab.setHoverTexture(R.drawable.tab_control_s);
        this.controlTab.setBounds(16.0f, yCursor, 56.0f, 44.0f);
        this.controlTab.setClickListener(this);

        this.pianoRollTabButton = new ButtonSprite(group, R.drawable.tab_piano_roll);
        this.pianoRollTabButton.setHoverTexture(R.drawable.tab_piano_roll_s);
        this.pianoRollTabButton.setBounds(16.0f + 56.0f, yCursor, 56.0f, 44.0f);
        this.pianoRollTabButton.setClickListener(this);
        this.logoImage = new FrameSprite(group, R.drawable.logo);

        final float logoHeight = 22.0f;
        // Keeps the logo's image aspect at 22dp tall, right-aligned to the column and offset 11dp
        // to centre it in the 44dp tab row.
        final float aspect = this.logoImage.getCurrentFrame().getWidth() / this.logoImage.getCurrentFrame().getHeight();
        final float logoWidth = logoHeight * aspect;
        this.logoImage.setBounds(16.0f + columnWidth - logoWidth,
                yCursor + (44.0f - 22.0f) / 2.f, logoWidth, logoHeight);

        // Only the active tab gets its hover look. The other stays plain because both buttons are
        // new.
        switch (this.viewMode) {
            case CONTROL:
                this.controlTab.setHoverEnabled(true);
                break;

            case PIANO_ROLL:
                this.pianoRollTabButton.setHoverEnabled(true);
                break;
        }

        // contentTop becomes 128 + 56 = 184. It does not depend on screen size.
        yCursor += 44.0f + 12.0f;
        this.contentTop = yCursor;

        // contentBottom is 112dp above the bottom. Because getHeightDP is at least 500, it is at
        // least 388.
        yCursor = this.getHeightDP() - 96.0f;
        yCursor -= 16.0f;
        this.contentBottom = yCursor;

        this.tabLines = new TabLines(group);
        // The first line runs from the right edge of the two tabs (x 128) to the right margin at a
        // fixed y of 170. The second closes the content area at contentBottom.
        this.tabLines.addLine(16.0f + 56.0f + 56.0f, this.getWidthDP() - 16.0f, 60.0f + 110.0f);
        this.tabLines.addLine(16.0f, this.getWidthDP() - 16.0f, this.contentBottom);

        // Must come after contentTop and contentBottom are set, because both panels size
        // themselves from them.
        layoutForMode();

        // Transport row, symmetric about centerX: back at -114, rewind at -54, play at +6,
        // fast-forward at +66, each 48dp wide with 12dp gaps.
        yCursor = this.getHeightDP() - 96.0f;

        this.backButton = new ButtonSprite(group, R.drawable.back_button);
        this.backButton.setPressedTexture(R.drawable.back_button_p);
        this.backButton.setBounds(centerX - 96.0f - 18.0f, yCursor, 48.0f, 48.0f);
        this.backButton.setClickListener(this);

        this.rewindButton = new ButtonSprite(group, R.drawable.rew_button);
        this.rewindButton.setPressedTexture(R.drawable.rew_button_p);
        this.rewindButton.setBounds(centerX - 48.0f - 6.0f, yCursor, 48.0f, 48.0f);
        // Rewind and fast-forward use the state listener, so seeking lasts only while the finger
        // is on them.
        this.rewindButton.setStateListener(this);

        this.playButton = new ButtonSprite(group, R.drawable.play_button);
        this.playButton.setPressedTexture(R.drawable.play_button_p);
        // The hover texture marks the paused or stopped look. updateFrame turns it on and off
        // every frame.
        this.playButton.setHoverTexture(R.drawable.play_button_d);
        this.playButton.setBounds(centerX + 6.0f, yCursor, 48.0f, 48.0f);
        this.playButton.setClickListener(this);

        this.fastForwardButton = new ButtonSprite(group, R.drawable.ff_button);
        this.fastForwardButton.setPressedTexture(R.drawable.ff_button_p);
        this.fastForwardButton.setBounds(centerX + 48.0f + 18.0f, yCursor, 48.0f, 48.0f);
        this.fastForwardButton.setStateListener(this);

        // The seek bar sits 36dp above the bottom edge, across the full column.
        yCursor += 60.0f;

        this.seekBar = new LabeledSeekBar(group, this.getContext());
        this.seekBar.setBounds(16.0f, yCursor, columnWidth, 24.0f);

        // Differs only when the real height is under 500dp, where the layout is taller than the
        // surface.
        final float trueHeight = this.getRealHeightDP();
        if (trueHeight != this.getHeightDP()) {
            this.overlay = new ScrollIndicator(group, this);
            this.overlay.setBounds(0f, 0f, this.getWidthDP(), this.getHeightDP());
        }

        // The recorder rebuilds its own views at each layout, so they match the new size.
        this.recorder.createViews();
        // Runs again because the buttons above, including convert, are all new.
        updateExportButtons();
    }

    /**
     * Fills the content area, less 16dp. With contentTop 184 and contentBottom 388, the roll is
     * 188dp tall.
     */
    private void layoutPianoRollPanel() {
        final float columnWidth = this.getWidthDP() - 32.0f;
        final float panelHeight = this.contentBottom - this.contentTop - 16.0f;

        SpriteGroup group = this.scene.getGroup();
        this.analyzerView = new PianoRoll(group, this.getContext());
        this.analyzerView.setBounds(16.0f, this.contentTop, columnWidth, panelHeight);
        // The group is re-sorted so that the new layer takes effect among sprites already added.
        this.analyzerView.setLayer(-1);
        // Restores the saved top note only when one exists. The initial -1 keeps the roll's
        // default.
        if (this.savedTopNote > 0) {
            this.analyzerView.setTopNote(this.savedTopNote);
        }
        group.sortChildren();

        // With a file loaded, it shows the synthesizer's current notes, offset by the player's
        // latency so they line up with what is heard.
        if (this.player != null) {
            this.analyzerView.setNoteData(this.synthesizer);
            this.analyzerView.setScrollBase(this.player.getLatency());
        }
    }

    /**
     * Frees the player before the file it reads, then drops both analyses and all notes, so the
     * base pitch label returns to its pre-analysis text. It does not change the state or the
     * title; callers do that.
     */
    private void releasePlayback() {
        if (this.player != null) {
            DebugLog.log("MainView", "AudioPlayer.release() start");
            this.player.release();
            DebugLog.log("MainView", "AudioPlayer.release() end");
            this.player = null;
        }
        if (this.cachedWaveFile != null) {
            DebugLog.log("MainView", "CachedWaveFile.release() start");
            this.cachedWaveFile.release();
            DebugLog.log("MainView", "CachedWaveFile.release() end");
            this.cachedWaveFile = null;
        }
        this.pitchAnalysis = null;
        this.cachedAnalysis = null;
        this.synthesizer.clearNotes();
        updateBasePitchLabel();
    }

    /**
     * Removes the other panel's sprites before building this one's, so the two never share the
     * content area. Leaving the piano roll also saves its top note.
     */
    private void layoutForMode() {
        switch (this.viewMode) {
            case CONTROL:
                releasePianoRoll();
                layoutControlPanel();
                break;

            case PIANO_ROLL:
                releaseControlPanel();
                layoutPianoRollPanel();
                break;

            default:
                DebugLog.flush();
                break;
        }
    }

    /**
     * Runs on the UI thread through runOnUi. The wave button has already saved and paused
     * playback, and each exit path resumes it.
     */
    private void showInstrumentDialog() {
        final View view;
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.inst_select_dialog, findViewById(R.id.root));

        final RadioButton[] buttons = new RadioButton[]{
                view.findViewById(R.id.radioButton1),
                view.findViewById(R.id.radioButton2),
                view.findViewById(R.id.radioButton3),
                view.findViewById(R.id.radioButton4),
                view.findViewById(R.id.radioButton5),
                view.findViewById(R.id.radioButton6),
                view.findViewById(R.id.radioButton7),
                view.findViewById(R.id.radioButton8),
                view.findViewById(R.id.radioButton9),
        };
        // Walks every Waveform value by index into nine buttons, checking only the one whose
        // ordinal matches the current instrument.
        for (int i = 0; i < Synthesizer.Waveform.values().length; i++) {
            final RadioButton button = buttons[i];
            final String waveName = Synthesizer.getWaveName(
                    this.getContext(), Synthesizer.Waveform.values()[i]);
            button.setText(waveName);
            if (i == instrument.ordinal()) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(this.activity.getString(R.string.dialog_sound_select_title));
        builder.setView(view);
        builder.setPositiveButton(this.activity.getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Maps the chosen button back to a Waveform by its displayed name, the
                        // same text getWaveName wrote in.
                        int checkedButtonId =
                                ((RadioGroup) view.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
                        RadioButton checkedButton =
                                view.findViewById(checkedButtonId);
                        String text = checkedButton.getText().toString();
                        Synthesizer.Waveform newInst = Synthesizer.findWaveByName(getContext(), text);
                        if (player != null) {
                            // If the instrument is unchanged, or no analysis exists yet to set it
                            // up, playback resumes at once. Otherwise the PLAY state sees the
                            // mismatch, sets up the new waveform in SETUP_INST, and resumes
                            // playback there.
                            if (newInst == instrument || pitchAnalysis == null) {
                                player.applyPending();
                            }
                        }
                        // Set after the comparison above, so that comparison still sees the
                        // previous instrument.
                        instrument = newInst;
                        activity.getHistory().setInstrument(instrument);
                        updateInstrumentLabel();
                    }
                });
        // Cancel makes no change, so it just resumes the playback the wave button paused.
        builder.setNegativeButton(this.activity.getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (player != null) {
                            player.applyPending();
                        }
                    }
                });
        // Dismissing with back or an outside touch resumes playback the same way as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (player != null) {
                    player.applyPending();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Removes each control-panel sprite and nulls its field, so null checks elsewhere detect that
     * the panel is gone. A second call does nothing.
     */
    private void releaseControlPanel() {
        if (this.waveButton != null) {
            this.waveButton.remove();
            this.waveButton = null;
        }
        if (this.waveLabel != null) {
            this.waveLabel.remove();
            this.waveLabel = null;
        }
        if (this.reverbLabel != null) {
            this.reverbLabel.remove();
            this.reverbLabel = null;
        }
        if (this.reverbSlider != null) {
            this.reverbSlider.remove();
            this.reverbSlider = null;
        }
        if (this.volumeLabel != null) {
            this.volumeLabel.remove();
            this.volumeLabel = null;
        }
        if (this.volumeSlider != null) {
            this.volumeSlider.remove();
            this.volumeSlider = null;
        }
        if (this.basePitchLabel != null) {
            this.basePitchLabel.remove();
            this.basePitchLabel = null;
        }
        if (this.basePitchValueLabel != null) {
            this.basePitchValueLabel.remove();
            this.basePitchValueLabel = null;
        }
        if (this.exportButton != null) {
            this.exportButton.remove();
            this.exportButton = null;
        }
        if (this.exportWavButton != null) {
            this.exportWavButton.remove();
            this.exportWavButton = null;
        }
        if (this.shareButton != null) {
            this.shareButton.remove();
            this.shareButton = null;
        }
    }

    /**
     * Saves the roll's top note before removal, so layoutPianoRollPanel can restore it.
     */
    private void releasePianoRoll() {
        if (this.analyzerView != null) {
            this.savedTopNote = this.analyzerView.getTopNote();
            this.analyzerView.remove();
            this.analyzerView = null;
        }
    }

    /**
     * Does nothing while the control panel is absent. The pitch is truncated to an int, so 440.7
     * shows as 440.
     */
    private void updateBasePitchLabel() {
        if (this.basePitchValueLabel != null) {
            if (this.pitchAnalysis != null) {
                this.basePitchValueLabel.setText(String.format(
                        this.getContext().getString(R.string.base_pitch),
                        (int) this.pitchAnalysis.getBasePitch()));
            } else {
                this.basePitchValueLabel.setTextResource(R.string.base_pitch_pre);
            }
        }
    }

    /**
     * Export, WAV and share need a player and at least one note. Convert is the opposite: enabled
     * only with a player and no notes. Right after loading, convert is on and export off; after
     * analysis fills notes, they swap.
     */
    private void updateExportButtons() {
        boolean availability = this.player != null;
        availability &= this.synthesizer.getNoteCount() > 0;

        if (this.player == null || this.synthesizer.getNoteCount() > 0) {
            convertButton.setEnabled(false);
        } else {
            convertButton.setEnabled(true);
        }

        if (this.exportButton != null) {
            this.exportButton.setEnabled(availability);
        }
        if (this.exportWavButton != null) {
            this.exportWavButton.setEnabled(availability);
        }
        if (this.shareButton != null) {
            this.shareButton.setEnabled(availability);
        }
    }

    /**
     * Shows the localised name of the chosen waveform in the wave label.
     */
    private void updateInstrumentLabel() {
        this.waveLabel.setText(Synthesizer.getWaveName(this.getContext(), this.instrument));
    }

    /**
     * Shows the loaded file's title, or blank text when nothing is loaded.
     */
    private void updateTitleText() {
        if (this.titleLabel != null) {
            if (this.cachedWaveFile != null) {
                final String title = this.cachedWaveFile.getTitle();
                this.titleLabel.setText(title);
            } else {
                this.titleLabel.setText("");
            }
        }
    }

    /**
     * Starts loading and returns at once. PRE_LOAD polls the pending file on later frames. Being
     * synchronized, it cannot interleave with updateFrame, and the state it sets replaces whatever
     * state was current.
     */
    public synchronized WaveFile loadWaveFile(final Uri uri, float startSeconds) {
        this.startSeconds = startSeconds;
        this.pendingWaveFile = WaveFile.load(this.activity, uri, AudioPlayer.SAMPLE_RATE);

        this.activity.showOpeningDialog();
        this.stateHolder.setValue(PlayState.PRE_LOAD);

        return this.pendingWaveFile;
    }

    /**
     * Per-frame order: state machine, permission polling, then clear and draw the scene, with the
     * recorder drawn last on top. In edit mode, GL drawing is skipped.
     */
    @Override
    protected void update(final float delta) {

        this.updateFrame(delta);
        if (this.activity != null) {
            this.activity.updatePermissions(delta);
        }

        if (this.isInEditMode()) {
            return;
        }

        GLES20.glClearColor(1f, 1f, 1f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        this.scene.render();

        this.recorder.draw(delta);
    }

    /**
     * The scene gets each touch first, then the recorder.
     */
    @Override
    protected void handleTouch(final MotionEvent event) {

        this.scene.dispatchTouch(event);
        this.recorder.dispatchTouch(event);
    }

    /**
     * Finds the button by identity. Each branch returns, so one click triggers one action.
     */
    @Override
    public void onClick(ButtonSprite sprite) {
        if (sprite == this.playButton) {
            if (this.player != null) {
                // Toggles: paused or stopped starts playing; playing pauses.
                if (this.player.isPaused() || this.player.isStopped()) {
                    this.player.play();
                } else {
                    this.player.pause();
                }
            }
            return;
        }

        if (sprite == this.backButton) {
            if (this.player != null) {
                // Back only rewinds. It does not change the play or pause state here.
                this.player.rewind();
            }
            return;
        }

        if (sprite == this.openButton) {
            // Opening pickers and dialogs must happen on the UI thread, not on the thread
            // delivering sprite clicks.
            this.activity.runOnUi(new Runnable() {
                @Override
                public void run() {
                    activity.openFilePicker();
                }
            });
            return;
        }

        if (sprite == this.historyButton) {
            this.activity.runOnUi(new Runnable() {
                @Override
                public void run() {
                    activity.showHistoryDialog();
                }
            });
            return;
        }

        // Saves and pauses playback so that a recording that produces no file can resume it with
        // applyPending in the RECORD state.
        if (sprite == this.micButton) {
            if (this.player != null) {
                this.player.savePending();
                this.player.pause();
            }
            this.stateHolder.setValue(PlayState.CHECK_RECORD_PERMISSION);
            return;
        }

        // The three export buttons differ only in format. Each pauses playback and starts the
        // storage-permission sub-steps.
        if (sprite == this.exportButton) {
            if (this.player == null) {
                return;
            }
            this.exportFormat = ExportFormat.AAC;
            this.player.pause();
            this.stateHolder.setValue(PlayState.CHECK_EX_WRITE_PERMISSION);
            return;
        }

        if (sprite == this.exportWavButton) {
            if (this.player == null) {
                return;
            }
            this.exportFormat = ExportFormat.WAV;
            this.player.pause();
            this.stateHolder.setValue(PlayState.CHECK_EX_WRITE_PERMISSION);
            return;
        }

        if (sprite == this.shareButton) {
            if (this.player == null) {
                return;
            }
            this.exportFormat = ExportFormat.AAC_FOR_SEND;
            this.player.pause();
            this.stateHolder.setValue(PlayState.CHECK_EX_WRITE_PERMISSION);
            return;
        }

        // Only allowed in PLAY. It starts a fresh NoteAnalyzer on the loaded file, and ANALYZE
        // then polls its progress and result.
        if (sprite == this.convertButton) {
            if (this.stateHolder.getValue() != PlayState.PLAY) {
                return;
            }
            this.player.pause();
            this.cachedAnalysis = null;
            this.pitchAnalysis = new NoteAnalyzer(this.cachedWaveFile);
            this.pitchAnalysis.start();
            this.activity.showAnalyzeDialog();
            this.stateHolder.setValue(PlayState.ANALYZE);
            return;
        }

        if (sprite == this.waveButton) {
            if (this.player != null) {
                this.player.savePending();
                this.player.pause();
            }
            // The dialog must be built on the UI thread, not on the GL thread that calls onClick.
            this.activity.runOnUi(new Runnable() {
                @Override
                public void run() {
                    showInstrumentDialog();
                }
            });

            return;
        }

        if (sprite == this.settingsButton) {
            this.activity.runOnUi(new Runnable() {
                @Override
                public void run() {
                    activity.openSettings();
                }
            });
            return;
        }

        // Switching to the already active tab does nothing. Otherwise the panel is rebuilt and the
        // hover flags swapped.
        if (sprite == this.controlTab) {
            if (this.viewMode != ViewMode.CONTROL) {
                this.viewMode = ViewMode.CONTROL;
                layoutForMode();
                this.controlTab.setHoverEnabled(true);
                this.pianoRollTabButton.setHoverEnabled(false);
            }
            return;
        }

        if (sprite == this.pianoRollTabButton) {
            if (this.viewMode != ViewMode.PIANO_ROLL) {
                this.viewMode = ViewMode.PIANO_ROLL;
                layoutForMode();
                this.controlTab.setHoverEnabled(false);
                this.pianoRollTabButton.setHoverEnabled(true);
            }
            return;
        }
    }

    /**
     * Every size change clears and rebuilds all sprites from the new width and height.
     */
    @Override
    public void onSurfaceSizeChanged(final GL10 gl, final int width, final int height) {

        super.onSurfaceSizeChanged(gl, width, height);

        this.scene.init();

        this.layoutMainControls();
    }

    /**
     * Forwards to the record panel, which owns the recording.
     */
    public void finishRecording() {
        this.recorder.finishRecording();
    }

    /**
     * Advances the state machine and applies the playback controls for one frame.
     */
    public void updateFrame(final float delta) {
        // Same monitor as loadWaveFile and the public playback methods, so state changes from
        // other threads cannot land mid-frame.
        synchronized (this) {
            switch (this.stateHolder.getValue()) {
                case CHECK_RECORD_PERMISSION:
                    this.updateRecord(delta);
                    break;

                case RECORD:
                    // Waits until the recorder is closed. A recorded file is loaded as a new input
                    // from position 0. With no file, the state goes back to PLAY if something
                    // is loaded, or to NONE otherwise.
                    if (!this.recorder.isActive()) {
                        final File file = this.recorder.getRecordedFile();
                        if (file != null) {
                            final Uri uri = Uri.fromFile(file);
                            this.activity.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    activity.loadUri(uri, 0.0f);
                                    final String path = file.getPath();
                                    final String message = String.format(
                                            activity.getString(R.string.toast_save_message), path);
                                    activity.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(activity,
                                                    message,
                                                    Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    });
                                }
                            });
                            // NONE here is brief: loadUri on the UI thread is expected to call
                            // loadWaveFile, which sets PRE_LOAD.
                            this.stateHolder.setValue(PlayState.NONE);
                        } else {
                            if (this.player != null) {
                                this.player.applyPending();
                                this.stateHolder.setValue(PlayState.PLAY);
                            } else {
                                this.stateHolder.setValue(PlayState.NONE);
                            }
                        }
                    }
                    break;

                // Waits until loading ends. On success, the old playback is freed and a new player
                // starts at startSeconds, with the piano roll emptied because releasePlayback
                // cleared the notes.
                case PRE_LOAD:
                    if (this.pendingWaveFile.isReady()) {
                        if (this.pendingWaveFile.isSuccess()) {
                            releasePlayback();
                            this.cachedWaveFile = this.pendingWaveFile;
                            DebugLog.log("MainView", "++A");
                            // Prepares the file before the AudioPlayer is built on it.
                            this.cachedWaveFile.prepare();
                            DebugLog.log("MainView", "++B");
                            this.player = new AudioPlayer(
                                    this.activity,
                                    this.cachedWaveFile,
                                    this.synthesizer,
                                    this.startSeconds);
                            if (this.analyzerView != null) {
                                this.analyzerView.setNoteData(null);
                            }
                            // Gain 1 and note level 0 match a volume slider at 0. This matters because
                            // each frame resets gain to 1 - fraction and note level to fraction from
                            // the slider, so the two must agree.
                            this.player.setGain(1.0f);
                            this.player.setNoteLevel(0.0f);
                            if (this.volumeSlider != null) {
                                this.volumeSlider.setFraction(0.0f);
                            }
                            DebugLog.log("MainView", "++C");
                            updateExportButtons();
                            // Only loads that succeed go into history. Failed ones show an error
                            // instead.
                            this.activity.addToHistory(this.cachedWaveFile);
                            DebugLog.log("MainView", "++D");
                            updateTitleText();
                            this.stateHolder.setValue(PlayState.PLAY);
                        } else {
                            this.activity.showLoadFailure();
                            this.pendingWaveFile.release();
                            this.stateHolder.setValue(PlayState.NONE);
                        }
                        // Both outcomes close the opening dialog and drop pendingWaveFile, so
                        // PRE_LOAD does not handle the same file twice.
                        this.activity.hideOpeningDialog();
                        this.pendingWaveFile = null;
                    }
                    break;

                case ANALYZE:
                    // Progress is reported every frame until the analyzer finishes.
                    float progress = this.pitchAnalysis.getProgress();
                    this.activity.updateAnalyzeProgress(progress);
                    boolean finished = this.pitchAnalysis.isFinished();
                    if (finished) {
                        this.activity.hideAnalyzeDialog();
                    }
                    if (finished) {
                        if (this.cachedAnalysis == null) {
                            if (this.pitchAnalysis != null) {
                                // The waveform is set up from the file's sample rate and detected
                                // base pitch before notes are cleared and rendered in from the
                                // analysis.
                                this.synthesizer.setWaveform(
                                        this.cachedWaveFile.getSampleRate(),
                                        this.pitchAnalysis.getBasePitch(),
                                        instrument);
                                this.synthesizer.clearNotes();
                                this.pitchAnalysis.renderInto(this.synthesizer);
                                if (this.analyzerView != null) {
                                    this.analyzerView.setNoteData(this.synthesizer);
                                    this.analyzerView.setScrollBase(this.player.getLatency());
                                }
                                // Notes now exist, so export becomes available and convert turns
                                // off.
                                updateExportButtons();
                            }
                            // After analysis the output switches to note level 1 and gain 0, and the
                            // slider is moved to 1 to match. Otherwise the per-frame slider update
                            // would undo the switch on the next frame.
                            this.player.setNoteLevel(1.0f);
                            this.player.setGain(0.0f);
                            if (this.volumeSlider != null) {
                                this.volumeSlider.setFraction(1.0f);
                            }
                            updateBasePitchLabel();
                            this.activity.showSetupDialog();
                            this.stateHolder.setValue(PlayState.SETUP_INST);
                        } else {
                            // With a cached Tracker, notes are rebuilt from it instead of from the
                            // fresh analysis.
                            this.synthesizer.clearNotes();
                            this.synthesizer.runTracker(this.cachedAnalysis);
                        }
                    }
                    break;

                case CHECK_EX_WRITE_PERMISSION:
                    this.updateExport(delta);
                    break;

                // Polls the render. When it finishes, a toast shows the full path and the file is
                // passed to MediaUtils.scanFile with its MIME type. Then SEND follows for sharing,
                // or PLAY otherwise.
                case EXPORT:
                    if (this.synthesizer.isRenderDone()) {
                        this.activity.hideConvertDialog();
                        final String path = this.exportDir.getPath() +
                                "/" + this.exportFileName;
                        final String message = String.format(
                                this.activity.getString(R.string.toast_export_message), path);
                        this.activity.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(
                                        activity, message, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        MediaUtils.scanFile(
                                this.activity, path, this.exportMimeType);
                        if (this.exportFormat == ExportFormat.AAC_FOR_SEND) {
                            this.stateHolder.setValue(PlayState.SEND);
                        } else {
                            this.stateHolder.setValue(PlayState.PLAY);
                        }
                    } else {
                        // Until done, the convert dialog tracks the synthesizer's render progress.
                        this.activity.updateConvertProgress(this.synthesizer.getProgress());
                    }
                    break;

                // Builds an ACTION_SEND intent on the UI thread for the exported file. The state
                // returns to PLAY at once, without waiting for the share to finish.
                case SEND:
                    this.activity.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            final Uri uri = Uri.fromFile(
                                    new File(MainView.this.exportDir,
                                            MainView.this.exportFileName));
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType(MainView.this.exportMimeType);
                            try {
                                MainView.this.activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                MainView.this.activity.showShareFailure();
                            }
                        }
                    });
                    this.stateHolder.setValue(PlayState.PLAY);
                    break;

                // Holds until the synthesizer has finished setting up the waveform, then resumes
                // the playback that was saved before the dialog or analysis.
                case SETUP_INST:
                    if (this.synthesizer.isSetupDone()) {
                        this.activity.hideSetupDialog();
                        if (this.player != null) {
                            this.player.applyPending();
                        }
                        this.stateHolder.setValue(PlayState.PLAY);
                    }
                    break;

                case PLAY:
                    // Decoding failed after the file had opened.
                    // Playback is released and the seek bar is reset to zeros.
                    if (this.cachedWaveFile.isFailed()) {
                        releasePlayback();
                        updateTitleText();
                        updateExportButtons();
                        this.updateSeekBar(0.0f, 0.0f, 0.0f);
                        this.activity.showDecodeFailure();
                        this.stateHolder.setValue(PlayState.NONE);
                        break;
                    }

                    // Notices an instrument changed in the dialog. Without an analysis there is no
                    // base pitch to set up with, so the state stays PLAY and the check repeats
                    // each frame.
                    if (this.instrument != this.synthesizer.getCurrentWave()) {
                        if (this.pitchAnalysis != null) {
                            this.synthesizer.setWaveform(
                                    this.cachedWaveFile.getSampleRate(),
                                    this.pitchAnalysis.getBasePitch(),
                                    instrument);
                            this.activity.showSetupDialog();
                            this.stateHolder.setValue(PlayState.SETUP_INST);
                        }
                    }
                    break;

                default:
                    break;
            }

            // After the state step, the seek bar, the piano roll scroll and the play button look
            // follow the player every frame.
            if (this.player != null) {
                this.updateSeekBar(this.player.getPosition(),
                        this.player.getLengthSeconds(), this.player.getFileSeconds());

                if (this.analyzerView != null) {
                    this.analyzerView.setScrollX(this.player.getPosition());
                }

                this.playButton.setHoverEnabled(
                        this.player.isPaused() || this.player.isStopped());
            } else {
                this.playButton.setHoverEnabled(true);
            }

            // While the recorder is open, the scene is not stepped, so its sprites stop updating
            // behind it.
            if (!this.recorder.isActive()) {
                this.scene.step(delta);
            }

            // A seek bar drag wins over a piano roll scroll. With neither, requestSeek is called
            // with false, so no touch seek is pending.
            if (this.player != null) {
                if (this.seekBar.isDragging()) {
                    this.player.requestSeek(1.0f, true, this.seekBar.getTouchValue());
                } else if (this.analyzerView != null && this.analyzerView.isScrolling()) {
                    this.player.requestSeek(1.0f, true, this.analyzerView.getScrollX());
                } else {
                    this.player.requestSeek(1.0f, false, 0.0f);
                }

                if (this.volumeSlider != null) {
                    // One slider fades between the two outputs. For example, a fraction of 0.25
                    // gives gain 0.75 and note level 0.25.
                    this.player.setGain(1f - this.volumeSlider.getFraction());
                    this.player.setNoteLevel(this.volumeSlider.getFraction());
                }

                // Pushed every frame, so the player always follows the slider while the panel
                // exists.
                if (this.reverbSlider != null) {
                    this.player.setMixerLevel(this.reverbSlider.getFraction());
                }
            }
        }
    }

    /**
     * Releasing a hold button stops the seek that onEnter started.
     */
    @Override
    public void onExit(ButtonSprite sprite) {
        if (this.player == null) {
            return;
        }

        if (sprite == this.fastForwardButton) {
            this.player.setFastForward(false);
            return;
        }

        if (sprite == this.rewindButton) {
            this.player.setRewind(false);
            return;
        }
    }

    /**
     * Pressing fast-forward or rewind starts continuous seeking until onExit. Nothing happens
     * without a player.
     */
    @Override
    public void onEnter(ButtonSprite sprite) {
        if (this.player == null) {
            return;
        }

        if (sprite == this.fastForwardButton) {
            this.player.setFastForward(true);
            return;
        }

        if (sprite == this.rewindButton) {
            this.player.setRewind(true);
            return;
        }
    }

    // Steps: 0/1 microphone permission, 2/3 storage permission, 10 start recording.
    private void updateRecord(final float delta) {
        PermissionChecker checker = this.activity.getPermissionHelper();
        // Each case runs once per frame. Start steps ask, and wait steps return early until the
        // checker finishes. A denial returns to PLAY if a file is loaded, or to NONE otherwise.
        switch (this.stateHolder.getIndex()) {
            case 0:
                checker.start(Manifest.permission.RECORD_AUDIO,
                        this.activity.getString(R.string.dialog_check_record));
                this.stateHolder.setIndex(1);
                break;

            case 1:
                if (!checker.isFinished()) {
                    return;
                }

                if (checker.isGranted()) {
                    this.stateHolder.setIndex(2);
                } else {
                    if (this.player != null) {
                        this.stateHolder.setValue(PlayState.PLAY);
                    } else {
                        this.stateHolder.setValue(PlayState.NONE);
                    }
                }
                break;

            case 2:
                checker.start(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        this.activity.getString(R.string.dialog_check_record_save));
                this.stateHolder.setIndex(3);
                break;

            case 3:
                if (!checker.isFinished()) {
                    return;
                }

                if (checker.isGranted()) {
                    this.stateHolder.setIndex(10);
                } else {
                    if (this.player != null) {
                        this.stateHolder.setValue(PlayState.PLAY);
                    } else {
                        this.stateHolder.setValue(PlayState.NONE);
                    }
                }
                break;

            // Both permissions were granted, so the record panel opens and RECORD waits for it to
            // close.
            case 10:
                this.recorder.open();
                this.stateHolder.setValue(PlayState.RECORD);
                break;

            // An unexpected step index only flushes the debug log and leaves the state as it is.
            default:
                DebugLog.flush();
                break;
        }
    }

    // Steps: 0/1 storage permission, 10/11 confirmation dialog, 20 start rendering.
    private void updateExport(final float delta) {
        PermissionChecker checker = this.activity.getPermissionHelper();
        switch (this.stateHolder.getIndex()) {
            case 0:
                checker.start(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        this.activity.getString(R.string.dialog_check_export));
                this.stateHolder.setIndex(1);
                break;

            // A denial always goes back to PLAY, since export is reachable only with a player.
            case 1:
                if (!checker.isFinished()) {
                    return;
                }

                if (checker.isGranted()) {
                    this.stateHolder.setIndex(10);
                } else {
                    this.stateHolder.setValue(PlayState.PLAY);
                }
                break;

            // Picks the confirmation text for the format and moves on to poll the dialog's result.
            case 10:
                this.exportDialog = new ConfirmDialog(this.activity);
                if (this.exportFormat == ExportFormat.AAC_FOR_SEND) {
                    this.exportDialog.showMessage(
                            R.string.app_name,
                            R.string.dialog_export_for_send);
                } else if (this.exportFormat == ExportFormat.AAC) {
                    this.exportDialog.showMessage(
                            R.string.app_name,
                            R.string.dialog_export_message);
                } else if (this.exportFormat == ExportFormat.WAV) {
                    this.exportDialog.showMessage(
                            R.string.app_name,
                            R.string.dialog_export_wav_message);
                }
                this.stateHolder.setIndex(11);
                break;

            case 11:
                // Results other than OK or NG leave the index at 11, so the dialog is polled again
                // next frame.
                switch (this.exportDialog.getResult()) {
                    case RESULT_OK:
                        this.stateHolder.setIndex(20);
                        break;

                    case RESULT_NG:
                        this.stateHolder.setValue(PlayState.PLAY);
                        break;
                }
                break;

            // Names the file export_ followed by a yyyyMMdd_HHmmss stamp in the US locale (eight
            // digits, an underscore, six digits) and .wav or .aac, saved in the music folder.
            case 20:
                String suffix;
                if (this.exportFormat == ExportFormat.WAV) {
                    this.exportMimeType = WavWriter.MIME_TYPE;
                    suffix = ".wav";
                } else {
                    this.exportMimeType = "audio/aac-adts";
                    suffix = ".aac";
                }
                this.exportFileName = "export_" +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                        + suffix;
                this.exportDir = MediaUtils.getMusicDir(this.activity);
                // The last argument is true only for WAV. AAC and AAC_FOR_SEND share the AAC path.
                this.synthesizer.startRender(
                        this.exportDir, this.exportFileName, this.player,
                        (this.exportFormat == ExportFormat.WAV));
                this.activity.showConvertDialog();
                this.stateHolder.setValue(PlayState.EXPORT);
                break;

            default:
                DebugLog.flush();
                break;
        }
    }

    /**
     * True while the record panel is open.
     */
    public boolean isRecording() {
        if (this.recorder.isActive()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pauses without saving a resume point. resumePlayback then applies whatever was last saved.
     */
    public synchronized void pausePlayback() {
        if (this.player != null) {
            this.player.pause();
        }
    }

    /**
     * Applies the state saved by savePending, which may restart playback that was running before
     * the pause.
     */
    public synchronized void resumePlayback() {
        if (this.player != null) {
            this.player.applyPending();
        }
    }

    /**
     * Saves the current play state and then pauses, so a later resumePlayback can restore it.
     */
    public synchronized void suspendPlayback() {
        if (this.player != null) {
            this.player.savePending();
            this.player.pause();
        }
    }

    /**
     * Frees the player, file and analyses and sets NONE. Unlike releasePlayback, it leaves the
     * synthesizer's notes and the labels as they are.
     */
    public synchronized void clearPlayback() {
        this.pitchAnalysis = null;
        this.cachedAnalysis = null;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.cachedWaveFile != null) {
            this.cachedWaveFile.release();
            this.cachedWaveFile = null;
        }
        this.stateHolder.setValue(PlayState.NONE);
    }

    public WaveFile getCachedWaveFile() {
        return this.cachedWaveFile;
    }

    /**
     * Returns 0 when no file is loaded.
     */
    public float getAudioPosSec() {
        if (this.player != null) {
            return this.player.getPosition();
        } else {
            return 0;
        }
    }

    /**
     * Pads the layout height to at least 500dp, so a 450dp surface is laid out as 500.
     * getRealHeightDP gives the true value.
     */
    @Override
    public float getHeightDP() {
        float pseudoH = super.getHeightDP();
        if (pseudoH < 500.0f) {
            return 500.0f;
        }
        return pseudoH;
    }

    public float getRealHeightDP() {
        return super.getHeightDP();
    }

    /**
     * Stores the flag so a history button built later picks it up, and applies it now if the
     * button exists.
     */
    public void setHistoryEnable(boolean ena) {
        historyEnabled = ena;
        if (historyButton != null) {
            historyButton.setEnabled(ena);
        }
    }

}
