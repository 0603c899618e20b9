package Utils;

/**
 * Settings for the calls to the Cherry server.
 */
public class CherryAPI {

    /**
     * Send the calls to the development server; remembered with the user by AppController.
     */
    public static boolean forceDev;
}
