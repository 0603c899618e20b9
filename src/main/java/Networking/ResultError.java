/*
 * Holds an HTTP status code with the title and message to show for it.
 */
package Networking;

/**
 * An error of ConnectionTask's answer.
 */
public class ResultError {
    public int code;
    public String title;
    public String message;

    public ResultError(int code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }
}
