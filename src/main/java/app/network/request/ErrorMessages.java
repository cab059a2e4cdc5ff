package app.network.request;

/**
 * Texts shown when a response can't be read or carries no message of its own.
 */
public class ErrorMessages {

    private static final ErrorMessages instance = new ErrorMessages();

    public static ErrorMessages getInstance() {
        return instance;
    }

    public String getJsonError() {
        return "Could not read the server's response.";
    }

    public String getDefaultMessage() {
        return "Something went wrong. Please try again.";
    }
}
