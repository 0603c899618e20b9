package Models.Service;

import Models.ImageContainer;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One service of an inspection, with what the user saves on it: a comment, a MAP option, rear
 * lights and a photo or video.
 */
public class ProcedureService extends ImageContainer {
    private String id;
    private String name;
    /**
     * "rec" for a required service, anything else for a suggested one.
     */
    private String service_type;
    private String comment;
    /**
     * The MAP option, null until saved.
     */
    private Integer map;
    /**
     * The saved lights, under this service's id.
     */
    private HashMap<String, ArrayList<Light>> lights = new HashMap<>();

    public String getId() { return id; }

    public String getName() { return name; }

    public String getService_type() { return service_type; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public Integer getMap() { return map; }

    public void setMap(Integer map) { this.map = map; }

    public HashMap<String, ArrayList<Light>> getLights() { return lights; }

    @Override
    public void savePictureToService(File imageFile, Context ctxt) {
        setLocal_photo(imageFile.getAbsolutePath());
        setLocal_video(null);
    }

    @Override
    public void saveVideoToService(File videoFile) {
        setLocal_video(videoFile.getAbsolutePath());
        setLocal_photo(null);
    }
}
