/*
 * Tracks one rear-lamp button's selected state and paints it red or white. A lamp that already has
 * a service_inspection_id gets _destroy set whenever it is unselected.
 */
package Models.Service;

import android.content.Context;
import android.widget.Button;

import cherry.android.com.cherry.R;

/**
 * One rear lamp of the lights service, by its service id. A lamp saved before has a
 * service_inspection_id; unselecting it marks it _destroy.
 */
public class Light {
    private String service_id;
    private String service_inspection_id;
    private boolean _destroy;
    private boolean selected;
    /**
     * Transient, so serializers that honor the keyword, Gson among them, leave the view out.
     */
    private transient Button button;

    public Light(String service_id, Context context) {
        this.service_id = service_id;
    }

    public String getService_id() { return service_id; }

    public Button getButton() { return button; }

    public void setButton(Button button) { this.button = button; }

    public String getService_inspection_id() { return service_inspection_id; }

    public void setService_inspection_id(String service_inspection_id) { this.service_inspection_id = service_inspection_id; }

    public boolean get_destroy() { return _destroy; }

    public void set_destroy(boolean _destroy) { this._destroy = _destroy; }

    public boolean isSelected() { return selected; }

    /**
     * For example, pressing a saved lamp that is selected unselects it and sets _destroy to true;
     * pressing it again clears _destroy. A new lamp only toggles selected. setButton must be
     * called first.
     */
    public void onPress(Context context) {
        selected = !selected;
        if (service_inspection_id != null) {
            _destroy = !selected;
        }
        show(context);
    }

    /**
     * Marks a saved light as selected.
     */
    public void onStart(Context context) {
        // Sets selected without touching _destroy, unlike onPress.
        selected = true;
        show(context);
    }

    private void show(Context context) {
        button.setBackgroundColor(context.getColor(selected ? R.color.inspection_red : R.color.white));
        button.setTextColor(context.getColor(selected ? R.color.white : R.color.black));
    }
}
