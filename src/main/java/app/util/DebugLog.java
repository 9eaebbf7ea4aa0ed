/*
 * Static entry points for tagged logging, formatted logging, assertion checks and flushing; each
 * call returns immediately with no effect.
 */
package app.util;

public class DebugLog {

	// いずれのメソッドも何もしない（ログ出力・アサーションは無効）

    public static void log(String tag, String text) {
    }

    public static void logFormatted(String tag, String format, Object... args) {
    }

    public static void assertTrue(boolean condition) {
    }

	public static void flush() {		
	}
}
