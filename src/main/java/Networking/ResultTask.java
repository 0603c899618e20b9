package Networking;

/**
 * ConnectionTask's answer: the body, or the error, and the HTTP status.
 */
public class ResultTask {
    public String json_str;
    public ResultError error;
    public int response_code;
}
