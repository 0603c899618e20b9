/*
 * Builds sign-in JSON with org.json, feeds it to User, and checks the user, AppController's static
 * token, current user and isTrial flag. It also reads each selected Store back through a Gson
 * tree, since Store offers no getters for most fields. Tests share these statics, so the test that
 * sets isTrial puts it back to false.
 */
package Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Stubs.SignInStandIn;

import android.content.Context;

import cherry.android.com.cherry.AppController;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fixed profile whose first and last name User joins with a space; roleKey decides whether
     * the role goes in as "role" or "roles".
     */
    private static JSONObject person(String roleKey, Object role) throws JSONException {
        return new JSONObject().put("id", "9").put("email", "bo@example.com").put("first_name", "Bo")
                .put("last_name", "Diaz").put("gender", "male").put("address", "1 Elm St").put("city", "Dover")
                .put("state", "DE").put("country", "US").put("zipcode", "19901").put(roleKey, role);
    }

    /**
     * A minimal store with only id, name and status, for tests that don't look at the switches.
     */
    private static JSONObject store(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", "Store " + id).put("status", "1");
    }

    /** A store as Gson keeps it inside the stored user. */
    private static JsonObject kept(Store store) {
        // Gson writes fields by their Java names, so tests read mapCompliance or location from
        // this tree.
        return new Gson().toJsonTree(store).getAsJsonObject();
    }

    @Test
    public void signInResponseGivesTokenUserStoresAndTopLevelOverrides() throws JSONException {
        JSONObject response = new JSONObject().put("auth_token", "t-1").put("is_eci", true)
                .put("logo", "/logos/top.jpeg?v=3")
                .put("user", person("role", "owner").put("is_eci", false).put("logo", "/logos/user.png"))
                .put("stores", new JSONArray().put(store("12").put("require_comment", true)
                        .put("map_compliance", JSONObject.NULL).put("use_tiremetrix", false).put("location_id", "L12")));
        // The constructor also sets AppController's token, current user and isTrial, which the
        // last asserts check.
        User user = new User(response.toString(), context);

        assertEquals("t-1", user.getAuth_token());
        assertEquals("Bo Diaz", user.getName());
        // The top-level is_eci and logo win over the nested user's values, and the logo loses its
        // "?v=3".
        assertTrue(user.isECI());
        assertEquals("/logos/top.jpeg", user.getLogo());
        assertTrue(user.getSelectedStore().isRequireComment());
        JsonObject store = kept(user.getSelectedStore());
        // The test expects a JSON null in map_compliance to become true, and location_id to be
        // stored as location.
        assertTrue(store.get("mapCompliance").getAsBoolean());
        assertTrue(store.get("useTiremetrix").getAsBoolean());
        assertEquals("L12", store.get("location").getAsString());
        assertEquals("t-1", AppController.getAuth_token());
        assertEquals("Bo Diaz", AppController.getCurrentUser().getName());
        assertFalse(AppController.isTrial);
    }

    @Test
    public void bareUserTakesTheStoredTokenAndNoStoresGiveATrialPlaceholder() throws JSONException {
        // Leaves a token in AppController that a user without auth_token takes over.
        SignInStandIn.signIn(context);
        User admin = new User(person("roles", new JSONArray().put("admin")).put("stores", new JSONArray()).toString(), context);

        assertEquals("stand-in-token-7f3c", admin.getAuth_token());
        // An admin with an empty store list turns on trial mode and gets a store with id "1" named
        // "Test Branch".
        assertTrue(AppController.isTrial);
        assertEquals("1", kept(admin.getSelectedStore()).get("id").getAsString());
        assertEquals("Test Branch", kept(admin.getSelectedStore()).get("name").getAsString());

        User mechanic = new User(person("role", "mechanic").put("stores", new JSONArray()).toString(), context);
        // A non-admin with no stores gets id "-1" instead.
        assertEquals("-1", kept(mechanic.getSelectedStore()).get("id").getAsString());
        // isTrial is static, so it is reset here to keep it from leaking into other tests.
        AppController.isTrial = false;
    }

    @Test
    public void roleDecidesOnlyWhenThereAreNoRoles() throws JSONException {
        // With role "owner" and roles ["admin"], the test expects owner and not admin.
        User owner = new User(person("role", "owner").put("roles", new JSONArray().put("admin")).put("stores", new JSONArray().put(store("1"))).toString(), context);
        assertTrue(owner.isOwner());
        assertFalse(owner.isAdmin());

        User both = new User(person("roles", new JSONArray().put("owner").put("admin")).put("stores", new JSONArray().put(store("1"))).toString(), context);
        // setRole with "mechanic" must not drop the roles already read from the roles array.
        both.setRole("mechanic", context);
        assertTrue(both.isOwner());
        assertTrue(both.isAdmin());
    }

    @Test
    public void logoIsCutAfterItsImageExtensionOrEmptied() {
        User user = new User();
        // Each logo is cut right after .png, .jpg or .jpeg; any other ending gives an empty
        // string.
        String[][] cases = {
            {"/l/a.png?w=2", "/l/a.png"}, {"/l/b.jpg#x", "/l/b.jpg"}, {"/l/c.jpeg?v=1", "/l/c.jpeg"}, {"/l/d.svg", ""}};
        for (String[] logo : cases) {
            user.setLogo(logo[0], context);
            assertEquals(logo[1], user.getLogo());
        }
    }

    @Test
    public void storesFromAnArrayReplaceTheOldOnesAndTakeJsonNullAsTrue() throws JSONException {
        SignInStandIn.signIn(context);
        User user = AppController.getCurrentUser();
        // setStores replaces the stored user's stores, which is why exactly one is left after the
        // call.
        user.setStores(new JSONArray().put(store("5").put("map_compliance", JSONObject.NULL)
                .put("use_tiremetrix", JSONObject.NULL).put("require_dot", false)));

        assertEquals(1, user.getUserStore().size());
        JsonObject store = kept(user.getSelectedStore());
        assertEquals("5", store.get("id").getAsString());
        // JSON null gives true for both switches, while an explicit false stays false.
        assertTrue(store.get("mapCompliance").getAsBoolean());
        assertTrue(store.get("useTiremetrix").getAsBoolean());
        assertFalse(store.get("requireDot").getAsBoolean());
    }

    @Test
    public void stringToUserNeedsTheTokenAndTheNestedUser() throws JSONException {
        User user = new User();
        // With both auth_token and the nested user present, the name and AppController's token are
        // filled in.
        user.stringToUser(new JSONObject().put("auth_token", "t-2").put("user", person("role", "owner"))
                .put("stores", new JSONArray().put(store("3"))).toString(), context);
        assertEquals("Bo Diaz", user.getName());
        assertEquals("t-2", AppController.getAuth_token());

        User partial = new User();
        // Without auth_token, stringToUser leaves the name null and the stores empty.
        partial.stringToUser(new JSONObject().put("user", person("role", "owner")).toString(), context);
        assertNull(partial.getName());
        assertTrue(partial.getUserStore().isEmpty());
    }
}
