/*
 * Settings screen hosting a preference fragment built from an XML resource. Four preferences get
 * click handlers: one clears the sound history after a yes/no confirmation, two open the
 * manual_url and google_play_url strings in a viewer, and one shares the google_play_url string as
 * plain text. A fifth preference shows the app version as its summary. The activity only places a
 * new fragment in its content area; MainActivity starts it for a result and refreshes its history
 * state when it returns.
 */
package jp.co.talvatix.picopiconv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class SettingsActivity extends Activity {

    /**
     * Public static and nested, so the framework can create it again without an outer activity
     * instance.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private void initPreferences() {    
            // Both URLs are read once when the preferences are built; the click listeners capture
            // these final values.
            final String manualUrl = getString(R.string.manual_url);
            final String googlePlayUrl = getString(R.string.google_play_url);

            addPreferencesFromResource(R.xml.pref_general);

            // The keys must match those in pref_general; findPreference returns null for a missing
            // key, and the listener call on the next line would then throw.
            PreferenceScreen clearHistoryPreference = (PreferenceScreen) findPreference("init_history");
            clearHistoryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.pref_dialog_init_history_title));
                    alertDialog.setMessage(getString(R.string.pref_dialog_init_history_text));
                    alertDialog.setPositiveButton(getString(R.string.pref_dialog_init_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the stored list through a new SoundSettings. MainActivity
                            // picks up the change when onActivityResult refreshes its history
                            // state.
                            SoundSettings settings = new SoundSettings(getActivity());
                            settings.clearSoundList();
                        }
                    });
                    // A null listener means "No" just dismisses the dialog.
                    alertDialog.setNegativeButton(getString(R.string.pref_dialog_init_no), null);
                    alertDialog.setCancelable(true);
                    alertDialog.create().show();
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            PreferenceScreen manualPreference = (PreferenceScreen) findPreference("support_manual");
            manualPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(manualUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });

            PreferenceScreen reviewPreference = (PreferenceScreen) findPreference("support_review");
            reviewPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse(googlePlayUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            });

            PreferenceScreen sharePreference = (PreferenceScreen) findPreference("share_app");
            sharePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, googlePlayUrl);
                    startActivity(intent);
                    return true;
                }
            });

            PreferenceScreen versionPreference = (PreferenceScreen) findPreference("support_version");
            String versionText = getVersionLabel(getActivity());
            versionPreference.setSummary(versionText);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initPreferences();
        }
    }

    /**
     * Formats the label as "versionName (versionCode)", for example "1.2 (12)". It returns an
     * empty string if the package lookup fails.
     */
    public static String getVersionLabel(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionText = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionText = String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException error) {
            error.printStackTrace();
        }
        return versionText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, including recreation, so a fresh fragment always replaces any
        // restored one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
