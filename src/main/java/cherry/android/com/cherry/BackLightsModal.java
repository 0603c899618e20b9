/*
 * Shows a dialog of rear vehicle lights in which each of twelve buttons is bound to a Light made
 * from a fixed service id. onCreateDialog inflates the layout, and initViews registers every Light
 * in two maps that share the same instances, then marks the lights the caller passed earlier
 * through setComplexArgs. Save hands the view-id map, the position and item type read from the
 * arguments, and the constant 4 to the interface set by setInterface. Both setters must run before
 * the dialog is created.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.Light;

import Utils.AppLogger;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BackLightsModal extends DialogFragment {

    /**
     * Keyed by button view id; click handlers look lights up here, and Save passes this whole map,
     * selected or not.
     */
    final HashMap<Integer, Light> allByViewIdLights = new HashMap<>();
    /**
     * The same Light objects keyed by service id, so the separate preselected instances can be
     * matched to on-screen buttons.
     */
    final HashMap<String, Light> allByServiceIdLights = new HashMap<>();
    /**
     * Starts empty, so nothing is preselected when setComplexArgs is never called.
     */
    private HashMap<String, ArrayList<Light>> selectedLights = new HashMap<>();
    ServicesModalInterface iLight;
    /**
     * Read from the arguments in onCreateDialog and handed back unchanged on Save.
     */
    int selectedPosition;
    int res_id;

    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iLight) {
        this.iLight = iLight;
    }

    /**
     * Stores the caller's map itself; setSelectedLights reads it during onCreateDialog.
     */
    public void setComplexArgs(HashMap<String, ArrayList<Light>> selectedLights) {
        this.selectedLights = selectedLights;
    }

    /**
     * setSelectedLights must run last because it looks lights up in the map that these calls fill.
     */
    private void initViews(View v) {
        startLight(v, new Light("139", getContext()), R.id.turnSignalDriveRearButton);
        startLight(v, new Light("138", getContext()), R.id.highMountDriverRearButton);
        startLight(v, new Light("655", getContext()), R.id.cargoLightsRearButton);

        startLight(v, new Light("144", getContext()), R.id.turnSignalPassRearButton);
        startLight(v, new Light("140", getContext()), R.id.tailLightDriveRearButton);
        startLight(v, new Light("147", getContext()), R.id.brakeLightPassRearButton);

        startLight(v, new Light("142", getContext()), R.id.brakeLightDriverRearButton);
        startLight(v, new Light("145", getContext()), R.id.tailLightPassRearButton);
        startLight(v, new Light("146", getContext()), R.id.reversePassRearButton);

        startLight(v, new Light("148", getContext()), R.id.passLicensePassRearButton);
        startLight(v, new Light("143", getContext()), R.id.driveLicenceDriveRearButton);
        startLight(v, new Light("141", getContext()), R.id.reverseDriveRearButton);

        setSelectedLights();
    }

    /**
     * The listener looks the light up by the clicked view's id, which equals id, so it reaches
     * this same Light.
     */
    private void startLight(View v, Light light, int id) {
        light.setButton(v.findViewById(id));
        light.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allByViewIdLights.get(v.getId()).onPress(getContext());
            }
        });
        allByViewIdLights.put(id, light);
        allByServiceIdLights.put(light.getService_id(), light);
    }

    /**
     * Copies the start state, the destroy flag and the service inspection id from each preselected
     * Light onto the on-screen instance that Save later passes out.
     */
    private void setSelectedLights() {
        for (String key : selectedLights.keySet()) {
            for (Light l : selectedLights.get(key)) {
                allByServiceIdLights.get(l.getService_id()).onStart(getContext());
                allByServiceIdLights.get(l.getService_id()).set_destroy(l.get_destroy());
                allByServiceIdLights.get(l.getService_id()).setService_inspection_id(l.getService_inspection_id());
            }
        }

    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AppLogger.INSTANCE.debug("BackLightsModal.onCreateDialog");
        // The superclass result is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_back_light_modal, null);
        initViews(v);

        // Bundle.getInt yields 0 when a key is absent.
        selectedPosition = getArguments().getInt("selected_service_position");
        res_id = getArguments().getInt("item_type");


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v)
            .setCancelable(true)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });


        final AlertDialog mAlertDialog = builder.create();
        // getButton returns null until the dialog is shown, so the Save handler is attached on
        // show.
        mAlertDialog.setOnShowListener(dialog -> {
            mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                    iLight.lightModalSave(allByViewIdLights,selectedPosition, 4, res_id);
                    dismiss();
            });
        });

        return mAlertDialog;
    }
}
