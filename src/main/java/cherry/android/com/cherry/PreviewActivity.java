/*
 * Loads the picture once into a Bitmap, rotates that copy in memory on each Rotate press, and
 * writes the result over the same file only on Save. The file is never touched before Save.
 */
package cherry.android.com.cherry;

import Utils.Utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the picture at AppController.pictureImagePath: Rotate turns it 90 degrees clockwise, Save
 * writes it back there. Back leaves the file as it was.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView ivPicture;
    Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ivPicture = findViewById(R.id.ivPicture);
        findViewById(R.id.bRotate).setOnClickListener(this);
        findViewById(R.id.bSave).setOnClickListener(this);

        // Decoded once; every later rotation works on this in-memory copy.
        picture = Utilities.getBitmap(AppController.pictureImagePath);
        ivPicture.setImageBitmap(picture);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bRotate) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Each press adds 90 degrees clockwise to the current bitmap, so four presses bring
            // back the first orientation; a 400x300 picture becomes 300x400.
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
            ivPicture.setImageBitmap(picture);
            return;
        }
        // Any button other than Rotate saves. The JPEG is written at quality 100 over the original
        // path.
        try (FileOutputStream out = new FileOutputStream(AppController.pictureImagePath)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // The activity stays open, so the user can press Save again.
            Utilities.showToastLong(this, "The picture could not be saved.");
            return;
        }
        finish();
    }
}
