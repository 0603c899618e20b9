package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Models.Inspection;
import Models.Service.ProcedureService;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The selected inspection's services, one row each; the start of the app.
 */
public class InspectionActivity extends AppCompatActivity {

    ProcedureServicesAdapter adapter;

    /**
     * The service whose media screen is open. MediaSelectActivity clears AppController's image
     * container on Save, so it is kept here.
     */
    ProcedureService mediaService;

    ActivityResultLauncher<Intent> selectMedia = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    mediaService.mediaServiceResult(result.getData().getIntExtra("REQUEST_TYPE", 0), result.getResultCode(), this);
                    adapter.notifyDataSetChanged();
                }
                // The path is used by now; MediaSelectActivity would show it on the next service.
                AppController.pictureImagePath = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection);

        Inspection inspection = AppController.getSelectedInspection();
        adapter = new ProcedureServicesAdapter(this, inspection == null ? new ArrayList<>() : inspection.getServices());
        RecyclerView rvServices = findViewById(R.id.rvServices);
        // Set in code: the layoutManager attribute's id in androidx.recyclerview.R is not this
        // build's.
        rvServices.setLayoutManager(new LinearLayoutManager(this));
        rvServices.setAdapter(adapter);
    }

    public void selectMedia(ProcedureService service) {
        mediaService = service;
        AppController.setImageContainer(service);
        selectMedia.launch(new Intent(this, MediaSelectActivity.class));
    }
}
