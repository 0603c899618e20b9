package Models.Service;

/**
 * Body of a 422 answer.
 */
public class ErrorMessage_ {
    public String message;
}
