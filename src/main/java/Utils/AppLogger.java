package Utils;

import android.util.Log;

/**
 * Debug log shared across the app.
 */
public enum AppLogger {
    INSTANCE;

    private static final String TAG = "AppLogger";

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
