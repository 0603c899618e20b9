package Models;

/**
 * A vehicle model offered when a search finds several; kept in AppController.vehicles_found.
 */
public class VehicleModelPopup {
}
