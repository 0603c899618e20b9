package Network;

/**
 * Callbacks of NetworkManager's requests.
 */
public interface NetworkDelegate {

    interface AsyncResponse {
        /**
         * @param output the answer's body, or null when the request failed
         */
        void processFinish(String output);
    }
}
