/*
 * Fetches and decodes a bitmap off the main thread, then sets it on the view on the main thread,
 * or shows a toast when the download or decoding fails.
 */
package Networking;

import Utils.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the picture at url[0] and shows it in the ImageView.
 */
public class DownloadPictureTask extends AsyncTask<String, Void, Bitmap> {

    private final Context context;
    private final ImageView imageView;

    public DownloadPictureTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        // Try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream in = new URL(url[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("DownloadPictureTask", "Download failed: " + url[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null also arrives when decodeStream cannot read the bytes as an image.
        if (bitmap == null) {
            Utilities.showToastLong(context, "The picture could not be downloaded.");
            return;
        }
        imageView.setImageBitmap(bitmap);
    }
}
