/*
 * Shows a small dialog in which the user picks one option from either a three-entry required list
 * or a four-entry suggested list, chosen by the "service_type" argument. onCreateDialog reads the
 * arguments, shows one list and pre-highlights any earlier choice passed as "map". A tap goes
 * through onClick into setSelectedOption, and the choice is then reported through
 * modalInterface.mapModalSave together with two values copied unchanged from the arguments, after
 * which the dialog closes. The required flag set by requiredOrSuggested decides how
 * setSelectedOption maps an index to a view and a colour. setInterface must be called before the
 * dialog can be tapped.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Utils.AppLogger;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MapModal extends DialogFragment implements View.OnClickListener {

    /**
     * Stores the receiver of the chosen option; onClick and the positive-button listener both call
     * it without a null check, so it has to be set before the dialog is shown.
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView modalInterface) {
        this.modalInterface = modalInterface;
    }

    ServicesModalInterface modalInterface;
    /**
     * Index of the chosen option within the visible list: 0 to 2 for required, 0 to 3 for
     * suggested.
     */
    int selectedItem;
    /**
     * "selected_service_position" and "item_type" from the arguments, passed back through
     * mapModalSave unchanged.
     */
    int selectedPosition;
    int res_id;
    boolean required;

    View mView;
    LinearLayout llRequired;
    LinearLayout llSuggested;
    TextView tvReqA;
    TextView tvReqB;
    TextView tvReqC;

    TextView tvSug1;
    TextView tvSug2;
    TextView tvSug3;
    TextView tvSug4;

    public MapModal() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resizes the window to wrap its content each time the dialog resumes, so it is sized to
        // the visible list instead of the default dialog width.
        WindowManager.LayoutParams params =  getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);

    }

    private void initViews(View v) {

        llRequired = v.findViewById(R.id.llRequired);
        llSuggested = v.findViewById(R.id.llSuggested);
        tvReqA = v.findViewById(R.id.tvReqA);
        tvReqB = v.findViewById(R.id.tvReqB);
        tvReqC = v.findViewById(R.id.tvReqC);

        tvSug1 = v.findViewById(R.id.tvSug1);
        tvSug2 = v.findViewById(R.id.tvSug2);
        tvSug3 = v.findViewById(R.id.tvSug3);
        tvSug4 = v.findViewById(R.id.tvSug4);

        // Every option view shares this fragment's onClick, which tells them apart by view id.
        tvReqA.setOnClickListener(this);
        tvReqB.setOnClickListener(this);
        tvReqC.setOnClickListener(this);
        tvSug1.setOnClickListener(this);
        tvSug2.setOnClickListener(this);
        tvSug3.setOnClickListener(this);
        tvSug4.setOnClickListener(this);

    }


    private void requiredOrSuggested(String type) {
        // The assignment inside the condition is deliberate: it records the mode in required,
        // which setSelectedOption reads later. "rec" in any letter case selects the required list,
        // and any other value selects the suggested list. A missing "service_type" gives null
        // here, and equalsIgnoreCase then throws.
        if (required = type.equalsIgnoreCase("rec")) {
            llRequired.setVisibility(View.VISIBLE);
            llSuggested.setVisibility(View.GONE);
        } else {
            llRequired.setVisibility(View.GONE);
            llSuggested.setVisibility(View.VISIBLE);
        }
    }

    private void setSelectedOption(int position) {
        // Resets every option to white before one is highlighted, so only one highlight is on
        // screen at a time; this also sets selectedItem to 0 before it is overwritten.
        clearSelected();

        selectedItem = position;
        int color;
        TextView tv = null;
        // Required options get a red background with white text, and suggested options get a
        // yellow background with their text colour unchanged. An index with no matching view, for
        // example 3 in required mode, still becomes selectedItem but highlights nothing.
        if (required) {
            color = getContext().getColor(R.color.inspection_red);
            switch (position) {
                case 0 : tv = tvReqA;
                    break;
                case 1 : tv = tvReqB;
                    break;
                case 2 : tv = tvReqC;
                    break;
            }
        } else {
            color = getContext().getColor(R.color.inspection_yellow);
            switch (position) {
                case 0 : tv = tvSug1;
                    break;
                case 1 : tv = tvSug2;
                    break;
                case 2 : tv = tvSug3;
                    break;
                case 3 : tv = tvSug4;
                    break;
            }
        }

        if (tv != null) {
            tv.setBackgroundColor(color);
            if (required) {
                tv.setTextColor( getContext().getColor(R.color.white));
            }
        }

    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AppLogger.INSTANCE.debug("MapModal.onCreateDialog");
        super.onCreateDialog(savedInstanceState);

        mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_map_modal, null);
        initViews(mView);

        // The arguments bundle must contain these keys; "map" is optional and holds the index of a
        // previously chosen option.
        selectedPosition = getArguments().getInt("selected_service_position");
        res_id = getArguments().getInt("item_type");
        String type = getArguments().getString("service_type");
        // Must run before setSelectedOption, because the required flag it sets decides which list
        // the "map" index refers to.
        requiredOrSuggested(type);

        clearSelected();

        if (getArguments().keySet().contains("map")) {
            setSelectedOption(getArguments().getInt("map"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.TcsTheme_Dialog);

        builder.setView(mView)
                .setCancelable(true);

        AlertDialog mAlertDialog = builder.create();
        // The positive button can only be looked up on a shown dialog, so its listener is attached
        // here. It reports the current selection in the same way as a tap on an option.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        modalInterface.mapModalSave(selectedItem, selectedPosition, res_id);
                        dismiss();
                    }
                });
            }
        });
        return mAlertDialog;
    }

    private void clearSelected() {
        // Only the required texts get their colour reset, because setSelectedOption changes the
        // text colour only for required options.
        selectedItem = 0;

        tvReqA.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqA.setTextColor( getContext().getColor(R.color.black));
        tvReqB.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqB.setTextColor( getContext().getColor(R.color.black));
        tvReqC.setBackgroundColor(getContext().getColor(R.color.white));
        tvReqC.setTextColor( getContext().getColor(R.color.black));

        tvSug1.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug2.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug3.setBackgroundColor(getContext().getColor(R.color.white));
        tvSug4.setBackgroundColor(getContext().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // The two lists reuse indices 0 to 2, so the same number means a different option
        // depending on required. Any tap reports right away and closes the dialog, which makes a
        // single tap final.
        switch (v.getId()) {
            case R.id.tvSug1 :
                setSelectedOption(0);
                break;
            case R.id.tvSug2 :
                setSelectedOption(1);
                break;
            case R.id.tvSug3 :
                setSelectedOption(2);
                break;
            case R.id.tvSug4 :
                setSelectedOption(3);
                break;
            case R.id.tvReqA :
                setSelectedOption(0);
                break;
            case R.id.tvReqB :
                setSelectedOption(1);
                break;
            case R.id.tvReqC :
                setSelectedOption(2);
                break;
        }

        modalInterface.mapModalSave(selectedItem, selectedPosition, res_id);
        dismiss();
    }
}
