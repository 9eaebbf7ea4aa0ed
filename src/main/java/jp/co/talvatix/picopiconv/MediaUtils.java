/*
 * Static helpers for the export folder, mm:ss formatting, file-extension parsing and media
 * scanning.
 */
package jp.co.talvatix.picopiconv;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class MediaUtils {

	public static File getMusicDir(Context context) {
		File musicDir;
		musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		musicDir = new File(musicDir, context.getString(R.string.export_dir));
		musicDir.mkdirs();
		return musicDir;
	}

	/**
	 * Truncates to whole seconds, so 125.9 becomes 125 s and then "02:05". Minutes are not capped,
	 * so 6000 s gives "100:00".
	 */
	public static String formatDuration(float duration) {
		int second = (int)duration;
		int minute = second / 60;
		second = second % 60;
		String text = "";
		if (minute < 10) {
			text += "0"; 
		}
		text += Integer.toString(minute) + ":";
		if (second < 10) {
			text += "0";
		}
		text += Integer.toString(second);
		return text;
	}
	
	/**
	 * Returns the text after the last dot: "a.b.wav" gives "wav". Null input or a path with no dot
	 * gives null, and a trailing dot gives an empty string.
	 */
	public static String getFileExtension(String filepath) {
		if (filepath == null) {
			return null;
		} else {
			int point = filepath.lastIndexOf(".");
			if (point != -1) {
				return filepath.substring(point + 1);
			} else {
				return null;
			}
		}
	}
	
	public static void scanFile(Context context, String filepath, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[]{ filepath }, new String[]{ mimeType }, null);
	}
}
