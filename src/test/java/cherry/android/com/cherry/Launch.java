/*
 * Runs the whole app path once as a single test, not as a check: nothing is asserted. It signs in,
 * selects an inspection, builds InspectionActivity, prints the user, the inspection id and each
 * row's name and saved text, then draws the window into a bitmap. The native graphics mode makes
 * that drawing produce real pixels for the PNG.
 */
package cherry.android.com.cherry;

import Stubs.SignInStandIn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (mvn test -Dtest=Launch): signs in through the stand-in,
 * selects the inspection, opens InspectionActivity, prints each row and saves a screenshot to
 * target/inspection.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        SignInStandIn.signIn(RuntimeEnvironment.getApplication());
        SignInStandIn.selectInspection();
        InspectionActivity activity = Robolectric.buildActivity(InspectionActivity.class).setup().get();

        RecyclerView rows = activity.findViewById(R.id.rvServices);
        System.out.println("Signed in as " + AppController.getCurrentUser().getName() + ", inspection "
                + AppController.getSelectedInspection().getId());
        // getChildCount counts only the rows that were laid out, so rows below the visible area
        // are not printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.tvServiceName)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tvServiceSaved)).getText().toString().replace('\n', ' '));
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup() has already laid out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory; the target folder must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/inspection.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/inspection.png");
    }
}
