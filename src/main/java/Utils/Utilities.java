package Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities {

    /**
     * Log cuts a message near 4000 characters, so long texts are logged in pieces.
     */
    private static final int LOG_CHUNK = 4000;

    public static void printLongString(String text) {
        for (int start = 0; start < text.length(); start += LOG_CHUNK) {
            Log.d("LongString", text.substring(start, Math.min(text.length(), start + LOG_CHUNK)));
        }
    }

    public static void showToastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the stream into the file at path and closes both.
     */
    public static void savefile(InputStream in, String path) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e("Utilities", "savefile: " + path, e);
        }
    }

    /**
     * @return the decoded picture at path, or null when it can't be decoded
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
