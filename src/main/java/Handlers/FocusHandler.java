package Handlers;

import android.os.Handler;

import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.ref.WeakReference;

/**
 * Handles rhythmic focus on attached {@link BarcodeView} to create seamless
 * barcode scanning experience.
 */
public class FocusHandler implements Runnable {

    /**
     Holds on scanner view object to allow unloading or memory de-allocation.
     */
    private final WeakReference<BarcodeView> scannerView;

    /**
     * Handler used to schedule the focus runs.
     */
    private final Handler handler;

    /**
     * Auto-focus setting applied on the next run; toggled on every run.
     */
    private boolean autoFocus;

    /**
     * Scanner handling state: true if scanner is working false otherwise.
     */
    private boolean  state = false;

    /**
     * @param handler thread to handle scanning.
     * @param scannerView the scanner to focalize.
     */
    public FocusHandler(Handler handler, BarcodeView scannerView) {
        this.handler = handler;
        this.autoFocus = false;
        this.scannerView = new WeakReference<>(scannerView);
    }

    public void start() {
        this.state = true;
        // The first run happens at once with autoFocus false, so auto-focus starts disabled for
        // 1000 ms.
        handler.post(this);
    }

    public void stop() {
        this.state = false;
        // Clearing the reference means a later start() finds no view, so run() never reschedules
        // and this instance cannot be restarted.
        scannerView.clear();
    }

    /**
     * Runs periodically while scanner is working.
     */
    @Override
    public void run() {
        // Scheduling stops once state is false or the view is gone. A run already posted before
        // stop() still fires once, does nothing, and the chain ends.
        if (state && scannerView.get() != null) {
            scannerView.get().pause();

            // Switch auto-focus on or off while the camera is paused.
            scannerView.get().getCameraSettings().setAutoFocusEnabled(autoFocus);

            // Auto-focus phases last longer than the phases without it.
            int delay = autoFocus ? 6000 : 1000;

            // Resuming after the settings change lets the new auto-focus value take effect.
            scannerView.get().resume();

            // Invert focus.
            autoFocus = !autoFocus;

            // Reschedule this method for next run.
            handler.postDelayed(this, delay);
        }
    }
}
