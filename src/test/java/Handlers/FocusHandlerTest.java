/*
 * Drives FocusHandler on a Robolectric main looper whose clock moves only through idleFor. The
 * test checks the autofocus setting of a BarcodeView at set times after start. Autofocus is off
 * right away and still off at 900 ms, on with a new camera instance by 1100 ms, still on at 6800
 * ms, and off again at 7300 ms. After stop it must stay off for 20 seconds, and also for 20
 * seconds after a second start.
 */
package Handlers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FocusHandlerTest {

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that becomes due
     * in that time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void focusAlternatesOffAndOnUntilStopped() {
        // The device's back camera, which the scanner opens.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing with the shadow camera, so BarcodeView finds a camera
        // to open.
        ShadowCamera.addCameraInfo(0, back);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeView scanner = new BarcodeView(activity);
        activity.setContentView(scanner);
        // Autofocus starts enabled, so the first assert shows that start turned it off.
        scanner.getCameraSettings().setAutoFocusEnabled(true);
        FocusHandler focus = new FocusHandler(new Handler(Looper.getMainLooper()), scanner);

        focus.start();
        idleFor(0);
        // idleFor(0) runs only the tasks that are due at once.
        assertFalse(scanner.getCameraSettings().isAutoFocusEnabled());
        // Resumed: the camera is opened again.
        CameraInstance camera = scanner.getCameraInstance();
        assertNotNull(camera);
        // Each run pauses and resumes the camera, which takes the clock a few milliseconds on.
        idleFor(900);
        assertFalse(scanner.getCameraSettings().isAutoFocusEnabled());
        // At 1100 ms in total, autofocus is back on and the camera instance has been replaced.
        idleFor(200);
        assertTrue(scanner.getCameraSettings().isAutoFocusEnabled());
        assertNotSame(camera, scanner.getCameraInstance());
        // Still on at 6800 ms and off by 7300 ms, so the on phase ends somewhere in that half
        // second.
        idleFor(5700);
        assertTrue(scanner.getCameraSettings().isAutoFocusEnabled());
        idleFor(500);
        assertFalse(scanner.getCameraSettings().isAutoFocusEnabled());

        focus.stop();
        // After stop, no change appears over 20 seconds.
        idleFor(20000);
        assertFalse(scanner.getCameraSettings().isAutoFocusEnabled());
        // A second start after stop must still leave autofocus off 20 seconds later.
        focus.start();
        idleFor(20000);
        assertFalse(scanner.getCameraSettings().isAutoFocusEnabled());
    }
}
