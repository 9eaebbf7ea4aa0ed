/*
 * Shows a recording overlay on top of the main view: a half-transparent full-screen quad with a
 * white band holding a return button, a record/stop toggle, an elapsed-time label, a piano
 * keyboard and a level meter. createViews must run before draw or onClick, because both use the
 * sprites it builds. While the overlay is active, draw advances the scene and refreshes the time
 * label from the recorder. The record button starts or stops an AudioRecorder and connects it to
 * the keyboard and meter. finishRecording, also reached through the return button, saves any
 * recorder still held as a timestamped WAV file.
 */
package jp.co.talvatix.picopiconv.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import app.audio.decode.WavWriter;
import app.opengl.ColorQuad;
import graphics.sprite.ButtonSprite;
import graphics.sprite.Scene;
import graphics.sprite.SpriteGroup;
import graphics.sprite.TextSprite;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.MediaUtils;
import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.audio.AudioRecorder;

public class RecordPanel implements ButtonSprite.ClickListener {

    private MainActivity activity;
    private Scene scene;
    /**
     * Gates draw and onClick; open sets it and finishRecording clears it.
     */
    private boolean active;
    private MainView mainView;
    /**
     * Null from open until finishRecording saves a take, so a caller of getRecordedFile sees only
     * this session's file.
     */
    private File recordedFile;

    private AudioRecorder recorder;

    private ButtonSprite returnButton;
    private ButtonSprite recordButton;
    private TextSprite timeLabel;
    private TextSprite recordLabel;

    private PianoKeyboard keyboard;
    private TabLines tabLines;
    private LevelMeter levelMeter;

    public RecordPanel(Context context, MainView mainView) {
        activity = (MainActivity)context;
        this.mainView = mainView;
        scene = new Scene(this.mainView);
        active = false;
    }

    private void updateTime(int sec) {
        timeLabel.setText("TIME: " + MediaUtils.formatDuration(sec));
    }

    /**
     * The label only changes while recording, so after a stop it keeps the last duration until the
     * take is saved.
     */
    private void update(float timeDelta) {
        if (recorder != null) {
            if (recorder.isRecording()) {
                updateTime(recorder.getDurationSeconds());
            }
        }
        scene.step(timeDelta);
    }

    /**
     * Any earlier recorder is released here without being saved, so a stopped take is dropped when
     * a new recording starts.
     */
    private boolean startRecording() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recorder = new AudioRecorder();
        // Clearing the field on failure means finishRecording finds nothing to save, and the false
        // result makes onClick show the failure message.
        if (!recorder.prepare()) {
            recorder = null;
            return false;
        }
        recorder.start(activity);

        levelMeter.setRecorder(recorder);
        keyboard.setNoteSource(recorder.getDetector());
        return true;
    }

    private void stopAndSave() {
        // The name has one-second resolution, with Locale.US keeping the digits ASCII; two saves
        // in the same second get the same name.
        final String fileName = "record_" + new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".wav";
        File rootPath = MediaUtils.getMusicDir(activity);
        recorder.saveTo(activity, rootPath, fileName);
        recorder.release();
        recorder = null;

        levelMeter.setRecorder(null);
        keyboard.setNoteSource(null);

        updateTime(0);

        // Switches the button back from the stop texture to the record texture.
        recordButton.setHoverEnabled(false);
        // Rebuilt from the same directory and name given to saveTo, then passed to the media
        // scanner as a WAV file.
        recordedFile = new File(rootPath, fileName);
        MediaUtils.scanFile(
                activity, recordedFile.getPath(), WavWriter.MIME_TYPE);
    }

    /**
     * The recorder is kept rather than released, so finishRecording can still save this take.
     */
    private void stopRecording() {
        recorder.stop();

        levelMeter.setRecorder(null);
        keyboard.setNoteSource(null);
    }

    /**
     * Stops a running take first, then saves it; active is cleared even when nothing was recorded,
     * leaving recordedFile null.
     */
    public void finishRecording() {
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stop();
            }
            stopAndSave();
        }
        active = false;
    }

    public void draw(float timeDelta) {
        if (!active) {
            return;
        }
        update(timeDelta);

        ColorQuad quad = scene.getColorQuad();
        // Alpha 128 of 255 dims the view behind the overlay; the white band is 300 dp tall and
        // centered, so with h = 600 it spans 150 to 450.
        quad.setColor(Color.argb(128, 0,0,0));
        float w = mainView.getWidthDP();
        float h = mainView.getHeightDP();
        quad.drawRect(0,0, w, h);

        quad.setColor(Color.WHITE);
        quad.drawRect(0, h / 2 - 150, w, 300);

        scene.render();
    }

    protected void dispatchTouch(MotionEvent event) {
        scene.dispatchTouch(event);
    }

    @Override
    public void onClick(ButtonSprite sp) {
        if (!active) {
            return;
        }

        if (sp == returnButton) {
            finishRecording();
        } else if (sp == recordButton) {
            if (recorder != null && recorder.isRecording()) {
                stopRecording();
                recordButton.setHoverEnabled(false);
            } else {
                if (!startRecording()) {
                    activity.showRecordFailure();
                } else {
                    recordButton.setHoverEnabled(true);
                }
            }
        }
    }

    public File getRecordedFile() {
        return recordedFile;
    }

    public void createViews() {
        // w is the content width inside 16 dp margins, and every row is placed from the band top
        // at y - 150.
        float w = mainView.getWidthDP() - 16 * 2;
        float h = mainView.getHeightDP();
        float y = h / 2;

        scene.init();
        scene.getGroup().clear();
        SpriteGroup spriteGroup = scene.getGroup();

        returnButton = new ButtonSprite(
                spriteGroup, R.drawable.return_button);
        returnButton.setPressedTexture(R.drawable.return_button_p);
        returnButton.setBounds(16, y - 150 + 16, 48, 48);
        returnButton.setClickListener(this);

        recordLabel = new TextSprite(spriteGroup, 22, 20);
        recordLabel.setPosition(16 + 64, y - 150 + 16);
        recordLabel.setColor(Color.BLACK);
        recordLabel.setTextResource(R.string.record_label);

        recordButton = new ButtonSprite(
                spriteGroup, R.drawable.rec_button);
        recordButton.setPressedTexture(R.drawable.rec_button_p);
        recordButton.setHoverTexture(R.drawable.rec_stop_button);
        // x = 16 + w/2 - 24 centers the 48-dp button within the content width.
        recordButton.setBounds(
                w / 2 + 16 - 24, y - 150 + 16 + 48 + 16, 48, 48);
        recordButton.setClickListener(this);

        timeLabel = new TextSprite(spriteGroup, 15, 30);
        timeLabel.setPosition(w + 16 - 120, y - 150 + 16 + 48 + 16 + 64);
        timeLabel.setColor(Color.BLACK);
        updateTime(0);

        float gridHeight = 100;
        // Leaves a 16-dp gap and a 20-dp meter: 16 + gridWidth + 16 + 20 equals w + 16, the right
        // margin.
        float gridWidth = w - 20 - 16;
        // Ends the 100-dp grid 16 dp above the band bottom at y + 150.
        float gridY = y + 150 - 116;

        tabLines = new TabLines(spriteGroup);
        tabLines.addLine(16, w + 16, gridY - 10);

        keyboard = new PianoKeyboard(spriteGroup, activity);
        keyboard.setBounds(16, gridY, gridWidth, gridHeight);
        // Layer -1, applied by sortChildren below, draws the keyboard beneath the other sprites.
        keyboard.setLayer(-1);

        levelMeter = new LevelMeter(spriteGroup);
        levelMeter.setBounds(
                16 + gridWidth + 16, gridY, 20, gridHeight);

        spriteGroup.sortChildren();
    }

    public boolean isActive() {
        return active;
    }

    public void open() {
        active = true;
        recordedFile = null;
    }
}
