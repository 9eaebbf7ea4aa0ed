/*
 * Hosts the main screen: a MainView that handles playback and recording, an ad banner, a sound
 * history list and file picking. Worker code reaches the UI through show/update/hide methods for
 * four progress dialogs and through failure toasts, each routed through runOnUi so that it can be
 * called off the UI thread. Files arrive from the system picker via onActivityResult, from the
 * history dialog, from an ACTION_VIEW launch intent or from saved instance state, and every path
 * ends in loadUri, which hands the Uri and a start position to MainView. Playback is suspended on
 * pause, while the history list is open and when a picked file returns, and it is resumed on
 * resume.
 */
package jp.co.talvatix.picopiconv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.audio.decode.WaveFile;
import app.util.DebugLog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import jp.co.talvatix.picopiconv.view.MainView;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the settings screen; the file picker uses 0, and onActivityResult branches
     * on these two codes.
     */
    private static final int REQUEST_CODE_SETTINGS = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to reopen the last file
     * at its position.
     */
    private static final String SAVE_KEY_URI = "SAVE_URI";
    private static final String SAVE_KEY_POS = "SAVE_POS";

    private MainView mainView = null;
    /**
     * Each progress dialog field is non-null only between its show and its hide, and it is read
     * and written only inside runnables posted to handler.
     */
    private ProgressDialog openingDialog = null;
    private ProgressDialog setupDialog = null;
    private ProgressDialog analyzeDialog = null;
    private ProgressDialog convertDialog = null;
    /**
     * Created in onCreate on the main thread, so runnables posted by runOnUi run there; runOnUi
     * must not be called before onCreate has run.
     */
    private Handler handler;

    private SoundSettings history;
    /**
     * Snapshot of the history taken when the history dialog opens; the item click listener maps
     * the tapped position back through it.
     */
    private String[][] historyEntries;
    private PermissionChecker permissions;

    /**
     * Tracks the last state applied to the window's keep-screen-on flag.
     */
    private boolean keepScreenOn = false;

    private AdView adView;

    /**
     * Non-cancelable spinner, paired with hideSetupDialog; both are posted, so calls from any
     * thread keep their order on the handler queue.
     */
    public void showSetupDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                setupDialog = new ProgressDialog(MainActivity.this);
                setupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                setupDialog.setMessage(getString(R.string.progress_dialog_inst_setup));
                setupDialog.setCancelable(false);
                setupDialog.show();
            }
        });
    }

    public void hideSetupDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (setupDialog != null) {
                    setupDialog.dismiss();
                    setupDialog = null;
                }
            }
        });
    }

    public void showConvertDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                convertDialog = new ProgressDialog(MainActivity.this);
                convertDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                convertDialog.setMessage(getString(R.string.progress_dialog_convert));
                convertDialog.setCancelable(false);
                convertDialog.show();
            }
        });
    }

    /**
     * Progress is a fraction scaled to the dialog's default 0–100 range and truncated, so 0.427
     * becomes 42. An update posted after hideConvertDialog finds a null field and is dropped.
     */
    public void updateConvertProgress(final float progress) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (convertDialog != null) {
                    convertDialog.setProgress((int) (progress * 100.f));
                }
            }
        });
    }

    public void hideConvertDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (convertDialog != null) {
                    convertDialog.dismiss();
                    convertDialog = null;
                }
            }
        });
    }

    /**
     * Uses the same show/update/hide protocol as the convert dialog, with its own field.
     */
    public void showAnalyzeDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                analyzeDialog = new ProgressDialog(MainActivity.this);
                analyzeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                analyzeDialog.setMessage(getString(R.string.progress_dialog_analyze));
                analyzeDialog.setCancelable(false);
                analyzeDialog.show();
            }
        });
    }

    public void updateAnalyzeProgress(final float progress) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (analyzeDialog != null) {
                    analyzeDialog.setProgress((int) (progress * 100.f));
                }
            }
        });
    }

    public void hideAnalyzeDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (analyzeDialog != null) {
                    analyzeDialog.dismiss();
                    analyzeDialog = null;
                }
            }
        });
    }

    /**
     * Needs setContentView to have run first, since it looks up the ad view. The request asks for
     * G-rated, child-directed ads.
     */
    private void initAds() {

        // AdMob
        MobileAds.initialize(this.getApplicationContext());
        adView = findViewById(R.id.ad_view);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        adBuilder.tagForChildDirectedTreatment(true);
        AdRequest adRequest = adBuilder.build();

        adView.loadAd(adRequest);
    }

    /**
     * Synchronized on the activity, so it shares one lock with loadUri, onActivityResult and the
     * history click handler.
     */
    public synchronized void updatePermissions(float seconds) {
        permissions.update(seconds);
    }

    /**
     * Shows a centered long toast; the post lets worker threads report failures through the
     * failure methods below.
     */
    private void showToast(final int textId) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, getString(textId), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void showLoadFailure() {
        showToast(R.string.load_fail);
    }

    public void showShareFailure() {
        showToast(R.string.share_fail);
    }

    public void showRecordFailure() {
        showToast(R.string.record_fail);
    }

    public void showDecodeFailure() {
        showToast(R.string.decode_fail);
    }

    public void showOpeningDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                openingDialog = new ProgressDialog(MainActivity.this);
                openingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                openingDialog.setMessage(getString(R.string.opening_file));
                openingDialog.setCancelable(false);
                openingDialog.show();
            }
        });
    }

    /**
     * Expects showOpeningDialog to have been posted first, since the field is used here without a
     * null check.
     */
    public void hideOpeningDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                openingDialog.cancel();
                openingDialog = null;
            }
        });
    }

    /**
     * Holds the activity lock, so it never overlaps the history click handler or other
     * synchronized callers.
     */
    public synchronized void loadUri(Uri uri, float startPos) {
        mainView.loadWaveFile(uri, startPos);
    }

    /**
     * Stores the Uri string with a label made of the title plus mm:ss when the duration is known:
     * 95,000 ms gives "Title(01:35)". A zero or negative duration stores the bare title.
     */
    public void addToHistory(WaveFile waveFile) {
        long durationMs = waveFile.getDurationMs();
        String detail;
        if (durationMs > 0) {
            detail = String.format("%s(%s)", waveFile.getTitle(), MediaUtils.formatDuration(durationMs / 1000.f));
        } else {
            detail = waveFile.getTitle();
        }
        history.addSound(this, waveFile.getUri().toString(), detail);
        refreshHistoryEnabled();
    }

    /**
     * Always posts, even when already on the UI thread, so the runnable runs later in FIFO order
     * rather than inline.
     */
    public void runOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    public void setKeepScreenOn(boolean on) {

        // Skips redundant window calls when the requested state is already applied.
        if (keepScreenOn == on) {
            return;
        }

        Window win = getWindow();
        if (on) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        keepScreenOn = on;
    }

    public PermissionChecker getPermissionHelper() {
        return permissions;
    }

    public SoundSettings getHistory() {
        return history;
    }

    private String[] getMimeTypes() {
        return new String[]{"audio/*", "application/ogg", "application/x-ogg", "application/itunes",
                "application/octet-stream", "application/audio/mpeg"};
    }

    /**
     * Below KitKat this uses GET_CONTENT; otherwise it uses OPEN_DOCUMENT, whose Uris
     * onActivityResult makes persistable. Request code 0 is the case that onActivityResult
     * handles.
     */
    public void openFilePicker() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes());
        }
        intent.setType("audio/*");
        Intent chooser = Intent.createChooser(intent, getText(R.string.dialog_open));
        startActivityForResult(chooser, 0);
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    private void refreshHistoryEnabled() {
        mainView.setHistoryEnable(history.hasSounds(this));
    }

    /**
     * Lists the history labels (item[1]) of entries whose Uri string (item[0]) is non-empty;
     * playback stays suspended while the list is open.
     */
    public void showHistoryDialog() {

        mainView.suspendPlayback();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_history);
        historyEntries = history.getSoundList(this);
        ArrayList<String> items = new ArrayList<>();
        for (String[] item : historyEntries) {
            if (!item[0].equals("")) {
                items.add(item[1]);
            }
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int idx) {
                synchronized (MainActivity.this) {
                    Uri uri = null;
                    int step = 0;
                    // List positions skip empty entries, so they are counted again here: for
                    // entries [A, empty, B], tapping position 1 passes A at step 0, skips the
                    // empty entry and matches B.
                    for (String[] item : historyEntries) {
                        if (!item[0].equals("")) {
                            if (step == idx) {
                                uri = Uri.parse(item[0]);
                                break;
                            }
                            step++;
                        }
                    }
                    if (uri != null) {
                        mainView.pausePlayback();
                        DebugLog.log(TAG, String.format("Selected uri : %s", uri.toString()));
                        loadUri(uri, 0);
                    }
                }
            }
        };
        alert.setItems(items.toArray(new String[items.size()]), listener);
        // Closing without a pick resumes playback, since it was paused when the dialog opened.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainView.resumePlayback();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void openSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    @Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Any return from settings, which can clear history, and any non-OK picker result only
        // refresh the history-enabled state on mainView.
        if (requestCode == REQUEST_CODE_SETTINGS || resultCode != Activity.RESULT_OK) {
            refreshHistoryEnabled();
            return;
        }
        switch (requestCode) {
            case 0:
                mainView.pausePlayback();
                mainView.suspendPlayback();
                DebugLog.log(TAG, String.format("Uri: %s", resultData.getData().toString()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // with ACTION_OPEN_DOCUMENT
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    // Keeps read access to this document Uri across restarts; without it, a later
                    // reopen of the same Uri, such as from history or saved state, can be refused.
                    getContentResolver().takePersistableUriPermission(resultData.getData(), takeFlags);
                }
                loadUri(resultData.getData(), 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: history and mainView must exist before refreshHistoryEnabled, and
        // handler before anything that posts UI work.
        history = new SoundSettings(this);
        setContentView(R.layout.activity_main);
        mainView = findViewById(R.id.main_view);
        refreshHistoryEnabled();
        handler = new Handler();
        permissions = new PermissionChecker(this);
        initAds();
        // Uri を渡され、ACTION_VIEW(外部からの使い方)でアプリを起動した場合の処理
        Intent ownerIntent = getIntent();
        String action = ownerIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = ownerIntent.getData();
            if (uri != null) {
                DebugLog.log(TAG, String.format("intent : %s", uri.toString()));
                loadUri(uri, 0.f);
            }
        } else {
            // Otherwise, after recreation, the Uri saved by onSaveInstanceState is reopened at its
            // saved position; getFloat gives 0 if the key is missing.
            if (savedInstanceState != null) {
                String oldUri = savedInstanceState.getString(SAVE_KEY_URI);
                float oldPos = savedInstanceState.getFloat(SAVE_KEY_POS);
                if (oldUri != null) {
                    loadUri(Uri.parse(oldUri), oldPos);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases MainView playback before the ad view and the framework teardown.
        mainView.clearPlayback();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While recording, Back saves the take and is consumed instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mainView.isRecording()) {
            mainView.finishRecording();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Suspended here, and resumed from onResume through a posted runnable.
        mainView.suspendPlayback();
        adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result unchanged to the PermissionChecker.
        this.permissions.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        // Posted rather than called directly, so the resume runs after onResume returns.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mainView.resumePlayback();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a loaded file is saved, so onCreate restores nothing when no file was open.
        WaveFile waveFile = mainView.getCachedWaveFile();
        if (waveFile != null) {
            outState.putString(SAVE_KEY_URI, waveFile.getUri().toString());
            outState.putFloat(SAVE_KEY_POS, mainView.getAudioPosSec());
        }
    }
}
