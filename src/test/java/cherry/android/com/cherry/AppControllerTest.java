/*
 * Tests the static state that AppController keeps: the remember-me flag and the dev-server flag
 * stored with it, the signed-in user and token, the inspection list with its selection, and hiding
 * the soft keyboard. Each check writes through one static method and reads back through another,
 * so the steps within a test depend on their order.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.Inspection;
import Models.User;
import Stubs.SignInStandIn;
import Utils.CherryAPI;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    /**
     * The Robolectric application, passed wherever AppController stores or reads settings.
     */
    final Context context = RuntimeEnvironment.getApplication();

    private static Inspection inspection(String id) {
        // Gson fills only the id field from the JSON text.
        return new Gson().fromJson("{\"id\":\"" + id + "\"}", Inspection.class);
    }

    @Test
    public void devServerFlagIsReadBackOnlyForARememberedUser() {
        CherryAPI.forceDev = true;
        // forceDev is set around setRememberUser and then cleared, so the assertions show whether
        // rememberUser restores it; after false it stays off.
        AppController.setRememberUser(context, false);
        CherryAPI.forceDev = false;
        assertFalse(AppController.rememberUser(context));
        assertFalse(CherryAPI.forceDev);

        CherryAPI.forceDev = true;
        // After true, rememberUser reads back the stored flag and turns forceDev on again.
        AppController.setRememberUser(context, true);
        CherryAPI.forceDev = false;
        assertTrue(AppController.rememberUser(context));
        assertTrue(CherryAPI.forceDev);
    }

    @Test
    public void signedInUserIsKeptUntilCleared() {
        assertFalse(AppController.isUserLoggedIn(context));
        assertNull(AppController.getCurrentUser());
        SignInStandIn.signIn(context);
        assertTrue(AppController.isUserLoggedIn(context));
        // signIn leaves a current user and a token in AppController.
        assertEquals("stand-in-token-7f3c", AppController.getAuth_token());

        // A user without a token keeps the stored one.
        new User().setName("Cy Park", context);
        assertEquals("Cy Park", AppController.getCurrentUser().getName());
        assertEquals("stand-in-token-7f3c", AppController.getAuth_token());

        // Clearing removes the user and the token together.
        AppController.clearCurrentUser(context);
        assertFalse(AppController.isUserLoggedIn(context));
        assertNull(AppController.getCurrentUser());
        assertNull(AppController.getAuth_token());
    }

    @Test
    public void inspectionsAreReplacedByIdOrAppendedAndSelected() {
        Inspection a = inspection("A");
        Inspection b = inspection("B");
        AppController.setInspections(new ArrayList<>(Arrays.asList(a, b)));
        Inspection newerA = inspection("A");
        Inspection c = inspection("C");
        // newerA has a's id, so it takes a's place; c has a new id and is appended at the end.
        AppController.appendInspections(new ArrayList<>(Arrays.asList(newerA, c)));

        assertEquals(Arrays.asList(newerA, b, c), AppController.getInspections());
        AppController.setSelectedInspection(2);
        // setSelectedInspection takes a list index.
        assertSame(c, AppController.getSelectedInspection());

        AppController.setSelectedInspection(0);
        // A null list resets to an empty list and drops the selection.
        AppController.setInspections(null);
        assertNull(AppController.getSelectedInspection());
        assertTrue(AppController.getInspections().isEmpty());
        // Asked again after getInspections, so reading the list does not bring a selection back.
        assertNull(AppController.getSelectedInspection());
    }

    @Test
    public void hideKeyboardClosesTheSoftInput() {
        Activity activity = Robolectric.buildActivity(InspectionActivity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shown first, so the test proves that hideKeyboard is what closes it.
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        AppController.hideKeyboard(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
