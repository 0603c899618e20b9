/*
 * Drives InspectionActivity's service rows the way a user does. Each test signs in through
 * SignInStandIn, selects an inspection and opens the screen, then taps a button on a row, works in
 * the AlertDialog it opens and presses Save. Results are read both from the ProcedureService
 * models and from the row's saved-value text, which is rebound once the main looper runs.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.Service.Light;
import Models.Service.ProcedureService;
import Stubs.SignInStandIn;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InspectionActivityTest {

    InspectionActivity activity;
    /**
     * The same list the screen shows, so saves can be checked here without going through the
     * views.
     */
    ArrayList<ProcedureService> services;

    @Before
    public void signInAndOpen() {
        SignInStandIn.signIn(RuntimeEnvironment.getApplication());
        services = SignInStandIn.selectInspection().getServices();
        activity = Robolectric.buildActivity(InspectionActivity.class).setup().get();
    }

    private View row(int position) {
        RecyclerView rows = activity.findViewById(R.id.rvServices);
        // setup() has laid the rows out; a position that was not laid out would give no holder.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        // Idling first lets the adapter rebind the row after a save.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(position).findViewById(R.id.tvServiceSaved)).getText().toString();
    }

    private AlertDialog open(int position, int button) {
        row(position).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by the button is the latest one Robolectric recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void save(AlertDialog dialog) {
        // Save is the positive button; the idle runs whatever the click posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View view) {
        // Only valid for views whose background is a plain color.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void presetCommentIsSavedOnItsRow() {
        AlertDialog dialog = open(0, R.id.bComment);
        // Picks one of the preset comments.
        dialog.findViewById(R.id.commentText3).performClick();
        save(dialog);

        assertFalse(dialog.isShowing());
        assertEquals("Damaged Prior To Service", services.get(0).getComment());
        assertEquals("Comment: Damaged Prior To Service", rowText(0));
        // Reopening fills the free-text field with the saved comment.
        assertEquals("Damaged Prior To Service",
                ((EditText) open(0, R.id.bComment).findViewById(R.id.customComment)).getText().toString());
    }

    @Test
    public void saveIsRefusedWhileTheStoreRequiresACommentAndItIsEmpty() {
        AlertDialog dialog = open(1, R.id.bComment);
        // Row 1 needs a comment; with none, the dialog stays open and nothing is stored.
        save(dialog);

        assertTrue(dialog.isShowing());
        assertNull(services.get(1).getComment());
    }

    @Test
    public void emojiTypedIntoTheCommentAreDropped() {
        AlertDialog dialog = open(1, R.id.bComment);
        ((EditText) dialog.findViewById(R.id.customComment)).setText("Worn \uD83D\uDE1F edges \u2705");
        save(dialog);

        // Removing the emoji leaves both spaces around the first one, hence the double space; the
        // space before the last one is trimmed.
        assertEquals("Worn  edges", services.get(1).getComment());
    }

    @Test
    public void mapOptionIsSavedForARequiredAndASuggestedService() {
        AlertDialog required = open(0, R.id.bMap);
        // Row 0 is a required service, so only the required options show; tapping one saves
        // without pressing Save.
        assertEquals(View.GONE, required.findViewById(R.id.llSuggested).getVisibility());
        required.findViewById(R.id.tvReqB).performClick();
        assertEquals("MAP: B", rowText(0));

        AlertDialog suggested = open(1, R.id.bMap);
        // Row 1 is suggested, so only the suggested options show.
        assertEquals(View.GONE, suggested.findViewById(R.id.llRequired).getVisibility());
        suggested.findViewById(R.id.tvSug3).performClick();
        assertEquals("MAP: 3", rowText(1));

        int red = activity.getColor(R.color.inspection_red);
        // Reopening the dialog shows the saved option in red.
        assertEquals(red, background(open(0, R.id.bMap).findViewById(R.id.tvReqB)));
    }

    @Test
    public void lampsAreSavedAndAnUnselectedSavedLampIsKeptAsDestroy() {
        AlertDialog dialog = open(2, R.id.bLights);
        int red = activity.getColor(R.color.inspection_red);
        // A lamp already saved on row 2 is red when the dialog opens.
        assertEquals(red, background(dialog.findViewById(R.id.turnSignalDriveRearButton)));
        dialog.findViewById(R.id.brakeLightDriverRearButton).performClick();
        dialog.findViewById(R.id.tailLightDriveRearButton).performClick();
        save(dialog);
        // Three under key "33": the two lamps just chosen plus the one saved before.
        assertEquals(3, services.get(2).getLights().get("33").size());

        dialog = open(2, R.id.bLights);
        // Tapping the saved lamp unselects it.
        dialog.findViewById(R.id.turnSignalDriveRearButton).performClick();
        save(dialog);

        ArrayList<Light> saved = services.get(2).getLights().get("33");
        assertEquals(3, saved.size());
        for (Light light : saved) {
            // The saved lamp, service id 139, stays in the list marked for destroy; the other two
            // are not.
            assertEquals(light.getService_id().equals("139"), light.get_destroy());
        }
        assertTrue(rowText(2).contains("Light: 139 (removed)"));
    }
}
