package Models;

import Models.Service.ProcedureService;

import java.util.ArrayList;

/**
 * A vehicle inspection and its services, read from the server's JSON with Gson.
 */
public class Inspection {
    private String id;
    private ArrayList<ProcedureService> services = new ArrayList<>();

    public String getId() {
        return id;
    }

    public ArrayList<ProcedureService> getServices() {
        return services;
    }
}
