/*
 * Holds one store's identity, status and inspection switches. Every field has a setter, but
 * isRequireComment is the only getter; other code reads the rest only through serialization.
 */
package Models;

/**
 * A store the user works for, with its inspection settings; kept inside User.
 */
public class Store {
    private String id;
    private String name;
    private String status;
    /**
     * Gson writes these fields under their own names, for example mapCompliance and useTiremetrix.
     * Renaming a field changes the stored JSON and the keys UserTest reads.
     */
    private boolean mapCompliance;
    private boolean useTiremetrix;
    private boolean requireDot;
    private boolean useNewTires;
    private boolean useNewBrakes;
    private boolean requireMileage;
    private boolean requireComment;
    private boolean canText;
    private boolean extraTreadDepth;
    /**
     * Written under the key location; UserTest expects the sign-in JSON's location_id to end up
     * here.
     */
    private String location;
    private String product;

    public void setId(String id) { this.id = id; }

    public void setName(String name) { this.name = name; }

    public void setStatus(String status) { this.status = status; }

    public void setMapCompliance(boolean mapCompliance) { this.mapCompliance = mapCompliance; }

    public void setUseTiremetrix(boolean useTiremetrix) { this.useTiremetrix = useTiremetrix; }

    public void setRequireDot(boolean requireDot) { this.requireDot = requireDot; }

    public void setUseNewTires(boolean useNewTires) { this.useNewTires = useNewTires; }

    public void setUseNewBrakes(boolean useNewBrakes) { this.useNewBrakes = useNewBrakes; }

    public void setRequireMileage(boolean requireMileage) { this.requireMileage = requireMileage; }

    public void setRequireComment(boolean requireComment) { this.requireComment = requireComment; }

    public boolean isRequireComment() { return requireComment; }

    public void setCanText(boolean canText) { this.canText = canText; }

    public void setExtraTreadDepth(boolean extraTreadDepth) { this.extraTreadDepth = extraTreadDepth; }

    public void setLocation(String location) { this.location = location; }

    public void setProduct(String product) { this.product = product; }
}
