package Interfaces;

import Models.Service.Light;

import java.util.HashMap;

/**
 * What the comment, MAP and rear-lights dialogs save into the service at position.
 */
public interface ServicesModalInterface {

    void lightModalSave(HashMap<Integer, Light> lights, int position, int type, int res_id);

    void modalSave(String comment, int position, int type);

    void mapModalSave(int selectedItem, int position, int res_id);
}
