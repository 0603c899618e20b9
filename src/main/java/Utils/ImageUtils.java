package Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ImageUtils {

    /**
     * Decodes the picture at path and turns it upright by its EXIF orientation (6, 3 and 8 are
     * turned 90, 180 and 270 degrees). Returns null when the file can't be decoded.
     */
    public static Bitmap getPictureRotateFixedV2(String path, Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e("ImageUtils", "No EXIF in " + path, e);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
