/*
 * Builds the signed-in user from a JSON server response and keeps its stores, roles and profile
 * fields. Either constructor, or stringToUser, fills the object through setUser, then through the
 * private setStores that takes a JSONObject. Each setter that takes a Context passes the whole
 * object to AppController.setCurrentUser after it changes a field. Parsing runs in order: the
 * store list is created first, then the user fields and roles, then the stores, because the trial
 * placeholder store asks isAdmin. JSON errors are logged and parsing stops early, leaving whatever
 * fields were already set.
 */
package Models;

import android.content.Context;
import android.util.Log;

import cherry.android.com.cherry.AppController;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * JSON keys read by the parsers below. HEADER has the same value as USER.
     */
    public static final String USER = "user";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String ROLES = "roles";
    public static final String STORES = "stores";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String GENDER = "gender";
    public static final String ADDRESS = "address";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String ZIP = "zipcode";
    public static final String ROLE = "role";
    public static final String ID = "id";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String ECI = "is_eci";
    public static final String HEADER = "user";
    public static final String LOGO = "logo";

    public static final String FORCE_DEV = "force_dev";
    public static final String REMEMBER_USER = "remember_user";
    private String auth_token;
    private ArrayList<Store> stores;
    /**
     * Index into stores, not a store id. It starts at 0, so getSelectedStore returns the first
     * store until setSelectedStore is called.
     */
    private int selectedStore;
    /**
     * When this array is non-null, isOwner and isAdmin check it and ignore role.
     */
    private String[] roles;
    private String first_name;
    private String last_name;
    private String gender;
    private String address;
    private String city;
    private String state;
    private String country;
    private String zipcode;
    private String role;
    private String email;
    private String id;
    private String password;
    private String name;
    private String designation;
    private String profile_image_path;
    private boolean isECI;
    private String logo;
    /**
     * Sets the index only. A value outside the list bounds is accepted here, and the failure comes
     * later from getSelectedStore through ArrayList.get.
     */
    public void setSelectedStore(int selectedStore, Context context) {
        this.selectedStore = selectedStore;
        AppController.setCurrentUser(this, context);
    }

    public Store getSelectedStore() {
        return getUserStore().get(selectedStore);
    }

    public ArrayList<Store> getUserStore() {
        return stores;
    }

    public void setUserStore(ArrayList<Store> store, Context context) {
        this.stores = store;
        AppController.setCurrentUser(this, context);
    }


    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles, Context context) {
        this.roles = roles;
        AppController.setCurrentUser(this, context);
    }

    public User(){

    }

    /**
     * Takes two response shapes. With auth_token at the top level, the user fields sit under
     * "user", and is_eci and logo are read beside them. Without auth_token, the object itself
     * holds the user, and the token is taken from AppController.getAuth_token(). Neither branch
     * reads the top-level is_eci in the flat case, so setUser's default of false applies unless
     * the flat object has it.
     */
    public User(String s, Context context){
        try {
            JSONObject object = new JSONObject(s);
            // The empty list must exist before setStores runs, because that method appends to
            // getUserStore() without creating it.
            setUserStore(new ArrayList<Store>(), context);
            if(object.has(AUTH_TOKEN)) {
                setAuth_token(object.getString(AUTH_TOKEN), context);
                // setUser must come before setStores, so the roles are known when a trial store
                // picks its id from isAdmin.
                setUser(object.getJSONObject(USER), context);
                if (object.has(ECI)) {
                    setECI(object.getBoolean(ECI), context);
                }
                setStores(object);
                if(object.has(LOGO) && !object.isNull(LOGO))
                    setLogo(object.getString(LOGO), context);
            }else{
                setUser(object, context);
                setStores(object);
                setAuth_token(AppController.getAuth_token(), context);
                if(object.has(LOGO) && !object.isNull(LOGO))
                    setLogo(object.getString(LOGO), context);
            }
        } catch (JSONException e) {
            // A malformed string leaves a partly filled user, not an exception.
            Log.d("StringToBean", e.getMessage(), e);
        }
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token, Context context) {
        this.auth_token = auth_token;
        AppController.setCurrentUser(this, context);
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name, Context context) {
        this.first_name = first_name;
        AppController.setCurrentUser(this, context);
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name, Context context) {
        this.last_name = last_name;
        AppController.setCurrentUser(this, context);
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender, Context context) {
        this.gender = gender;
        AppController.setCurrentUser(this, context);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address, Context context) {
        this.address = address;
        AppController.setCurrentUser(this, context);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city, Context context) {
        this.city = city;
        AppController.setCurrentUser(this, context);
    }

    public String getState() {
        return state;
    }

    public void setState(String state, Context context) {
        this.state = state;
        AppController.setCurrentUser(this, context);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country, Context context) {
        this.country = country;
        AppController.setCurrentUser(this, context);
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode, Context context) {
        this.zipcode = zipcode;
        AppController.setCurrentUser(this, context);
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role, Context context) {
        this.role = role;
        AppController.setCurrentUser(this, context);
    }

    public String getId() {
        return id;
    }

    public void setId(String id, Context context) {
        this.id = id;
        AppController.setCurrentUser(this, context);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email, Context context) {
        this.email = email;
        AppController.setCurrentUser(this, context);
    }

    public String getName() {
        return name;
    }

    public void setName(String name, Context context) {
        this.name = name;
        AppController.setCurrentUser(this, context);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password, Context context) {
        this.password = password;
        AppController.setCurrentUser(this, context);
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation, Context context) {
        this.designation = designation;
        AppController.setCurrentUser(this, context);
    }

    public String getProfile_image_path() {
        return profile_image_path;
    }

    public boolean isECI() {
        return isECI;
    }

    public void setECI(boolean ECI, Context context) {
        this.isECI = ECI;
        AppController.setCurrentUser(this, context);
    }

    public String getLogo(){ return logo; }

    // Cuts the logo URL right after its image extension; without a known extension the logo becomes empty
    public void setLogo(String logo, Context context) {
        if(logo.contains(".png")) {
            logo = logo.substring(0, logo.indexOf(".png") + ".png".length());
        } else if(logo.contains(".jpg")) {
            logo = logo.substring(0, logo.indexOf(".jpg") + ".jpg".length());
        } else if(logo.contains(".jpeg")) {
            logo = logo.substring(0, logo.indexOf(".jpeg") + ".jpeg".length());
        } else {
            logo = "";
        }
        this.logo = logo;
        AppController.setCurrentUser(this, context);
    }

    /**
     * Unlike the other setters, this one does not call AppController.setCurrentUser.
     */
    public void setProfile_image_path(String profile_image_path) {
        this.profile_image_path = profile_image_path;
    }

    /**
     * Stricter than the constructor: auth_token and user are both required. A missing key throws,
     * gets logged, and stops parsing, leaving the store list empty. Top-level is_eci and logo are
     * not read here.
     */
    public void stringToUser(String s, Context context){
        try {
            JSONObject object = new JSONObject(s);
            setUserStore(new ArrayList<Store>(), context);
            setAuth_token(object.getString(AUTH_TOKEN), context);
            setUser(object.getJSONObject(USER), context);
            setStores(object);
        } catch (JSONException e) {
            Log.d("StringToBean", e.getMessage(), e);
        }
    }


    /**
     * Replaces the store list with the entries of a bare array. The list must already exist,
     * because clear() is called on it. This variant reads use_tiremetrix from the data, while the
     * JSONObject variant always sets it true. It reads none of the view, mileage, comment, text,
     * location or product flags.
     */
    public void setStores(JSONArray stores){
        try {
            getUserStore().clear();
            // If an entry lacks id, name or status, the exception leaves the stores before it
            // already added and skips the rest.
            for(int i=0;i<stores.length();i++){
                JSONObject object = stores.getJSONObject(i);
                Store store = new Store();
                store.setId(object.getString(ID));
                store.setName(object.getString("name"));
                store.setStatus(object.getString("status"));

                // getString turns a JSON null into the text "null", so an explicit null maps to
                // true. When the key is absent, the Store default is kept. The same rule applies
                // to use_tiremetrix and require_dot below.
                if(object.has("map_compliance") && !object.getString("map_compliance").equals("null"))
                    store.setMapCompliance(object.getBoolean("map_compliance"));
                else if(object.has("map_compliance") && object.getString("map_compliance").equals("null"))
                    store.setMapCompliance(true);

                if(object.has("use_tiremetrix") && !object.getString("use_tiremetrix").equals("null"))
                    store.setUseTiremetrix(object.getBoolean("use_tiremetrix"));
                else if(object.has("use_tiremetrix") && object.getString("use_tiremetrix").equals("null"))
                    store.setUseTiremetrix(true);

                if(object.has("require_dot") && !object.getString("require_dot").equals("null"))
                    store.setRequireDot(object.getBoolean("require_dot"));
                else if(object.has("require_dot") && object.getString("require_dot").equals("null"))
                    store.setRequireDot(true);
                getUserStore().add(store);
            }
        } catch (JSONException e) {
            Log.d("StringToBean:setStore", e.getMessage(), e);
        }
    }

    /**
     * Appends stores from the "stores" array of the given object, without clearing the list first.
     * If "stores" is missing, the exception is logged and no store is added, not even the trial
     * placeholder.
     */
    private void setStores(JSONObject jsonObject) {
        try {
            JSONArray stores = jsonObject.getJSONArray(User.STORES);
            for(int i=0;i<stores.length();i++){
                JSONObject object = stores.getJSONObject(i);
                Store store = new Store();
                store.setId(object.getString(ID));
                store.setName(object.getString("name"));
                store.setStatus(object.getString("status"));
                if(object.has("tire_view"))
                    store.setUseNewTires(object.getBoolean("tire_view"));
                if(object.has("brakes_view"))
                    store.setUseNewBrakes(object.getBoolean("brakes_view"));
                if(object.has("require_mileage"))
                    store.setRequireMileage(object.getBoolean("require_mileage"));
                if(object.has("require_comment"))
                    store.setRequireComment(object.getBoolean("require_comment"));
                 if (object.has("can_text")){
                    store.setCanText(object.getBoolean("can_text"));
                }
                if(object.has("extra_tread_depth_fields"))
                    store.setExtraTreadDepth(object.getBoolean("extra_tread_depth_fields"));
                if(object.has("location_id"))
                    store.setLocation(object.getString("location_id"));
                if(object.has("product"))
                    store.setProduct(object.getString("product"));
                if(object.has("map_compliance") && !object.getString("map_compliance").equals("null"))
                    store.setMapCompliance(object.getBoolean("map_compliance"));
                else if(object.has("map_compliance") && object.getString("map_compliance").equals("null"))
                    store.setMapCompliance(true);
                // Forced on for every store parsed here, whatever the response holds.
                store.setUseTiremetrix(true);
                if(object.has("require_dot") && !object.getString("require_dot").equals("null"))
                    store.setRequireDot(object.getBoolean("require_dot"));
                else if(object.has("require_dot") && object.getString("require_dot").equals("null"))
                    store.setRequireDot(true);
                getUserStore().add(store);
            }
            // No stores assigned: mark the account as trial and add a placeholder store
            if(stores.length() == 0){
                // The trial flag is static on AppController, so it affects the whole app, not just
                // this user. It is only set here and never reset to false in this class.
                AppController.isTrial = true;
                Store store = new Store();
                store.setId("-1");
                // Relies on roles or role already being filled by setUser. An admin in trial gets
                // id "1", and anyone else gets "-1".
                if(isAdmin()){
                    store.setId("1");
                }
                store.setName("Test Branch");
                store.setStatus("1");
                getUserStore().add(store);
            }
        } catch (JSONException e) {
            Log.d("StringToBean:setStore", e.getMessage(), e);
        }
    }

    /**
     * Reads the required profile fields in a fixed order. The first missing one throws and stops
     * the method, so the later fields and ECI keep their earlier values. name is derived as first
     * and last joined by a space, for example "Ana" and "Ruiz" give "Ana Ruiz".
     */
    public void setUser(JSONObject object, Context context){
        try {
            setId(object.getString(ID), context);
            setEmail(object.getString(EMAIL), context);
            setName(object.getString(FIRST_NAME) + " " + object.getString(LAST_NAME), context);
            setFirst_name(object.getString(FIRST_NAME), context);
            setLast_name(object.getString(LAST_NAME), context);
            setGender(object.getString(GENDER), context);
            setAddress(object.getString(ADDRESS), context);
            setCity(object.getString(CITY), context);
            setState(object.getString(STATE), context);
            setCountry(object.getString(COUNTRY), context);
            setZipcode(object.getString(ZIP), context);

            if(object.has(LOGO) && !object.isNull(LOGO))
                setLogo(object.getString(LOGO), context);
            // A non-null single role takes precedence. Only when role is absent or null is the
            // roles array read, and then the array is required.
            if(object.has(ROLE) && !object.isNull(ROLE))
                setRole(object.getString(ROLE), context);
            else {
                JSONArray array = object.getJSONArray(ROLES);
                // The array is written straight to the field, with no setCurrentUser call of its
                // own. The setECI call below then passes the updated object on.
                roles = new String[array.length()];
                for(int i=0; i<array.length();i++){
                    roles[i] = array.getString(i);
                }
            }
            // A missing is_eci resets the flag to false rather than keeping a previous value.
            if(object.has(ECI))
                setECI(object.getBoolean(ECI), context);
            else
                setECI(false, context);
        } catch (JSONException e) {
            Log.d("StringToBean:setUser", e.getMessage(), e);
        }
    }

    public boolean isOwner(){
        // For example, roles ["admin","owner"] gives true. A role of "owner" counts only when
        // roles is null, and the match is exact and case-sensitive.
        if(getRoles() != null)
            return Arrays.asList(getRoles()).contains("owner");
        return "owner".equals(getRole());
    }

    public boolean isAdmin(){
        // Same precedence as isOwner: a non-null roles array decides alone, even if role says
        // "admin".
        if(getRoles() != null)
            return Arrays.asList(getRoles()).contains("admin");
        return "admin".equals(getRole());
    }

}
