/*
 * Holds one preset comment's TextView and its pressed state, which is shown as yellow or white.
 */
package Models.InspectionViewModels;

import android.content.Context;
import android.widget.TextView;

import cherry.android.com.cherry.R;

/**
 * A preset comment of CommentsModal and whether it is pressed.
 */
public class Comment {
    private TextView textView;
    private boolean pressed;

    public TextView getTextView() { return textView; }

    public void setTextView(TextView textView) { this.textView = textView; }

    public boolean isPressed() { return pressed; }

    /**
     * setTextView must be called before this method. Each call flips the state, so two calls bring
     * back white.
     */
    public void toggleBackgroundColor(Context context) {
        pressed = !pressed;
        textView.setBackgroundColor(context.getColor(pressed ? R.color.inspection_yellow : R.color.white));
    }
}
