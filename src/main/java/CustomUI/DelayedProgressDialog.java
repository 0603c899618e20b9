package CustomUI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner shown while a request runs. It becomes visible only after a short delay, so quick
 * requests don't flash it.
 */
public class DelayedProgressDialog extends DialogFragment {

    private static final long DELAY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private final Runnable showSpinner = () -> progressBar.setVisibility(View.VISIBLE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.INVISIBLE);
        handler.postDelayed(showSpinner, DELAY_MILLIS);
        return progressBar;
    }

    /**
     * Dismisses the dialog, whether or not the spinner has appeared.
     */
    public void cancel() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(showSpinner);
        super.onDestroyView();
    }
}
