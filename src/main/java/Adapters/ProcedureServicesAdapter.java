/*
 * Shows each service of an inspection as a row whose text lists what has been saved on it, and
 * wires the row's four buttons. Comment, MAP and Lights open a dialog that gets the row's position
 * in its arguments and the row's holder as its callback. The callback writes the result into the
 * same ProcedureService object and redraws only that row. Media hands the service to
 * InspectionActivity.selectMedia instead. The adapter keeps the list it was given and never copies
 * it, so every save changes the caller's services.
 */
package Adapters;

import Interfaces.ServicesModalInterface;

import Models.Service.Light;
import Models.Service.ProcedureService;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cherry.android.com.cherry.BackLightsModal;
import cherry.android.com.cherry.CommentsModal;
import cherry.android.com.cherry.InspectionActivity;
import cherry.android.com.cherry.MapModal;
import cherry.android.com.cherry.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The services of the selected inspection, one row each, with what is saved on them and the
 * buttons that open the comment, MAP, rear-lights and media screens.
 */
public class ProcedureServicesAdapter extends RecyclerView.Adapter<ProcedureServicesAdapter.ServiceSurfaceView> {

    private final InspectionActivity activity;
    private final ArrayList<ProcedureService> services;

    /**
     * The list is stored as given, so rows, dialogs and the activity all work on the same
     * ProcedureService objects.
     */
    public ProcedureServicesAdapter(InspectionActivity activity, ArrayList<ProcedureService> services) {
        this.activity = activity;
        this.services = services;
    }

    @Override
    public ServiceSurfaceView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView adds the row to the parent itself.
        return new ServiceSurfaceView(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_service, parent, false));
    }

    @Override
    public void onBindViewHolder(ServiceSurfaceView holder, int position) {
        ProcedureService service = services.get(position);
        holder.tvServiceName.setText(service.getName());
        // Rebuilt on each bind, so notifyItemChanged after a save is enough to show the new
        // values.
        holder.tvServiceSaved.setText(describe(service));
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * What is saved on the service: comment, MAP option, lights and media, a line each.
     */
    private static String describe(ProcedureService service) {
        // Adds one line for each saved item, in the order comment, MAP, lights, media.
        StringBuilder saved = new StringBuilder();
        if (service.getComment() != null) {
            saved.append("Comment: ").append(service.getComment()).append('\n');
        }
        if (service.getMap() != null) {
            // Required services use the codes A to C, suggested ones 1 to 4.
            String code = "rec".equalsIgnoreCase(service.getService_type())
                    ? String.valueOf((char) ('A' + service.getMap())) : String.valueOf(service.getMap() + 1);
            // For example, a map of 2 is shown as C on a "rec" service and as 3 on any other
            // service.
            saved.append("MAP: ").append(code).append('\n');
        }
        // Walks the lists under every key, not just the service's own id. Each light gets its own
        // line, and lights marked _destroy are tagged "(removed)".
        for (ArrayList<Light> lights : service.getLights().values()) {
            for (Light light : lights) {
                saved.append("Light: ").append(light.getService_id()).append(light.get_destroy() ? " (removed)\n" : "\n");
            }
        }
        // Only one media line is written: a local photo wins over a local video, and either one
        // wins over the server's photo_url.
        if (service.getLocal_photo() != null) {
            saved.append("Photo: ").append(service.getLocal_photo()).append('\n');
        } else if (service.getLocal_video() != null) {
            saved.append("Video: ").append(service.getLocal_video()).append('\n');
        } else if (service.getPhoto_url() != null) {
            saved.append("Media: ").append(service.getPhoto_url()).append('\n');
        }
        // The trim removes the trailing newline; a service with nothing saved gives an empty
        // string.
        return saved.toString().trim();
    }

    /**
     * An inner class, so it can reach the services list, the activity and notifyItemChanged. It
     * listens to the row's buttons and receives the dialogs' saves.
     */
    public class ServiceSurfaceView extends RecyclerView.ViewHolder implements ServicesModalInterface, View.OnClickListener {

        final TextView tvServiceName;
        final TextView tvServiceSaved;

        ServiceSurfaceView(View v) {
            super(v);
            tvServiceName = v.findViewById(R.id.tvServiceName);
            tvServiceSaved = v.findViewById(R.id.tvServiceSaved);
            v.findViewById(R.id.bComment).setOnClickListener(this);
            v.findViewById(R.id.bMap).setOnClickListener(this);
            v.findViewById(R.id.bLights).setOnClickListener(this);
            v.findViewById(R.id.bMedia).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not at bind time, so it matches the row's
            // current place in the list.
            ProcedureService service = services.get(getAdapterPosition());
            Bundle args = new Bundle();
            // The dialogs get the position and view type under these keys; the save callbacks
            // below look the position up again in services.
            args.putInt("selected_service_position", getAdapterPosition());
            args.putInt("item_type", getItemViewType());
            DialogFragment modal;
            switch (v.getId()) {
                case R.id.bComment:
                    args.putString(CommentsModal.CUSTOM_COMMENT, service.getComment());
                    CommentsModal comments = new CommentsModal();
                    comments.setInterface(this);
                    modal = comments;
                    break;
                case R.id.bMap:
                    args.putString("service_type", service.getService_type());
                    if (service.getMap() != null) {
                        args.putInt("map", service.getMap());
                    }
                    MapModal map = new MapModal();
                    map.setInterface(this);
                    modal = map;
                    break;
                case R.id.bLights:
                    BackLightsModal lights = new BackLightsModal();
                    lights.setInterface(this);
                    lights.setComplexArgs(service.getLights());
                    modal = lights;
                    break;
                // Only bMedia reaches this branch, since the constructor sets this listener on
                // four ids. It returns here because no dialog is shown.
                default:
                    activity.selectMedia(service);
                    return;
            }
            // Arguments are set after the switch, so each dialog gets the shared keys plus its
            // own.
            modal.setArguments(args);
            modal.show(activity.getSupportFragmentManager(), "ServiceModal");
        }

        @Override
        public void lightModalSave(HashMap<Integer, Light> lights, int position, int type, int res_id) {
            ArrayList<Light> kept = new ArrayList<>();
            for (Light light : lights.values()) {
                // Keeps lights that are selected and also lights marked for removal, so describe
                // can still show the removal.
                if (light.isSelected() || light.get_destroy()) {
                    kept.add(light);
                }
            }
            ProcedureService service = services.get(position);
            // Replaces whatever list was saved before under the service's id.
            service.getLights().put(service.getId(), kept);
            notifyItemChanged(position);
        }

        @Override
        public void modalSave(String comment, int position, int type) {
            services.get(position).setComment(comment);
            notifyItemChanged(position);
        }

        @Override
        public void mapModalSave(int selectedItem, int position, int res_id) {
            services.get(position).setMap(selectedItem);
            notifyItemChanged(position);
        }
    }
}
